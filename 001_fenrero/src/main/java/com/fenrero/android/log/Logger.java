package com.fenrero.android.log;

import android.util.Log;

/**
 * Static front end over android.util.Log. Every call shortens the tag with truncateTag, then asks
 * Log.isLoggable before logging, so a message below the tag's enabled level is dropped before it
 * is formatted.
 */
public class Logger {

	/**
	 * Only static methods exist, so the constructor is private and no instance is ever created.
	 */
	private Logger() {}


	/**
	 * Send a message with VERBOSE priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send.
	 */
	public static void v(String msg) {
		// Uses the fixed "FenreroSDK" tag, which is 9 characters, so truncateTag returns it
		// unchanged.
		v("FenreroSDK", msg);
	}

	/**
	 * Send a message with VERBOSE priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send.
	 * @param args Formating arguments of the message.
	 */
	public static void v(String msg, Object...args) {
		// With an argument list, overload resolution reaches the tagged form v(String, String,
		// Object...), where msg is used as a format string.
		v("FenreroSDK", msg, args);
	}

	/**
	 * Send a message with VERBOSE priority. Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param msg  The message to send.
	 */
	public static void v(String msg, Throwable aThrowable, Object...args) {
		// Passes the throwable separately from the format arguments, so it is logged with its
		// stack trace and is never consumed by a format specifier.
		v("FenreroSDK", msg, aThrowable, args);
	}

	/**
	 * Send a message with VERBOSE priority. Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable  the throwable to get the stack
	 * @param msg  The message to send.
	 */
	public static void v(String msg, Throwable aThrowable) {
		v("FenreroSDK", msg, aThrowable);
	}

	/**
	 * Send a message with VERBOSE priority.
	 *
	 * @param tag  The tag to attach to the message to send.
	 * @param msg  The message to send.
	 */
	public static void v(String tag, String msg) {
		// The tag is truncated before the isLoggable check, so the check and the log line both use
		// the same tag.
		final String finalTag = truncateTag(tag);

		// Verbose output is off unless it has been enabled for this tag, so this message is
		// normally dropped.
		if (Log.isLoggable(finalTag, Log.VERBOSE)) {
			Log.v(finalTag, msg);
		}
	}

