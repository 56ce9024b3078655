/*
 * Shows one person's name, company, telephone, email and the dates they were met, from the JSON
 * text HandshakeActivity puts in EXTRA_EBRACE. If that text does not parse, the stack trace is
 * printed and the fields of a blank EBraceData are shown instead.
 */
package com.evririo.handshake;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.handshake.adapters.PersoonAdapter;
import com.evririo.handshake.data.EBraceData;

import org.json.JSONException;
import org.json.JSONObject;

public class PersoonActivity extends Activity {

	// The person's EBraceData as its JSON text
	public static final String EXTRA_EBRACE = "com.evririo.handshake.EXTRA_EBRACE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persoon);

		EBraceData person = new EBraceData();
		try {
			person.setEBraceData(new JSONObject(getIntent().getStringExtra(
					EXTRA_EBRACE)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.persoon_name_textview))
				.setText(person.nawName);
		((TextView) findViewById(R.id.persoon_company_textview))
				.setText(person.nawCompany);
		((TextView) findViewById(R.id.persoon_telephone_textview))
				.setText(person.nawTelephone);
		((TextView) findViewById(R.id.persoon_email_textview))
				.setText(person.nawEmail);

		ListView listView = (ListView) findViewById(R.id.persoon_listview);
		// Each row of this list is one date from mDates.
		listView.setAdapter(new PersoonAdapter(this, person.mDates));
	}

}
