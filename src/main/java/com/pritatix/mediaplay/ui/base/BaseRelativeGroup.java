/*
 * Base class for custom views built on RelativeLayout. Each of the three constructors calls
 * initBase, which first has the subclass inflate its layout through setContentView and then calls
 * initBaseRelative. Subclass fields that are initialized in their declarations are not yet set
 * when these hooks run, because the super constructor runs first. getResString and getResColor are
 * thin resource lookups.
 */
package com.pritatix.mediaplay.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public abstract class BaseRelativeGroup extends RelativeLayout {

    public BaseRelativeGroup(Context context) {
        super(context);
        initBase();
    }

    public BaseRelativeGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBase();
    }

    public BaseRelativeGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBase();
    }

    private void initBase() {
        setContentView(LayoutInflater.from(getContext()));
        initBaseRelative();
    }

    protected abstract void setContentView(LayoutInflater layoutInflater);

    protected abstract void initBaseRelative();

    public String getResString(int resourcesId) {
        return getResources().getString(resourcesId);
    }

    public int getResColor(int resourcesId) {
        return getResources().getColor(resourcesId);
    }
}
