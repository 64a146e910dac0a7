// Stand-in for Predix Machine's store-and-forward: queues data and forwards it through the callback, again later if that fails.
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Component(immediate = true, provide = IStoreForward.class)
public class StoreForwardStub implements IStoreForward, IValidateRoute, Runnable {
	private BlockingQueue<IPersistable> queue = new LinkedBlockingQueue<>();
	private volatile IForwardCallback callback;
	private Thread forwarder;

	@Activate
	public void activate() {
		this.forwarder = new Thread(this, "store-and-forward stand-in");
		this.forwarder.start();
	}

	@Deactivate
	public void deactivate() {
		this.forwarder.interrupt();
	}

	public String getName() {
		return "storeforward";
	}

	public void setForwardCallback(IForwardCallback callback) {
		this.callback = callback;
	}

	public void add(IPersistable data) {
		this.queue.add(data);
	}

	public IValidateRoute getValidateRoute() {
		return this;
	}

	public void ping(IPingMessage pingMessage) {
		this.callback.forward(pingMessage);
	}

	public void run() {
		try {
			while (true) {
				IPersistable data = this.queue.take();
				ForwardStatus status;
				try {
					status = this.callback.forward(data);
				} catch (RuntimeException e) {
					System.out.println("storeforward: " + e.getMessage());
					status = ForwardStatus.FAILED;
				}
				System.out.println("storeforward " + status);
				if (status == ForwardStatus.FAILED) {
					Thread.sleep(5000);
					data.getData().reset();
					this.queue.add(data);
				}
			}
		} catch (InterruptedException | IOException e) {
			return;
		}
	}
}
