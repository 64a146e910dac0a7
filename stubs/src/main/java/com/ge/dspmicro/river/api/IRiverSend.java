// Stand-in for Predix Machine's river API.
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public interface IRiverSend {
	String getRiverName();

	IValidateRoute getValidateRoute();

	UUID transfer(InputStream data, Map<String, String> properties);
}
