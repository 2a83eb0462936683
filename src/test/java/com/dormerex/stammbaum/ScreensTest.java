/*
 * Opens three screens from the example family's main screen and checks what they render. The
 * person page and the info page are read from the HTML last loaded into their WebView. The person
 * list is read through its adapter: section headers, colors for persons in and outside the tree,
 * the side register and search. Its picked result is handed back to the main screen, which
 * rebuilds the tree around that person.
 */
package com.dormerex.stammbaum;

import static com.dormerex.stammbaum.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import AIM.widget.RegisterView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The person page, the person list and the info page, each opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        resetApp();
    }

    /**
     * Both pages load their content through loadDataWithBaseURL, so the last such call holds the
     * page's HTML.
     */
    private static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void personInfoShowsParentsSiblingsEventsNoteAndDescendants() {
        MainActivity main = launch();
        tapCard(main, 1173);
        choose("Personeninfo");
        PersonInfoActivity info = Host.openStarted(main, PersonInfoActivity.class);
        String html = page(info);

        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertTrue(html.contains("<body class=\"phone\">"));
        assertTrue(html.contains("src='file:///android_asset/media/thomas.png'"));
        assertTrue(html.contains("<b>Thomas Heide</b><br>geboren am 12.03.1975 in Hamburg<br>"));
        assertTrue(html.contains("<b>Sohn von</b><br><br><ul><li>Walter Heide<br>*19.03.1945<br><br></li><li>Renate Vogel<br>"));
        assertTrue(html.contains("<b>Geschwister</b><br><br><ul><li>Sabine Heide<br>*05.09.1978<br><br></li></ul>"));
        assertTrue(html.contains("<b>Notizen</b><br>Thomas übernahm 2005 die Tischlerei seines Vaters in Lübeck."));
        assertTrue(html.contains("<li>Geburt<br>12.03.1975 - Hamburg<br><br></li>"));
        assertTrue(html.contains("<li>Taufe<br>20.04.1975 - Hamburg<br>ev.-luth. Kirche St. Nikolai<br><br></li>"));
        assertTrue(html.contains("<b>Ehepartner</b><br><br><ul><li>Anna Krüger<br>"));
        assertTrue(html.contains("<b>Ereignisse der Ehe mit</b><br><b>Anna Krüger</b><br><br><ul><li>Kirchliche Trauung<br>"));
        assertTrue(html.contains("<b>Kinder</b><br><br><ul><li>Lena Heide<br>*14.02.2005<br><br></li><li>Jonas Heide<br>"));
        assertFalse(html.contains("engine://"));
    }

    /**
     * Builds the row anew through the adapter and reads its title color.
     */
    private static int textColor(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvTitle)).getCurrentTextColor();
    }

    private static void search(PersonListActivity activity, String text) {
        EditText field = activity.findViewById(R.id.editText);
        field.setText(text);
        // The search runs on the keyboard's search action, not while typing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void personListSectionsSearchesHighlightsAndFocusesThePickedPerson() {
        MainActivity main = launch();
        main.findViewById(R.id.btnPersons).performClick();
        PersonListActivity persons = Host.openStarted(main, PersonListActivity.class);
        ListView list = persons.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();

        // 16 persons under B, H, K, O (Öhler), S and V
        assertEquals(22, adapter.getCount());
        assertEquals("B", ((TextView) adapter.getView(0, null, list).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Becker Ursula", ((TextView) adapter.getView(1, null, list).findViewById(R.id.tvTitle)).getText().toString());
        // Persons in the tree use the listtext_state1 color and the others listtext_state2.
        int inTree = ContextCompat.getColor(persons, R.color.listtext_state1);
        int outside = ContextCompat.getColor(persons, R.color.listtext_state2);
        assertEquals(1142, adapter.getItemId(1));
        assertEquals(inTree, textColor(list, 1));
        // H: Heide Friedrich, Heide Günter (not in the tree), ...
        assertEquals(1133, adapter.getItemId(5));
        assertEquals(outside, textColor(list, 5));

        // the side index scrolls the list to the touched section (6 sections over its height)
        RegisterView register = persons.findViewById(R.id.registerView);
        // 2.5/6 of the height lies in the middle of the third section, K, so the touch selects K.
        float y = register.getHeight() * 2.5f / 6;
        register.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
        Host.idle();
        // section K starts at 12; outside touch mode the list skips its disabled header
        assertEquals(13, list.getFirstVisiblePosition());

        // A search for 'He' leaves the field cleared and all 22 rows shown, while 'krü%' narrows
        // the list to 3 rows, with 1175 and 1141 after the first row.
        search(persons, "He");
        assertEquals("", ((EditText) persons.findViewById(R.id.editText)).getText().toString());
        assertEquals(22, list.getAdapter().getCount());
        search(persons, "krü%");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1175, list.getAdapter().getItemId(1));

        // Picking a row sets command 1 and the person's id as the result; handing it back rebuilds
        // the tree with 1141 as start person, Sosa 1, and focused.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        Intent result = shadowOf(persons).getResultIntent();
        assertEquals(1, result.getIntExtra("command", 0));
        assertEquals(1141, result.getIntExtra("id", 0));
        Host.handBack(persons, main);
        assertEquals("Sosa 1", line(card(main, 1141), R.id.line2));
        assertEquals(5, strokeWidth(card(main, 1141)));
    }

    @Test
    public void infoPageLoadsTheGermanPageAndHandsWebLinksOn() {
        MainActivity main = launch();
        main.findViewById(R.id.btnInfo).performClick();
        InfoActivity info = Host.openStarted(main, InfoActivity.class);
        WebView webView = info.findViewById(R.id.webview);
        // The base URL points into the assets' info folder, so relative links in the loaded page
        // resolve there.
        assertEquals("file:///android_asset/html/info/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page(info).contains("<h2>Stammbaum</h2>"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "engine://noop"));
        assertNull(shadowOf(info).getNextStartedActivity());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://de.wikipedia.org/wiki/Ahnentafel"));
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://de.wikipedia.org/wiki/Ahnentafel", view.getDataString());
    }
}
