/*
 * Keeps, for one class, three maps from property name to Getter, Setter and declared type, filled
 * through the add methods and then used to read or write a property of an instance by name. Each
 * add method refuses a name that is already registered, so a property has at most one getter, one
 * setter and one type. Lookups of an unregistered name fail fast through Preconditions instead of
 * returning null, and toMap reads every registered getter in one pass.
 */
package com.fenrero.android.util;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ClassAccessor {
   /**
    * Used only to name the class in error messages.
    */
   private final Class<?> accessedClass;
   private final Map<String, Getter> getters;
   private final Map<String, Setter> setters;
   private final Map<String, Class<?>> propertyTypes;

   public ClassAccessor(Class<?> aClass) {
      this.accessedClass = aClass;
      this.getters = new HashMap();
      this.setters = new HashMap();
      this.propertyTypes = new HashMap();
   }

   public final void addGetter(String aPropertyName, Getter aGetter) {
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      Preconditions.checkNotNull(aGetter, "aGetter can not be null");
      // A duplicate name throws IllegalStateException and leaves the getter already registered in
      // place.
      Preconditions.checkState(!this.getters.containsKey(aPropertyName), String.format("Getter already initialized for property %s in class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      this.getters.put(aPropertyName, aGetter);
   }

   public final void addSetter(String aPropertyName, Setter aSetter) {
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      Preconditions.checkNotNull(aSetter, "aSetter can not be null");
      Preconditions.checkState(!this.setters.containsKey(aPropertyName), String.format("Setter already initialized for property %s in class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      this.setters.put(aPropertyName, aSetter);
   }

   public final void addPropertyType(String aPropertyName, Class<?> aType) {
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      Preconditions.checkNotNull(aType, "aType can not be null");
      Preconditions.checkState(!this.propertyTypes.containsKey(aPropertyName), String.format("Type already set for property %s in class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      this.propertyTypes.put(aPropertyName, aType);
   }

   public final Class<?> getPropertyType(String aPropertyName) {
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      // A property with no recorded type, such as one that has only a setter, throws
      // IllegalStateException here.
      Preconditions.checkState(this.propertyTypes.containsKey(aPropertyName), String.format("Unknown type for property property %s in class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      return this.propertyTypes.get(aPropertyName);
   }

   public final void setProperty(Object aObject, String aPropertyName, Object aValue) {
      Preconditions.checkNotNull(aObject, "aObject can not be null");
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      // A missing setter is reported through checkArgument, so it throws IllegalArgumentException,
      // whereas a missing getter in getProperty throws IllegalStateException.
      Preconditions.checkArgument(this.setters.containsKey(aPropertyName), String.format("No setter available for property %s for class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      // Any exception raised by the underlying method reaches the caller unchanged through
      // Setter.write.
      this.setters.get(aPropertyName).write(aObject, aValue);
   }

   public final Object getProperty(Object aObject, String aPropertyName) {
      Preconditions.checkNotNull(aObject, "aObject can not be null");
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      Preconditions.checkState(this.getters.containsKey(aPropertyName), String.format("No getters available for property property %s in class %s", aPropertyName, this.accessedClass.getCanonicalName()));
      return this.getters.get(aPropertyName).read(aObject);
   }

   public final Map<String, Object> toMap(Object aObject) {
      HashMap map = new HashMap();
      Preconditions.checkNotNull(aObject, "aObject can not be null");
      Iterator<Getter> iterator = this.getters.values().iterator();

      while(iterator.hasNext()) {
         Getter getter = iterator.next();
         // Keys come from each Getter's own property name rather than from the key it was
         // registered under, values may be null, and the order follows HashMap iteration.
         map.put(getter.getPropertyName(), getter.read(aObject));
      } 

      return map;
   }
}
