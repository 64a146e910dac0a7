// Stand-in for Predix Machine's machine gateway API: an end-to-end ping that prints each pong.
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class E2EPingMessage implements IPingMessage, ITransferable {
	public static final String PARAM_SPILLWAY = "spillway";

	public enum DATA_HOP {
		SPILLWAY_PRE_PROCESSOR, SPILLWAY_POST_PROCESSOR
	}

	private Map<String, Object> params = new HashMap<>();

	public Map<String, Object> getParams() {
		return this.params;
	}

	public void pong(String hop, PongMessage.PongStatus status, String message) {
		System.out.println("pong " + hop + " " + status + ": " + message);
	}

	public byte[] toBytes() {
		return ("{\"ping\":\"" + this.params.get(PARAM_SPILLWAY) + "\"}").getBytes(StandardCharsets.UTF_8);
	}
}
