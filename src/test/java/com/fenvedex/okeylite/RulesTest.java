/*
 * Unit tests of the activity's text helpers: turning chat commands into chat lines, percent
 * encoding both ways, splitting on a separator and trimmed MD5 hashing.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest extends Host {
	@Test
	public void dispatchCommandTakesOnlyWholeChatCommands() {
		// Each of these lacks a field (no separator, no text, no value for <PARAM>), so none of
		// them reaches the chat.
		activity.dispatchCommand("47 no separator");
		activity.dispatchCommand("47||");
		activity.dispatchCommand("47x||only <PARAM>||");
		idle();
		assertEquals("", chat());
		// Tags are dropped and <PARAM> takes the decoded third field, giving "x ğ" and a newline.
		activity.dispatchCommand("47x||<b>x</b> <PARAM>||%C4%9F||");
		idle();
		assertEquals("x \u011f\n", chat());
	}

	@Test
	public void encodeTextAndDecodeTextCarryTurkishLettersAndSigns() {
		String text = "\u011f\u011e\u00fc\u00dc\u015f\u015e\u0130\u0131\u00f6\u00d6\u00e7\u00c7 /.:,;'\"_-&=+";
		String encoded = "%C4%9F%C4%9E%C3%BC%C3%9C%C5%9F%C5%9E%C4%B0%C4%B1%C3%B6%C3%96%C3%A7%C3%87"
				+ "%20%2F%2E%3A%2C%3B%27%22%5F%2D%26%3D%2B";
		assertEquals(encoded, activity.encodeText(text));
		assertEquals(text, activity.decodeText(encoded));
		// Signs that encodeText is not tested on still decode, including the three-byte euro sign.
		assertEquals("\u00e9*<>$?!\u20ac#", activity.decodeText("%C3%A9%2A%3C%3E%24%3F%21%E2%82%AC%23"));
	}

	@Test
	public void splitTokensSkipsEmptyFields() {
		// Runs of the separator yield empty fields, and those are dropped, not returned as "".
		assertArrayEquals(new String[] {"47", "a b", "c"}, activity.splitTokens("47||a b||||c||", "||"));
	}

	@Test
	public void md5HexTrimsAndGivesLowerCaseHex() {
		// The leading space and trailing newline are trimmed first, so this is the MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MainActivity.md5Hex(" abc\n"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MainActivity.md5Hex("a"));
	}
}
