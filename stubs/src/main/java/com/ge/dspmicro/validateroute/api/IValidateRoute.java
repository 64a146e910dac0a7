// Stand-in for Predix Machine's route validation API.
package com.ge.dspmicro.validateroute.api;

public interface IValidateRoute {
	void ping(IPingMessage pingMessage);
}
