/*
 * Exercises login against the cloud server that CloudTestSupport runs in a fresh temporary folder
 * for each test. A successful login sets App's session and stores the mail and a transformed
 * password in the settings preferences, and a wrong password clears both. autoLogin either starts
 * the login screen or reposts the stored credentials, and an expired session makes the family list
 * log in again. The last test drives CloudResponseHandler directly with JSON bodies to check the
 * dialog text for each server success code and for a failed connection.
 */
package com.dormerex.stammbaum;

import static com.dormerex.stammbaum.TestSupport.latestDialog;
import static com.dormerex.stammbaum.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CloudTestSupport cloud;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own data folder under the temporary root, and tearDown stops the
        // server again.
        cloud = new CloudTestSupport(temp.getRoot());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void loginStoresTheSessionAndTheEncryptedPasswordAndAWrongOneLogsOut() throws Exception {
        LoginPostActivity post = cloud.logIn(Host.DEMO_PASSWORD);
        // message(latestDialog()) reads the text of the last dialog shown.
        assertEquals("Anmeldung erfolgreich.", message(latestDialog()));
        assertTrue(App.isLoggedIn());
        assertEquals(Host.DEMO_USER, App.userId);
        SharedPreferences prefs = App.getSettingsPrefs();
        assertEquals(Host.DEMO_MAIL, prefs.getString("email", null));
        String stored = prefs.getString("pass", "");
        assertFalse(stored.isEmpty());
        // Only checks that the stored password differs from the typed one.
        assertNotEquals(Host.DEMO_PASSWORD, stored);
        // Closing the success dialog finishes the login screen.
        CloudTestSupport.closeDialog();
        assertTrue(post.isFinishing());

        // A failed login logs out and removes both stored keys instead of keeping the earlier
        // login.
        cloud.logIn("falsch123");
        assertEquals("E-Mail oder Passwort falsch.", message(latestDialog()));
        assertFalse(App.isLoggedIn());
        assertFalse(prefs.contains("email"));
        assertFalse(prefs.contains("pass"));

        // a password beyond Latin-1 reaches the server as it was typed
        Files.writeString(new File(temp.getRoot(), "accounts.properties").toPath(), Host.DEMO_MAIL + "=" + Host.DEMO_USER + ":\\u20acuro-Gl\\u00fcck\n");
        // The failure dialog is closed first, so latestDialog returns the next login's dialog.
        CloudTestSupport.closeDialog();
        cloud.logIn("€uro-Glück");
        assertEquals("Anmeldung erfolgreich.", message(latestDialog()));
    }

    @Test
    public void autoLoginUsesTheStoredLoginOrOpensTheLoginScreen() {
        MainActivity main = TestSupport.launch();
        // With nothing stored, autoLogin starts the login screen.
        App.autoLogin(main);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        cloud.logIn(Host.DEMO_PASSWORD);
        String firstSession = App.userHash;
        // Clearing the session leaves only the stored login, as after a restart. autoLogin then
        // reposts mail and password, and the pass extra equals the typed password, so the stored
        // form is turned back into it.
        App.userId = 0;
        App.userHash = null;
        App.autoLogin(main);
        Intent repost = shadowOf(main).getNextStartedActivity();
        assertEquals(Host.DEMO_MAIL, repost.getStringExtra("email"));
        assertEquals(Host.DEMO_PASSWORD, repost.getStringExtra("pass"));
        // Building the activity from the repost intent sends the login again, and a new session
        // hash comes back.
        Robolectric.buildActivity(LoginPostActivity.class, repost).setup();
        Host.waitUntil(App::isLoggedIn);
        assertNotEquals(firstSession, App.userHash);
    }

    @Test
    public void anExpiredSessionLogsInAgain() {
        MainActivity main = TestSupport.launch();
        cloud.logIn(Host.DEMO_PASSWORD);
        String firstSession = App.userHash;
        // The server drops every session, so the next request made with firstSession fails.
        cloud.server.expireSessions();

        FamilyTreeListActivity families = CloudTestSupport.openFamilyList(main);
        // The family list's request meets the expired session, and the list starts
        // LoginPostActivity itself.
        Intent repost = shadowOf(families).getNextStartedActivity();
        assertEquals(LoginPostActivity.class.getName(), repost.getComponent().getClassName());
        Robolectric.buildActivity(LoginPostActivity.class, repost).setup();
        Host.waitUntil(App::isLoggedIn);
        assertNotEquals(firstSession, App.userHash);
        // the new login reloads the list from the server
        Host.waitUntil(() -> App.backupStore.getSyncState(Host.DEMO_FAMILY) == 1);
    }

    private String answer(CloudResponseHandler handler, String json) throws Exception {
        // Feeds a successful HTTP response with the given body. The dialog is closed afterwards,
        // so each call sees its own dialog and triggers one onDialogDismissed.
        handler.onSuccess(200, null, new JSONObject(json));
        String text = message(latestDialog());
        CloudTestSupport.closeDialog();
        return text;
    }

    @Test
    public void responseHandlerTurnsServerCodesAndHttpFailuresIntoDialogs() throws Exception {
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        // A one-element array lets the anonymous handler count dismissals.
        final int[] dismissed = { 0 };
        CloudResponseHandler handler = new CloudResponseHandler(screen) {
            @Override
            public void onResultReceived(JSONObject result) {
                throw new AssertionError("no result expected");
            }

            @Override
            public void onDialogDismissed() {
                dismissed[0]++;
            }
        };
        // The bodies use unquoted keys and single quotes, which org.json's JSONObject parser
        // accepts. Code 10 adds the usermsg line, or a default second line when usermsg is absent.
        assertEquals("Der Server wird gewartet.\nBis 12 Uhr", answer(handler, "{success:10, result:{usermsg:'Bis 12 Uhr'}}"));
        assertEquals("Der Server wird gewartet.\nBitte später erneut versuchen.", answer(handler, "{success:10}"));
        assertEquals("Diese E-Mail-Adresse wird bereits verwendet.", answer(handler, "{success:20}"));
        assertEquals("Dieser Name wird bereits verwendet.", answer(handler, "{success:21}"));
        assertEquals("Die E-Mail-Adresse ist noch nicht bestätigt.", answer(handler, "{success:24}"));
        // An unknown code shows the raw code.
        assertEquals("successCode: 99", answer(handler, "{success:99}"));
        // Six answers, each closed once, give six dismissals.
        assertEquals(6, dismissed[0]);

        // Status 0 with an IOException is reported as no connection; the cast picks the onFailure
        // overload taking a JSONObject.
        handler.onFailure(0, null, new java.io.IOException("refused"), (JSONObject) null);
        assertEquals("Keine Verbindung zum Server. Bitte später erneut versuchen.", message(latestDialog()));
    }
}
