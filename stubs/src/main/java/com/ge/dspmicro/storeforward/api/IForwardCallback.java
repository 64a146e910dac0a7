// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

public interface IForwardCallback {
	ForwardStatus forward(IPersistable data);

	void forward(IPingMessage pingMessage);
}
