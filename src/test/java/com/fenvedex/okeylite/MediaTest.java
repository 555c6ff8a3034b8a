/*
 * Checks the two media players: the radio started from a URL and stopped by the page, and a sound
 * effect loaded from the game's www assets.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class MediaTest extends Host {
	@Test
	public void radioPlaysTheStreamThenStops() {
		// Gives every source a 60000 ms duration; without media info, the shadow player would not
		// reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		activity.jsBridge.androidPlayRadio("http://127.0.0.1:9/radio.mp3");
		assertEquals(State.STARTED, shadowOf(activity.radioPlayer).getState());
		activity.jsBridge.androidStopRadio();
		assertEquals(State.STOPPED, shadowOf(activity.radioPlayer).getState());
	}

	@Test
	public void playSoundPlaysTheGamesAsset() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(50, 0));
		activity.jsBridge.confirm("playSound,,click.wav");
		// The playSound argument is expected to be resolved under www/ in the assets.
		assertEquals("www/click.wav", activity.soundAssetPath);
		assertEquals(State.STARTED, shadowOf(activity.effectPlayer).getState());
	}
}
