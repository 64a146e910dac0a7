package com.ge.dspmicro.hoover.impl.spillway;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.MachineGatewayException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation class for the spillway service.
 * <p>
 *
 */

@Component(name = "com.ge.dspmicro.hoover.spillway", provide = { IRiverStatusCallback.class, ISpillway.class }, designateFactory = SpillwayImpl.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public class SpillwayImpl implements  ISpillway, IForwardCallback, IRiverStatusCallback {
	private static Logger _logger = LoggerFactory.getLogger(SpillwayImpl.class);
	private static HooverResources _resources = HooverResources.getInstance();

	private IProcessor processor;
	private IMachineGateway machineGateway;
	private SpillwayConfig spillwayConfig;
	private SpillwayDataSubscriptionListener spillwayListener;
	private IRiverSend dataRiverSend;
	private UUID id = UUID.randomUUID();
	private Map<String, IRiverSend> mapDataRiverSend = new HashMap<>();
	private IStoreForward storeforward;
	private Map<String, IStoreForward> mapStoreforward = new HashMap<>();
	private ForwardStatus forwardstatus;
	private UUID transferId;
	// Starts with zero permits so forward blocks until a matching transfer status arrives.
	private Semaphore callbackSemaphore = new Semaphore(0);
	// Timeout in seconds for one wait on the transfer callback in forward.
	private static final long CALLBACK_TIMEOUT = 10;

	/**
	 * This method assigns the activate service, which is called when the Spillway is activated
	 * 
	 * @param ctx
	 *            the ComponentContext which contains the configuration information
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		// Rivers and store-and-forward services bound before activation are already in the maps;
		// they are resolved below once the configured names are known.
		this.spillwayConfig = new SpillwayConfig(ctx.getProperties());
		this.spillwayListener = new SpillwayDataSubscriptionListener(this);
		this.machineGateway.addDataSubscriptionListener(Arrays.asList(this.spillwayConfig.getDataSubscriptions()), this.spillwayListener);
		this.dataRiverSend = this.mapDataRiverSend.get(this.spillwayConfig.getDestination());
		if (_logger.isDebugEnabled()) {
			_logger.debug("Spillway service started.");
		}
		this.storeforward = this.mapStoreforward.get(this.spillwayConfig.getStoreForwardName());
		if (this.storeforward != null) {
			this.storeforward.setForwardCallback(this);
		}
	}

	/**
	 * This method assigns the deactivate service, which is called when the Spillway is deactivated
	 * 
	 * @param ctx
	 *            the ComponentContext which contains the configuration information
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// The gateway may already have been unbound before deactivation, so its listener is
		// removed only if it is still set.
		if (this.machineGateway != null) {
			this.machineGateway.removeDataSubscriptionListener(Arrays.asList(this.spillwayConfig.getDataSubscriptions()), this.spillwayListener);
		}
		this.spillwayListener = null;
		this.spillwayConfig = null;
		this.machineGateway = null;
		this.storeforward = null;
		if (_logger.isDebugEnabled()) {
			_logger.debug("Spillway service deactivated.");
		}
	}

	/**
	 * This method assigns the optional processor to be used by the Spillway instances.
	 * 
	 * @param processor
	 *            the processor instance
	 */
	@Reference(type = '?')
	public void setProcessor(IProcessor processor) {
		this.processor = processor;
	}

	/**
	 * This method removes the assigned processor to be used by the Spillway instances.
	 * <p>
	 * 
	 * @param processorRemoved
	 *            the processor instance being removed
	 */
	public void unsetProcessor(IProcessor processorRemoved) {
		this.processor = null;
	}

	/**
	 * This method sets the MachineGateway instance to be used by the Spillway.
	 * 
	 * @param machineGatewaySet
	 *            the machineGateway instance
	 */
	@Reference
	public void setMachineGateway(IMachineGateway machineGatewaySet) {
		this.machineGateway = machineGatewaySet;
	}

	/**
	 * This method unsets the MachineGateway instance to be used by the Spillway.
	 * 
	 */
	public void unsetMachineGateway(IMachineGateway machineGatewayUnset) {
		this.machineGateway = null;
	}
	
	/**
	 * This method adds a River object to be used by the Spillway. Rivers may be added at any time; the one matching the configured destination is used.
	 * 
	 * @param dataSendSet
	 *            the River instance
	 */
	@Reference(type = '*')
	public void addDataRiverSend(IRiverSend dataSendSet) {
		this.mapDataRiverSend.put(dataSendSet.getRiverName(), dataSendSet);
		// A river that arrives after activation replaces the sender only when its name matches the
		// configured destination; before activation, spillwayConfig is null and activate picks it
		// up.
		if (this.spillwayConfig != null && dataSendSet.getRiverName().equals(this.spillwayConfig.getDestination())) {
			this.dataRiverSend = dataSendSet;
		}
	}

	/**
	 * This method removes a River object to be used by the Spillway.
	 * 
	 * @param dataSendSet
	 *            the River instance
	 */
	public void removeDataRiverSend(IRiverSend dataSendSet) {
		this.mapDataRiverSend.remove(dataSendSet.getRiverName());
		// Removing any other river leaves the current sender in place.
		if (this.spillwayConfig != null && dataSendSet.getRiverName().equals(this.spillwayConfig.getDestination())) {
			this.dataRiverSend = null;
		}
	}

	/**
	 * This method takes a list of {@link ITransferable} entities assembles them to be sent to the River or the storeforward service
	 * 
	 * @param values
	 *            the {@link ITransferable} entities list
	 */
	public void transferData(List<ITransferable> values) {
		// Null or empty input produces nothing; a single ping is answered instead of being sent as
		// data.
		if (values == null || values.size() == 0) {
			return;
		} else if (values.size() == 1 && values.get(0) instanceof IPingMessage) {
			// perform self-ping response
			IPingMessage pingMessage = (IPingMessage) values.get(0);

			// route the ping through the river sender or the storeforward service
			if (this.storeforward == null) {
				if (this.dataRiverSend == null) {
					// missing sender
					String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
					return;
				}
				
				// The river name is recorded before the route check, so a failed pong still
				// carries it.
				pingMessage.getParams().put("river", this.dataRiverSend.getRiverName());
				
				if (this.dataRiverSend.getValidateRoute() == null) {
					// missing route
					String msg = _resources.getString("SpillwayImpl.pong.route_not_found");
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
					return;
				}
				
				String msg = _resources.getString("SpillwayImpl.pong.success_message", E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());
				// The COMPLETED pong for this hop is recorded before the ping is passed on to the
				// next hop.
				pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);
				
				// publish
				this.dataRiverSend.getValidateRoute().ping(pingMessage);
			} else {
				// When a store-and-forward service is bound, it takes precedence over the river
				// for ping routing, as it does for data.
				if (this.storeforward.getValidateRoute() == null) {
					// missing route
					String msg = _resources.getString("SpillwayImpl.pong.storeforward_route_not_found");
					pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
					return;
				}
				String msg = _resources.getString("SpillwayImpl.pong.success_message", E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());
				pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);
				
				// publish
				this.storeforward.getValidateRoute().ping(pingMessage);
			}
			return;
		}
		// Entities are joined into one bracketed, comma-separated payload; for two entities with
		// bytes "a" and "b" the result is "[a,b]".
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('[');
		for (int i = 0; i < values.size(); i++) {
			ITransferable entity = values.get(i);
			if (entity != null) {
				try {
					// The stream holds only "[" until the first entity is written, so a size above
					// one means a separator is needed; null entities never add a comma.
					if (out.size() > 1) {
						out.write(',');
					}
					// OutputStream.write(byte[]) declares IOException, which is why the write sits
					// in a try block.
					out.write(entity.toBytes());
				} catch (IOException e) {
					String msg = _resources.getString("SpillwayImpl.failed.to.assemble.values");
					_logger.error(msg, e);
					throw new SpillwayException(msg, e);
				}
			}
		}
		out.write(']');
		// Size two means only "[]" was written because every entity was null, so nothing is stored
		// or sent.
		if (out.size() == 2) {
			return;
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("name", this.getName());
		PersistenceObject dataObj = new PersistenceObject();
		dataObj.setTimestamp(Calendar.getInstance().getTimeInMillis());
		dataObj.setData(new ByteArrayInputStream(out.toByteArray()));
		dataObj.setProperties(properties);
		// With a store-and-forward service the data is queued and later delivered through the
		// forward callback; otherwise it is sent now and this thread blocks until the river
		// reports a result.
		if (this.storeforward != null) {
			this.storeforward.add(dataObj);
		} else {
			forward(dataObj);
		}
	}

	/**
	 * This method returns the UUID for the Spillway
	 * <p>
	 * 
	 * @return the UUID for the Spillway instance
	 */
	public UUID getId() {
		return this.id;
	}

	/**
	 * This method returns the name of the Spillway instance
	 * <p>
	 * 
	 * @return the name for the Spillway instance
	 */
	public String getName() {
		// Null before activation and after deactivation.
		return this.spillwayConfig != null ? this.spillwayConfig.getName() : null;
	}

	/**
	 * This method returns a {@link List<IDataSubscription>} list of dataSubscriptions for the Spillway instance
	 * 
	 * @return the dataSubscriptions for the Spillway instance
	 */
	public List<IDataSubscription> getDataSubscriptions() {
		List<IDataSubscription> subscriptionList = new ArrayList<>();
		// Requires an active configuration and bound gateway; only subscriptions on
		// subscription-capable adapters whose names are configured are returned.
		List<String> subscriptionNameList = Arrays.asList(this.spillwayConfig.getDataSubscriptions());
		for (IMachineAdapter adapter : this.machineGateway.getMachineAdapters()) {
			if (adapter instanceof ISubscriptionMachineAdapter) {
				for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
					if (subscription.getName() != null && subscriptionNameList.contains(subscription.getName())) {
						subscriptionList.add(subscription);
					}
				}
			}
		}
		return subscriptionList;
	}

	/**
	 * This method processes and transfers {@link ITransferable} values for the Spillway instance
	 * 
	 * @param values
	 *            {@link ITransferable} entities
	 */
	@Override
	public void processAndTransferData(List<ITransferable> values) {
		if (values == null) {
			return;
		} else if (values.size() == 1 && values.get(0) instanceof IPingMessage) {
			// perform spillway response

			IPingMessage pingMessage = (IPingMessage) values.get(0);
			// A ping carries the name of the spillway it targets; every spillway receiving it
			// checks the name.
			String spillwayParam = (String) pingMessage.getParams().get(E2EPingMessage.PARAM_SPILLWAY);
			if (spillwayParam == null || spillwayParam.isEmpty()) {
				// missing spillway name
				String msg = _resources.getString("SpillwayImpl.pong.missing_spillway_name", E2EPingMessage.PARAM_SPILLWAY);
				pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
				return;
			}

			if (spillwayParam.equals(this.getName())) {
				String msg = _resources.getString("SpillwayImpl.pong.success_message", E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name());
				pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);
			} else {
				// A ping addressed to another spillway is ignored silently, without a pong.
				return;
			}
		}

		// A matching ping continues through the processor or transferData, where a single ping is
		// answered again as the post-processor hop.
		try {
			if (this.processor != null) {
				this.processor.processValues(this.spillwayConfig.getProcessType(), values, this);
			} else {
				transferData(values);
			}
		} catch (Exception e) {
			StringBuffer valueString = new StringBuffer();
			if (values != null) {
				for (ITransferable value : values) {
					if (value == null) {
						continue;
					}
					valueString.append(value.toString());
				}
			}
			String msg = _resources.getString("SpillwayImpl.failed.to.process.transfer", valueString.toString());
			_logger.error(msg, e);
		}
	}

	/**
	 * This method returns the {@link SpillwayConfig} instance for the Spillway instance
	 * <p>
	 * 
	 * @return the <code>SpillwayConfig</code> for the Spillway instance
	 */
	public SpillwayConfig getSpillwayConfig() {
		return this.spillwayConfig;
	}

	/**
	 * This method adds the {@link IMachineAdapter} instance for the Spillway instance.
	 * 
	 * @param adapter
	 *            {@link IMachineAdapter}
	 * @throws MachineGatewayException
	 */
	@Reference(type = '*')
	public synchronized void addMachineAdapter(IMachineAdapter adapter) throws MachineGatewayException {
		// Adapters bound before activation are skipped here; activate registers the listener
		// through the gateway instead.
		if (adapter instanceof ISubscriptionMachineAdapter && this.spillwayConfig != null) {
			List<String> subList = Arrays.asList(this.spillwayConfig.getDataSubscriptions());
			for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
				// Skipping subscriptions that already hold the listener prevents it from being
				// registered twice.
				if (subscription.getName() == null || !subList.contains(subscription.getName()) || subscription.getDataSubscriptionListeners().contains(this.spillwayListener)) {
					continue;
				}
				subscription.addDataSubscriptionListener(this.spillwayListener);
			}
		}
	}

	/**
	 * This method removes the {@link IMachineAdapter} instance from the Spillway instance.
	 * 
	 * @param adapter
	 *            {@link IMachineAdapter}
	 */
	public synchronized void removeMachineAdapter(IMachineAdapter adapter) {
		if (adapter instanceof ISubscriptionMachineAdapter && this.spillwayConfig != null) {
			List<String> subList = Arrays.asList(this.spillwayConfig.getDataSubscriptions());
			for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
				if (subscription.getName() != null && subList.contains(subscription.getName())) {
					subscription.removeDataSubscriptionListener(this.spillwayListener);
				}
			}
		}
	}

	/**
	 * This method sets the IStoreForward object
	 * 
	 * @param storefwd
	 *            the IStoreForward instance
	 * @throws StoreForwardException
	 *             if unable to set the IStoreForward
	 */
	@Reference(type = '*')
	public synchronized void addStoreForward(IStoreForward storefwd) throws StoreForwardException {
		// Every bound service is kept by name so that the configured one can be resolved whenever
		// it arrives.
		this.mapStoreforward.put(storefwd.getName(), storefwd);
		if (this.spillwayConfig != null) {
			// The selection is recomputed on each bind and stays null when the configured name is
			// not bound yet.
			this.storeforward = this.mapStoreforward.get(this.spillwayConfig.getStoreForwardName());
			if (this.storeforward != null) {
				this.storeforward.setForwardCallback(this);
			}
		}
	}

	/**
	 * This method removes the IStoreForward object
	 * 
	 * @param storefwd
	 *            the IStoreForward instance
	 */
	public synchronized void removeStoreForward(IStoreForward storefwd) {
		// The active service is cleared only if it is the one being unbound.
		if (this.spillwayConfig != null && storefwd.getName().equals(this.spillwayConfig.getStoreForwardName())) {
			this.storeforward = null;
		}
		this.mapStoreforward.remove(storefwd.getName());
	}

	/**
	 * This method handle forward request from IStoreForward
	 * 
	 * @param data
	 *            the data to be forwarded
	 * @throws StoreForwardException
	 *             if no data river sender is available
	 * @return status for forwarding
	 */
	public ForwardStatus forward(IPersistable data) throws StoreForwardException {
		if (this.dataRiverSend == null) {
			String msg = _resources.getString("SpillwayImpl.failed.to.find.datariver.send", this.spillwayConfig.getDestination());
			throw new StoreForwardException(msg);
		}
		// Discard permits left by earlier callbacks (for example, one that arrived after a
		// timeout) so only a release for this transfer can end the wait below.
		this.callbackSemaphore.drainPermits();
		// transferId must be set before waiting, because transferStatusChange releases the
		// semaphore only for a status whose UUID matches it.
		this.transferId = this.dataRiverSend.transfer(data.getData(), data.getProperties());
		boolean doneWithoutInterrupt = false;
		// An interrupt does not abort the transfer; the wait restarts with a fresh
		// CALLBACK_TIMEOUT, so the total wait can exceed ten seconds.
		while (!doneWithoutInterrupt) {
			try {
				if (this.callbackSemaphore.tryAcquire(CALLBACK_TIMEOUT, TimeUnit.SECONDS)) {
					doneWithoutInterrupt = true;
				} else {
					// callback timeout
					String msg = _resources.getString("SpillwayImpl.semaphore.timeout", this.transferId);
					_logger.warn(msg);
					// Clearing the id makes a late status for this transfer fall through the UUID
					// check instead of setting forwardstatus for the next transfer.
					this.transferId = null;
					return ForwardStatus.FAILED;
				}
			} catch (InterruptedException e) {
				String msg = _resources.getString("SpillwayImpl.transfer.interrupted", this.transferId);
				_logger.warn(msg);
			}
		}
		// forwardstatus is written by transferStatusChange before its release, so it reflects this
		// transfer's terminal state.
		return this.forwardstatus;
	}

	/**
	 * This method handle forward request from IStoreForward
	 * 
	 * @param pingMessage
	 *            the ping message to be forwarded
	 * @throws StoreForwardException
	 */
	public void forward(IPingMessage pingMessage) throws StoreForwardException {
		if (this.dataRiverSend == null) {
			String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");
			// This hop is reported as STOREFORWARD_FORWARD, separate from the spillway hops.
			pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);
			return;
		}

		pingMessage.getParams().put("river", this.dataRiverSend.getRiverName());

		if (this.dataRiverSend.getValidateRoute() == null) {
			// missing route
			String msg = _resources.getString("SpillwayImpl.pong.route_not_found");
			pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);
			return;
		}

		String msg = _resources.getString("SpillwayImpl.pong.success_message", "STOREFORWARD_FORWARD");
		pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.COMPLETED, msg);

		if (!pingMessage.getParams().containsKey("river")) {
			pingMessage.getParams().put("river", this.dataRiverSend.getRiverName());
		}

		// publish
		this.dataRiverSend.getValidateRoute().ping(pingMessage);
	}

	/**
	 * This method handle transfer status change request from IRiverSend
	 * 
	 * @param transferStatus
	 *            TransferStatus with IRiverSend
	 */
	public void transferStatusChange(TransferStatus transferStatus) {
		// Only statuses for the transfer currently awaited by forward are handled; all others are
		// dropped.
		if (transferStatus.getTransferUuid().equals(this.transferId)) {
			if (TransferStatus.State.FAILED == transferStatus.getState()) {
				String msg = _resources.getString("SpillwayImpl.transfer.failed", transferStatus.toString());
				_logger.warn(msg);
				this.forwardstatus = ForwardStatus.FAILED;
			} else if (TransferStatus.State.SUCCESSFUL == transferStatus.getState()) {
				this.forwardstatus = ForwardStatus.SUCCESSFUL;
			} else {
				// States other than FAILED and SUCCESSFUL are not terminal, so no permit is
				// released and forward keeps waiting.
				return;
			}
			this.callbackSemaphore.release();
		}
	}

	// Marks the data from this spillway as REAL.
	public ContentCategory getContentCategory() {
		return ContentCategory.REAL;
	}


	/**
	 * This Configuration interface provides the necessary metatype information for the OSGi configuration administration service
	 */
	@Meta.OCD(name = "%component.name", factory = true)
	interface Configuration {
		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.name", name = "%name.name", required = true, description = "%name.description")
		public String name();

		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.description", name = "%description.name", required = false, description = "%description.description")
		public String description();

		/**
		 * A single string here; SpillwayConfig turns it into the list of subscription names used
		 * above.
		 */
		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.dataSubscriptions", name = "%dataSubscriptions.name", required = true, description = "%dataSubscriptions.description")
		public String dataSubscriptions();

		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.destination", name = "%destination.name", required = true, description = "%destination.description")
		public String destination();
		
		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.processType", name = "%processType.name", required = false, description = "%processType.description")
		public String processType();
		
		@Meta.AD(deflt = "", id = "com.ge.dspmicro.hoover.spillway.storeforward", name = "%storeforward.name", required = false, description = "%storeforward.description")
		public String storeforward();
	}
}
