/*
 * Shows a list of received gifts, one row per GiftReceiveLog. Each row has the sender's avatar
 * from MediaUtils.getMd5Url of the sender id, an HTML message built from the gift_record_text
 * resource with the sender nickname and gift name, and the coin amount. The adapter starts with an
 * empty list. setReceiveLogs swaps the list reference without calling notifyDataSetChanged, so the
 * caller triggers the refresh.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.GiftReceiveLog;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;

public class GiftRecordAdapter extends BaseAdapter {
    private Context context;
    private List<GiftReceiveLog> receiveLogs;

    public GiftRecordAdapter(Context context) {
        this.context = context;
        receiveLogs = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return receiveLogs.size();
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
        ViewHolder viewHolder;
        if (convertView == null) {
            // The inflater is looked up only when a new row is created; recycled rows skip this.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.gift_record_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.avatar = (BezelImageView) convertView.findViewById(R.id.gift_record_avatar);
            viewHolder.record = (TextView) convertView.findViewById(R.id.gift_record_text);
            viewHolder.price = (TextView) convertView.findViewById(R.id.gift_record_price);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GiftReceiveLog res = receiveLogs.get(position);

        setImageShow(MediaUtils.getMd5Url(res.getFrom_user_id()), viewHolder.avatar);

        String msg = context.getResources().getString(R.string.gift_record_text, res.getFrom_user_nickname(), res.getGift_name());
        // Html.fromHtml makes any markup in the formatted string resource render as styled text.
        viewHolder.record.setText(Html.fromHtml(msg));

        viewHolder.price.setText(res.getMm_coins());

        return convertView;
    }

    private static class ViewHolder {
        BezelImageView avatar;
        TextView record;
        TextView price;
    }

    /**
     * Avatar load with the small head icon as both placeholder and error image, and no animation,
     * so a reused row swaps images without a fade.
     */
    private void setImageShow(final String userAvatar, final BezelImageView imageView) {
        Glide.with(context)
                .load(userAvatar)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Kept by reference, not copied; see the overview for refreshing.
     */
    public void setReceiveLogs(List<GiftReceiveLog> receiveLogs) {
        this.receiveLogs = receiveLogs;
    }
}
