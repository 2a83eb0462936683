/*
 * Shows the rows of a cursor in a list, grouped under headers by the first character of one
 * column. The constructor walks the cursor once from its current position, passes each row's
 * position and column value to a SectionIndex, and then builds the index. Each list position is
 * then looked up in that index: a header position gives a section number, and any other position
 * gives a cursor position. Drawing is left to a RowRenderer. getItem and getView move the one
 * shared cursor, so a cursor they return or hand on points at the right row only until the next
 * such call.
 */
package app.asset;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CursorSectionAdapter extends BaseAdapter {

    private SectionIndex index;
    private Cursor cursor;
    private int idColumn;
    private RowRenderer renderer;

    public interface RowRenderer {
        View renderSection(int sectionStart, String sectionTitle, View convertView, ViewGroup parent);

        View renderRow(Cursor cursor, View convertView, ViewGroup parent);
    }

    public CursorSectionAdapter(RowRenderer renderer, Cursor cursor, String column) {
        this.renderer = renderer;
        this.cursor = cursor;
        // The row id comes from a column named "ID" if there is one, and otherwise from "_id";
        // getColumnIndexOrThrow throws when neither column exists.
        idColumn = cursor.getColumnIndex("ID");
        if (idColumn < 0)
            idColumn = cursor.getColumnIndexOrThrow("_id");

        int columnIndex = cursor.getColumnIndexOrThrow(column);

        index = new SectionIndex();
        while (cursor.moveToNext()) {
            index.addEntry(cursor.getPosition(), cursor.getString(columnIndex));
        }
        index.build();
    }

    @Override
    public Cursor getItem(int i) {
        cursor.moveToPosition(index.getPosition(i));
        return cursor;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public SectionIndex getIndex() {
        return index;
    }

    @Override
    public int getCount() {
        return index.getSize();
    }

    @Override
    public long getItemId(int position) {
        // Header rows have no cursor row, so their list position serves as their id, and only data
        // rows read idColumn.
        if (getItemViewType(position) == 1) {
            return position;
        } else return getItem(position).getLong(idColumn);
    }

    @Override
    public int getItemViewType(int position) {
        return index.isSectionHeader(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            // For a header the index stores the section number, not a cursor position, so this
            // value passes both to getSectionTitle and to renderSection as its first argument.
            int section = index.getPosition(position);
            String title = index.getSectionTitle(section);
            return renderer.renderSection(section, title, convertView, parent);
        } else {
            cursor.moveToPosition(index.getPosition(position));
            return renderer.renderRow(cursor, convertView, parent);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked, which is why areAllItemsEnabled returns false.
        return !index.isSectionHeader(position);
    }
}
