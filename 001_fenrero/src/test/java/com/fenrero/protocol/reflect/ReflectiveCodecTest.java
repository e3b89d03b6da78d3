/*
 * Round-trips values through ReflectiveCodec with an InternalResolver whose mappings tie type
 * names to test bean classes. encode writes into a ByteBuffer2, which is flipped and read by a
 * second codec instance. The tests cover an empty map, a bean whose getter hands out copies, and a
 * bean graph holding a byte array, a string array, a list, a map and one node reached from two
 * places.
 */
package com.fenrero.protocol.reflect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fenrero.android.network.clientchannel.internal.InternalResolver;
import com.fenrero.android.util.ByteBuffer2;
import com.fenrero.protocol.buffer.AndroidBuffer;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectiveCodecTest {

	/**
	 * Each field has a public getter and setter pair, covering byte arrays, string arrays, lists
	 * and maps.
	 */
	public static class Node {
		private String name;
		private byte[] data;
		private String[] tags;
		private List<Object> children;
		private Map<String, Object> attributes;

		public String getName() { return name; }
		public void setName(String aName) { name = aName; }
		public byte[] getData() { return data; }
		public void setData(byte[] aData) { data = aData; }
		public String[] getTags() { return tags; }
		public void setTags(String[] aTags) { tags = aTags; }
		public List<Object> getChildren() { return children; }
		public void setChildren(List<Object> aChildren) { children = aChildren; }
		public Map<String, Object> getAttributes() { return attributes; }
		public void setAttributes(Map<String, Object> anAttributes) { attributes = anAttributes; }
	}

	/** Hands out a copy of its items on each read. */
	public static class Copying {
		private List<Object> items;

		/**
		 * Null stays null; otherwise each call makes a new list, so changes to the returned list
		 * never reach items.
		 */
		public List<Object> getItems() { return items == null ? null : Lists.newArrayList(items); }
		public void setItems(List<Object> someItems) { items = someItems; }
	}

	/**
	 * Encoding and decoding use separate codec instances, so decode can work only from the bytes
	 * and the resolver.
	 */
	private static Object roundTrip(Object aValue, InternalResolver aResolver) {
		ByteBuffer2 buffer = new ByteBuffer2();
		new ReflectiveCodec().encode(aValue, aResolver, new AndroidBuffer(buffer));
		buffer.flip();
		return new ReflectiveCodec().decode(aResolver, new AndroidBuffer(buffer));
	}

	@Test
	public void anEmptyMapAndACopiedPropertyComeBackAsSent() {
		InternalResolver resolver = new InternalResolver();
		// Only the name "copying" is mapped, and it maps to Copying.
		resolver.setMappings(ImmutableBiMap.<String, Class<?>> of("copying", Copying.class));
		// An empty HashMap must come back as something equal to an empty map.
		assertEquals(Collections.emptyMap(), roundTrip(Maps.newHashMap(), resolver));

		Copying copying = new Copying();
		copying.setItems(Lists.<Object> newArrayList("a", 1L));
		// The items come back in order, and the String and the Long keep their types.
		assertEquals(Arrays.asList("a", 1L), ((Copying) roundTrip(copying, resolver)).getItems());
	}

	@Test
	public void aBeanGraphSurvivesARoundTrip() {
		InternalResolver resolver = new InternalResolver();
		resolver.setMappings(ImmutableBiMap.<String, Class<?>> of("node", Node.class));
		// This one node goes into both children and attributes.
		Node shared = new Node();
		shared.setName("shared");
		Node root = new Node();
		root.setName("root");
		// 5000 bytes, all 7, make a byte array larger than the other fields.
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 7);
		root.setData(data);
		root.setTags(new String[] { "a", "b" });
		root.setChildren(Lists.<Object> newArrayList(shared, 3L, "text"));
		Map<String, Object> attributes = Maps.newHashMap();
		attributes.put("owner", shared);
		// The count is an Integer, and it must come back as an Integer, since an Integer is never
		// equal to a Long 2.
		attributes.put("count", 2);
		root.setAttributes(attributes);

		Node decoded = (Node) roundTrip(root, resolver);

		assertEquals("root", decoded.getName());
		assertArrayEquals(data, decoded.getData());
		assertArrayEquals(new String[] { "a", "b" }, decoded.getTags());
		assertEquals(3, decoded.getChildren().size());
		assertEquals("shared", ((Node) decoded.getChildren().get(0)).getName());
		// 3L must come back as a Long for this list equality to hold.
		assertEquals(Arrays.asList(3L, "text"), decoded.getChildren().subList(1, 3));
		assertEquals(2, decoded.getAttributes().get("count"));
		// assertSame shows that the node reached from both children and attributes decodes to one
		// object, not two copies.
		assertSame(decoded.getChildren().get(0), decoded.getAttributes().get("owner"));
	}
}
