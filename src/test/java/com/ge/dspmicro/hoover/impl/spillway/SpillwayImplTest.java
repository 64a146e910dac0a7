/*
 * Tests a Spillway against fakes. The machine gateway stub supplies subscriptions and their
 * listeners, River records each payload and reports its status from a timer thread, and Store
 * records what it is given and the callback it is handed. activate must run first in each test,
 * since it gives the Spillway its gateway, two rivers and the property table. Data then enters
 * either through a subscription listener or directly through transferData and forward. Pings
 * travel the same path and leave a trail of hop names, which ping turns into one string.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.stubs.impl.MachineGatewayStub;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class SpillwayImplTest {
	/**
	 * Must equal the prefix SpillwayConfig puts in front of every key it reads, or activate would
	 * hand the Spillway no configuration.
	 */
	private static final String P = "com.ge.dspmicro.hoover.spillway.";
	/**
	 * JUnit builds a new test object for each test method, so every test starts with a fresh
	 * Spillway, gateway, river and store.
	 */
	private SpillwayImpl spillway = new SpillwayImpl();
	private MachineGatewayStub gateway = new MachineGatewayStub();
	private River river = new River("river");
	private Store store = new Store();
	/**
	 * Collects the pings that reach the river's route once a test sets route to pinged::add.
	 */
	private List<IPingMessage> pinged = new ArrayList<>();

	/** records what it is sent; reports its state from another thread */
	class River implements IRiverSend {
		String name;
		IValidateRoute route;
		/**
		 * The state given to each new transfer; a test switches it to FAILED before a forward to
		 * make that transfer fail.
		 */
		TransferStatus.State state = TransferStatus.State.SUCCESSFUL;
		/**
		 * The status of the latest transfer, kept so a test can report it to the Spillway a second
		 * time.
		 */
		TransferStatus last;
		List<String> sent = new ArrayList<>();
		Map<String, String> properties;

		River(String name) {
			this.name = name;
		}

		public String getRiverName() {
			return this.name;
		}

		public IValidateRoute getValidateRoute() {
			return this.route;
		}

		public UUID transfer(InputStream data, Map<String, String> properties) {
			// The \A delimiter makes the whole stream one token, so one transfer is recorded as
			// one string; an empty stream makes next throw.
			this.sent.add(new Scanner(data).useDelimiter("\\A").next());
			this.properties = properties;
			// The status takes the state as it is now, so changing state afterwards leaves
			// statuses already made unchanged.
			TransferStatus status = this.last = new TransferStatus(UUID.randomUUID(), this.state);
			// Reported 100 ms later on another thread, so the Spillway already holds the returned
			// id when the status arrives.
			Executors.newSingleThreadScheduledExecutor().schedule(() -> spillway.transferStatusChange(status), 100, TimeUnit.MILLISECONDS);
			return status.getTransferUuid();
		}
	}

	/**
	 * getName gives "sf", the storeforward name that activate("sf") configures.
	 */
	static class Store implements IStoreForward {
		IForwardCallback callback;
		IValidateRoute route;
		List<IPersistable> added = new ArrayList<>();

		public String getName() {
			return "sf";
		}

		public void setForwardCallback(IForwardCallback callback) {
			this.callback = callback;
		}

		public void add(IPersistable data) {
			this.added.add(data);
		}

		public IValidateRoute getValidateRoute() {
			return this.route;
		}
	}

	/**
	 * Records each hop with its "SPILLWAY_" prefix dropped, so SPILLWAY_PRE_PROCESSOR with
	 * COMPLETED becomes "PRE_PROCESSOR COMPLETED" in the strings the ping tests compare.
	 */
	static class Ping extends E2EPingMessage {
		List<String> pongs = new ArrayList<>();

		public void pong(String hop, PongMessage.PongStatus status, String message) {
			this.pongs.add(hop.replace("SPILLWAY_", "") + " " + status);
		}
	}

	private void activate(String storeforward) {
		Hashtable<String, Object> properties = new Hashtable<>();
		properties.put(P + "name", "s1");
		// Given as one string, so SpillwayConfig splits it on the comma and its surrounding spaces
		// into "a" and "b".
		properties.put(P + "dataSubscriptions", "a, b");
		properties.put(P + "destination", "river");
		properties.put(P + "processType", "average");
		// Without this key the storeforward name stays null and data goes directly to a river, as
		// the second test expects.
		if (storeforward != null) {
			properties.put(P + "storeforward", storeforward);
		}
		this.spillway.setMachineGateway(this.gateway);
		this.spillway.addDataRiverSend(this.river);
		// A second river whose name does not match the destination "river", so the Spillway has to
		// choose by name.
		this.spillway.addDataRiverSend(new River("other"));
		// The proxy answers every ComponentContext method with the property table, which is what
		// getProperties must return; a Hashtable is a Dictionary, as SpillwayConfig requires.
		this.spillway.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> properties));
	}

	private static List<IDataSubscriptionListener> listeners(MachineGatewayStub adapter, String name) {
		// findFirst().get() throws NoSuchElementException when the gateway has no subscription of
		// that name, failing the test.
		return adapter.getSubscriptions().stream().filter(s -> s.getName().equals(name)).findFirst().get().getDataSubscriptionListeners();
	}

	private static List<ITransferable> values(String... json) {
		List<ITransferable> values = new ArrayList<>();
		for (String value : json) {
			// Each value is a lambda giving the string's bytes in the default charset, so "1" and
			// {"v":2} arrive as raw JSON pieces.
			values.add(() -> value.getBytes());
		}
		return values;
	}

	private static PersistenceObject data() {
		PersistenceObject data = new PersistenceObject();
		// A one-element JSON array as the stored payload; its properties stay null.
		data.setData(new ByteArrayInputStream("[1]".getBytes()));
		return data;
	}

	/**
	 * Sends one Ping addressed to a spillway name and returns its pongs joined with ", ", followed
	 * by the "river" param. String.valueOf prints that param as "null" when it is unset. For
	 * example, the result can be "PRE_PROCESSOR COMPLETED, POST_PROCESSOR FAILED, river".
	 */
	private String ping(String spillwayName) {
		Ping ping = new Ping();
		ping.getParams().put(E2EPingMessage.PARAM_SPILLWAY, spillwayName);
		this.spillway.processAndTransferData(Collections.singletonList(ping));
		ping.pongs.add(String.valueOf(ping.getParams().get("river")));
		return String.join(", ", ping.pongs);
	}

	@Test
	public void activationSubscribesAndDeactivationUnsubscribes() {
		// The store is added before activation, so the Spillway can hand it the callback that the
		// next assert expects.
		this.spillway.addStoreForward(this.store);
		activate("sf");
		assertSame(this.spillway, this.store.callback);
		// Subscribing to "a" and "b" creates both subscriptions in the gateway stub.
		assertEquals(2, this.gateway.getSubscriptions().size());
		assertEquals(1, listeners(this.gateway, "b").size());
		// deactivate has to take the listener off both subscriptions.
		this.spillway.deactivate(null);
		assertTrue(listeners(this.gateway, "a").isEmpty());
		assertTrue(listeners(this.gateway, "b").isEmpty());
	}

	@Test
	public void dataReachesTheRiverAsOneJsonArrayAndForwardReturnsItsStatus() {
		activate(null);
		// Two values received together are expected to reach the river as one JSON array in one
		// transfer: "1" and {"v":2} become [1,{"v":2}].
		listeners(this.gateway, "a").get(0).receive(values("1", "{\"v\":2}"));
		assertEquals(Arrays.asList("[1,{\"v\":2}]"), this.river.sent);
		assertEquals("s1", this.river.properties.get("name"));
		// FAILED applies only to the next transfer; last still holds the SUCCESSFUL status of the
		// transfer above.
		this.river.state = TransferStatus.State.FAILED;
		// Reporting an already reported status, and then one with an unknown id, must not disturb
		// the forward that follows.
		this.spillway.transferStatusChange(this.river.last);
		this.spillway.transferStatusChange(new TransferStatus(UUID.randomUUID(), TransferStatus.State.SUCCESSFUL));
		// forward sends "[1]" as the river's second transfer and must wait for its FAILED status,
		// which arrives 100 ms later, to return it.
		assertEquals(ForwardStatus.FAILED, this.spillway.forward(data()));
		// Neither an empty list nor a list holding only null is expected to reach the river, so
		// the count stays at two.
		this.spillway.transferData(new ArrayList<>());
		this.spillway.transferData(Arrays.asList((ITransferable) null));
		assertEquals(2, this.river.sent.size());
	}

	@Test
	public void withAStoreForwardDataGoesToItsQueue() {
		this.spillway.addStoreForward(this.store);
		activate("sf");
		// With a store configured, transferData is expected to queue the payload in the store and
		// leave the river untouched.
		this.spillway.transferData(values("1"));
		assertEquals(1, this.store.added.size());
		assertTrue(this.river.sent.isEmpty());
	}

	@Test
	public void aProcessorGetsTheValuesAndHandsThemOn() {
		List<String> processTypes = new ArrayList<>();
		// The processor receives the configured process type "average" and passes the values back
		// through transferData, which then sends [3].
		this.spillway.setProcessor((processType, values, spillway) -> {
			processTypes.add(processType);
			spillway.transferData(values);
		});
		activate(null);
		listeners(this.gateway, "b").get(0).receive(values("3"));
		assertEquals(Arrays.asList("average"), processTypes);
		assertEquals(Arrays.asList("[3]"), this.river.sent);
	}

	@Test
	public void pingsArePongedAlongTheRoute() {
		// The store is configured as "sf" but not yet added, so the first pings end without it.
		activate("sf");
		// A ping naming no spillway fails at the pre-processor and gets no river param.
		assertEquals("PRE_PROCESSOR FAILED, null", ping(null));
		// A ping for another spillway gets no pong at all.
		assertEquals("null", ping("s2"));
		// The river is found and named in the params, but with no route its post-processor hop
		// fails.
		assertEquals("PRE_PROCESSOR COMPLETED, POST_PROCESSOR FAILED, river", ping("s1"));
		this.river.route = this.pinged::add;
		assertEquals("PRE_PROCESSOR COMPLETED, POST_PROCESSOR COMPLETED, river", ping("s1"));
		// Exactly one ping reached the river's route.
		assertEquals(1, this.pinged.size());
		this.spillway.removeDataRiverSend(this.river);
		// With the destination river removed, the post-processor fails and no river is named.
		assertEquals("PRE_PROCESSOR COMPLETED, POST_PROCESSOR FAILED, null", ping("s1"));
		this.spillway.addDataRiverSend(this.river);
		this.spillway.addStoreForward(this.store);
		// Once the store is added, pings go to its route, which is still null, so they fail before
		// any river is named.
		assertEquals("PRE_PROCESSOR COMPLETED, POST_PROCESSOR FAILED, null", ping("s1"));
		// Sends the store's ping back into the Spillway's forward(IPingMessage) overload, which
		// adds the STOREFORWARD_FORWARD hop and then pings the river.
		this.store.route = this.spillway::forward;
		assertEquals("PRE_PROCESSOR COMPLETED, POST_PROCESSOR COMPLETED, STOREFORWARD_FORWARD COMPLETED, river", ping("s1"));
		assertEquals(2, this.pinged.size());
	}

	@Test
	public void riversAndAdaptersComingAndGoingAreFollowed() throws Exception {
		activate(null);
		this.spillway.removeDataRiverSend(this.river);
		this.spillway.addDataRiverSend(new River("other"));
		// With only "other" registered, forward is expected to throw a StoreForwardException whose
		// message names the absent destination "river".
		assertTrue(assertThrows(StoreForwardException.class, () -> this.spillway.forward(data())).getMessage().contains("river"));
		this.spillway.addDataRiverSend(this.river);
		assertEquals(ForwardStatus.SUCCESSFUL, this.spillway.forward(data()));

		MachineGatewayStub adapter = new MachineGatewayStub();
		adapter.addDataSubscriptionListener(Arrays.asList("a", "x"), values -> {
		});
		// Adding the same adapter twice leaves "a" with two listeners, its own and one from the
		// Spillway, so the second add subscribes nothing more; "x" keeps only its own, since the
		// Spillway does not use it.
		this.spillway.addMachineAdapter(adapter);
		this.spillway.addMachineAdapter(adapter);
		assertEquals(2, listeners(adapter, "a").size());
		assertEquals(1, listeners(adapter, "x").size());
		// Removing the adapter takes only the Spillway's listener off "a".
		this.spillway.removeMachineAdapter(adapter);
		assertEquals(1, listeners(adapter, "a").size());

		// Subscribing the Spillway's listener to "z" from outside leaves its subscriptions at the
		// configured "a" and "b".
		this.gateway.addDataSubscriptionListener(Arrays.asList("z"), listeners(this.gateway, "a").get(0));
		assertEquals(2, this.spillway.getDataSubscriptions().size());
	}

	@Test
	public void everyMessageKeyResolves() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// root.
		String source = new String(Files.readAllBytes(Paths.get("src/main/java/com/ge/dspmicro/hoover/impl/spillway/SpillwayImpl.java")), "UTF-8");
		// Matches every string literal that begins with "SpillwayImpl." and holds only word
		// characters and dots.
		Matcher key = Pattern.compile("\"(SpillwayImpl\\.[\\w.]+)\"").matcher(source);
		int keys = 0;
		for (; key.find(); keys++) {
			// ResourceBundle.getString throws MissingResourceException for a key absent from the
			// bundle, failing the test; "x" fills a {0} placeholder where one exists.
			HooverResources.getInstance().getString(key.group(1), "x");
		}
		// The count fixes the number of keys, so adding or removing a key in SpillwayImpl means
		// changing 16.
		assertEquals(16, keys);
	}
}
