package com.fenrero.android.notifmanager.util;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the push notification settings from a properties file among the app's assets.
 */
public final class PushPropertiesReader {

	private PushPropertiesReader() {
	}

	/**
	 * Returns the value of aKey in the properties file aFileName of the assets, or null when the key
	 * is absent.
	 */
	public static String readProperty(final Resources aResources, final String aFileName, final String aKey) {
		try {
			// A missing asset throws IOException here and ends as IllegalArgumentException. An
			// absent key in a present file gives null.
			final InputStream theInputStream = aResources.getAssets().open(aFileName);
			try {
				final Properties theProperties = new Properties();
				theProperties.load(theInputStream);
				return theProperties.getProperty(aKey);
			} finally {
				// Closed in finally, even when load fails.
				theInputStream.close();
			}
		} catch (IOException anException) {
			throw new IllegalArgumentException(String.format("Unable to read properties file %s", aFileName), anException);
		}
	}
}
