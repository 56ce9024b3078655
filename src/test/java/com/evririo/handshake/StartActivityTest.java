/*
 * Robolectric tests of the start screen: the six one-digit fields, the Bluetooth label and enable
 * request, code checking, the saved-token prefill and the website button. forgetUser resets the
 * UserData singleton before each test. It is reused by HandshakeActivityTest, together with launch
 * and type.
 */
package com.evririo.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.handshake.data.JSONHelper;
import com.evririo.handshake.data.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Digit i of a code goes into FIELDS[i].
	 */
	static final int[] FIELDS = { R.id.firstscreen_edittext_one, R.id.firstscreen_edittext_two,
			R.id.firstscreen_edittext_three, R.id.firstscreen_edittext_four,
			R.id.firstscreen_edittext_five, R.id.firstscreen_edittext_six };

	@Before
	public void forgetUser() {
		UserData user = UserData.getInstance();
		user.major = "";
		user.minor = "";
		user.mAddress = "";
		user.mEBraceData = null;
	}

	/** The start screen as the launcher starts it. */
	static ActivityController<StartActivity> launch() {
		// Starting through the launcher intent also checks that StartActivity is the app's launch
		// entry.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evririo.handshake");
		return Robolectric.buildActivity(StartActivity.class, launcher).setup();
	}

	/** Types code into the fields, one character each. */
	static void type(Activity activity, String code) {
		// Only as many fields as characters are set. A code longer than six characters runs past
		// FIELDS and throws.
		for (int i = 0; i < code.length(); i++) {
			((EditText) activity.findViewById(FIELDS[i])).setText(code.substring(i, i + 1));
		}
	}

	static String code(Activity activity) {
		String code = "";
		for (int field : FIELDS) {
			code += ((EditText) activity.findViewById(field)).getText();
		}
		return code;
	}

	@Test
	public void launcherStartsItAndEachDigitMovesFocusOn() {
		StartActivity activity = launch().get();
		assertEquals(StartActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		for (int i = 0; i < FIELDS.length; i++) {
			type(activity, "123456".substring(0, i + 1));
			// After the sixth digit, focus moves to the OK button.
			int next = i + 1 < FIELDS.length ? FIELDS[i + 1] : R.id.ok_button;
			assertTrue(activity.findViewById(next).isFocused());
		}
	}

	@Test
	public void bluetoothOffOnlyAsksToTurnItOn() {
		StartActivity activity = launch().get();
		TextView label = activity.findViewById(R.id.firstscreen_bt_text);
		assertEquals(activity.getString(R.string.firstscreen_bt_turned_off), label.getText().toString());
		assertEquals(activity.getColor(R.color.app_red), label.getCurrentTextColor());

		type(activity, "071234");
		activity.findViewById(R.id.ok_button).performClick();
		// With Bluetooth off, OK asks to enable it instead of taking the code, so major stays
		// empty.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertEquals("", UserData.getInstance().major);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// A RESULT_OK with the adapter now enabled turns the label to the "on" text in blue.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.firstscreen_bt_turned_on), label.getText().toString());
		assertEquals(activity.getColor(R.color.app_blue), label.getCurrentTextColor());
	}

	@Test
	public void withoutBluetoothItShowsOffAndStillOpensTheHandshakes() {
		// Without an adapter the screen still opens the handshakes, and destroying that activity
		// runs onDestroy with no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		StartActivity activity = launch().get();
		TextView label = activity.findViewById(R.id.firstscreen_bt_text);
		assertEquals(activity.getString(R.string.firstscreen_bt_turned_off), label.getText().toString());
		type(activity, "071234");
		activity.findViewById(R.id.ok_button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.evririo.handshake.intent.action.HANDSHAKE", next.getAction());
		ActivityController<HandshakeActivity> handshakes = Robolectric
				.buildActivity(HandshakeActivity.class, next).setup();
		ShadowLooper.idleMainLooper();
		handshakes.destroy();
	}

	@Test
	public void okWantsSixDigitsThenOpensTheHandshakeScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StartActivity activity = launch().get();
		// Five digits give a toast and start nothing.
		type(activity, "07123");
		activity.findViewById(R.id.ok_button).performClick();
		assertEquals("Vul uw code correct in!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity, "071234");
		activity.findViewById(R.id.ok_button).performClick();
		// The first two digits become the major and the rest the minor, kept as strings with their
		// leading zero.
		assertEquals("07", UserData.getInstance().major);
		assertEquals("1234", UserData.getInstance().minor);
		assertEquals("com.evririo.handshake.intent.action.HANDSHAKE",
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void savedTokenFillsTheCodeInOnlyWithAnAddress() {
		UserData user = UserData.getInstance();
		user.major = "07";
		user.minor = "0123";
		JSONHelper.saveToken(RuntimeEnvironment.getApplication());
		// A token saved without an address does not fill in the code; once saved with one, the
		// code appears on resume. forgetUser in between proves the values come from the file.
		forgetUser();
		ActivityController<StartActivity> controller = launch();
		assertEquals("", code(controller.get()));

		user.major = "07";
		user.minor = "0123";
		user.mAddress = "00:11:22:33:44:55";
		JSONHelper.saveToken(RuntimeEnvironment.getApplication());
		forgetUser();
		controller.pause().resume();
		assertEquals("070123", code(controller.get()));
	}

	@Test
	public void websiteButtonOpensTheMakersSite() {
		StartActivity activity = launch().get();
		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.ok_button).getParent();
		// The website button is the last child of the OK button's parent.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.maker.example", view.getDataString());
	}
}
