/*
 * Shows top-up price options, one row each with a coin amount, a discount label and a price.
 * Tapping the price passes that option's id to the PayEventListener set through setPayListener;
 * with no listener set, the tap does nothing. Options come from setPriceList, and the list starts
 * empty.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.impl.PayEventListener;
import com.pritatix.mediaplay.mode.PriceMode;

import java.util.ArrayList;
import java.util.List;

public class TopupAdapter extends BaseAdapter {
	/**
	 * Optional; it may stay null, and the click handler checks for that.
	 */
	private PayEventListener listener;

	private static class ViewHolder {
		TextView miaobi;
		TextView discount;
		TextView price;
	}

	private final Context context;
	private final LayoutInflater layoutInflater;
	/**
	 * Held by reference, and getView indexes it directly, so it must not be null.
	 */
	private List<PriceMode> priceList;

	public TopupAdapter(Context context) {
		this.context = context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		priceList = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return priceList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_topup_options, parent, false);
			holder = new ViewHolder();
			holder.miaobi = (TextView) convertView
					.findViewById(R.id.miaobi);
			holder.discount = (TextView) convertView
					.findViewById(R.id.discount);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PriceMode res = priceList.get(position);
		holder.miaobi.setText(res.getMm_coins());
		// Freerate goes through getDiscount, which parses it and throws on a non-numeric value.
		holder.discount.setText(getDiscount(res.getFreerate()));
		holder.price.setText(context.getResources().getString(R.string.price_text, res.getPrice()));
		// A fresh listener on each bind captures this row's option, so a recycled row pays for the
		// option it now shows.
		holder.price.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.doPay(res.getId());
				}
			}
		});
		return convertView;
	}

	public void setPriceList(List<PriceMode> priceList) {
		this.priceList = priceList;
	}
	
	public void setPayListener(PayEventListener listener){
		this.listener = listener;
	}

	/**
	 * org is a rate parsed as a float. Zero shows no_discount; otherwise the rate times 100 is
	 * rounded, so "0.53" shows 53 (a float holds it just below) and "0.289" shows 29. A null or
	 * non-numeric string throws.
	 */
	private String getDiscount(String org) {
		float orgDis = Float.valueOf(org);
		// Exact float compare: only a value that parses to zero, such as 0 or 0.00, shows
		// no_discount.
		if (orgDis == 0f) {
			return context.getResources().getString(R.string.no_discount);
		} else {
			return context.getResources().getString(R.string.have_discount,
					Math.round(orgDis * 100));
		}
	}

}
