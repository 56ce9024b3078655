/*
 * Binds a list of dates to numbered rows, each showing its position and that date's day, month,
 * year and time. It uses the same ViewHolder recycling and shared Date and Calendar as the
 * handshake list, but each row is one Date rather than one EBraceData.
 */
package com.evririo.handshake.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evririo.handshake.R;
import com.evririo.handshake.data.EBraceData;
import com.evririo.handshake.utils.MyDateFormatter;
import com.evririo.handshake.utils.MyFont;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PersoonAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * One row per date, in list order; every row has a date, so there is no empty case.
	 */
	private ArrayList<Date> data;

	Date date;
	Calendar cally;
	SimpleDateFormat dateFormat;

	ViewHolder holder;

	/**
	 * Static, so each newly built adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;

	public PersoonAdapter(Activity a, ArrayList<Date> d) {
		this.activity = a;
		this.data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		date = new Date();
		cally = Calendar.getInstance();
		dateFormat = MyDateFormatter.getHandshakeDT();

	}

	@Override
	public int getCount() {
		return data.toArray().length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Date at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.listitem_details_layout, null);
			holder = new ViewHolder();

			holder.numberOfShake = (TextView) vi
					.findViewById(R.id.listview_item_number_textview);
			holder.numberOfShake
					.setTypeface(MyFont.getTypeFaceBold(activity));

			holder.date = (TextView) vi
					.findViewById(R.id.listview_item_time_textview);
			holder.date.setTypeface(MyFont.getTypeFaceLight(activity));
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		date = data.get(position);
		cally.setTime(date);
		// Set list values
		holder.numberOfShake.setText(String.valueOf(position + 1));

		// Same format as the handshake list: minute 5 becomes "05", and the hour is not padded.
		String minuteStr = String.valueOf(cally.get(Calendar.MINUTE));
		if (minuteStr.length() == 1) {
			minuteStr = "0" + minuteStr;
		}
		holder.date.setText(String.valueOf(cally.get(Calendar.DAY_OF_MONTH))
				+ " "
				+ String.valueOf(cally.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.getDefault())
						+ " " + String.valueOf(cally.get(Calendar.YEAR)))
				+ " " + String.valueOf(cally.get(Calendar.HOUR_OF_DAY)) + ":"
				+ minuteStr);

		return vi;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView numberOfShake;
		public EBraceData mEbrace;
	}
}
