package com.fenrero.android.network.clientchannel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.io.Closeables;
import com.fenrero.android.network.clientchannel.internal.ClientChannelImpl;
import com.fenrero.android.network.clientchannel.internal.InternalResolver;
import com.fenrero.protocol.reflect.ReflectiveCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Builds ClientChannelImpl instances, either from asset property files or from explicit values.
 */
public final class ClientChannelFactory {

	/**
	 * Creates a client channel with a given properties file. The properties file contains all the
	 * properties necessary to create a client channel, and this method will take care of parsing and
	 * interpreting them.
	 * 
	 * @param connectionPropertiesFileName
	 *            The name of the file that contains <code>client_channel</code>
	 *            properties. This file must exist in the <code>assets</code> directory of the android project.
	 * @param fenreroMappingPropertiesFileName
	 *            The name of the file that contains
	 *            <code>fenrero_message_mapping</code> properties. This
	 *            properties correspond to mapping between objects and their
	 *            corresponding full qualified class name. This file must exist in the <code>assets</code> directory of the android project.
	 *            May be null, in which case no mapping is used.
	 * @param anApplicationContext 
	 * 			   the application {@link Context} 
	 * @return a new client channel for the given configuration parameters.
	 */
	public static ClientChannel build(String connectionPropertiesFileName,
		String fenreroMappingPropertiesFileName, Context anApplicationContext) {

		// Both checks run before any asset is opened. The mapping file name alone may be null.
		Preconditions.checkNotNull(anApplicationContext, "anApplicationContext can not be null");
		Preconditions.checkNotNull(connectionPropertiesFileName, "aConnectionPropertiesFileName can not be null");

		try {
			// Open the connection properties file to retrieve the different parameters
			InputStream theAssetsInputStream = anApplicationContext.getAssets().open(connectionPropertiesFileName);
			// The asset stream is passed on for loading, which closes it.
			Properties theConnectionProperties = loadProperties(theAssetsInputStream);

			// Other properties flies
			Properties theMappingProperties = null;

			// ----------------------------------------------------------------
			// Mapping properties
			// ----------------------------------------------------------------
			if (fenreroMappingPropertiesFileName != null) {

				// The variable is reused for the mapping stream, so no reference to the first
				// stream remains.
				theAssetsInputStream = anApplicationContext.getAssets().open(fenreroMappingPropertiesFileName);
				theMappingProperties = loadProperties(theAssetsInputStream);
			}

			Preconditions.checkNotNull(theConnectionProperties, "aProperties cannot be null");

			String aMsgFormat = "Malformed connection properties file. Missing %s";

			String theServerUrl = theConnectionProperties.getProperty("server_url");
			String theServerPort = theConnectionProperties.getProperty("server_port");

			// The message format fills %s with the missing key. Example: "Malformed connection
			// properties file. Missing server_port".
			Preconditions.checkNotNull(theServerUrl, aMsgFormat, "server_url");
			Preconditions.checkNotNull(theServerPort, aMsgFormat, "server_port");

			theServerUrl = String.format("%s:%s", theServerUrl, theServerPort);

			Preconditions.checkNotNull(theConnectionProperties, "aProperties cannot be null");

			Map<String, String> theUserInfoMap = new HashMap<String, String>();

			String theUserInfoList = theConnectionProperties.getProperty("params");

			Preconditions.checkNotNull(theUserInfoList, aMsgFormat, "params");

			// The params value is split on single spaces. Two spaces in a row produce an empty
			// token, which then fails the length-2 check.
			String[] theUserInfos = theUserInfoList.split(" ");

			for (String theUserInfo : theUserInfos) {
				// Each token must have exactly one "=". For example, "a=b=c" gives three parts and
				// "a=" gives one part, and both are rejected. A later duplicate key overwrites an
				// earlier one.
				String[] theUserInfoTuple = theUserInfo.split("=");

				Preconditions.checkArgument(theUserInfoTuple.length == 2, "Malformed connection properties file. Malformed param %s", theUserInfo);

				theUserInfoMap.put(theUserInfoTuple[0], theUserInfoTuple[1]);
			}

			// appName and appVersion are the only params that must be present.
			Preconditions.checkArgument(theUserInfoMap.containsKey("appName"), aMsgFormat, "appName");
			Preconditions.checkArgument(theUserInfoMap.containsKey("appVersion"), aMsgFormat, "appVersion");

			String deviceId = Settings.System.getString(anApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Creating a WebView to read the user agent string needs a context that can create
			// views, and usually has to run on the main thread.
			WebView theWebView = new WebView(anApplicationContext);
			String deviceUserAgent = theWebView.getSettings().getUserAgentString();
			theWebView.destroy();

			// These device entries are put after the parsed params, so they replace any params
			// that use the same keys.
			theUserInfoMap.put("deviceType", "Android");
			theUserInfoMap.put("deviceSystem", "Android OS");
			// Example: on API level 19 the value is "Android Level 19".
			theUserInfoMap.put("deviceVersion", String.format("Android Level %d", Build.VERSION.SDK_INT));
			theUserInfoMap.put("deviceId", deviceId);
			theUserInfoMap.put("userAgent", deviceUserAgent);

			// With no mapping file, an empty immutable map is used, so the mapping argument is
			// never null.
			BiMap<String, Class<?>> theMappings = (theMappingProperties != null) ? parseMappings(theMappingProperties) : ImmutableBiMap.<String, Class<?>> of();

			return build(theServerUrl, theUserInfoMap, theMappings, anApplicationContext);
		} catch (IOException anException) {
			// Asset open failures are rethrown as unchecked exceptions, so callers do not handle
			// IOException.
			throw new IllegalArgumentException("Unable to start client channel", anException);
		}
	}

	/**
	 * Creates a client channel with a given extensive properties.
	 * 
	 * @param aServerUrl
	 *            The url of the server to which the client channel must connect
	 * @param aUserInfoMap
	 *            The user information that should be sent to the server. This
	 *            map may not be null, but it may be empty if no user
	 *            information should be passed to the server.
	 * @param aMapping
	 *            The mapping between a client object and the name of that
	 *            object when sent to the server.
	 * @param anApplicationContext 
	 *            the application {@link Context} 
	 * @return a new client channel for the given configuration parameters.
	 */
	public static ClientChannel build(String aServerUrl, Map<String, String> aUserInfoMap,
		BiMap<String, Class<?>> aMapping, Context anApplicationContext) {

		Preconditions.checkNotNull(aServerUrl, "aServerUrl cannot be null");
		Preconditions.checkNotNull(aUserInfoMap, "aUserInfoMap cannot be null");
		Preconditions.checkNotNull(aMapping, "aMappingMap cannot be null");
		Preconditions.checkNotNull(anApplicationContext, "anApplicationContext cannot be null");

		InternalResolver theResolver = new InternalResolver();
		// The resolver takes the alias-to-class mapping before the channel is created.
		theResolver.setMappings(aMapping);

		return new ClientChannelImpl(anApplicationContext, aServerUrl, aUserInfoMap, theResolver, new ReflectiveCodec());
	}

	/**
	 * Interprets a properties object to return the corresponding bidirectional
	 * map. Each property name is mapped to the class named by its value; an
	 * empty name, an unknown class or a duplicate name or class is rejected.
	 * 
	 * @param aMappingProperties
	 *            The properties
	 * @return the bidirectional map
	 */
	private static BiMap<String, Class<?>> parseMappings(Properties aMappingProperties) {

		Preconditions.checkNotNull(aMappingProperties, "aMappingProperties can not be null");

		// A bi-map keeps both the message type and the class unique
		BiMap<String, Class<?>> theMappings = HashBiMap.create();

		// Properties iteration order is undefined, so which duplicate is reported first can vary
		// between runs.
		for (Map.Entry<Object, Object> theEntry : aMappingProperties.entrySet()) {

			String theKey = (String) theEntry.getKey();
			Class<?> theClass = null;

			try {
				// The class is loaded, and so initialized, when the mapping is parsed. A wrong
				// name fails the build straight away.
				theClass = Class.forName((String) theEntry.getValue());
			} catch (Exception anException) {
				// The given value is not a loadable class name
				throw new IllegalArgumentException(String.format("Class %s not found", (String) theEntry.getValue()), anException);
			}

			Preconditions.checkArgument(StringUtils.isNotEmpty(theKey), "Can not add mapping with empty key %s", theEntry);
			Preconditions.checkNotNull(theClass, "Can not add mapping for null class %s", theEntry);
			// A HashBiMap put would throw on a repeated value anyway. This check turns both repeat
			// cases into one message. The message names the key even when the class is the
			// repeated part.
			Preconditions.checkArgument(!theMappings.containsKey(theKey)
					&& !theMappings.containsValue(theClass), "Class %s is already declared in the mapping. Can not add it twice", theKey);

			// We've found a key/value tuple for the current message
			theMappings.put(theKey, theClass);
		}

		return theMappings;
	}

	private static Properties loadProperties(InputStream theAssetsInputStream) {
		
		Preconditions.checkNotNull(theAssetsInputStream, "connectionProperties must not be null");

		Properties theProperties = new Properties();
		try {
			// Try to load the specified file
			theProperties.load(theAssetsInputStream);
		} catch (IOException anException) {
			// The %s shows the stream object itself, not a file name.
			throw new IllegalArgumentException(String.format("Unable to parse properties file %s", theAssetsInputStream), anException);
		} finally {
			Closeables.closeQuietly(theAssetsInputStream);
		}

		return theProperties;
	}

}
