/*
 * Reads a sample property list, checks its decoded values, then encodes it, decodes it again and
 * checks the result equals the first read.
 */
package com.cyvevia.io.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class PlistTest
{
	static {
		// a machine whose zone is not UTC, before the formats are made
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@Test
	public void plistRoundTripsThroughEncoderAndDecoder() throws Exception
	{
		Map<?, ?> read = (Map<?, ?>) PlistDecoder.readPlist(getClass().getResourceAsStream("sample.plist"));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, (byte[]) read.get("blob"));
		assertEquals(Arrays.asList(3, 0.5, Collections.singletonMap("ok", true)), read.get("items"));
		assertEquals("Ann & Bo", read.get("name"));
		assertEquals(Instant.parse("2008-03-01T12:30:00Z"), ((Date) read.get("when")).toInstant());

		Map<?, ?> back = (Map<?, ?>) PlistDecoder.readPlist(PlistEncoder.writePlist(read));
		// Byte arrays compare by identity inside Map.equals, so the blobs are compared on their
		// own and removed before the maps are compared whole.
		assertArrayEquals((byte[]) read.remove("blob"), (byte[]) back.remove("blob"));
		// The UTC text must parse to the same instant despite the New York default zone set before
		// the formats exist.
		assertEquals(PlistConstants.kDateFormat.parse("2008-03-01T12:30:00Z"), back.get("when"));
		assertEquals(read, back);
	}
}
