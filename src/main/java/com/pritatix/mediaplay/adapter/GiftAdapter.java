/*
 * Fills grid cells for a list of gifts with an image, name, coin price and a combo flag, and
 * highlights one selected cell. The cell image is taken from the local gift cache when a file
 * exists, otherwise from the gift's remote URL. The cache file name is the MD5 string of the gift
 * id plus ".png". setIndex only records the selection; cells restyle on the next getView, so the
 * caller must call notifyDataSetChanged.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.GiftListMode;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import java.io.File;
import java.util.List;

public class GiftAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    private final Context context;
    private final List<GiftListMode> giftList;
    /**
     * Read once at construction, so later changes to the stored path are not seen. It is joined to
     * "thumb/" and to file names with no separator added, so it must end with one.
     */
    private String giftCachePath;

    /**
     * Position of the highlighted cell. -1 matches no position, so at start no cell is
     * highlighted.
     */
    private int index = -1;

    public GiftAdapter(Context context, List<GiftListMode> giftList) {
        this.context = context;
        this.giftList = giftList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        giftCachePath = ShareedPreferenceUtils.getGiftCachePath(context);
    }

    @Override
    public int getCount() {
        return giftList.size();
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
            convertView = layoutInflater.inflate(R.layout.gift_section_pages_items, parent, false);
            viewHolder = new ViewHolder();

            // The tag is set before the fields are filled, which is fine because the same holder
            // object is filled just below.
            convertView.setTag(viewHolder);

            viewHolder.giftView = (ImageView) convertView.findViewById(R.id.gift_photo);
            viewHolder.giftName = (TextView) convertView.findViewById(R.id.gift_name);
            viewHolder.giftPrice = (TextView) convertView.findViewById(R.id.gift_price);
            viewHolder.faFlag = (ImageView) convertView.findViewById(R.id.faFlag);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GiftListMode res = giftList.get(position);
        if (res != null) {
            // TextUtils.equals accepts null. A combo of "0" hides the flag, while any other value,
            // null included, shows it.
            if (TextUtils.equals("0", res.getCombo())) {
                viewHolder.faFlag.setVisibility(View.GONE);
            } else {
                viewHolder.faFlag.setVisibility(View.VISIBLE);
            }


            showSmallImage(viewHolder.giftView, res);

            viewHolder.giftName.setText(res.getName());
            viewHolder.giftPrice.setText(res.getMm_coins());

        }

        // Both branches set the background and both text colors, so a recycled cell never keeps
        // the previous cell's highlight.
        if (index == position) {
            convertView.setBackgroundResource(R.drawable.gift_selected_background);
            viewHolder.giftName.setTextColor(ContextCompat.getColor(context, R.color.black_color));
            viewHolder.giftPrice.setTextColor(ContextCompat.getColor(context, R.color.black_color));
        } else {
            convertView.setBackgroundResource(android.R.color.transparent);
            viewHolder.giftName.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            viewHolder.giftPrice.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
        }

        return convertView;
    }

    private static class ViewHolder {

        ImageView giftView;
        TextView giftName;
        TextView giftPrice;
        ImageView faFlag;
    }

    private void showSmallImage(ImageView imageView, GiftListMode res) {
        // Lookup order, taking the example path "/cache/gift/": first
        // "/cache/gift/thumb/<md5>.png", then "/cache/gift/<md5>.png", and if neither exists,
        // getPic_url(). Glide takes either a file path or a URL as the same string model.
        String picName = MediaUtils.getMD5Str(res.getGift_id()) + ".png";
        String giftPath = giftCachePath + "thumb/" + picName;
        File file = new File(giftPath);
        if (!file.exists()) {
            giftPath = giftCachePath + picName;
            file = new File(giftPath);
            if (!file.exists()) {
                giftPath = res.getPic_url();
            }
        }

        Glide.with(context)
                .load(giftPath)
                .placeholder(R.drawable.gift_preload)
                .error(R.drawable.gift_preload)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Only stores the position; see the overview for what triggers a redraw.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
