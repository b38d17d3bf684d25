/*
 * Builds the tile in code: a top row holding the label and copy button, then the value, then a
 * description that starts hidden. The constructor adds the children in display order, then reads
 * XML attributes through the public setters, so attribute values and later calls follow the same
 * rules. setDescription is the only setter that also changes visibility, showing the description
 * only for non-empty text.
 */
package com.brasarel.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tile with a muted label and copy button on top, a value of up to three lines, then an optional
 * description of up to two lines. Attributes come from the BrasaRelDashboardTile styleable.
 */
public class BrasaRelDashboardTile extends LinearLayout {

    private final TextView labelView;
    private final TextView descriptionView;
    private final TextView valueView;
    private final ImageButton copyButton;

    public BrasaRelDashboardTile(Context context) {
        this(context, null);
    }

    public BrasaRelDashboardTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrasaRelDashboardTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        setGravity(Gravity.START);
        setPadding(dp(16), dp(14), dp(12), dp(14));
        // The 88 dp minimum height holds even when the value and description are short or empty.
        setMinimumHeight(dp(88));
        setBackgroundResource(R.drawable.sl_dashboard_tile_background);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        labelView = new TextView(context);
        labelView.setTextAppearance(R.style.BrasaRelUI_Text_Label);
        // Set after setTextAppearance, so the muted color overrides whatever color that appearance
        // defines.
        labelView.setTextColor(getResources().getColor(R.color.sl_color_text_muted, context.getTheme()));
        // Zero width with weight 1 gives the label all the width not taken by the 32 dp copy
        // button.
        top.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        copyButton = new ImageButton(context);
        copyButton.setImageResource(R.drawable.sl_ic_copy);
        copyButton.setBackgroundColor(Color.TRANSPARENT);
        copyButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        copyButton.setContentDescription(context.getString(R.string.sl_copy_value));
        top.addView(copyButton, new LayoutParams(dp(32), dp(32)));
        // Reads the views at tap time, so the text from the latest setValue is what gets copied.
        copyButton.setOnClickListener(v -> copyValue());

        valueView = new TextView(context);
        valueView.setTextAppearance(R.style.BrasaRelUI_Text_Heading);
        // With ellipsize null, text past the third line is cut off without an ellipsis.
        valueView.setMaxLines(3);
        valueView.setEllipsize(null);
        // Called after setTextAppearance, so 15 sp replaces the appearance's size; the
        // one-argument form takes sp.
        valueView.setTextSize(15);
        valueView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(6);
        addView(valueView, valueParams);

        descriptionView = new TextView(context);
        descriptionView.setTextAppearance(R.style.BrasaRelUI_Text_Body);
        descriptionView.setTextColor(getResources().getColor(R.color.sl_color_text_secondary, context.getTheme()));
        descriptionView.setTextSize(12);
        descriptionView.setMaxLines(2);
        // Hidden until setDescription receives non-empty text.
        descriptionView.setVisibility(GONE);
        LayoutParams descParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dp(5);
        addView(descriptionView, descParams);

        boolean copyable = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrasaRelDashboardTile);
            setLabel(a.getText(R.styleable.BrasaRelDashboardTile_slTileLabel));
            setDescription(a.getText(R.styleable.BrasaRelDashboardTile_slTileDescription));
            setValue(a.getText(R.styleable.BrasaRelDashboardTile_slTileValue));
            // Defaults to false when the attribute is absent; with no attributes at all it also
            // stays false, hiding the button.
            copyable = a.getBoolean(R.styleable.BrasaRelDashboardTile_slTileCopyable, false);
            a.recycle();
        }
        setCopyable(copyable);
    }

    public void setLabel(CharSequence value) {
        labelView.setText(value);
    }

    public void setDescription(CharSequence value) {
        // Null and empty both count as no description: setDescription("") sets empty text and
        // hides the view, so its 5 dp top margin takes no space.
        boolean hasValue = value != null && value.length() > 0;
        descriptionView.setText(value);
        descriptionView.setVisibility(hasValue ? VISIBLE : GONE);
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
     * GONE lets the weighted label extend across the button's 32 dp.
     */
    public void setCopyable(boolean copyable) {
        copyButton.setVisibility(copyable ? VISIBLE : GONE);
    }

    private void copyValue() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label text is the clip's description and the value its text; nothing is copied
            // if the clipboard service is unavailable.
            clipboard.setPrimaryClip(ClipData.newPlainText(labelView.getText(), valueView.getText()));
        }
    }

    /**
     * Rounds dp times density to the nearest pixel, e.g. 14 dp at density 1.5 gives exactly 21.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
