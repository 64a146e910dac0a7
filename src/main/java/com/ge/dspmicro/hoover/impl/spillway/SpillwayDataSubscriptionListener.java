package com.ge.dspmicro.hoover.impl.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

/**
 * This class listens on the Spillway's data subscriptions and hands the values it receives to the Spillway.
 */
public class SpillwayDataSubscriptionListener implements IDataSubscriptionListener {
	private SpillwayImpl spillway;

	/**
	 * @param spillway
	 *            the Spillway the values are handed to
	 */
	public SpillwayDataSubscriptionListener(SpillwayImpl spillway) {
		this.spillway = spillway;
	}

	/**
	 * This method hands the values received from a data subscription to the Spillway
	 * 
	 * @param values
	 *            the {@link ITransferable} entities
	 */
	@Override
	public void receive(List<ITransferable> values) {
		// Runs on the thread that delivers the data, so the Spillway handles each batch before
		// receive returns.
		this.spillway.processAndTransferData(values);
	}
}
