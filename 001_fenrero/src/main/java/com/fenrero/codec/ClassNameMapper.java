package com.fenrero.codec;

/**
 * Maps between class names and classes, used when encoding and decoding values.
 */
public interface ClassNameMapper {

    Class<?> findClass(String aClassName);

    String getClassName(Class<?> aClass);
}
