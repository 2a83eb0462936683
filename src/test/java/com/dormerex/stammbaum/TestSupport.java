package com.dormerex.stammbaum;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** What the tests share: a clean App state, the launcher, its cards and the dialogs it shows. */
final class TestSupport {
    private TestSupport() {
    }

    /** App's statics outlive one test's Application under Robolectric; a new process has none. */
    static void resetApp() {
        App.eventTypes = null;
        App.database = null;
        App.familyRepository = null;
        App.treeModel = null;
        App.familyName = null;
        App.familyDir = null;
        App.backupStore = null;
        App.email = null;
        App.password = null;
        App.userId = 0;
        App.userHash = null;
        Host.prepareDevice();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A family folder in the app's files dir, with a thumbnail of its picture. */
    static File localFamily(String folder, String name, String title, int initiator) throws Exception {
        File dir = new File(App.instance.getFilesDir(), folder);
        Host.writeFamily(dir, name, title, initiator);
        new File(dir, "_thumbs").mkdirs();
        Host.copyAsset("media/thomas.png", new File(dir, "_thumbs/thomas.png"));
        return dir;
    }

    static View card(Activity activity, int personId) {
        return activity.findViewById(R.id.content).findViewWithTag(personId);
    }

    static String line(View card, int lineId) {
        return ((TextView) card.findViewById(lineId)).getText().toString();
    }

    static int strokeWidth(View card) {
        return shadowOf((GradientDrawable) card.getBackground().getCurrent()).getStrokeWidth();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        Host.idle();
    }

    /** The rows of the open SelectionDialog, dividers left out. */
    static ArrayList<String> selectionRows() {
        ArrayList<String> rows = new ArrayList<>();
        ViewGroup content = ((SelectionDialog) latestDialog()).findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView title = content.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null) rows.add(title.getText().toString());
        }
        return rows;
    }

    /** Taps the row of the open SelectionDialog that starts with the text. */
    static void choose(String text) {
        ViewGroup content = ((SelectionDialog) latestDialog()).findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView title = content.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && title.getText().toString().startsWith(text)) {
                content.getChildAt(i).performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + selectionRows());
    }

    /** Taps a person's card, as a user opens the person menu. */
    static void tapCard(Activity activity, int personId) {
        card(activity, personId).performClick();
        Host.idle();
    }
}
