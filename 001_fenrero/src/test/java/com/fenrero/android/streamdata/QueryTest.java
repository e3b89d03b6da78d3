/*
 * Checks that Query accepts a query string only when the given positional and named parameters
 * match its placeholders. A mismatch makes the constructor throw an exception whose message names
 * it. Each refused case goes through assertRefused, which expects IllegalStateException, while the
 * empty-string case expects IllegalArgumentException.
 */
package com.fenrero.android.streamdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueryTest {

	@Test
	public void parametersMustMatchThePlaceholders() {
		// One ? and one :name are matched by one positional value and one map entry, so
		// construction succeeds and getPositionalParameters gives back a list equal to the one
		// passed.
		Query query = new Query("SELECT * FROM CITY WHERE ID > ? AND NAME = :name", Lists.<Object> newArrayList(1),
				ImmutableMap.<String, Object> of("name", "Lyon"));
		assertEquals(Lists.<Object> newArrayList(1), query.getPositionalParameters());

		// No positional value for one ? placeholder: the message reports expected 1, got 0.
		assertRefused("SELECT * FROM CITY WHERE ID > ?", Collections.emptyList(), ImmutableMap.<String, Object> of(),
				"Unexpected number of positional parameters : Expected 1 got 0");
		// The named count matches, but the key is wrong; the message quotes the map as it prints.
		assertRefused("SELECT * FROM CITY WHERE NAME = :name", Collections.emptyList(),
				ImmutableMap.<String, Object> of("city", "Lyon"), "Named parameter not found : expected name not found in {city=Lyon}");
		// An extra key gives 2 named parameters against 1 placeholder, so the count check refuses
		// it even though :name is present.
		assertRefused("SELECT * FROM CITY WHERE NAME = :name", Collections.emptyList(),
				ImmutableMap.<String, Object> of("name", "Lyon", "extra", 1),
				"Unexpected number of named parameters : Expected 1 got 2");
		// a name used twice is one parameter
		new Query("SELECT NAME FROM CITY WHERE POPULATION BETWEEN :size - 5 AND :size + 5",
				ImmutableMap.<String, Object> of("size", 1000));
		// Because :id counts once, two map entries still give "Expected 1 got 2".
		assertRefused("SELECT * FROM CITY WHERE ID > :id OR ID < :id", Collections.emptyList(),
				ImmutableMap.<String, Object> of("id", 1, "extra", 2), "Unexpected number of named parameters : Expected 1 got 2");
		// The empty string is refused with IllegalArgumentException, and its message is compared
		// word for word.
		try {
			new Query("");
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("aQueryString cannot e empty", expected.getMessage());
		}
	}

	/**
	 * Builds a Query with the three-argument constructor and passes only if it throws
	 * IllegalStateException with exactly aMessage; fail(aQuery) names the query that was accepted.
	 */
	private static void assertRefused(String aQuery, List<Object> somePositional, Map<String, Object> someNamed,
			String aMessage) {
		try {
			new Query(aQuery, somePositional, someNamed);
			fail(aQuery);
		} catch (IllegalStateException expected) {
			assertEquals(aMessage, expected.getMessage());
		}
	}
}
