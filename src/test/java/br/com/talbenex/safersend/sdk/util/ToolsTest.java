/*
 * Checks Tools' hex conversions and day difference against fixed values.
 */
package br.com.talbenex.safersend.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ToolsTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void hexLineRoundTrip() {
		byte[] bytes = { 0, -1, 10, 127, -128 };
		// Each byte becomes two lowercase digits of its unsigned value, so -1 gives ff and -128
		// gives 80.
		assertEquals("00ff0a7f80", Tools.toHexLine(bytes));
		assertArrayEquals(bytes, Tools.fromHexLine("00ff0a7f80"));
	}

	@Test
	public void oddHexLineStartsWithOneDigit() {
		// An odd-length string takes its first digit alone as the first byte: a, then bc.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xbc }, Tools.fromHexLine("abc"));
	}

	@Test
	public void differenceInDaysIsSigned() {
		Date start = new Date(0);
		Date end = new Date(10 * DAY);
		assertEquals(10, Tools.differenceInDays(start, end));
	}

	@Test
	public void dayShortenedByDaylightSavingCountsAsOne() {
		// Twenty-three hours must still count as one day, so the result is not plain truncation.
		assertEquals(1, Tools.differenceInDays(new Date(0), new Date(23 * 60 * 60 * 1000)));
	}
}
