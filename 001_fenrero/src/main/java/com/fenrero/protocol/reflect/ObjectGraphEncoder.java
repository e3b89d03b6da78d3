/*
 * Serializes an object graph by first walking it breadth-first from the root to give each distinct
 * non-scalar instance an index, then writing every indexed object in that order as one list.
 * Scalars (null, numbers, booleans, strings, byte arrays) are written inline. Any other value is
 * written as a one-element record holding its index, so shared and cyclic references are written
 * only once. Collections and arrays, maps and beans each get their own two-field record shape. The
 * walk must finish before writing starts, because references need the final indexes and bean
 * records reuse the property maps read during the walk.
 */
package com.fenrero.protocol.reflect;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.fenrero.android.util.PropertyAccessor;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.ProtocolException;
import com.fenrero.codec.ClassNameMapper;
import com.fenrero.serial.wire.WireEncoder;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;

final class ObjectGraphEncoder {

	/**
	 * Per-call state shared by the walk and the writing pass; encode creates a new one each time,
	 * so the encoder keeps no graph state between calls.
	 */
	private static final class EncodingContext {

		/**
		 * Objects in the order they got indexes, so position i holds the object whose index is i;
		 * the writing pass iterates this list.
		 */
		private final List<Object> objects = Lists.newArrayList();
		/**
		 * Identity-keyed, so two equal but distinct instances get separate indexes while the same
		 * instance reached twice keeps its first index.
		 */
		private final Map<Object, Integer> indexes = Maps.newIdentityHashMap();
		/** Each bean's properties as read during the walk, written out as they were indexed. */
		private final Map<Object, Map<String, Object>> properties = Maps.newIdentityHashMap();

	}

	private final ClassNameMapper resolver;
	/**
	 * Reads a bean's properties into a name-to-value map; its reflection exceptions are rewrapped
	 * as ProtocolException in encode.
	 */
	private final PropertyAccessor beanReader = new PropertyAccessor();

	public ObjectGraphEncoder(final ClassNameMapper aResolver) {
		Preconditions.checkNotNull(aResolver, "aResolver cannot be null");
		this.resolver = aResolver;
	}

	/**
	 * Values matching this are written inline and never indexed; everything else becomes an entry
	 * in the object list.
	 */
	private static boolean isScalar(final Object object) {
		return object == null
				|| (object instanceof Number || object instanceof Boolean || object instanceof String || object instanceof byte[]);
	}

	public final void encode(Object anObject, final BufferWriter anOutputBuffer) {
		Preconditions.checkNotNull(anOutputBuffer, "anOutputBuffer cannot be null");

		EncodingContext context = new EncodingContext();

		// A scalar root is written as a bare value, with no object list around it.
		if (ObjectGraphEncoder.isScalar(anObject)) {
			WireEncoder.writeValue(anOutputBuffer, anObject);
			return;
		}

		/*
		 * List all reachable objects in breadth-first order.
		 */

		Preconditions.checkNotNull(context, "aContext cannot be null");

		final Queue<Object> objectQueue = Lists.newLinkedList();
		objectQueue.add(anObject);

		while (!objectQueue.isEmpty()) {
			final Object curObject = objectQueue.poll();
			// An object can be queued more than once before it is first polled (for example two
			// beans holding the same list), so the duplicate check is repeated here; it also stops
			// cycles.
			if (context.indexes.containsKey(curObject)) {
				continue;
			}
			// The next index is the current map size, so the root gets 0 and indexes count up in
			// poll order: a root bean whose list holds beans A and B gives root 0, list 1, A 2, B
			// 3.
			context.indexes.put(curObject, context.indexes.size());
			context.objects.add(curObject);

			/*
			 * If the object is a collection then we enqueue elements.
			 */
			if (curObject instanceof Collection<?>) {
				final Collection<?> col = (Collection<?>) curObject;
				for (final Object obj : col) {
					if (isScalar(obj) || context.indexes.containsKey(obj)) {
						continue;
					}
					objectQueue.add(obj);
				}

				continue;
			}

			/*
			 * If the object is an array then we enqueue elements.
			 */
			if (curObject.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(curObject); i++) {
					final Object obj = Array.get(curObject, i);
					if (isScalar(obj) || context.indexes.containsKey(obj)) {
						continue;
					}
					objectQueue.add(obj);
				}

				continue;
			}

			/*
			 * If the object is a map then we enqueue keys and values entries.
			 */
			if (curObject instanceof Map<?, ?>) {
				final Map<?, ?> map = (Map<?, ?>) curObject;
				for (final Map.Entry<?, ?> e : map.entrySet()) {
					if (!isScalar(e.getKey()) && !context.indexes.containsKey(e.getKey())) {
						objectQueue.add(e.getKey());
					}
					if (!isScalar(e.getValue()) && !context.indexes.containsKey(e.getValue())) {
						objectQueue.add(e.getValue());
					}
				}
				continue;
			}

			/*
			 * Using introspection, enqueue the object's property values.
			 */

			try {
				// Only objects that are not collections, arrays or maps reach here. The property
				// map read now is the one written, so a getter that returns a copy on each call
				// still gives values that have an index.
				final Map<String, Object> properties = this.beanReader.toMap(curObject);
				context.properties.put(curObject, properties);
				for (final Object propObj : properties.values()) {
					if (isScalar(propObj) || context.indexes.containsKey(propObj)) {
						continue;
					}
					objectQueue.add(propObj);
				}
			} catch (InvocationTargetException e) {
				// Getter failures stop the whole encoding before anything has been written to the
				// buffer, since the list header comes only after the walk.
				throw new ProtocolException(e);
			} catch (IllegalAccessException e) {
				throw new ProtocolException(e);
			}
		}

