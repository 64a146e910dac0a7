// Stand-in for Predix Machine's route validation API.
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public interface IPingMessage {
	Map<String, Object> getParams();

	void pong(String hop, PongMessage.PongStatus status, String message);
}
