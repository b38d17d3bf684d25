/*
 * Vertical LinearLayout drawn as a card; the one- and two-argument constructors chain to the
 * three-argument one, which applies all of the styling.
 */
package com.brasarel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BrasaRelCard extends LinearLayout {

    public BrasaRelCard(Context context) {
        this(context, null);
    }

    public BrasaRelCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrasaRelCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.sl_card_background);
        // getDimensionPixelSize rounds the dimension to whole pixels, and the same value pads all
        // four sides.
        int p = getResources().getDimensionPixelSize(R.dimen.sl_card_padding);
        setPadding(p, p, p, p);
    }
}
