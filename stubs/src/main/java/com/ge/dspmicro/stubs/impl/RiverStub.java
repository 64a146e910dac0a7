// Stand-in for a Predix Machine river: prints what it is sent, then reports the transfer's status to the status callbacks.
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Component(immediate = true, provide = IRiverSend.class)
public class RiverStub implements IRiverSend, IValidateRoute {
	private List<IRiverStatusCallback> callbacks = new CopyOnWriteArrayList<>();
	private ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor();

	@Reference(type = '*')
	public void addCallback(IRiverStatusCallback callback) {
		this.callbacks.add(callback);
	}

	public void removeCallback(IRiverStatusCallback callback) {
		this.callbacks.remove(callback);
	}

	public String getRiverName() {
		return "river";
	}

	public IValidateRoute getValidateRoute() {
		return this;
	}

	public void ping(IPingMessage pingMessage) {
		System.out.println("river reached by ping " + pingMessage.getParams());
	}

	public UUID transfer(InputStream data, Map<String, String> properties) {
		UUID transferId = UUID.randomUUID();
		Scanner payload = new Scanner(data, "UTF-8").useDelimiter("\\A");
		System.out.println("river " + properties + " " + payload.next());
		TransferStatus status = new TransferStatus(transferId, payload.ioException() == null ? TransferStatus.State.SUCCESSFUL : TransferStatus.State.FAILED);
		// reported a little later, once the sender holds the transfer's id
		this.reporter.schedule(() -> this.callbacks.forEach(callback -> callback.transferStatusChange(status)), 100, TimeUnit.MILLISECONDS);
		return transferId;
	}
}
