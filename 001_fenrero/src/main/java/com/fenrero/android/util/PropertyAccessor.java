/*
 * Builds and caches one ClassAccessor per runtime class by scanning its public methods for getters
 * and setters. Property reads, writes, type lookups and toMap are then forwarded to the accessor
 * for the object's class. The cache is a plain HashMap, filled on the first use of each class and
 * never cleared.
 */
package com.fenrero.android.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PropertyAccessor {
   /**
    * Every object has a public getClass, so without this set it would turn into a property named
    * class.
    */
   private static final Set<String> IGNORED_METHODS = ImmutableSet.of("getClass", "getDeclaringClass");

   private final Map<Class<?>, ClassAccessor> accessors = new HashMap();

   /**
    * Getter rethrows reflective failures unchanged, so the declared checked exceptions can
    * actually arrive here.
    */
   public final Map<String, Object> toMap(Object aObject) throws InvocationTargetException, IllegalAccessException {
      return this.getAccessor(aObject.getClass()).toMap(aObject);
   }

   public final void setProperty(Object aObject, String aPropertyName, Object aValue) {
      this.getAccessor(aObject.getClass()).setProperty(aObject, aPropertyName, aValue);
   }

   public final Class<?> getPropertyType(Object aObject, String aPropertyName) {
      Preconditions.checkNotNull(aObject);
      Preconditions.checkNotNull(aPropertyName);
      return this.getAccessor(aObject.getClass()).getPropertyType(aPropertyName);
   }

   public final Object getProperty(Object aObject, String aPropertyName) {
      Preconditions.checkNotNull(aObject, "aObject can not be null");
      Preconditions.checkNotNull(aPropertyName, "aPropertyName can not be null");
      return this.getAccessor(aObject.getClass()).getProperty(aObject, aPropertyName);
   }

   private ClassAccessor getAccessor(Class<?> aClass) {
      ClassAccessor accessor = this.accessors.get(aClass);
      if (accessor == null) {
         ClassAccessor clsA = new ClassAccessor(aClass);
         Method[] methods;
         int methodCount = (methods = aClass.getMethods()).length;

         for(int i = 0; i < methodCount; ++i) {
            Method method = methods[i];
            String propertyName;
            String propertyNameInCamelCase;
            // getMethods returns public methods only, inherited ones included; a method named just
            // get leaves an empty suffix and is skipped below.
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0 && !IGNORED_METHODS.contains(method.getName())) {
               propertyName = method.getName().substring(3);
               if (propertyName.length() > 0) {
                  // Lower-cases only the first character: getUserName gives userName, and getURL
                  // gives uRL.
                  propertyNameInCamelCase = (new String(new char[]{propertyName.charAt(0)})).toLowerCase() + propertyName.substring(1);
                  clsA.addGetter(propertyNameInCamelCase, new Getter(propertyNameInCamelCase, method));
                  // Only getters record a type, so getPropertyType fails for a property that has a
                  // setter but no getter.
                  clsA.addPropertyType(propertyNameInCamelCase, method.getReturnType());
               }
            } else if (method.getName().startsWith("set") && method.getParameterTypes().length == 1 && !IGNORED_METHODS.contains(method.getName())) {
               propertyName = method.getName().substring(3);
               if (propertyName.length() > 0) {
                  propertyNameInCamelCase = (new String(new char[]{propertyName.charAt(0)})).toLowerCase() + propertyName.substring(1);
                  clsA.addSetter(propertyNameInCamelCase, new Setter(propertyNameInCamelCase, method));
               }
            }
         }

         // Stored after the scan, so later calls for the same class skip reflection.
         this.accessors.put(aClass, clsA);
         accessor = clsA;
      }

      return accessor;
   }
}
