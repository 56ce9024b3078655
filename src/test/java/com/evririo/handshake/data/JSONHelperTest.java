/*
 * Round-trip tests of JSONHelper storage and of EBraceData's NAW parsing. jan() builds a fully
 * filled person with two meeting dates and is also used by HandshakeActivityTest.
 */
package com.evririo.handshake.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

	/** Jan, met twice. */
	public static EBraceData jan() {
		EBraceData person = new EBraceData();
		person.mMajor = 7;
		person.mMinor = 123;
		person.mSlogan = "Hoi";
		person.mNAW = "Jan Jansen,Evririo,0612345678,jan@maker.example,Y";
		person.mTimeOn = 42;
		person.mDeviceAdress = "00:11:22:33:44:55";
		// Fixed dates, so the reloaded list can be compared with equals.
		person.mDates.add(new Date(1700000000000L));
		person.mDates.add(new Date(1710000000000L));
		return person;
	}

	private final Context app = RuntimeEnvironment.getApplication();

	/** The files stay in the app's own folder, which other apps can't read. */
	@Test
	public void tokenAndHandshakesAreWrittenAndReadBack() {
		EBraceData person = jan();
		ArrayList<EBraceData> shakes = new ArrayList<EBraceData>();
		shakes.add(person);
		JSONHelper.saveHandshakes(app, shakes);
		// The file lies under the app's files folder, and nothing is written to external storage.
		assertTrue(new File(app.getFilesDir(), "HandShake/handshakes.json").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "HandShake").exists());

		EBraceData read = JSONHelper.loadHandshakes(app).get(0);
		assertEquals(person.toString(), read.toString());
		assertEquals(person.mDates, read.mDates);
		// csvString gives the first four NAW fields followed by ";", and the fifth field "Y" lands
		// in isPowerUser.
		assertEquals("Jan Jansen,Evririo,0612345678,jan@maker.example;", read.csvString());
		assertEquals("Y", read.isPowerUser);

		UserData user = UserData.getInstance();
		user.major = "07";
		user.minor = "0123";
		user.mAddress = person.mDeviceAdress;
		user.mEBraceData = person;
		JSONHelper.saveToken(app);
		// Cleared before loading to show that the values come from the token file.
		user.major = user.minor = user.mAddress = "";
		user.mEBraceData = null;
		JSONHelper.loadToken(app);
		assertEquals("07/0123/00:11:22:33:44:55", user.major + "/" + user.minor + "/" + user.mAddress);
		assertEquals(person.toString(), user.mEBraceData.toString());

		// After deleteToken, loadToken leaves major as it was, here empty.
		JSONHelper.deleteToken(app);
		user.major = "";
		JSONHelper.loadToken(app);
		assertEquals("", user.major);
	}

	@Test
	public void shortNAWLeavesTheRestEmpty() {
		EBraceData person = new EBraceData();
		person.parseNAW("Jan");
		// Missing fields stay empty, and isPowerUser becomes "N" when no fifth field is given.
		assertEquals("Jan,,,;", person.csvString());
		assertEquals("N", person.isPowerUser);
	}
}
