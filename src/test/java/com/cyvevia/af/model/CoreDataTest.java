package com.cyvevia.af.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CoreDataTest
{
	/** A store written from an empty context reads back. */
	@Test
	public void anEmptyStoreReadsBack() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CoreDataEncoder.writeManagedObjectContext(out, new ManagedObjectContext());
		ManagedObjectContext read = new ManagedObjectContext();
		CoreDataDecoder.readManagedObjectContext(new ByteArrayInputStream(out.toByteArray()), read);
		assertEquals(0, read.getAllObjects().length);
	}

	/** Two empty maps are equal, but each is written as an object of its own. */
	@Test
	public void equalObjectsAreWrittenApart() throws Exception
	{
		ManagedObjectContext context = new ManagedObjectContext();
		context.insertObject(new ManagedMap<String, String>());
		context.insertObject(new ManagedMap<String, String>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CoreDataEncoder.writeManagedObjectContext(out, context);
		String text = out.toString("UTF-8");
		assertEquals(2, text.split("<object ", -1).length - 1);
		assertEquals(true, text.contains("<nextObjectID>103</nextObjectID>"));
	}
}
