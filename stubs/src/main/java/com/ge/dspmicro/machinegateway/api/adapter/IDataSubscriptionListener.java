// Stand-in for Predix Machine's machine gateway adapter API.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

public interface IDataSubscriptionListener {
	void receive(List<ITransferable> values);
}
