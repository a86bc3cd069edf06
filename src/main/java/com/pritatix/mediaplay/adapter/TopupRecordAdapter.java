/*
 * Lists charge records, each row showing a date, a time and a price. getRealDate splits the
 * record's create_time, expected as year-month-day hours:minutes:seconds, into separate date and
 * time strings. It substitutes unknown_date for both when the value is empty or does not parse.
 * Records come from setLogList, and the list starts empty.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.ChargeLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TopupRecordAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Read by position in getView and replaced by reference in setLogList.
	 */
	private List<ChargeLog> logList;

	private static class ViewHolder {
		TextView price;
		TextView date;
		TextView time;
	}
	
	public TopupRecordAdapter(Context context){
		this.context=context;
		this.logList = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return logList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The inflater is looked up from the context each time a new row is built.
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.topup_record_item, parent, false);
			holder=new ViewHolder();
			holder.date = (TextView) convertView
					.findViewById(R.id.topup_record_date);
			holder.time = (TextView) convertView
					.findViewById(R.id.topup_record_time);
			holder.price = (TextView) convertView
					.findViewById(R.id.topup_record_price);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		ChargeLog res = logList.get(position);
		// getRealDate always returns two strings, date first, so both indexes are present.
		String realDate[] = getRealDate(res.getCreate_time());
		holder.date.setText(realDate[0]);
		holder.time.setText(realDate[1]);
		String price = context.getResources().getString(R.string.price_text,
				res.getTotal_fee());
		holder.price.setText(price);
		return convertView;
	}

	private String[] getRealDate(String orgTime) {
		String ss[];
		String error;
		// Null or empty times skip parsing and show unknown_date in both fields.
		if (TextUtils.isEmpty(orgTime)) {
			error = context.getResources().getString(R.string.unknown_date);
			ss = new String[] { error, error };
		} else {
			// The formats are built on each call, so no SimpleDateFormat instance is shared
			// between calls.
			SimpleDateFormat defaultFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日",
					Locale.getDefault());
			// Drops seconds: a time part of 14:05:30 shows as 14:05.
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			Date orgDate;
			String realDate;
			String realTime;
			try {
				// parse reads from the start of the text; text whose start does not match the
				// pattern throws ParseException.
				orgDate = defaultFormat.parse(orgTime);
				realDate = dateFormat.format(orgDate);
				realTime = timeFormat.format(orgDate);
				ss = new String[] { realDate, realTime };
			} catch (ParseException e) {
				e.printStackTrace();
				error = context.getResources().getString(R.string.unknown_date);
				ss = new String[] { error, error };
			}
		}
		return ss;
	}
	
	/**
	 * Keeps the given list by reference and does not notify observers.
	 */
	public void setLogList(List<ChargeLog> logList) {
		this.logList = logList;
	}
}
