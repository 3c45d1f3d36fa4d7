/*
 * Checks Common.JsonDateToDate. The millisecond number is read as UTC whatever the offset, and a
 * negative number gives a time before 1970. Anything unreadable gives new Date(0).
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** The service's JSON dates, which every list screen reads. */
public class CommonTest
{
	@Test
	public void jsonDatesAreReadAndAnythingElseIsTheMissingMark()
	{
		assertEquals(new Date(1773133200000L), Common.JsonDateToDate("/Date(1773133200000+0200)/"));
		assertEquals(new Date(-86400000L), Common.JsonDateToDate("/Date(-86400000)/"));
		assertEquals(new Date(0), Common.JsonDateToDate("2026-03-10"));
		// Twenty digits overflow a long, so parsing fails and the missing mark comes back.
		assertEquals(new Date(0), Common.JsonDateToDate("/Date(99999999999999999999)/"));
		assertEquals(new Date(0), Common.JsonDateToDate(null));
	}
}
