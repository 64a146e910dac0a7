// Stand-in for Predix Machine's machine gateway types.
package com.ge.dspmicro.machinegateway.types;

public interface ITransferable {
	byte[] toBytes();
}