	/**
	 * Send a message with VERBOSE priority.
	 *
	 * @param tag  The tag to attach to the message to send.
	 * @param msg  The message to send.
	 * @param args Formating arguments of the message.
	 */
	public static void v(String tag, String msg, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.VERBOSE)) {
			// String.format only runs after the level check passes. A msg containing "%" with no
			// matching argument throws IllegalFormatException only when the level is enabled.
			Log.v(finalTag, String.format(msg, args));
		}
	}

	/**
	 * Send a message with VERBOSE priority.
	 *
	 * @param tag  The tag to attach to the message to send.
	 * @param msg  The message to send.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void v(String tag, String msg, Throwable aThrowable, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.VERBOSE)) {
			// Format errors are thrown here, after the level check. The throwable is never passed
			// to String.format.
			Log.v(finalTag, String.format(msg, args), aThrowable);
		}
	}

	/**
	 * Send a message with VERBOSE priority.
	 *
	 * @param tag  The tag to attach to the message to send.
	 * @param msg  The message to send.
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void v(String tag, String msg, Throwable aThrowable) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.VERBOSE)) {
			Log.v(finalTag, msg, aThrowable);
		}
	}


	/**
	 * Send a message with DEBUG priority.
	 *
	 *  Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 */
	public static void d(String msg) {
		d("FenreroSDK", msg);
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 *  Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void d(String msg, Object... args) {
		d("FenreroSDK", msg, args);
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 *  Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void d(String msg, Throwable aThrowable, Object...args) {
		d("FenreroSDK", msg, aThrowable, args);
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 *  Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable The throwable to get the stack
	 * @param msg  The message to send to the Logger.
	 */
	public static void d(String msg, Throwable aThrowable) {
		d("FenreroSDK", msg, aThrowable);
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 */
	public static void d(String tag, String msg) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.DEBUG)) {
			Log.d(finalTag, msg);
		}
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void d(String tag, String msg, Object... args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.DEBUG)) {
			// As with the other levels, formatting only happens after the check, so format
			// mistakes show up only when DEBUG is enabled for the tag.
			Log.d(finalTag, String.format(msg, args));
		}
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void d(String tag, String msg, Throwable aThrowable, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.DEBUG)) {
			Log.d(finalTag, String.format(msg, args), aThrowable);
		}
	}

	/**
	 * Send a message with DEBUG priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void d(String tag, String msg, Throwable aThrowable) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.DEBUG)) {
			Log.d(finalTag, msg, aThrowable);
		}
	}


	/**
	 * Send a message with an INFO priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 */
	public static void i(String msg) {
		i("FenreroSDK", msg);
	}

	/**
	 * Send a message with an INFO priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void i(String msg, Object... args) {
		i("FenreroSDK", msg, args);
	}

	/**
	 * Send a message with an INFO priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void i(String msg, Throwable aThrowable, Object...args) {
		i("FenreroSDK", msg, aThrowable, args);
	}

	/**
	 * Send a message with an INFO priority. Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable The throwable
	 * @param msg  The message to send to the Logger.
	 */
	public static void i(String msg, Throwable aThrowable) {
		i("FenreroSDK", msg, aThrowable);
	}

	/**
	 * Send a message with an INFO priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 */
	public static void i(String tag, String msg) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.INFO)) {
			Log.i(finalTag, msg);
		}
	}

	/**
	 * Send a message with an INFO priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void i(String tag, String msg, Object... args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.INFO)) {
			// Formatting happens only when INFO is enabled for the tag.
			Log.i(finalTag, String.format(msg, args));
		}
	}

	/**
	 * Send a message with an INFO priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void i(String tag, String msg, Throwable aThrowable, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.INFO)) {
			Log.i(finalTag, String.format(msg, args), aThrowable);
		}
	}

	/**
	 * Send a message with an INFO priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void i(String tag, String msg, Throwable aThrowable) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.INFO)) {
			Log.i(finalTag, msg, aThrowable);
		}
	}


	/**
	 * Send a message with WARN priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 */
	public static void w(String msg) {
		w("FenreroSDK", msg);
	}

	/**
	 * Send a message with WARN priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void w(String msg, Object... args) {
		w("FenreroSDK", msg, args);
	}

	/**
	 * Send a message with WARN priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void w(String msg, Throwable aThrowable, Object...args) {
		w("FenreroSDK", msg, aThrowable, args);
	}

	/**
	 * Send a message with WARN priority. Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable The throwable
	 * @param msg  The message to send to the Logger.
	 */
	public static void w(String msg, Throwable aThrowable) {
		w("FenreroSDK", msg, aThrowable);
	}

	/**
	 * Send a message with WARN priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 */
	public static void w(String tag, String msg) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.WARN)) {
			Log.w(finalTag, msg);
		}
	}

	/**
	 * Send a message with WARN priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param args Formating arguments of the message.
	 */
	public static void w(String tag, String msg, Object... args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.WARN)) {
			// Formatting happens only when WARN is enabled for the tag.
			Log.w(finalTag, String.format(msg, args));
		}
	}

	/**
	 * Send a message with WARN priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args Formating arguments of the message.
	 */
	public static void w(String tag, String msg, Throwable aThrowable, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.WARN)) {
			Log.w(finalTag, String.format(msg, args), aThrowable);
		}
	}

	/**
	 * Send a message with WARN priority.
	 *
	 * @param tag The tag to attach to the message to send to the Logger.
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void w(String tag, String msg, Throwable aThrowable) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.WARN)) {
			Log.w(finalTag, msg, aThrowable);
		}
	}


	/**
	 * Send a message with an ERROR priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg
	 *            the message to be logged
	 */
	public static void e(String msg) {
		e("FenreroSDK", msg);
	}

	/**
	 * Send a message with an ERROR priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg
	 *            the message to be logged
	 */
	public static void e(String msg, Object... args) {
		// A one-argument call such as e("x") binds to e(String), not to this varargs form, so a
		// literal "%" in the message is not parsed as a format in that case.
		e("FenreroSDK", msg, args);
	}

	/**
	 * Send a message with an ERROR priority. Tag is set to "FenreroSDK".
	 *
	 * @param msg
	 *            the message to be logged
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void e(String msg, Throwable aThrowable, Object...args) {
		e("FenreroSDK", msg, aThrowable, args);
	}

	/**
	 * Send a message with an ERROR priority. Tag is set to "FenreroSDK".
	 *
	 * @param aThrowable The throwable to log
	 * @param msg  The message to send to the Logger.
	 */
	public static void e(String msg, Throwable aThrowable) {
		e("FenreroSDK", msg, aThrowable);
	}

	/**
	 * Send a message with an ERROR priority.
	 *
	 * @param tag
	 *            the tag attached to the message.
	 * @param msg
	 *            the message to be logged
	 */
	public static void e(String tag, String msg) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.ERROR)) {
			Log.e(finalTag, msg);
		}
	}

	/**
	 * Send a message with an ERROR priority.
	 *
	 * @param tag
	 *            the tag attached to the message.
	 * @param msg
	 *            A format string describing the message to be logged.
	 * @param args
	 *            parameters to msg
	 */
	public static void e(String tag, String msg, Object... args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.ERROR)) {
			// Formatting happens only when ERROR is enabled for the tag.
			Log.e(finalTag, String.format(msg, args));
		}
	}

	/**
	 * Send a message with an ERROR priority.
	 *
	 * @param tag
	 *            the tag attached to the message.
	 * @param msg
	 *            A format string describing the message to be logged.
	 * @param aThrowable   The Throwable where the exception originates from
	 * @param args
	 *            parameters to msg
	 */
	public static void e(String tag, String msg, Throwable aThrowable, Object...args) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.ERROR)) {
			Log.e(finalTag, String.format(msg, args), aThrowable);
		}
	}

	/**
	 * Send a message with an ERROR priority.
	 *
	 * @param tag The tag
	 * @param msg  The message to send to the Logger.
	 * @param aThrowable   The Throwable where the exception originates from
	 */
	public static void e(String tag, String msg, Throwable aThrowable) {
		final String finalTag = truncateTag(tag);

		if (Log.isLoggable(finalTag, Log.ERROR)) {
			Log.e(finalTag, msg, aThrowable);
		}
	}

	/**
	 * Shortens a tag to fit the tag length rule of Log.isLoggable. A null tag throws
	 * NullPointerException.
	 */
	private static String truncateTag(String tag) {
		// Any tag of more than 23 characters is cut to 23. For example, 30 characters give 23. A
		// tag of exactly 23 characters is kept whole.
		if (tag.length() > 23) {
			return tag.substring(0, 23);
		}

		return tag;
	}
}
