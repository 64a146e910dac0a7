// Stand-in for Predix Machine's route validation API.
package com.ge.dspmicro.validateroute.api;

public class PongMessage {
	public enum PongStatus {
		COMPLETED, FAILED
	}
}
