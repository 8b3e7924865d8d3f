/*
 * Drives AppVerify under Robolectric: getAppStyle classifies an install file by its extension, and
 * getAppBackDoorStatus is checked before and after a test content provider is registered, and with
 * the marker file present.
 */
package com.syvovio.appsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.syvovio.dmt.server.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVerifyTest {

	/** The user settings app's provider, which answers whether unknown sources are allowed. */
	public static class UserProvider extends ContentProvider {
		/**
		 * Static so a test can change the answer after Robolectric has built the provider; every
		 * query returns it as the single row of a one-column cursor, whatever uri, projection or
		 * selection is asked.
		 */
		static String allowUnknownSources;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
			cursor.addRow(new Object[] {allowUnknownSources});
			return cursor;
		}

		/**
		 * The remaining operations do nothing; the tests only reach query.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@After
	public void tearDown() {
		TestHost.removeFiles();
	}

	@Test
	public void appStyleFollowsTheExtension() throws Exception {
		AppVerify verify = new AppVerify(TestHost.reset());

		// Case is ignored: .apk and .APK give 0, .chs and .CHS give 1. bundle.XAPK gives -1
		// although it ends in the letters APK, so matching on the last three letters alone would
		// not pass.
		assertEquals(0, verify.getAppStyle(Uri.parse("file:///mnt/usb/game.apk")));
		assertEquals(0, verify.getAppStyle(Uri.parse("file:///mnt/usb/GAME.APK")));
		assertEquals(1, verify.getAppStyle(Uri.parse("file:///mnt/usb/pack.chs")));
		assertEquals(1, verify.getAppStyle(Uri.parse("file:///mnt/usb/PACK.CHS")));
		assertEquals(-1, verify.getAppStyle(Uri.parse("file:///mnt/usb/notes.zip")));
		assertEquals(-1, verify.getAppStyle(Uri.parse("file:///mnt/usb/bundle.XAPK")));
	}

	@Test
	public void backDoorIsOpenWithTheTestFileOrAsTheUserProviderAnswers() throws Exception {
		Application app = TestHost.reset();
		AppVerify verify = new AppVerify(app);
		// With no provider registered under the authority used below, the status is true.
		assertTrue(verify.getAppBackDoorStatus());
		Robolectric.setupContentProvider(UserProvider.class, "com.syvovio.userprovider");
		UserProvider.allowUnknownSources = "false";
		assertFalse(verify.getAppBackDoorStatus());
		UserProvider.allowUnknownSources = "true";
		assertTrue(verify.getAppBackDoorStatus());

		UserProvider.allowUnknownSources = "false";
		// Once /tmp/apk_install_open exists, the status is true even while the provider answers
		// false; the file is empty, so only its presence counts.
		TestHost.writeFile("/tmp/apk_install_open", "");
		assertTrue(verify.getAppBackDoorStatus());
	}
}