		/*
		 * Transmit all objects (closest to root first).
		 */
		WireEncoder.writeListHeader(anOutputBuffer, context.indexes.size());
		// Each object becomes a two-field record: a kind marker or type name, then a list of its
		// contents written as references.
		for (final Object obj : context.objects) {
			Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
			Preconditions.checkNotNull(obj, "anObject cannot be null");
			Preconditions.checkNotNull(context, "aContext cannot be null");

			if (obj instanceof Collection<?>) {
				final Collection<?> aCollection = (Collection<?>) obj;
				Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
				Preconditions.checkNotNull(aCollection, "aCollection cannot be null");
				Preconditions.checkNotNull(context, "aContext cannot be null");

				// Marker 16 first, then the elements as references in the collection's iteration
				// order.
				WireEncoder.writeRecordHeader(anOutputBuffer, 2);
				// Collection marker
				WireEncoder.writeValue(anOutputBuffer, Integer.valueOf(16));
				WireEncoder.writeListHeader(anOutputBuffer, aCollection.size());
				for (final Object o : aCollection) {
					WireEncoder.writeValue(anOutputBuffer, ObjectGraphEncoder.toReference(o, context));
				}
			} else if (obj.getClass().isArray()) {
				Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
				Preconditions.checkNotNull(obj, "anArray cannot be null");
				Preconditions.checkArgument(obj.getClass().isArray(), "anArray must be an array");
				Preconditions.checkNotNull(context, "aContext cannot be null");

				// Arrays share marker 16 with collections, so this output does not tell them
				// apart.
				WireEncoder.writeRecordHeader(anOutputBuffer, 2);
				// Arrays are sent with the collection marker
				WireEncoder.writeValue(anOutputBuffer, Integer.valueOf(16));
				WireEncoder.writeListHeader(anOutputBuffer, Array.getLength(obj));
				for (int i = 0; i < Array.getLength(obj); i++) {
					WireEncoder.writeValue(anOutputBuffer, ObjectGraphEncoder.toReference(Array.get(obj, i), context));
				}
			} else if (obj instanceof Map<?, ?>) {
				final Map<?, ?> aMap = (Map<?, ?>) obj;
				Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
				Preconditions.checkNotNull(aMap, "aMap cannot be null");

				WireEncoder.writeRecordHeader(anOutputBuffer, 2);
				// Map marker
				WireEncoder.writeValue(anOutputBuffer, Integer.valueOf(18));
				WireEncoder.writeListHeader(anOutputBuffer, aMap.size());
				// Each entry is its own two-field record: key reference, then value reference.
				for (final Map.Entry<?, ?> entry : aMap.entrySet()) {
					WireEncoder.writeRecordHeader(anOutputBuffer, 2);
					WireEncoder.writeValue(anOutputBuffer, ObjectGraphEncoder.toReference(entry.getKey(), context));
					WireEncoder.writeValue(anOutputBuffer, ObjectGraphEncoder.toReference(entry.getValue(), context));
				}
			} else {
				Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
				Preconditions.checkNotNull(obj, "anObject cannot be null");
				Preconditions.checkNotNull(context, "aContext cannot be null");

				// Beans need a resolvable type name; an unmapped class aborts encoding with
				// earlier objects already in the buffer.
				final String type = this.resolver.nameFor(obj.getClass());
				if (type == null) {
					throw new IllegalArgumentException(String.format("Unable to resolve class %s", obj.getClass().getName()));
				}
				WireEncoder.writeRecordHeader(anOutputBuffer, 2);
				WireEncoder.writeValue(anOutputBuffer, type);

				try {
					final Map<String, Object> properties = context.properties.get(obj);
					// Saved so the header can be back-patched: the count is only known after null
					// properties are skipped, e.g. three properties with one null give a count of
					// 2.
					final int beginIndex = anOutputBuffer.getPosition();
					// Reserve room for the list header, written once the count is known.
					anOutputBuffer.setPosition(anOutputBuffer.getPosition() + 5);
					int validCount = 0;
					for (final Map.Entry<String, Object> prop : properties.entrySet()) {
						final String name = prop.getKey();
						final Object value = prop.getValue();
						// Write the next property if it's not null.
						if (value != null) {
							WireEncoder.writeRecordHeader(anOutputBuffer, 2);
							WireEncoder.writeString(anOutputBuffer, name);
							WireEncoder.writeValue(anOutputBuffer, ObjectGraphEncoder.toReference(value, context));
							validCount++;
						}
					}
					final int endIndex = anOutputBuffer.getPosition();
					anOutputBuffer.setPosition(beginIndex);
					WireEncoder.writeListHeader(anOutputBuffer, validCount);
					anOutputBuffer.setPosition(endIndex);
				} catch (Exception e) {
					// Failures while writing properties, including value types that
					// WireEncoder.writeValue rejects, surface as RuntimeException rather than
					// ProtocolException.
					throw new RuntimeException("Unable to encode object properties.", e);
				}
			}
		}
	}

	/**
	 * Scalars pass through unchanged; any other object becomes a one-element Object[] that
	 * WireEncoder.writeValue writes as a record holding the index. Every non-scalar value
	 * reachable from the root was indexed by the walk, so the lookup finds it.
	 */
	private static Object toReference(final Object object, final EncodingContext context) {
		Preconditions.checkNotNull(context, "aContext cannot be null");
		if (ObjectGraphEncoder.isScalar(object)) {
			return object;
		}
		return new Object[] { context.indexes.get(object) };
	}

}
