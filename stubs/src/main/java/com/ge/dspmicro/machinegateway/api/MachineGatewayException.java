// Stand-in for Predix Machine's machine gateway API.
package com.ge.dspmicro.machinegateway.api;

public class MachineGatewayException extends Exception {
	private static final long serialVersionUID = 1L;
}
