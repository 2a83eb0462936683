/*
 * Runs full sync flows between the app and the cloud server from CloudTestSupport, starting each
 * test with the launcher open and the demo account logged in. Helpers open the family list from
 * the launcher and pick a family to start SyncActivity, then hand results back down the chain so
 * MainActivity reopens the family. Tests check the files on both sides, the server's lock on the
 * family, the FamilyDataChanged broadcasts, and the row icons and option dialogs of the family
 * list. They also cover the three choices of the conflict dialog, the edit entry, and failing or
 * locked transfers.
 */
package com.dormerex.stammbaum;

import static com.dormerex.stammbaum.CloudTestSupport.closeDialog;
import static com.dormerex.stammbaum.CloudTestSupport.openFamilyList;
import static com.dormerex.stammbaum.CloudTestSupport.pick;
import static com.dormerex.stammbaum.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CloudTestSupport cloud;
    private MainActivity main;
    private File local;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudTestSupport(temp.getRoot());
        main = launch();
        cloud.logIn(Host.DEMO_PASSWORD);
        // Closes the login dialog, so later latestDialog calls see only the dialogs this test
        // opens.
        closeDialog();
        // Where the sync stores the demo family on the device.
        local = new File(App.instance.getFilesDir(), Host.DEMO_FAMILY);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Records the FamilyDataChanged broadcasts as family:action. */
    private static ArrayList<String> familyChanges() {
        ArrayList<String> actions = new ArrayList<>();
        // Registered on App.instance and left in place for the test; actions are appended in
        // delivery order.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("family") + ":" + intent.getStringExtra("action"));
            }
        }, new IntentFilter("FamilyDataChanged"));
        return actions;
    }

    /** Syncs the cloud family down from the launcher's family list and opens it. */
    private void syncDown() {
        FamilyTreeListActivity families = openFamilyList(main);
        SyncActivity sync = pick(families, Host.DEMO_FAMILY);
        // Results travel back in reverse start order, so main's onActivityResult opens the synced
        // family.
        Host.handBack(sync, families);
        Host.handBack(families, main);
    }

    private static View row(FamilyTreeListActivity families, String family) {
        ListView list = families.findViewById(R.id.list);
        // The list position is the folder's index in backupStore's names; getView builds a fresh
        // row because convertView is null.
        return list.getAdapter().getView(App.backupStore.getFolderNames().indexOf(family), null, list);
    }

    private static int stateIcon(View row) {
        ImageView icon = row.findViewById(R.id.symState);
        // 0 for an empty icon, otherwise the resource id the drawable was created from, which the
        // tests compare with R.drawable values.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void familyListShowsServerAndLocalFoldersWithTheirStatesAndOptions() throws Exception {
        localFamily("Lokal", "lokal", "Nur lokal", 1173);
        // Reloading from disk lets the store see the folder that was just written.
        App.backupStore.loadFromDisk();
        FamilyTreeListActivity families = openFamilyList(main);
        assertEquals(View.GONE, families.findViewById(R.id.barLogin).getVisibility());
        // The server family comes first, then the local one.
        assertEquals(Arrays.asList(Host.DEMO_FAMILY, "Lokal"), App.backupStore.getFolderNames());

        View remote = row(families, Host.DEMO_FAMILY);
        assertEquals(R.drawable.sym_download, stateIcon(remote));
        // The server-only row hides its options button but keeps its space.
        assertEquals(View.INVISIBLE, remote.findViewById(R.id.symOptions).getVisibility());
        View onlyLocal = row(families, "Lokal");
        assertEquals(0, stateIcon(onlyLocal));
        // The local-only row shows no state icon and draws its title in the listtext_state2
        // colour.
        assertEquals(families.getColor(R.color.listtext_state2), ((TextView) onlyLocal.findViewById(R.id.tvTitle)).getCurrentTextColor());

        onlyLocal.findViewById(R.id.symOptions).performClick();
        // A local-only family offers deleting its copy and the info dialog.
        assertEquals(Arrays.asList("Lokale Kopie löschen", "Info"), selectionRows());
        choose("Info");
        long size = App.backupStore.getFolderStats("Lokal").getLong("size");
        // The text gives the file count and the megabytes with two decimals, so 1572864 bytes
        // would read 1.50 MB. Both sides format with the default locale, so their separators
        // agree.
        assertEquals(String.format("3 Dateien / %.2f MB", size / 1024.0 / 1024.0), message(latestDialog()));
        closeDialog();

        row(families, "Lokal").findViewById(R.id.symOptions).performClick();
        choose("Lokale Kopie");
        // Confirming deletes the folder and leaves only the server family in the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(App.instance.getFilesDir(), "Lokal").exists());
        assertEquals(1, ((ListView) families.findViewById(R.id.list)).getAdapter().getCount());

        App.logout(false);
        Host.idle();
        // After logout the login bar shows, and its button starts a screen that still carries the
        // stored mail.
        assertEquals(View.VISIBLE, families.findViewById(R.id.barLogin).getVisibility());
        families.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(families).getNextStartedActivity();
        assertEquals(Host.DEMO_MAIL, next.getStringExtra("email"));
    }

    @Test
    public void syncDownLocksFetchesFilesAndThumbnailsUnlocksAndOpensTheFamily() throws Exception {
        ArrayList<String> actions = familyChanges();

        FamilyTreeListActivity families = openFamilyList(main);
        SyncActivity sync = pick(families, Host.DEMO_FAMILY);
        // The downloaded database is byte-identical to the server's.
        assertArrayEquals(Files.readAllBytes(new File(cloud.family, "heide.db").toPath()), Files.readAllBytes(new File(local, "heide.db").toPath()));
        assertTrue(new File(local, "heide.xml").exists());
        assertTrue(new File(local, "thomas.png").exists());
        BitmapFactory.Options thumb = new BitmapFactory.Options();
        thumb.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size; the thumbnail's longer side is 128 px.
        BitmapFactory.decodeFile(new File(local, "_thumbs/thomas.png").getPath(), thumb);
        assertEquals(128, Math.max(thumb.outWidth, thumb.outHeight));
        // The server lock is gone once the download ends.
        assertFalse(cloud.lockedForOthers());
        // Exactly one broadcast arrives, with the action downloaded.
        assertEquals(Arrays.asList(Host.DEMO_FAMILY + ":downloaded"), actions);

        Host.handBack(sync, families);
        Host.handBack(families, main);
        assertEquals(Host.DEMO_FAMILY, main.getTitle().toString());
        assertEquals(local, App.familyDir);
        // 1173 is the start person from the family xml, and its card shows Sosa 1 once the family
        // is open.
        assertEquals("Sosa 1", line(card(main, 1173), R.id.line2));
        App.backupStore.computeSyncLists();
        // The stamps on both sides now match, which is state 2.
        assertEquals(2, App.backupStore.getSyncState(Host.DEMO_FAMILY));
    }

    @Test
    public void syncUpSendsChangesAndDeletesRemoteFilesRemovedLocally() throws Exception {
        syncDown();
        // The picture is deleted locally, and initStore rereads the folders from disk so the
        // deletion counts.
        new File(local, "thomas.png").delete();
        App.initStore(); // the app starts again and reads its folders from disk
        // The journal side file is not expected to be uploaded. The pause of over a second gives
        // the saved database a later time than the downloaded copy.
        Files.write(new File(local, "heide.db-journal").toPath(), new byte[1]);
        Thread.sleep(1100);
        App.saveCurrentDb();

        FamilyTreeListActivity families = openFamilyList(main);
        // State 3 means the stamps differ, and the row shows the sync icon.
        assertEquals(3, App.backupStore.getSyncState(Host.DEMO_FAMILY));
        assertEquals(R.drawable.sym_sync_black, stateIcon(row(families, Host.DEMO_FAMILY)));
        SyncActivity sync = pick(families, Host.DEMO_FAMILY);
        assertTrue(sync.isFinishing());
        assertArrayEquals(Files.readAllBytes(new File(local, "heide.db").toPath()), Files.readAllBytes(new File(cloud.family, "heide.db").toPath()));
        // The locally deleted picture is also removed on the server.
        assertFalse(new File(cloud.family, "thomas.png").exists());

        FamilyTreeListActivity again = openFamilyList(main);
        // The reopened list loads the server state again; waiting for state 2 shows that both
        // sides match.
        Host.waitUntil(() -> App.backupStore.getSyncState(Host.DEMO_FAMILY) == 2);
        assertEquals(0, stateIcon(row(again, Host.DEMO_FAMILY)));
    }

    @Test
    public void syncDownDeletesLocalFilesRemovedOnTheServer() throws Exception {
        syncDown();
        new File(cloud.family, "thomas.png").delete();
        // Touching the remote database makes the server side newer, so this sync runs downward and
        // removes the picture and its thumbnail locally.
        new File(cloud.family, "heide.db").setLastModified(System.currentTimeMillis());
        SyncActivity sync = pick(openFamilyList(main), Host.DEMO_FAMILY);
        assertTrue(sync.isFinishing());
        assertFalse(new File(local, "thomas.png").exists());
        assertFalse(new File(local, "_thumbs/thomas.png").exists());
    }

    /** Local xml and remote picture changed: the sync asks which side wins. */
    private SyncActivity conflict() throws Exception {
        // The remote picture gets a newer time, then after a pause the local xml is saved, so each
        // side holds a newer file.
        new File(cloud.family, "thomas.png").setLastModified(System.currentTimeMillis());
        Thread.sleep(1100);
        App.saveFamilyXml("heide.xml");
        SyncActivity sync = pick(openFamilyList(main), Host.DEMO_FAMILY);
        assertEquals(main.getString(R.string.cloud_sync_conflict), message(latestDialog()));
        return sync;
    }

    private void waitForEnd(Activity sync) {
        Host.waitUntil(sync::isFinishing);
    }

    @Test
    public void changesOnBothSidesBringTheConflictDialog() throws Exception {
        syncDown();
        long remoteXml = new File(cloud.family, "heide.xml").lastModified();

        SyncActivity cancelled = conflict();
        // The negative button cancels: the result is cancelled, the lock is released and the
        // remote xml is untouched.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitForEnd(cancelled);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(cloud.lockedForOthers());
        assertEquals(remoteXml, new File(cloud.family, "heide.xml").lastModified());

        // back on the dialog cancels the sync too
        SyncActivity backedOut = conflict();
        // Back on the dialog cancels as well and releases the lock.
        latestDialog().onBackPressed();
        waitForEnd(backedOut);
        assertFalse(cloud.lockedForOthers());

        SyncActivity useLocal = conflict();
        // The neutral button keeps the local side: the xml is uploaded and its remote time grows.
        press(DialogInterface.BUTTON_NEUTRAL);
        waitForEnd(useLocal);
        assertTrue(new File(cloud.family, "heide.xml").lastModified() > remoteXml);

        SyncActivity useRemote = conflict();
        long localPicture = new File(local, "thomas.png").lastModified();
        // The pause gives the downloaded picture a later time than the local one.
        Thread.sleep(1100);
        // The positive button takes the server side: the picture is downloaded and the result is
        // OK.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForEnd(useRemote);
        assertTrue(new File(local, "thomas.png").lastModified() > localPicture);
        assertEquals(Activity.RESULT_OK, shadowOf(useRemote).getResultCode());
    }

    @Test
    public void aFamilyLockedByAnotherSessionIsNotTransferred() throws Exception {
        // Another session holds the lock, so the error dialog appears, nothing is written to the
        // local folder, and the activity finishes.
        cloud.lockByOtherSession();
        SyncActivity sync = pick(openFamilyList(main), Host.DEMO_FAMILY);
        assertEquals(main.getString(R.string.cloud_error_locked), message(latestDialog()));
        assertFalse(local.exists() && local.list().length > 0);
        closeDialog();
        assertTrue(sync.isFinishing());
    }

    @Test
    public void editEntrySyncsKeepsTheLockAndReopensTheFamilyAtThatPerson() throws Exception {
        syncDown();
        // The card menu's edit entry, "Bearbeiten", starts SyncActivity from main with editmode 1.
        tapCard(main, 1131);
        choose("Bearbeiten");
        SyncActivity sync = CloudTestSupport.runSync(main, SyncActivity.class);
        assertTrue(sync.isFinishing());
        assertEquals(1, sync.getIntent().getIntExtra("editmode", 0));
        // Unlike a plain sync, the edit sync leaves the family locked for other sessions.
        assertTrue(cloud.lockedForOthers());
        // main gets the result directly; its onActivityResult reopens the family and focuses the
        // edited person, whose card then shows Sosa 1.
        Host.handBack(sync, main);
        assertEquals(Host.DEMO_FAMILY, main.getTitle().toString());
        assertEquals("Sosa 1", line(card(main, 1131), R.id.line2));
    }

    @Test
    public void aFailedTransferShowsTheSyncErrorOnceReportsPartialAndUnlocks() throws Exception {
        // A .png holding text instead of a picture; the sync is expected to fail on it.
        Files.write(new File(cloud.family, "kaputt.png").toPath(), "kein Bild".getBytes());
        ArrayList<String> actions = familyChanges();

        SyncActivity sync = pick(openFamilyList(main), Host.DEMO_FAMILY);
        assertEquals(main.getString(R.string.cloud_error_sync), message(latestDialog()));
        // A failed transfer broadcasts partially instead of downloaded.
        assertEquals(Arrays.asList(Host.DEMO_FAMILY + ":partially"), actions);
        closeDialog();
        waitForEnd(sync);
        // There is no result intent, so main's onActivityResult would ignore it; the lock is
        // released.
        assertNull(shadowOf(sync).getResultIntent());
        assertFalse(cloud.lockedForOthers());
    }
}
