/*
 * Shows a list of text entries in a dialog with a cancel button and reports the index of a tapped
 * entry to a DialogInterface.OnClickListener. onCreate builds the rows from the items list,
 * turning entries that start with '-' into divider lines.
 */
package com.dormerex.stammbaum;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.asset.ResourceUtils;

import java.util.ArrayList;

public class SelectionDialog extends Dialog implements android.view.View.OnClickListener {

    private Activity activity;
    private String title;
    ArrayList<String> items;
    DialogInterface.OnClickListener listener;
    private LinearLayout content;
    LayoutInflater inflater;

    public SelectionDialog(Activity activity, String title, ArrayList<String> items, DialogInterface.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Needs content and inflater, which onCreate sets, so it is only called from there. The tag is
     * the entry's index among the non-divider entries.
     */
    private void addItem(String text, int tag) {
        LinearLayout viewChild = (LinearLayout) inflater.inflate(R.layout.selection_simple, content, false);
        viewChild.setClickable(true);
        viewChild.setTag(tag);
        viewChild.setOnClickListener(this);
        TextView title = viewChild.findViewById(R.id.tvTitle);
        title.setText(text);
        content.addView(viewChild);
    }

    private void addDivider() {
        android.view.View divider = new android.view.View(getContext());
        divider.setBackgroundColor(0x44000000);
        LinearLayout.LayoutParams hrLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(1.0F));
        content.addView(divider, hrLayout);
    }

    @Override
    public void onClick(android.view.View view) {
        // The tag becomes the listener's which argument; the dialog is not dismissed here, so the
        // listener must do that if it should close.
        int tag = (Integer)view.getTag();
        listener.onClick(this, tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, since Dialog needs window features requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_selection);

        content = findViewById(R.id.content);
        inflater = getLayoutInflater();

        // Shares the id tvTitle with the row layout, but this lookup runs on the dialog's own
        // view.
        TextView title = findViewById(R.id.tvTitle);
        title.setText(this.title);

        Button cancel = findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                dismiss();
            }
        });

        // entries starting with '-' become dividers and take no index
        int index = 0;
        for (int n = 0; n < items.size(); n++) {
            String text = items.get(n);
            // Each entry must be non-empty, since its first character is read. Example: entries A,
            // -, B give A with index 0, a divider, then B with index 1.
            if (text.charAt(0) == '-') {
                addDivider();
            } else {
                addItem(text, index++);
            }
        }
    }
}
