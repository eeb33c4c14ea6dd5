/*
 * Checks GeColor's packed int form against its colour index and RGB value, where a top byte of
 * 0xC3 marks an index colour and 0xC2 a true colour. It also checks how jconv reads engine results
 * as booleans, handles, ints and strings.
 */
package com.syretix.cad.gx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeColorTest
{
	@Test
	public void aciAndTrueColourComeFromTheCompressedInt()
	{
		// The low bits carry index 7, which gives opaque white.
		GeColor white = new GeColor(0xC3000007);
		assertTrue(white.isAci());
		assertEquals(7, white.aci());
		assertEquals(0xffffffff, white.getRgb());
		// Building from index 7 gives back the same packed value.
		assertEquals(0xC3000007, GeColor.fromAci(7).getCompressed());

		// 10-249: hue 15 degrees a step of ten, brightness and saturation from the last digit.
		assertEquals(0xffa52900, GeColor.fromAci(22).getRgb());
		assertEquals(0xff7f3f3f, GeColor.fromAci(15).getRgb());
		// Index 254 lies beyond 10-249 and gives the gray 0xffbebebe.
		assertEquals(0xffbebebe, GeColor.fromAci(254).getRgb());

		// A true colour keeps its RGB in the low 24 bits and comes back unchanged.
		GeColor trueColour = new GeColor(0xC23366CC);
		assertFalse(trueColour.isAci());
		assertEquals(0xff3366cc, trueColour.getRgb());
		assertEquals(0xC23366CC, trueColour.getCompressed());
	}

	@Test
	public void jconvReadsEngineValues()
	{
		// Booleans and numbers are both accepted, with zero and null reading as false.
		assertTrue(jconv.getBoolean(Boolean.TRUE));
		assertTrue(jconv.getBoolean(1));
		assertFalse(jconv.getBoolean(0L));
		assertFalse(jconv.getBoolean(null));
		assertEquals(0x1fL, jconv.getHandle(0x1fL));
		assertFalse(jconv.getHandle(null) > 0);
		assertEquals(0xC3000007, jconv.getInt(0xC3000007));
		assertEquals("Walls", jconv.getString("Walls"));
	}
}
