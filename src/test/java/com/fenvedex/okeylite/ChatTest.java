/*
 * Exercises the chat panel over the test game server. Each incoming chat line is expected to
 * appear once, newest first, and typed or preset lines are expected to leave as wire(...)
 * messages. After that, the test checks clearing the panel, closing chat mode, and the page's
 * chatOff.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

public class ChatTest extends Host {
	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Builds the expected outgoing message: the fields 15 and 1, then the Java-escaped text passed
	 * through the activity's encodeText, with || after each field.
	 */
	String wire(String text) {
		return "15||1||" + activity.encodeText(StringEscapeUtils.escapeJava(text)) + "||";
	}

	@Test
	public void chatShowsEachLineOnceNewestFirstAndSendsWhatIsTyped() throws Exception {
		activity.bufferTimer.cancel(); // it forgets the last line every two idle seconds, which would race the repeat below
		connectGame();
		sendToApp("47||Selam%20%C3%A7ocuklar%21||");
		await(() -> chat().equals("Selam \u00e7ocuklar!\n"));
		// The expected text shows the second field taking the place of <PARAM> in the first, so "b
		// <PARAM> d" with "c" shows "b c d".
		sendToApp("47x||b <PARAM> d||c||");
		await(() -> chat().startsWith("b c d\n"));
		// The page logs a line already shown; the panel must still hold two lines, not three.
		activity.jsBridge.addToLog("b c d");
		idle();
		assertEquals("b c d\nSelam \u00e7ocuklar!\n", chat());

		activity.jsBridge.confirm("chatModeOn,,");
		idle();
		assertTrue(activity.chatModeActive);
		EditText input = activity.findViewById(R.id.editText2);
		assertEquals(View.VISIBLE, input.getVisibility());
		// This one-character line is expected not to reach the server, because the next message
		// received must be the one typed after it.
		input.setText("x");
		click(R.id.button2);
		input.setText("\u015eeker \u011f\u00fcl");
		click(R.id.button2);
		assertEquals(wire("\u015eeker \u011f\u00fcl"), nextReceived());
		assertEquals("", input.getText().toString());
		input.setText("iyi oyunlar");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		assertEquals(wire("iyi oyunlar"), nextReceived());
		// The three preset buttons send fixed phrases, which are checked in the order the buttons
		// were clicked.
		click(R.id.Button02);
		click(R.id.Button01);
		click(R.id.button3);
		assertEquals(wire("Tebrikler"), nextReceived());
		assertEquals(wire("Seri L\u00fctfen"), nextReceived());
		assertEquals(wire("Bol \u015eans"), nextReceived());

		// imageView2 is expected to empty the panel, and imageView1 to leave chat mode and hide
		// the input.
		click(R.id.imageView2);
		assertEquals("", chat());
		click(R.id.imageView1);
		assertFalse(activity.chatModeActive);
		assertEquals(View.INVISIBLE, input.getVisibility());
		activity.jsBridge.confirm("chatModeOn,,");
		activity.jsBridge.chatOff();
		idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText1).getVisibility());
	}
}
