/*
 * Rebuilds an object graph from one value read off the input. A List value is an object table
 * whose entry 0 is the root. Each entry is an Object[] tagged either by an Integer (16 for a list,
 * 18 for a map stored as key/value pairs) or by a class name; a named class is resolved by the
 * ClassNameMapper, instantiated and filled through PropertyAccessor. Inside entries, a
 * single-element Object[] refers to another table index, and the decoded map caches each index so
 * shared and cyclic references resolve to one instance. Any other top-level value is resolved
 * directly, without a table.
 */
package com.fenrero.protocol.reflect;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.fenrero.android.util.PropertyAccessor;
import com.fenrero.protocol.BufferReader;
import com.fenrero.serial.wire.WireDecoder;
import com.fenrero.codec.ClassNameMapper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ObjectDecoder{
	/**
	 * Shared marker for empty lists. populate compares against it by identity and skips such
	 * attributes, leaving the property's current value untouched.
	 */
	private static final Collection<Object> EMPTY_LIST = ImmutableList.of();
	private final ClassNameMapper resolver;
	private final BufferReader input;
	private final PropertyAccessor accessor = new PropertyAccessor();
	/**
	 * Per-decode state: the raw table and the instances already built for each index.
	 */
	private static final class Refs{
		final List<?> objects;
		final Map<Integer,Object> decoded;
		public Refs(List<?> objects, Map<Integer, Object> decoded) {
			this.objects = objects;
			this.decoded = decoded;
		}
	}
	public ObjectDecoder(BufferReader anInputStream,ClassNameMapper aResolver) {
		Preconditions.checkNotNull(anInputStream, "anInputStream cannot be null");
		input = anInputStream;
		Preconditions.checkNotNull(aResolver, "aResolver cannot be null");
		resolver = aResolver;
	}
	public final Object decode(){
		Object rObject = null;
		final Object instance = WireDecoder.readValue(input);
		if (instance instanceof List){
			@SuppressWarnings("unchecked")
			final List<Object> objects = (List<Object>)instance;
			final Map<Integer, Object> decoded = Maps.newHashMapWithExpectedSize(objects.size());
			final Refs refs = new Refs(objects,decoded);
			rObject = decodeRef(refs, 0);
		}else{
			rObject = resolve(instance,null);
		}
		return rObject;
	}
	/**
	 * Returns the cached instance for idx, or builds it. Each new list, map or object is cached
	 * before its children are resolved. A reference back to an entry still under construction
	 * therefore returns that same, not yet complete, object instead of recursing forever. A null
	 * table entry decodes to null.
	 */
	private Object decodeRef(Refs aRefs,int idx){
		Object rObject = null;
		rObject = aRefs.decoded.get(idx);
		if (rObject == null){
			final Object refObject = aRefs.objects.get(idx);
			if (refObject instanceof Object[]){
				final Object[] objectContent = (Object[])refObject;
				final Object predifinedClassId = objectContent[0];
				if (predifinedClassId instanceof Integer){
					switch((Integer)predifinedClassId){
					// list
					case 16:{
						final List<?> objectsEnveloppe = (List<?>) objectContent[1];
						if (objectsEnveloppe.isEmpty()){
							rObject = EMPTY_LIST;
							aRefs.decoded.put(idx, rObject);
						}else{
							final Collection<Object> decodedObjects = new ArrayList<Object>(
									objectsEnveloppe.size());
							aRefs.decoded.put(idx, decodedObjects);
							for (final Object obj : objectsEnveloppe) {
								decodedObjects.add(resolve(obj, aRefs));
							}
							rObject = decodedObjects;
						}
						break;
					}
					// map, encoded as a list of key/value pairs
					case 18:{
						@SuppressWarnings("unchecked")
						final List<Object[]> objectsEnveloppe = (List<Object[]>) objectContent[1];
						// Empty maps become ImmutableMap.of(), which populate still copies into
						// the property, unlike the empty-list marker.
						if (objectsEnveloppe.isEmpty()){
							rObject = ImmutableMap.of();
							aRefs.decoded.put(idx, rObject);
						}else{
							final HashMap<Object,Object> map = Maps.newHashMapWithExpectedSize(objectsEnveloppe.size());
							rObject = map;
							aRefs.decoded.put(idx, map);
							for (final Object[] couple : objectsEnveloppe) {
								map.put(resolve(couple[0], aRefs), resolve(couple[1], aRefs));
							}
						}
						break;
					}
					default:
						throw new IllegalArgumentException("Unknow predefined class.");
					}
				}else if (predifinedClassId instanceof String){
					// The instance is registered before its attributes are decoded, and it is
					// populated only after all of them have resolved.
					rObject = instantiate((String) predifinedClassId);
					aRefs.decoded.put(idx, rObject);
					@SuppressWarnings("unchecked")
					Map<String, Object> attrs = decodeAttributes((List<Object[]>) objectContent[1], aRefs);
					populate(rObject, attrs);
				}else{
					throw new IllegalArgumentException("Unexpected type");
				}
			}else if (refObject != null){
				throw new IllegalArgumentException("Wrong Object encoding");
			}
		}
		return rObject;
	}
	/**
	 * Needs a class that the mapper resolves and that has an accessible no-arg constructor. Any
	 * failure, including an unresolved name, surfaces as IllegalArgumentException.
	 */
	private Object instantiate(final String name){
		try{
			Class<?> cls = resolver.classFor(name);
			if (cls == null){
				throw new ClassNotFoundException(String.format("Unable to resolve class for %s", name));
			}
			return cls.newInstance();
		}catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	/**
	 * Turns [name, value] pairs into a property map. A null list means no attributes, and a
	 * repeated name keeps its last value.
	 */
	private Map<String,Object> decodeAttributes(List<Object[]> aList,final Refs aRefs){
		Map<String, Object> attrs;
		if (aList == null){
			attrs = ImmutableMap.of();
		}else{
			attrs = Maps.newHashMapWithExpectedSize(aList.size());
			for (final Object[] attr : aList) {
				attrs.put((String) attr[0], resolve(attr[1],aRefs));
			}
		}
		return attrs;
	}
	/**
	 * Strings, numbers, booleans and null pass through unchanged. A BufferReader is drained into a
	 * byte array of its remaining bytes. A one-element Object[] is a table index resolved through
	 * decodeRef; for example, {3} yields the object built from entry 3.
	 */
	private Object resolve(Object aValue,final Refs aRefs){
		if (aValue != null && aValue instanceof String == false && aValue instanceof Number == false && aValue instanceof Boolean == false){
			if (aValue instanceof BufferReader){
				BufferReader content = (BufferReader) aValue;
				byte[] decoded = new byte[content.remaining()];
				content.readBytes(decoded);
				aValue = decoded;
			}else if (aValue instanceof Object[]){
				// a reference to another entry of the object table
				final Object[] content = (Object[]) aValue;
				if (content.length != 1){
					throw new IllegalArgumentException("Unexpected record size:" + content.length);
				}
				aValue = decodeRef(aRefs, (Integer)content[0]);
			}else{
				throw new IllegalArgumentException("Unsupported attribute '"+aValue.getClass().getName()+"'");
			}
		}
		return aValue;
	}
	/**
	 * Copies resolved attributes onto the object by property name. When the property is an array,
	 * a collection goes into a new array of the property's component type. Otherwise it goes into
	 * the existing collection, which is cleared and refilled, or into a new HashSet or ArrayList
	 * depending on whether the declared type is a Set. Maps are merged the same way, into the
	 * existing map or a new HashMap. Because values are copied, two properties that refer to the
	 * same table entry end up with separate containers. Any reflection failure is rethrown as
	 * IllegalArgumentException.
	 */
	private void populate(Object aObject,Map<String,Object> aAttrs){
		try{
			for (Map.Entry<String, Object> attr : aAttrs.entrySet()) {
				final String key = attr.getKey();
				Object attrValue = attr.getValue();
				if (attrValue != EMPTY_LIST){
					if (attrValue instanceof Collection){
						@SuppressWarnings("unchecked")
						final Collection<Object> collectionAttr = (Collection<Object>) attrValue;
						Class<?> propClass = accessor.getPropertyType(aObject, key);
						if (propClass.isArray()){
							Object newArray = null;
							if (collectionAttr.size() == 0){
								newArray = null;
							}else{
								newArray = Array.newInstance(propClass.getComponentType(), collectionAttr.size());
								int idx = 0;
								for (final Object obj : collectionAttr) {
									// Array.set unboxes values for primitive component types such
									// as int[].
									Array.set(newArray, idx++, obj);
								}
							}
							accessor.setProperty(aObject, key, newArray);
						}else{
							Collection<Object> coll = (Collection<Object>)accessor.getProperty(aObject, key);
							if (coll != null){
								coll.clear();
								coll.addAll(collectionAttr);
							}else if (Set.class.isAssignableFrom(propClass)){
								accessor.setProperty(aObject, key, Sets.newHashSet(collectionAttr));
							}else{
								accessor.setProperty(aObject, key, Lists.newArrayList(collectionAttr));
							}
						}
					}else if (attrValue instanceof Map){
						final Map<?,?> mapAttr = (Map<?, ?>) attrValue;
						@SuppressWarnings("unchecked")
						final Map<Object,Object> map = (Map<Object, Object>) accessor.getProperty(aObject, key);
						if (map == null){
							accessor.setProperty(aObject, key, Maps.newHashMap(mapAttr));
						}else{
							map.clear();
							map.putAll(mapAttr);
						}
					}else{
						accessor.setProperty(aObject, key, attrValue);
					}
				}
			}
		}catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
