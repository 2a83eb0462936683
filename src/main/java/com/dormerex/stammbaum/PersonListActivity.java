/*
 * Shows a searchable list of individuals, sorted and sectioned by surname, and returns the chosen
 * person to the calling activity. runSearch builds an SQL query on Individual_Names, optionally
 * filtered by the search text, and binds the resulting cursor to a CursorSectionAdapter. The
 * adapter's section index is given to registerView, which is linked to the list view. The adapter
 * calls back renderRow and renderSection to build the row views, and each name is colored by
 * App.treeModel.hasSosa for its id. Tapping a row finishes the activity with RESULT_OK, "command"
 * 1 and the row id as "id".
 */
package com.dormerex.stammbaum;

import AIM.widget.RegisterView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.asset.CursorSectionAdapter;
import app.asset.ResourceUtils;
import app.asset.TextCleaner;

public class PersonListActivity extends AppCompatActivity implements CursorSectionAdapter.RowRenderer, AdapterView.OnItemClickListener {

    // UI
    private LayoutInflater inflater;
    private EditText searchField;
    private ListView listView;
    private RegisterView registerView;


    /**
     * Search text of two characters or fewer clears the field and lists everyone. Longer text is
     * sanitized and matched anywhere in "surname given_names". For example, "Mü" lists all rows,
     * while "Mei" binds "%Mei%".
     */
    private void runSearch(){

        String textFilter = searchField.getText().toString();
        if (textFilter.length() <= 2){
            textFilter = null;
            searchField.setText("");
        }
        else {
            textFilter = TextCleaner.sanitize(textFilter);
        }

        // Rows with a non-positive id or an empty surname or empty given names are excluded from
        // every search.
        String where = "(ID > 0) AND (surname <> '') AND (given_names <> '')";
        String[] selectionArgs = null;

        if (textFilter != null){
            where += " AND ";
            where += "(name LIKE ?)";
            // The filter is passed as a bound argument, so the user's text is not spliced into the
            // SQL string.
            selectionArgs = new String[]{"%" + textFilter + "%"};
        }

        String sql = "";
        if (where.length() > 0){
            // Column 0 is the id and column 1 is the combined name; renderRow reads the row by
            // these positions.
            sql += "SELECT individual_id AS ID, surname || ' ' || given_names as name, surname, given_names";
            sql += " FROM Individual_Names WHERE " + where;
        }
        else{
            sql += "SELECT individual_id AS ID, surname || ' ' || given_names as name, surname, given_names FROM Individual_Names";
        }
        sql += " ORDER BY surname ASC, given_names ASC";

        Cursor cursor = App.database.rawQuery(sql, selectionArgs);
        CursorSectionAdapter adapter = new CursorSectionAdapter(this, cursor, "surname");
        listView.setAdapter(adapter);
        // The section index is refreshed on each search so the register matches the new list.
        registerView.setSectionIndex(adapter.getIndex());
    }

    /**
     * Same sizing as the person page, but with a 500 dp width cap before the 20 dp margin and a
     * height of 90% of the screen.
     */
    private void fitWindowToScreen(){
        // Size for window
        if (!ResourceUtils.isSmallScreen()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int dpwidth = (int) (metrics.widthPixels / metrics.density);
            if (dpwidth > 500){
                dpwidth = 500;
            }
            dpwidth -= 20;

            int desiredPxWidth = (int) (dpwidth * metrics.density);
            int desiredPxHeight = (int) (metrics.heightPixels * 0.9);

            getWindow().setLayout(desiredPxWidth, desiredPxHeight);
        }
    }

    /**
     * Reuses convertView when the list recycles a row. The name color depends on
     * App.treeModel.hasSosa for the row's id in column 0.
     */
    @Override
    public View renderRow(Cursor cursor, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.listview_simple, parent, false);
        }

        TextView title = v.findViewById(R.id.tvTitle);
        title.setText(cursor.getString(1));

        int color1 = ContextCompat.getColor(this, R.color.listtext_state1);
        int color2 = ContextCompat.getColor(this, R.color.listtext_state2);
        title.setTextColor(App.treeModel.hasSosa(cursor.getInt(0)) ? color1:color2);

        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fitWindowToScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_list);

        // Fit to screen
        fitWindowToScreen();

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // UI init
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchField = findViewById(R.id.editText);
        listView = findViewById(R.id.list);
        registerView = findViewById(R.id.registerView);

        // List setup
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(this);
        // Hides the keyboard on touch. Returning false lets the list still scroll and handle
        // clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ResourceUtils.hideKeyboard(v);
                return false;
            }
        });

        // Text filter setup
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Runs on the search action, or on a hardware Enter key press. Only ACTION_DOWN
                // counts, so one Enter key press runs one search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL && event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))){
                    // Filtered search...
                    runSearch();
                    ResourceUtils.hideKeyboard(v);
                    handled = true;
                }
                return handled;
            }
        });

        // ListView - RegisterView interaction
        registerView.setListView(listView);

        // Search launch
        runSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Intent result = new Intent();
        result.putExtra("command", 1);
        // The adapter's row id is cast to int and returned to the caller with command 1.
        result.putExtra("id", (int)id);

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public View renderSection(int section, String label, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.listview_header, parent, false);
        }

        TextView title = v.findViewById(R.id.tvTitle);
        title.setText(label);

        return v;
    }
}
