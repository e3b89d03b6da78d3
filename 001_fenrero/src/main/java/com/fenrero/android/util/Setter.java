/*
 * Wraps a reflected one-argument method with a property name and invokes it to write a value,
 * logging each write at verbose level.
 */
package com.fenrero.android.util;

import com.fenrero.android.log.Logger;

import java.lang.reflect.Method;

public final class Setter {
   private final String propertyName;
   private final Method method;

   public Setter(String aPropertyName, Method aMethod) {
      this.propertyName = aPropertyName;
      this.method = aMethod;
   }

   public final void write(Object aObject, Object aValue) {
      try {
         Logger.v("Setter", "Setting property %s", new Object[]{this.propertyName});
         // A value of the wrong type makes invoke throw IllegalArgumentException, which is
         // rethrown unchanged like any other failure.
         this.method.invoke(aObject, aValue);
      } catch (Throwable aException) {
         throw rethrow(aException);
      }
   }

   // Rethrows any throwable unchecked, without wrapping it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable aThrowable) throws T {
      throw (T) aThrowable;
   }
}
