/*
 * Vertical LinearLayout that shows one child at a time: setView makes the child at the given index
 * visible and collapses the rest with GONE, so an index outside the range hides every child.
 */
package com.github.dalvaza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ViewSwitchLayout extends LinearLayout {
    public ViewSwitchLayout(Context context) {
        this(context, null);
    }

    public ViewSwitchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSwitchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setView(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }
}
