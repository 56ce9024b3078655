/*
 * Binds a list of EBraceData to rows that show the number of recorded dates, the name and the last
 * recorded date and time. Views are recycled through a ViewHolder stored as the row's tag. A
 * single Date and Calendar are reused for every row.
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

public class HandshakesAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<EBraceData> data;

	/**
	 * Shared by all rows; getView overwrites them on each call rather than allocating new ones.
	 */
	Date date;
	Calendar cally;
	SimpleDateFormat dateFormat;

	ViewHolder holder;

	/**
	 * Static, so each newly built adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;

	public HandshakesAdapter(Activity a, ArrayList<EBraceData> d) {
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
		// Returns the position itself, not the EBraceData at it.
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
			vi = inflater.inflate(R.layout.listitem_layout, null);
			holder = new ViewHolder();

			holder.numberOfHandshakes = (TextView) vi
					.findViewById(R.id.fraghand_listview_number_textview);
			holder.numberOfHandshakes
					.setTypeface(MyFont.getTypeFaceBold(activity));

			holder.name = (TextView) vi
					.findViewById(R.id.fraghand_listview_name_textview);
			holder.name.setTypeface(MyFont.getTypeFaceBold(activity));

			holder.date = (TextView) vi
					.findViewById(R.id.fraghand_listview_time_textview);
			holder.date.setTypeface(MyFont.getTypeFaceLight(activity));

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		// The newest date is taken to be the last one in mDates. When mDates is empty, no date is
		// shown.
		if (data.get(position).mDates.size() >= 1) {
			date = data.get(position).mDates.get(data.get(position).mDates
					.size() - 1);
		}
		// When mDates is empty, date still holds the previous row's value or the construction
		// time. That is why the text built below is cleared again at the isEmpty check.
		cally.setTime(date);
		// Set list values
		holder.numberOfHandshakes.setText(String.valueOf(data.get(position).mDates.size()));
		holder.name.setText(data.get(position).nawName);

		// Minutes are zero-padded, so 7 becomes "07"; the hour is not, so 9 stays "9".
		String minuteStr = String.valueOf(cally.get(Calendar.MINUTE));
		if (minuteStr.length() == 1) {
			minuteStr = "0" + minuteStr;
		}
		// Day of month, short month name in the default locale, year, then 24-hour time.
		holder.date.setText(String.valueOf(cally.get(Calendar.DAY_OF_MONTH))
				+ " "
				+ String.valueOf(cally.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.getDefault())
						+ " " + String.valueOf(cally.get(Calendar.YEAR)))
				+ " " + String.valueOf(cally.get(Calendar.HOUR_OF_DAY)) + ":"
				+ minuteStr);
		if (data.get(position).mDates.isEmpty()) {
			holder.date.setText("");
		}

		holder.mEbrace = data.get(position);
		return vi;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView date;
		public TextView numberOfHandshakes;
		public EBraceData mEbrace;
	}
}
