// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

public enum ForwardStatus {
	SUCCESSFUL, FAILED
}
