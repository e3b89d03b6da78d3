/*
 * Converts between class names and Class objects in both directions.
 */
package com.fenrero.codec;

public interface ClassNameMapper {

    Class<?> classFor(String aClassName);

    String nameFor(Class<?> aClass);
}
