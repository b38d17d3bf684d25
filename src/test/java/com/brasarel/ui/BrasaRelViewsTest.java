package com.brasarel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrasaRelViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowAndTileTakeTheirAttributes() {
        View about = LayoutInflater.from(context).inflate(com.norrito.camera.R.layout.activity_about, null);
        BrasaRelDashboardRow row = about.findViewById(com.norrito.camera.R.id.about_name);
        assertEquals("App", text(row.getChildAt(1), 0));
        assertEquals("Camera", row.getValue().toString());
        // No slRowIcon: the info icon; no slRowCopyable: the copy button is gone.
        assertEquals(R.drawable.sl_ic_info, shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.getChildAt(2).getVisibility());

        BrasaRelDashboardTile tile = about.findViewById(com.norrito.camera.R.id.about_version);
        ViewGroup top = (ViewGroup) tile.getChildAt(0);
        assertEquals("Version", text(top, 0));
        assertEquals(View.VISIBLE, top.getChildAt(1).getVisibility());
        // slTileDescription="" keeps the description hidden.
        assertEquals(View.GONE, tile.getChildAt(2).getVisibility());
    }

    @Test
    public void rowBuiltInCodeCopiesOnlyOnceMadeCopyable() {
        BrasaRelDashboardRow row = new BrasaRelDashboardRow(context);
        row.setLabel("Serial");
        row.setValue("A1");
        View copy = row.getChildAt(2);
        assertEquals(View.GONE, copy.getVisibility());
        row.setCopyable(true);
        copy.performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals("A1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Serial", clipboard.getPrimaryClip().getDescription().getLabel().toString());
    }

    @Test
    public void dangerCardKeepsCardPaddingWithItsOwnBackground() {
        int p = context.getResources().getDimensionPixelSize(R.dimen.sl_card_padding);
        BrasaRelCard card = new BrasaRelCard(context);
        BrasaRelDangerCard danger = new BrasaRelDangerCard(context);
        for (BrasaRelCard c : new BrasaRelCard[] {card, danger}) {
            assertEquals(p, c.getPaddingLeft());
            assertEquals(p, c.getPaddingTop());
            assertEquals(p, c.getPaddingRight());
            assertEquals(p, c.getPaddingBottom());
        }
        assertEquals(R.drawable.sl_card_background, shadowOf(card.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.sl_card_danger, shadowOf(danger.getBackground()).getCreatedFromResId());
    }

    private static String text(View group, int index) {
        return ((TextView) ((ViewGroup) group).getChildAt(index)).getText().toString();
    }
}
