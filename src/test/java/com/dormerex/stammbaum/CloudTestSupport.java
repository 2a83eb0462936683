package com.dormerex.stammbaum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import cloudstub.CloudServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The cloud stand-in for a test: its demo family folder, logins, and a second session. */
final class CloudTestSupport {
    /**
     * The server keeps each user's family folders under users/<user>/<family> inside the data
     * directory.
     */
    final CloudServer server;
    final File family;

    /**
     * The app is reset before the server starts, so no state from an earlier test reaches the new
     * server.
     */
    CloudTestSupport(File dataDir) throws Exception {
        TestSupport.resetApp();
        server = Host.startCloud(dataDir);
        family = new File(dataDir, "users/" + Host.DEMO_USER + "/" + Host.DEMO_FAMILY);
        // the family was last uploaded an hour ago
        for (File file : family.listFiles()) file.setLastModified(System.currentTimeMillis() - 3600000);
    }

    /**
     * The app's pending requests are cancelled before the server stops, so none is left waiting on
     * a server that has gone.
     */
    void stop() {
        App.httpClient.cancelAllRequests(true);
        server.stop();
    }

    /** Posts a login as the login screen does and waits for the server's answer. */
    LoginPostActivity logIn(String password) {
        Intent intent = new Intent(App.instance, LoginPostActivity.class).putExtra("email", Host.DEMO_MAIL).putExtra("pass", password);
        // The server's answer shows as a dialog, so the wait ends once a dialog other than this
        // one is the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginPostActivity post = Robolectric.buildActivity(LoginPostActivity.class, intent).setup().get();
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return post;
    }

    static FamilyTreeListActivity openFamilyList(MainActivity main) {
        main.findViewById(R.id.btnFamilies).performClick();
        FamilyTreeListActivity families = Host.openStarted(main, FamilyTreeListActivity.class);
        ListView list = families.findViewById(R.id.list);
        Host.waitUntil(() -> list.getAdapter() != null);
        return families;
    }

    /** Taps a family in the list; a sync it starts is run until it ends. */
    static SyncActivity pick(FamilyTreeListActivity families, String family) {
        ListView list = families.findViewById(R.id.list);
        // This assumes the list rows follow the order of getFolderNames().
        int index = App.backupStore.getFolderNames().indexOf(family);
        // The row view is built only so the click has a view to pass; position and id are both the
        // index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        Intent next = shadowOf(families).peekNextStartedActivity();
        // Null means the tap opened the family without a sync.
        if (next == null || !next.getComponent().getClassName().equals(SyncActivity.class.getName())) return null;
        return runSync(families, SyncActivity.class);
    }

    /** Runs the sync that the activity started until it ends or asks something. */
    static SyncActivity runSync(Activity caller, Class<SyncActivity> type) {
        Dialog before = ShadowDialog.getLatestDialog();
        SyncActivity sync = Host.openStarted(caller, type);
        // A new dialog means the sync stopped to ask something.
        Host.waitUntil(() -> sync.isFinishing() || ShadowDialog.getLatestDialog() != before);
        return sync;
    }

    /** A call of another session (another device of the same user) to the server. */
    JSONObject call(String function, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/func/user/" + function).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Each call logs in again, so every request carries a fresh UserID and Hash for the demo
     * family folder.
     */
    private JSONObject otherSession() throws Exception {
        JSONObject login = call("login", new JSONObject().put("Email", Host.DEMO_MAIL).put("Password", Host.DEMO_PASSWORD)).getJSONObject("result");
        return new JSONObject().put("UserID", login.getInt("intUserID")).put("Hash", login.getString("strHash")).put("dir", Host.DEMO_FAMILY);
    }

    /** Whether another session than the app's finds the family locked. */
    boolean lockedForOthers() throws Exception {
        // An isLocked of 1 means locked; any other value counts as free.
        return call("getlock", otherSession()).getJSONObject("result").getInt("isLocked") == 1;
    }

    /** Another session takes the family's lock. */
    void lockByOtherSession() throws Exception {
        call("setlock", otherSession().put("isLocked", 1));
    }

    /** Closes the dialog shown last. */
    static void closeDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();
    }
}
