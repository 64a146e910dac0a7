// Stand-in for Predix Machine's machine gateway adapter API.
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

public interface IDataSubscription {
	String getName();

	List<IDataSubscriptionListener> getDataSubscriptionListeners();

	void addDataSubscriptionListener(IDataSubscriptionListener listener);

	void removeDataSubscriptionListener(IDataSubscriptionListener listener);
}
