// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

public interface IStoreForward {
	String getName();

	void setForwardCallback(IForwardCallback callback);

	void add(IPersistable data);

	IValidateRoute getValidateRoute();
}
