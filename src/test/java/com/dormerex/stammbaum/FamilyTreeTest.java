/*
 * Checks the example family's tree on the main screen: card texts and Sosa numbers, card placement
 * by top margin, marriage symbols tagged above 10000, and a stroke width of 5 on the focused card
 * against 1 on the others. Further tests walk the person menu: going to relatives, rebuilding the
 * tree around a person outside it, and changing the start person. Others cover the refusal to edit
 * without a login and the event list that a marriage symbol opens.
 */
package com.dormerex.stammbaum;

import static com.dormerex.stammbaum.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FamilyTreeTest {

    @Before
    public void setUp() {
        resetApp();
    }

    /**
     * Cards sit in a FrameLayout placed by top margin, so equal margins mean the same row and a
     * smaller margin a row higher up.
     */
    private static int top(View card) {
        return ((FrameLayout.LayoutParams) card.getLayoutParams()).topMargin;
    }

    @Test
    public void startOpensTheExampleFamilyAroundPerson1173() {
        MainActivity main = launch();
        assertEquals("Beispielfamilie", main.getTitle().toString());
        View start = card(main, 1173);
        assertEquals("Thomas Heide", line(start, R.id.line1));
        assertEquals("Sosa 1", line(start, R.id.line2));
        // The birth date is padded with spaces; a death date follows in the same padded form, as
        // on 1101's card.
        assertEquals("*12.03.1975    ", line(start, R.id.line3));
        assertTrue(((ImageView) start.findViewById(R.id.image)).getDrawable() != null);

        View father = card(main, 1131), mother = card(main, 1132);
        assertEquals("Sosa 2", line(father, R.id.line2));
        assertEquals("Sosa 3", line(mother, R.id.line2));
        assertEquals(top(father), top(mother));
        assertTrue(top(father) < top(start));
        assertEquals("*03.02.1880    +11.11.1950  ", line(card(main, 1101), R.id.line3));

        // marriage symbols of the six couples, and connecting lines in the tree's canvas
        ViewGroup content = main.findViewById(R.id.content);
        int symbols = 0;
        // Child 0 is skipped because it is the canvas whose 'columns' field holds the connecting
        // lines. Person cards carry ids below 10000 as tags, and symbols carry 10000 plus the
        // family id, so tags above 10000 count the symbols.
        for (int i = 1; i < content.getChildCount(); i++) {
            if ((int) content.getChildAt(i).getTag() > 10000) symbols++;
        }
        assertEquals(6, symbols);
        ArrayList<?> lines = ReflectionHelpers.getField(content.getChildAt(0), "columns");
        assertFalse(lines.isEmpty());
        assertEquals(5, strokeWidth(start));
    }

    @Test
    public void personMenuGoesToFatherAndOffersRebuildForPersonsOutsideTheTree() {
        MainActivity main = launch();
        tapCard(main, 1173);
        // For the example family's start person, only going to a relative and the info page are
        // offered.
        assertEquals(Arrays.asList("Gehe zu…", "Personeninfo"), selectionRows());
        choose("Gehe zu");
        assertEquals(Arrays.asList("Vater: Walter Heide", "Mutter: Renate Vogel", "Kind: Lena Heide",
                "Kind: Jonas Heide", "Geschwister Schwester: Sabine Heide"), selectionRows());
        // Choosing 'Vater' moves the focus stroke of 5 from 1173 to 1131.
        choose("Vater");
        assertEquals(5, strokeWidth(card(main, 1131)));
        assertEquals(1, strokeWidth(card(main, 1173)));

        tapCard(main, 1173);
        choose("Gehe zu");
        choose("Geschwister");
        // Sister 1174 has no card in the tree, so the app asks first; the positive button rebuilds
        // the tree with her as holder.
        assertEquals(main.getString(R.string.familytree_goto_notincluded), message(latestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        View sister = card(main, 1174);
        // rebuilt around her as holder; the Sosa numbers stay those of the start person
        assertEquals("verwandt", line(sister, R.id.line2));
        assertEquals("Sosa 2", line(card(main, 1131), R.id.line2));
        assertNull(card(main, 1175));

        tapCard(main, 1131);
        assertEquals(Arrays.asList("Als Startperson", "Als Stammhalter", "Gehe zu…", "Personeninfo"), selectionRows());
        // Making 1131 start person renumbers Sosa from him: 1111 gets 2 and 1102 gets 5, his wife
        // 1132 counts as married in, and his son 1173 as related.
        choose("Als Startperson");
        assertEquals("Sosa 1", line(card(main, 1131), R.id.line2));
        assertEquals("Sosa 2", line(card(main, 1111), R.id.line2));
        assertEquals("Sosa 5", line(card(main, 1102), R.id.line2));
        assertEquals("angeheiratet", line(card(main, 1132), R.id.line2));
        assertEquals("verwandt", line(card(main, 1173), R.id.line2));
    }

    @Test
    public void editingNeedsALoginAndOtherwiseExplainsWhy() throws Exception {
        localFamily("Heide", "heide", "Familie Heide", 1173);
        MainActivity main = launch();
        tapCard(main, 1131);
        choose("Bearbeiten");
        // Even with a local folder open, 'Bearbeiten' shows only the need-to-sync message and
        // starts no activity while no login exists.
        assertEquals(main.getString(R.string.cloud_needtosync), message(latestDialog()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void marriageSymbolOpensTheCouplesEventsInDisplayOrder() {
        MainActivity main = launch();
        // Family 506's symbol is found by its tag, 10000 + 506 = 10506, and the events screen
        // receives 506 as its FamilyID extra.
        main.findViewById(R.id.content).findViewWithTag(10000 + 506).performClick();
        FamilyEventsActivity events = Host.openStarted(main, FamilyEventsActivity.class);
        assertEquals(506, events.getIntent().getIntExtra("FamilyID", 0));

        assertEquals("Ehemann:\nThomas Heide\n\nEhefrau:\nAnna Krüger",
                ((TextView) events.findViewById(R.id.tvHead)).getText().toString());
        ListView list = events.findViewById(R.id.list);
        ArrayList<String> rows = new ArrayList<>();
        // Each row is built through the adapter and joined as first line, bar, second line; the
        // expected order runs by date, with the engagement first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvLine1)).getText() + " | " + ((TextView) row.findViewById(R.id.tvLine2)).getText());
        }
        assertEquals(Arrays.asList("Verlobung | 24.12.2001\nKiel", "Standesamtliche Heirat | 13.09.2002\nLübeck",
                "Kirchliche Trauung | 14.09.2002\nLübeck"), rows);
    }
}
