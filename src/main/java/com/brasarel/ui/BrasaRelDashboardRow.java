/*
 * Builds the row entirely in code: the constructor adds the icon, a weighted text column and the
 * copy button in display order, then applies XML attributes through the public setters. Callers
 * can change the label, value, color, icon and copy visibility after inflation, because each
 * setter only writes into an existing child view. The copy handler reads the label and value views
 * at tap time.
 */
package com.brasarel.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Icon, label over value, and an optional copy button in one row. Attributes come from the
 * BrasaRelDashboardRow styleable; with no attributes the row shows the info icon and hides the
 * copy button.
 */
public class BrasaRelDashboardRow extends LinearLayout {

    /**
     * Created once in the constructor and never replaced; every setter writes into one of these
     * views.
     */
    private final TextView labelView;
    private final TextView valueView;
    private final ImageView iconView;
    private final ImageButton copyButton;

    public BrasaRelDashboardRow(Context context) {
        this(context, null);
    }

    public BrasaRelDashboardRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrasaRelDashboardRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.sl_row_min_height));
        // Sizes here are in dp and converted with dp(), e.g. 16 becomes 32 px at density 2.0.
        setPadding(dp(16), dp(10), dp(12), dp(10));

        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(dp(38), dp(38));
        iconView.setLayoutParams(iconParams);
        iconView.setPadding(dp(9), dp(9), dp(9), dp(9));
        iconView.setBackgroundResource(R.drawable.sl_icon_container);
        addView(iconView);

        LinearLayout textGroup = new LinearLayout(context);
        textGroup.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the 38 dp icon
        // and the 44 dp button.
        LayoutParams groupParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        groupParams.leftMargin = dp(14);
        textGroup.setLayoutParams(groupParams);
        addView(textGroup);

        labelView = new TextView(context);
        labelView.setTextAppearance(R.style.BrasaRelUI_Text_BodySmall);
        textGroup.addView(labelView);

        valueView = new TextView(context);
        valueView.setTextAppearance(R.style.BrasaRelUI_Text_Heading);
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(3);
        valueView.setLayoutParams(valueParams);
        textGroup.addView(valueView);

        copyButton = new ImageButton(context);
        copyButton.setImageResource(R.drawable.sl_ic_copy);
        copyButton.setBackgroundColor(Color.TRANSPARENT);
        copyButton.setContentDescription(context.getString(R.string.sl_copy_value));
        copyButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        addView(copyButton, new LayoutParams(dp(44), dp(44)));
        // The lambda calls copyValue on each tap, so it copies the current text, not the text
        // present at construction.
        copyButton.setOnClickListener(v -> copyValue());

        // Stays false when no attributes are given, which hides the copy button.
        boolean copyable = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrasaRelDashboardRow);
            setLabel(a.getText(R.styleable.BrasaRelDashboardRow_slRowLabel));
            setValue(a.getText(R.styleable.BrasaRelDashboardRow_slRowValue));
            Drawable icon = a.getDrawable(R.styleable.BrasaRelDashboardRow_slRowIcon);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
            copyable = a.getBoolean(R.styleable.BrasaRelDashboardRow_slRowCopyable, false);
            // Returns the TypedArray to the framework; it must not be read after this call.
            a.recycle();
        }
        // Runs after attribute parsing, so the info icon is used only when slRowIcon was absent or
        // there were no attributes; setIconResource can replace it later.
        if (iconView.getDrawable() == null) {
            iconView.setImageResource(R.drawable.sl_ic_info);
        }
        setCopyable(copyable);
    }

    public void setLabel(CharSequence value) {
        labelView.setText(value);
    }

    public void setValue(CharSequence value) {
        valueView.setText(value);
    }

    public CharSequence getValue() {
        return valueView.getText();
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    /**
     * GONE removes the button from layout, so the weighted text column widens into its 44 dp.
     */
    public void setCopyable(boolean value) {
        copyButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void setIconResource(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    private void copyValue() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label becomes the clip's description and the value its text; if the clipboard
            // service is null, nothing is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText(labelView.getText(), valueView.getText()));
        }
    }

    /**
     * Multiplies by display density and rounds to the nearest pixel, e.g. 9 dp at density 2.625
     * gives 23.625, rounded to 24.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
