// Stand-in for Predix Machine's store-and-forward API.
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

public interface IPersistable {
	InputStream getData();

	Map<String, String> getProperties();
}
