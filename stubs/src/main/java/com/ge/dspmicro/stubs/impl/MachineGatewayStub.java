// Stand-in for Predix Machine's machine gateway and the machine behind it: lines typed on standard input are its data.
package com.ge.dspmicro.stubs.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Component(immediate = true, provide = { IMachineGateway.class, IMachineAdapter.class })
public class MachineGatewayStub implements IMachineGateway, ISubscriptionMachineAdapter, Runnable {
	private Map<String, IDataSubscription> subscriptions = new ConcurrentHashMap<>();

	@Activate
	public void activate() {
		Thread reader = new Thread(this, "machine gateway stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	public void addDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
		for (String name : subscriptionNames) {
			this.subscriptions.computeIfAbsent(name, Subscription::new).addDataSubscriptionListener(listener);
		}
	}

	public void removeDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
		for (String name : subscriptionNames) {
			this.subscriptions.computeIfAbsent(name, Subscription::new).removeDataSubscriptionListener(listener);
		}
	}

	public List<IMachineAdapter> getMachineAdapters() {
		return Collections.singletonList(this);
	}

	public List<IDataSubscription> getSubscriptions() {
		return new ArrayList<>(this.subscriptions.values());
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (words.length == 2 && words[0].equals("ping")) {
					Set<IDataSubscriptionListener> listeners = new LinkedHashSet<>();
					for (IDataSubscription subscription : this.subscriptions.values()) {
						listeners.addAll(subscription.getDataSubscriptionListeners());
					}
					for (IDataSubscriptionListener listener : listeners) {
						E2EPingMessage ping = new E2EPingMessage();
						ping.getParams().put(E2EPingMessage.PARAM_SPILLWAY, words[1]);
						listener.receive(Collections.<ITransferable> singletonList(ping));
					}
				} else if (words.length > 1 && this.subscriptions.containsKey(words[0])) {
					List<ITransferable> values = new ArrayList<>();
					for (int i = 1; i < words.length; i++) {
						byte[] json = ("{\"name\":\"" + words[0] + "\",\"value\":\"" + words[i] + "\"}").getBytes(StandardCharsets.UTF_8);
						values.add(() -> json);
					}
					for (IDataSubscriptionListener listener : this.subscriptions.get(words[0]).getDataSubscriptionListeners()) {
						listener.receive(values);
					}
				} else {
					System.out.println("no subscription " + words[0]);
				}
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	private static class Subscription implements IDataSubscription {
		private String name;
		private List<IDataSubscriptionListener> listeners = new CopyOnWriteArrayList<>();

		Subscription(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
			return this.listeners;
		}

		public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
			this.listeners.add(listener);
		}

		public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
			this.listeners.remove(listener);
		}
	}
}
