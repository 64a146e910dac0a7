package com.ge.dspmicro.hoover.impl.spillway;

import java.util.Dictionary;

/**
 * This class holds the configuration of a Spillway instance, read from its component properties.
 */
public class SpillwayConfig {
	private static final String PREFIX = "com.ge.dspmicro.hoover.spillway.";

	private String name;
	private String[] dataSubscriptions;
	private String destination;
	private String processType;
	private String storeForwardName;

	/**
	 * @param properties
	 *            the component properties holding the configuration
	 */
	public SpillwayConfig(Dictionary<String, ?> properties) {
		this.name = (String) properties.get(PREFIX + "name");
		// The value may be a String array or one comma-separated string; " a , b " becomes {"a",
		// "b"}. The property is required: without it toString throws NullPointerException.
		Object subscriptions = properties.get(PREFIX + "dataSubscriptions");
		if (subscriptions instanceof String[]) {
			this.dataSubscriptions = (String[]) subscriptions;
		} else {
			// Trimming first and splitting on commas with any surrounding spaces keeps blanks out
			// of the names; an empty string still yields one empty name.
			this.dataSubscriptions = subscriptions.toString().trim().split("\\s*,\\s*");
		}
		this.destination = (String) properties.get(PREFIX + "destination");
		this.processType = (String) properties.get(PREFIX + "processType");
		// Optional: stays null when the property is absent. A value that is not a String throws
		// ClassCastException.
		this.storeForwardName = (String) properties.get(PREFIX + "storeforward");
	}

	/**
	 * @return the name of the Spillway
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the names of the data subscriptions the Spillway takes data from
	 */
	public String[] getDataSubscriptions() {
		return this.dataSubscriptions;
	}

	/**
	 * @return the name of the River the Spillway sends to
	 */
	public String getDestination() {
		return this.destination;
	}

	/**
	 * @return the process type handed to the processor
	 */
	public String getProcessType() {
		return this.processType;
	}

	/**
	 * @return the name of the storeforward service the Spillway sends through, or null
	 */
	public String getStoreForwardName() {
		return this.storeForwardName;
	}
}
