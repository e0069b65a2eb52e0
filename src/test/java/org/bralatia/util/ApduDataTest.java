package org.bralatia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApduDataTest {

	@Test
	public void aTaggedValueOf128BytesOrMoreIsReadAndStepped() {
		byte[] list = new byte[2 + 2 + 200 + 4];
		list[2] = (byte) 0x85;
		list[3] = (byte) 200;
		list[204] = (byte) 0x86;
		list[205] = 2;
		list[206] = 1;
		list[207] = 2;
		assertEquals(200, ApduData.getTaggedValue(list, 0x85, 2).length);
		assertArrayEquals(new byte[] { 1, 2 }, ApduData.getTaggedValue(list, 0x86, 2));
	}

	@Test
	public void aSelectWithoutFileIdentifierIsPrinted() {
		ApduData.printCommand(ApduData.parse("00A4000000"));
		ApduData.printCommand(ApduData.parse("00A40000023F00"));
	}
}
