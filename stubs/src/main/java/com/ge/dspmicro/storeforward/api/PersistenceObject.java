// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

public class PersistenceObject implements IPersistable {
	private long timestamp;
	private InputStream data;
	private Map<String, String> properties;

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public InputStream getData() {
		return this.data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
