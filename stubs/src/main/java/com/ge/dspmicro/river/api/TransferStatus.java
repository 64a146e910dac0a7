// Stand-in for Predix Machine's river API.
package com.ge.dspmicro.river.api;

import java.util.UUID;

public class TransferStatus {
	public enum State {
		SUCCESSFUL, FAILED
	}

	private UUID transferUuid;
	private State state;

	public TransferStatus(UUID transferUuid, State state) {
		this.transferUuid = transferUuid;
		this.state = state;
	}

	public UUID getTransferUuid() {
		return this.transferUuid;
	}

	public State getState() {
		return this.state;
	}

	public String toString() {
		return this.transferUuid + " " + this.state;
	}
}
