/*
 * Checks CursorSectionAdapter on a seven-row MatrixCursor. The adapter puts a header position
 * before each group of rows sharing a first letter and exposes that grouping through its
 * SectionIndex. Its getView sends header positions to RowRenderer.renderSection and row positions
 * to renderRow, with the cursor moved to the matching row. Recorder captures those calls as
 * strings, so the test can compare their order.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Robolectric supplies the Android classes, such as MatrixCursor, that the adapter reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorSectionAdapterTest {

    /** Records which section headers and rows the adapter asks for. */
    private static class Recorder implements CursorSectionAdapter.RowRenderer {
        final ArrayList<String> calls = new ArrayList<>();

        @Override
        public View renderSection(int sectionStart, String sectionTitle, View convertView, ViewGroup parent) {
            // Headers are recorded as "number:title".
            calls.add(sectionStart + ":" + sectionTitle);
            return null;
        }

        @Override
        public View renderRow(Cursor cursor, View convertView, ViewGroup parent) {
            // Column 1 is the surname, read from the row the adapter has moved the cursor to.
            calls.add(cursor.getString(1));
            return null;
        }
    }

    private static CursorSectionAdapter adapter(Recorder recorder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "ID", "surname" });
        cursor.addRow(new Object[] { 31, "1. Ehe" });
        cursor.addRow(new Object[] { 12, "Adler" });
        cursor.addRow(new Object[] { 17, "Ährlich" });
        cursor.addRow(new Object[] { 40, "Meier" });
        cursor.addRow(new Object[] { 55, "Özdemir" });
        cursor.addRow(new Object[] { 61, "zander" });
        cursor.addRow(new Object[] { 77, "_Unbekannt" });
        // The adapter groups on the surname column, and the ID column supplies the item ids of the
        // rows.
        return new CursorSectionAdapter(recorder, cursor, "surname");
    }

    @Test
    public void headersPrecedeEachLetterGroupAndUmlautsJoinTheirBaseLetter() {
        Recorder recorder = new Recorder();
        CursorSectionAdapter adapter = adapter(recorder);
        SectionIndex index = adapter.getIndex();

        // 7 rows in 6 sections: #, A (Adler, Ährlich), M, O (Özdemir), Z, ?
        assertEquals(13, adapter.getCount());
        assertEquals(6, index.getSectionCount());
        StringBuilder titles = new StringBuilder();
        for (int s = 0; s < index.getSectionCount(); s++) titles.append(index.getSectionTitle(s));
        assertEquals("#AMOZ?", titles.toString());
        // Positions count headers: 0 #, 1 its row, 2 A, 3 and 4 its rows, 5 M, 6, 7 O, 8, 9 Z, 10,
        // 11 ?, 12; so section 1 starts at 2 and section 5 at 11.
        assertEquals(2, index.getSectionStart(1));
        assertEquals(5, index.getSectionStart(2));
        assertEquals(11, index.getSectionStart(5));

        for (int position : new int[] { 0, 2, 5, 7, 9, 11 }) {
            assertTrue(index.isSectionHeader(position));
            assertFalse(adapter.isEnabled(position));
            assertEquals(1, adapter.getItemViewType(position));
            // Header ids are their positions, while row ids come from the ID column: position 4 is
            // cursor row 2, id 17.
            assertEquals(position, adapter.getItemId(position));
        }
        assertTrue(adapter.isEnabled(4));
        assertEquals(0, adapter.getItemViewType(4));
        assertEquals(17, adapter.getItemId(4));
        assertEquals(55, adapter.getItemId(8));
        assertEquals(77, adapter.getItemId(12));
        assertFalse(adapter.areAllItemsEnabled());
    }

    @Test
    public void getViewHandsHeadersTheirSectionAndRowsTheirCursorRow() {
        Recorder recorder = new Recorder();
        CursorSectionAdapter adapter = adapter(recorder);
        // Position 2 is header A, and renderSection gets 1, the section's number rather than its
        // list position; position 11 gives 5:?. Positions 4 and 10 map to cursor rows 2 and 5.
        adapter.getView(2, null, null);
        adapter.getView(4, null, null);
        adapter.getView(11, null, null);
        adapter.getView(10, null, null);
        assertEquals("[1:A, Ährlich, 5:?, zander]", recorder.calls.toString());
    }
}
