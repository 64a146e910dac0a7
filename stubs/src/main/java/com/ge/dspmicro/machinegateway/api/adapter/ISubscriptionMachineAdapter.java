// Stand-in for Predix Machine's machine gateway adapter API.
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

public interface ISubscriptionMachineAdapter extends IMachineAdapter {
	List<IDataSubscription> getSubscriptions();
}
