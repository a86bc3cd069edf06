/*
 * Turns a list of ChatContentMode entries into chat rows for a ListView, each holding a single
 * text view. Each entry's getC() value picks both the text, built in getTextValue, and the base
 * colour, chosen in getTextColor. For type 0, spans colour the name and the message separately.
 * Rows are reused through a ViewHolder kept in the view's tag.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.ChatContentMode;

import java.util.List;

public class Chat2Adapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;
    /**
     * Stored as passed and only read here, so the caller's list is what gets displayed.
     */
    private final List<ChatContentMode> datas;
    private Context context;
    private int colorChat;
    private int colorSystem;
    private int colorWarn;
    /**
     * Created once and attached to the text of every type 0 row.
     */
    private ForegroundColorSpan yellowSpan;
    private ForegroundColorSpan whiteSpan;

    public Chat2Adapter(Context context, List<ChatContentMode> datas) {
        this.datas = datas;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        colorChat = Color.parseColor("#FFEC00");
        colorSystem = Color.parseColor("#44FFDD");
        colorWarn = Color.parseColor("#22FF00");
        yellowSpan = new ForegroundColorSpan(Color.parseColor("#FFEC00"));
        whiteSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.chat_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tv = (TextView) convertView.findViewById(R.id.chat_content_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ChatContentMode mode = datas.get(position);
        viewHolder.tv.setText(getTextValue(mode));
        // The base colour applies to the whole text. For type 0 rows the spans set in getTextValue
        // override it.
        viewHolder.tv.setTextColor(getTextColor(mode.getC()));
        return convertView;
    }

    /**
     * Type 0 reads name, full-width colon, message. For N "Ann" and P "hi", the yellow span covers
     * 0 to 4 (name plus colon) and the white span covers 4 to 6. Types 2 and 3 put two spaces
     * after the name, then a fixed text or the P payload. Every other type shows the stream
     * warning string.
     */
    private SpannableStringBuilder getTextValue(ChatContentMode mode) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        switch (mode.getC()) {
            case 0:
                builder.append(mode.getN());
                builder.append("：");
                builder.append(mode.getP());
                builder.setSpan(yellowSpan, 0, mode.getN().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(whiteSpan, mode.getN().length() + 1, mode.getN().length() + 1 + mode.getP().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 2:
                builder.append(mode.getN());
                builder.append("  ");
                builder.append("加入了直播");
                break;
            case 3:
                builder.append(mode.getN());
                builder.append("  ");
                builder.append(mode.getP());
                break;
            default:
                builder.append(context.getResources().getString(R.string.stream_warning_text));
                break;
        }
        return builder;
    }

    /**
     * Maps type to colour: 1 uses colorWarn, 2 and 3 use colorSystem, and 0 or any unknown type
     * uses colorChat.
     */
    private int getTextColor(int index) {
        int color = colorChat;
        switch (index) {
            case 0:
                color = colorChat;
                break;
            case 1:
                color = colorWarn;
                break;
            case 2:
            case 3:
                color = colorSystem;
                break;
        }
        return color;
    }

    private class ViewHolder {
        TextView tv;
    }
}
