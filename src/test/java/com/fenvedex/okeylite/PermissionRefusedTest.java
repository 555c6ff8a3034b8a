/*
 * Checks that a refused phone-state permission is asked for at start-up under request code 112,
 * and that a denial for that code shows a toast saying access must be granted to enter the game.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PermissionRefusedTest extends Host {
	@Test
	public void refusingThePhoneStatePermissionShowsWhyTheAppMustClose() {
		// The permission is denied before the activity is built, so its setup finds it missing and
		// asks for it.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		refused.bufferTimer.cancel();
		assertEquals(112, shadowOf(refused).getLastRequestedPermission().requestCode);

		// This answers with the same request code as a refusal.
		refused.onRequestPermissionsResult(112, new String[] {Manifest.permission.READ_PHONE_STATE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Oyuna giris yapabilmek icin erisim izni vermelisiniz", ShadowToast.getTextOfLatestToast());
	}
}
