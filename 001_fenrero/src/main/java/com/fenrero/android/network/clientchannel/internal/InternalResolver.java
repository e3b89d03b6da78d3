/*
 * Maps protocol type names to classes in both directions for message encoding and decoding. A few
 * fixed names are checked first in each direction and are not stored in the map, so they apply
 * whatever mappings are set. All other names come from a bidirectional map that registerClass
 * extends and setMappings replaces. An unknown name or class raises IllegalArgumentException
 * rather than returning null.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.fenrero.codec.ClassNameMapper;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.request.RequestError;
import com.fenrero.android.network.request.internal.PackagedRequest;
import com.fenrero.android.network.request.internal.PackagedResponse;
import com.fenrero.android.streamdata.ContinuousQueryError;
import com.fenrero.android.streamdata.internal.ContinuousResponse;
import com.fenrero.android.streamdata.internal.PackagedContinuousQuery;
import com.fenrero.android.streamdata.internal.operation.ChangeSetImpl;
import com.fenrero.android.streamdata.internal.operation.ModificationImpl;

public final class InternalResolver implements ClassNameMapper
{
	/**
	 * Bidirectional, so each name and each class appears at most once; inverse gives the
	 * class-to-name view.
	 */
	private final BiMap<String, Class<?>> nameToClass = HashBiMap.create();
	
	/**
	 * Replaces all the known mappings with new ones
	 * @param aClassNameMapper the mappings to add
	 */
	public void setMappings(final BiMap<String,Class<?>> aClassNameMapper) 
	{
		checkNotNull(aClassNameMapper, "aResolver cannot be null");
		
		// Cleared first so that only the given entries remain.
		this.nameToClass.clear();
		this.nameToClass.putAll(aClassNameMapper);
	}
	
	/**
	 * Registers a new mapping between aName and aClass if neither
	 * aName nor aClass is already registered
	 */
	public void registerClass(final String aName, final Class<?> aClass)
	{
		checkNotNull(aName, "aKey cannot be null");
		checkNotNull(aClass, "aValue cannot be null");
		// Both checks run before put, because BiMap.put throws on a duplicate value but silently
		// replaces the value of a duplicate key.
		checkArgument(!this.nameToClass.containsKey(aName), "Unable to add serializable [%s,%s] : name already in the map", aName, aClass);
		checkArgument(!this.nameToClass.containsValue(aClass), "Unable to add serializable [%s,%s] : value already in the map", aName, aClass);
		
		this.nameToClass.put(aName,aClass);
	}
	
	/**
	 * Returns a String value identifying a class
	 */
	@Override
	public String nameFor(final Class<?> aClass)
	{
		checkNotNull(aClass);
		
		String lName = null;
		
		// isAssignableFrom is called on aClass, so any supertype of PackagedRequest, such as one
		// of its interfaces or Object, also yields Request.
		if (aClass.isAssignableFrom(PackagedRequest.class))
		{
			lName = "Request";
		}
		else if (aClass.isAssignableFrom(PackagedContinuousQuery.class))
		{
			lName = "Query";
		}
		else
		{
			// Any other class must match a registered class exactly; subclasses of a registered
			// class are not found.
			lName = this.nameToClass.inverse().get(aClass);
		}
		
		if (lName == null)
		{
			throw new IllegalArgumentException("No name defined for class " + aClass.getName());
		}
		
		Logger.d("InternalResolvers", "%s <=> %s",aClass.getCanonicalName(), lName);
		
		return lName;
	}

	/**
	 * Returns the object class from its name
	 */
	@Override
	public Class<?> classFor(final String aName)
	{
		checkNotNull(aName);
		
		Class<?> lClassName = null;
		
		// Fixed incoming names are matched first, so a registered mapping with the same name is
		// never used for decoding.
		if ("Response".equals(aName))
		{
			lClassName = PackagedResponse.class;
		}
		else if ("QueryResponse".equals(aName))
		{
			lClassName = ContinuousResponse.class;
		}
		else if ("ChangeSet".equals(aName))
		{
			lClassName = ChangeSetImpl.class;
		}
		else if ("Modification".equals(aName))
		{
			lClassName = ModificationImpl.class;
		}
		else if ("RequestException".equals(aName))
		{
			lClassName = RequestError.class;
		}
		else if ("QueryException".equals(aName))
		{
			lClassName = ContinuousQueryError.class;
		}
		else if ("Exception".equals(aName))
		{
			lClassName = ExceptionContainer.class;
		}
		else
		{
			lClassName = this.nameToClass.get(aName);
		}
		
		if (lClassName == null)
		{
			throw new IllegalArgumentException("No class defined for " + aName);
		}
		
		Logger.d("InternalResolvers", "%s <=> %s",aName, lClassName.getCanonicalName());
		
		return lClassName;
	}
}
