/*
 * Feeds fixed inputs to the static helpers of TelephoneNumber and TelephoneNumberBeautifier and
 * compares the outputs. The assertions share no state, so no setup or call order is needed.
 */
package ru.tellevan.android.mttphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number rules that dialling, the outgoing-call dialog and the contact lists rest on. */
public class TelephoneNumberTest {

	@Test
	public void uniformRewritesTheDomesticAndInternationalPrefixes() {
		assertEquals("+74951234567", TelephoneNumber.uniform("8 (495) 123-45-67"));
		// The "810" prefix is dropped and a "+" put in its place: "810441234" becomes "+441234".
		assertEquals("+441234", TelephoneNumber.uniform("810441234"));
		// A number starting "883" only gains the "+"; its digits all stay.
		assertEquals("+883141234", TelephoneNumber.uniform("883141234"));
		assertEquals("+12345", TelephoneNumber.uniform("12345"));
		// A string made only of '*', '#' and '+' comes back unchanged.
		assertEquals("*#**###+", TelephoneNumber.uniform("*#**###+"));
		assertEquals("74951234567", TelephoneNumber.uniformNoPlus("84951234567"));
	}

	@Test
	public void cleanUpKeepsDigitsCommasHashesAndALeadingPlus() {
		assertEquals("+7495,123#", TelephoneNumber.cleanUp(" +7 (495) ,123# "));
		assertEquals("*****", TelephoneNumber.cleanUp("*****"));
		// Null input gives an empty string, not null.
		assertEquals("", TelephoneNumber.cleanUp(null));
	}

	@Test
	public void prefixShiftPointsAtTheZoneDigit() {
		// The shift is the length of the recognised prefix: 1 for "+", 2 for "00", 3 for "810", 4
		// or 5 for "883…" without or with "+", and 0 when nothing is recognised.
		assertEquals(1, TelephoneNumber.getPrefixShift("+7495"));
		assertEquals(2, TelephoneNumber.getPrefixShift("00441"));
		assertEquals(3, TelephoneNumber.getPrefixShift("810441"));
		assertEquals(5, TelephoneNumber.getPrefixShift("+883141"));
		assertEquals(4, TelephoneNumber.getPrefixShift("883141"));
		assertEquals(0, TelephoneNumber.getPrefixShift("1234"));
	}

	@Test
	public void newUniformLeavesServiceCodesAlone() {
		assertEquals("+74951234567", TelephoneNumber.newUniform("+7 495 123 45 67"));
		assertEquals("74951234567", TelephoneNumber.newUniform("+74951234567", false));
		assertEquals("*100#", TelephoneNumber.newUniform(" *100# "));
		assertEquals("", TelephoneNumber.newUniform(null));
	}

	@Test
	public void beautifierInsertsSeparatorsByLength() {
		assertEquals("+1 (234) 567-89-01", TelephoneNumberBeautifier.beautify2("+12345678901", TelephoneNumberBeautifier.basicPhoneFormats));
		assertEquals("12-34", TelephoneNumberBeautifier.beautifyWithoutPrefix("1234", TelephoneNumberBeautifier.textFormats));
		// Inputs shorter than four digits, and the empty string, come back unchanged.
		assertEquals("123", TelephoneNumberBeautifier.beautifyWithoutPrefix("123", TelephoneNumberBeautifier.textFormats));
		assertEquals("", TelephoneNumberBeautifier.beautifyWithoutPrefix("", TelephoneNumberBeautifier.textFormats));
		assertEquals("+7 (495) 123-45-67", TelephoneNumberBeautifier.beautify("+74951234567", TelephoneNumberBeautifier.basicPhoneFormats));
	}
}
