/*
 * Lets the user enter a six-character code, one character per box: boxes one and two form major
 * and boxes three to six form minor. It also shows whether Bluetooth is on. Typing one character
 * into a box moves focus to the next box, and the last box hides the keyboard and focuses OK.
 * onResume loads saved data into the UserData singleton, refills the boxes from it and refreshes
 * the Bluetooth label. okClick either asks for Bluetooth to be turned on, or checks the boxes,
 * stores the padded major and minor in UserData and starts the handshake screen.
 */
package com.evririo.handshake;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.handshake.data.JSONHelper;
import com.evririo.handshake.data.UserData;

public class StartActivity extends Activity {

	private TextView btTV;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code sent with the enable-Bluetooth request; onActivityResult reacts only to results
	 * that carry this value.
	 */
	private static final int REQUEST_ENABLE_BT = 3001;
	private InputMethodManager imm;
	private Button okBtn;

	/**
	 * The box order matters: onResume and okClick both split or join major and minor by position.
	 */
	private EditText etOne, etTwo, etThree, etFour, etFive, etSix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		btTV = (TextView) findViewById(R.id.firstscreen_bt_text);
		okBtn = (Button) findViewById(R.id.ok_button);

		// Get your EditText views
		etOne = (EditText) findViewById(R.id.firstscreen_edittext_one);

		// Add your TextWatchers, for each of the EditText views you want to
		// track
		etOne.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// Focus moves on only when the box holds exactly one character, so clearing it
				// leaves focus here. etTwo is assigned further down, which works because the
				// watcher reads it only when text changes.
				if (s.length() == 1) {
					etTwo.requestFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used
			}

		});

		etTwo = (EditText) findViewById(R.id.firstscreen_edittext_two);
		etTwo.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() == 1) {
					etThree.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used

			}

		});

		etThree = (EditText) findViewById(R.id.firstscreen_edittext_three);
		etThree.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() == 1) {
					etFour.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used

			}

		});

		etFour = (EditText) findViewById(R.id.firstscreen_edittext_four);
		etFour.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() == 1) {
					etFive.requestFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used

			}

		});

		etFive = (EditText) findViewById(R.id.firstscreen_edittext_five);
		etFive.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				if (s.length() == 1) {
					etSix.requestFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used

			}

		});

		etSix = (EditText) findViewById(R.id.firstscreen_edittext_six);
		etSix.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// In the last box, the keyboard is closed and OK gets focus instead of another
				// box.
				if (s.length() == 1) {
					imm.hideSoftInputFromWindow(etSix.getWindowToken(), 0);
					okBtn.requestFocus();

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Not used

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Not used

			}

		});

		// Null on a device without Bluetooth; changeBTText and okClick both check for that.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check of er al data is
		UserData.getInstance();
		// Fills the UserData singleton before its fields are read below.
		JSONHelper.loadToken(this);
		// The split below needs major of at least two characters and minor of at least four. For
		// example, major "12" and minor "3456" give boxes 1, 2, 3, 4, 5, 6. Each setText fires
		// that box's watcher, so focus walks the chain and ends on OK.
		if (!UserData.getInstance().major.equals("")
				&& !UserData.getInstance().mAddress.equals("")) {
			String majorStr = UserData.getInstance().major;
			String minorStr = UserData.getInstance().minor;

			etOne.setText(majorStr.substring(0, 1));

			etTwo.setText(majorStr.substring(1));

			etThree.setText(minorStr.substring(0, 1));

			etFour.setText(minorStr.substring(1, 2));

			etFive.setText(minorStr.substring(2, 3));

			// substring(3) takes the rest, so any characters past the fourth all land in the sixth
			// box.
			etSix.setText(minorStr.substring(3));
		}

		// Runs on every resume, so the label follows Bluetooth changes made while away.
		changeBTText();
	}

	// Change the text according to whether bluetooth is turned on or off
	private void changeBTText() {
		// The colour and text show whether Bluetooth is on or off, and this runs again on every
		// resume. A device without Bluetooth shows it as off.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			btTV.setText(R.string.firstscreen_bt_turned_off);
			btTV.setTextColor(getResources().getColor(R.color.app_red));

		} else {
			btTV.setText(R.string.firstscreen_bt_turned_on);
			btTV.setTextColor(getResources().getColor(R.color.app_blue));
		}

	}

	public void okClick(View v) {
		// While Bluetooth is off, OK only asks for it to be turned on and does not check or store
		// the code. A device without Bluetooth can't turn it on, so it goes on to the handshakes.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			// A box counts as unfilled when it is empty or holds only an underscore; any such box
			// shows the toast, and nothing is stored.
			if (etOne.getText().toString().equals("_")
					|| etTwo.getText().toString().equals("_")
					|| etThree.getText().toString().equals("_")
					|| etFour.getText().toString().equals("_")
					|| etFive.getText().toString().equals("_")
					|| etSix.getText().toString().equals("_")
					|| etOne.getText().toString().equals("")
					|| etTwo.getText().toString().equals("")
					|| etThree.getText().toString().equals("")
					|| etFour.getText().toString().equals("")
					|| etFive.getText().toString().equals("")
					|| etSix.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(),
						"Vul uw code correct in!", Toast.LENGTH_LONG).show();
			} else {

				// Boxes are joined in order: "1","2" give major "12", and "3","4","5","6" give
				// minor "3456".
				String majorStr = "";
				majorStr += etOne.getText().toString();
				majorStr += etTwo.getText().toString();

				String minorStr = "";
				minorStr += etThree.getText().toString();
				minorStr += etFour.getText().toString();
				minorStr += etFive.getText().toString();
				minorStr += etSix.getText().toString();

				// The code reaches the next screen only through the UserData singleton; the intent
				// carries no extras.
				UserData.getInstance().major = lengthenedString(majorStr, true);
				UserData.getInstance().minor = lengthenedString(minorStr, false);

				Intent intent = new Intent(
						"com.evririo.handshake.intent.action.HANDSHAKE");
				startActivity(intent);
			}
		}

	}

	/**
	 * Left-pads with a zero. Major is padded when it has one character, minor when it has one to
	 * three. Each check tests the original length, so at most one zero is added: "7" as major
	 * gives "07", "123" as minor gives "0123", and "5" as minor gives "05".
	 */
	private String lengthenedString(String str, boolean major) {
		String newString = str;
		if (str.length() == 1) {
			newString = "0" + str;
		}

		if (!major) {
			if (str.length() == 2) {
				newString = "0" + str;
			}
			if (str.length() == 3) {
				newString = "0" + str;
			}
		}

		return newString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Bluetooth was turned on by the user
		if (requestCode == REQUEST_ENABLE_BT) {
			// Only an accepted request refreshes the label here.
			if (resultCode == Activity.RESULT_OK) {
				changeBTText();
			}
		}
	}

	/**
	 * Opens a fixed web address in whichever app handles ACTION_VIEW, such as a browser.
	 */
	public void gotoEvriRioClick(View v) {
		String url = "http://www.maker.example";
		Intent goASIntent = new Intent(Intent.ACTION_VIEW);
		goASIntent.setData(Uri.parse(url));
		startActivity(goASIntent);
	}

}
