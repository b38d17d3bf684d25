/*
 * Card variant that keeps the parent's vertical orientation and padding and replaces only the
 * background after the parent constructor has run.
 */
package com.brasarel.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Same layout and padding as BrasaRelCard; only the background drawable differs.
 */
public class BrasaRelDangerCard extends BrasaRelCard {

    public BrasaRelDangerCard(Context context) {
        this(context, null);
    }

    public BrasaRelDangerCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrasaRelDangerCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super, so this drawable overwrites the card background the parent set.
        setBackgroundResource(R.drawable.sl_card_danger);
    }
}
