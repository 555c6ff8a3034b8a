/*
 * Drives the page's avatar upload from start to finish. The first confirm call lacks the image
 * permission and is expected only to request it; the second, once the permission is granted, opens
 * the image picker. The test answers the picker with a content URI whose cursor points at a
 * 300x200 PNG in the cache folder. It then joins what the activity hands the page between the
 * start and end markers, decodes it as Base64, and checks for JPEG start bytes and a width of 100.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;

public class AvatarTest extends Host {
	@Test
	public void pickedImageReachesThePageAsA100x100JpegIn50CharacterParts() throws Exception {
		// Without READ_MEDIA_IMAGES granted, this call is expected to ask for the permission
		// rather than start a picker.
		activity.jsBridge.confirm("uploadAvatar,,p,,a,,b");
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_MEDIA_IMAGES));

		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		activity.jsBridge.confirm("uploadAvatar,,p,,a,,b");
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

		File image = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri picked = Uri.parse("content://picker.test/images/7");
		// The picked URI resolves through this cursor, which is a cursor whose first row always
		// exists.
		shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			// Only the _data column is known, and any other name gets -1, so the image path can be
			// looked up only through _data.
			@Override public int getColumnIndex(String column) { return column.equals("_data") ? 0 : -1; }
			@Override public String getString(int column) { return image.getPath(); }
			@Override public void close() { }
		});
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();

		int start = Page.calls.indexOf("javascript:nativeAvatarPartStart();");
		int end = Page.calls.indexOf("javascript:nativeAvatarPartEnd();");
		StringBuilder base64 = new StringBuilder();
		// The parts lie strictly between the two markers. Each call reads
		// nativeAvatarPart("<url-encoded part>"); so the prefix and the three closing characters
		// are cut off before decoding. Every part but the last must be 50 characters; for example,
		// a 130-character string arrives as 50, 50 and 30.
		for (String call : Page.calls.subList(start + 1, end)) {
			String part = URLDecoder.decode(call.substring("javascript:nativeAvatarPart(\"".length(), call.length() - 3), "UTF-8");
			assertTrue(part.length() == 50 || call.equals(Page.calls.get(end - 1)));
			base64.append(part);
		}
		byte[] jpeg = Base64.decode(base64.toString(), Base64.DEFAULT);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the picked PNG is expected to arrive
		// re-encoded as JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}
}
