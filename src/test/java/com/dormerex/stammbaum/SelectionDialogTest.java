package com.dormerex.stammbaum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    @Test
    public void dividersTakeNoIndexAndRowsReportTheirIndexWithoutDividers() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<String> items = new ArrayList<>(Arrays.asList("Vater", "-", "Mutter", "Kind", "-", "Bruder"));
        final int[] chosen = { -1 };
        SelectionDialog dialog = new SelectionDialog(activity, "Gehe zu", items, (d, which) -> chosen[0] = which);
        dialog.show();

        assertEquals("Gehe zu", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        LinearLayout content = dialog.findViewById(R.id.content);
        assertEquals(6, content.getChildCount());
        assertNull(content.getChildAt(1).getTag());
        assertNull(content.getChildAt(4).getTag());
        TextView last = content.getChildAt(5).findViewById(R.id.tvTitle);
        assertEquals("Bruder", last.getText().toString());

        content.getChildAt(5).performClick();
        assertEquals(3, chosen[0]);
        content.getChildAt(2).performClick();
        assertEquals(1, chosen[0]);

        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
