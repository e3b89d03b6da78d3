/*
 * Declares a checked exception with no fields or constructors of its own.
 */
package com.fenrero.android.util;

public final class PropertyException extends Exception {
}
