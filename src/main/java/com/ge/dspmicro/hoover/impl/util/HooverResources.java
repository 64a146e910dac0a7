package com.ge.dspmicro.hoover.impl.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class gives the Hoover's messages from the HooverResources properties beside it.
 */
public class HooverResources {
	private static HooverResources _instance = new HooverResources();
	/**
	 * Loaded once, with this class's own class loader, so the properties file beside it is found.
	 * A missing file fails class initialisation.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle(HooverResources.class.getName(), Locale.getDefault(), HooverResources.class.getClassLoader());

	/**
	 * @return the HooverResources instance
	 */
	public static HooverResources getInstance() {
		return _instance;
	}

	/**
	 * This method returns the message of a key with its arguments filled in
	 * 
	 * @param key
	 *            the message key
	 * @param args
	 *            the arguments for the message's {0}, {1} ...
	 * @return the message
	 */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException. In the message text an apostrophe
		// quotes, so a literal one is written twice.
		return MessageFormat.format(this.bundle.getString(key), args);
	}
}
