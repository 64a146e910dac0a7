package com.ge.dspmicro.hoover.api.processor;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

/**
 * This is a processor that a Spillway hands its values to before they are transferred.
 */
public interface IProcessor {
	/**
	 * This method processes the values of a Spillway and hands the result back to its {@link ISpillway#transferData(List)}
	 * 
	 * @param processType
	 *            the process type configured for the Spillway
	 * @param values
	 *            the {@link ITransferable} entities
	 * @param spillway
	 *            the Spillway the values come from
	 */
	void processValues(String processType, List<ITransferable> values, ISpillway spillway);
}
