/*
 * Wraps a reflected no-argument method together with a property name, so reading a property is a
 * single invoke on the given object.
 */
package com.fenrero.android.util;

import java.lang.reflect.Method;

public final class Getter {
   private final String propertyName;
   private final Method method;

   public Getter(String aPropertyName, Method aMethod) {
      this.propertyName = aPropertyName;
      this.method = aMethod;
   }

   public final Object read(Object aObject) {
      try {
         return this.method.invoke(aObject);
      } catch (Throwable aException) {
         // Any failure, including checked reflective ones such as IllegalAccessException or
         // InvocationTargetException, reaches the caller as is and unchecked.
         throw rethrow(aException);
      }
   }

   public final String getPropertyName() {
      return this.propertyName;
   }

   // Rethrows any throwable unchecked, without wrapping it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable aThrowable) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown. The
      // RuntimeException return type exists only so that callers can write throw rethrow(...).
      throw (T) aThrowable;
   }
}
