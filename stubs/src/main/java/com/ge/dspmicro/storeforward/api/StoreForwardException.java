// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

public class StoreForwardException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public StoreForwardException(String message) {
		super(message);
	}
}
