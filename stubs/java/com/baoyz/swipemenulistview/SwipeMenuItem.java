/*
 * Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
 * reachable here serves: a small working replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** One button of a swipe menu: an icon above a title on a background, of a given width. */
public class SwipeMenuItem {

    private final Context context;
    private int background;
    private int width;
    private int title;
    private int titleSize;
    private int titleColor;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(int drawableRes) {
        background = drawableRes;
    }

    public void setWidth(int pixels) {
        width = pixels;
    }

    public void setTitle(int stringRes) {
        title = stringRes;
    }

    public void setTitleSize(int sp) {
        titleSize = sp;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setIcon(int drawableRes) {
        icon = drawableRes;
    }

    TextView createView() {
        TextView view = new TextView(context);
        view.setBackgroundResource(background);
        view.setWidth(width);
        view.setGravity(Gravity.CENTER);
        view.setText(title);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        view.setTextColor(titleColor);
        view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        return view;
    }
}
