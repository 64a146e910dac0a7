package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.UUID;

/**
 * This is the spillway service: it takes machine data from data subscriptions and sends it to a river.
 */
public interface ISpillway {
	/**
	 * The categories of content a Spillway carries.
	 */
	enum ContentCategory {
		/** machine data */
		REAL
	}

	/**
	 * This method processes and transfers {@link ITransferable} values for the Spillway instance
	 * 
	 * @param values
	 *            {@link ITransferable} entities
	 */
	void processAndTransferData(List<ITransferable> values);

	/**
	 * This method takes a list of {@link ITransferable} entities assembles them to be sent to the River or the storeforward service
	 * 
	 * @param values
	 *            the {@link ITransferable} entities list
	 */
	void transferData(List<ITransferable> values);

	/**
	 * @return the UUID for the Spillway instance
	 */
	UUID getId();

	/**
	 * @return the name for the Spillway instance
	 */
	String getName();

	/**
	 * @return the dataSubscriptions for the Spillway instance
	 */
	List<IDataSubscription> getDataSubscriptions();

	/**
	 * @return the category of the content the Spillway instance carries
	 */
	ContentCategory getContentCategory();
}
