/*
 * Checks that ClientChannelFactory builds a channel either from the app's asset files or from
 * given values. It also checks that each malformed or missing file ends the build with a
 * RuntimeException whose message names the problem. The deviceId user info is compared with the
 * android_id that Host.device writes.
 */
package com.fenrero.android.network.clientchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenrero.android.Host;
import com.fenrero.example.ChatMessage;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientChannelFactoryTest {

	/**
	 * Host.device writes the android_id that the deviceId user info is checked against below.
	 */
	private final Context context = Host.device();

	@Test
	public void aChannelIsBuiltFromTheAppsAssetFiles() {
		// Both names are asset paths, and Host.URL uses the port of connection.properties, so the
		// URL read from the file must equal it.
		ClientChannel channel = ClientChannelFactory.build("connection.properties", "mapping.properties", context);
		assertEquals(Host.URL, channel.getServerUrl());
		Map<String, String> infos = channel.getUserInfos();
		assertEquals("example", infos.get("appName"));
		assertEquals("1.0", infos.get("appVersion"));
		assertEquals("Android", infos.get("deviceType"));
		assertEquals("Android Level 35", infos.get("deviceVersion"));
		assertEquals("a1b2c3d4", infos.get("deviceId"));
		// the alias of the mapping file is taken: registering it again is refused
		try {
			channel.addSerializables(ImmutableBiMap.<String, Class<?>> of("chat", ChatMessage.class));
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("Unable to add serializable [chat,class com.fenrero.example.ChatMessage] : name already in the map",
					expected.getMessage());
		}
	}

	@Test
	public void aChannelIsBuiltFromValues() {
		Map<String, String> infos = Maps.newHashMap();
		infos.put("appName", "values");
		// A URL with a z before tcp and one user info are accepted, and both come back unchanged;
		// an empty alias map is allowed.
		ClientChannel channel = ClientChannelFactory.build("ztcp://localhost:1", infos,
				ImmutableBiMap.<String, Class<?>> of(), context);
		assertEquals("ztcp://localhost:1", channel.getServerUrl());
		assertEquals(infos, channel.getUserInfos());
	}

	@Test
	public void eachMalformedFileIsRefusedWithItsMessage() {
		// A null mapping file means none is read, and each case must end with exactly its own
		// message.
		assertRefused("test/no_url.properties", null, "Malformed connection properties file. Missing server_url");
		assertRefused("test/bad_param.properties", null,
				"Malformed connection properties file. Malformed param appVersion");
		assertRefused("test/no_app.properties", null, "Malformed connection properties file. Missing appName");
		assertRefused("connection.properties", "test/unknown_class.properties",
				"Class com.fenrero.example.NoSuchMessage not found");
		assertRefused("none.properties", null, "Unable to start client channel");
	}

	/**
	 * fail throws an AssertionError, which the RuntimeException catch does not take, so a build
	 * that succeeds fails the test with the file's name.
	 */
	private void assertRefused(String aConnectionFile, String aMappingFile, String aMessage) {
		try {
			ClientChannelFactory.build(aConnectionFile, aMappingFile, context);
			fail(aConnectionFile);
		} catch (RuntimeException expected) {
			assertEquals(aMessage, expected.getMessage());
		}
	}
}
