// Stand-in for Predix Machine's machine gateway adapter API.
package com.ge.dspmicro.machinegateway.api.adapter;

public interface IMachineAdapter {
}
