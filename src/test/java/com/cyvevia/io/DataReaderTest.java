package com.cyvevia.io;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class DataReaderTest
{
	/** Texts with a space, or empty, read back whole, and the values after them stay in place. */
	@Test
	public void textsReadBackWholeBetweenOtherValues() throws Exception
	{
		StringWriter text = new StringWriter();
		DataWriter out = new DataWriter(text);
		out.writeUTF("two words");
		out.writeUTF("");
		out.writeInt(7);
		out.flush();

		DataReader in = new DataReader(new StringReader(text.toString()));
		assertEquals("two words", in.readUTF());
		assertEquals("", in.readUTF());
		assertEquals(7, in.readInt());
	}
}
