// Stand-in for Predix Machine's river API.
package com.ge.dspmicro.river.api;

public interface IRiverStatusCallback {
	void transferStatusChange(TransferStatus transferStatus);
}
