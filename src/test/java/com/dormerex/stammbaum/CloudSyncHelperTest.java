/*
 * Tests CloudSyncHelper directly on a temporary root folder, with no server involved. Local files
 * are written as zero bytes of a given size, upload stamps are recorded with updateFile, and
 * remote listings are fed in with putRemoteFile. computeSyncLists then compares both sides per
 * folder, giving each folder a state, each file a direction, and lists of files to pull, to push,
 * or present on one side only. A second helper built on the same root shows which stamps survive
 * on disk.
 */
package com.dormerex.stammbaum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class CloudSyncHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;

    private void write(String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // The files hold zeros; only their sizes matter for the totals.
        Files.write(file.toPath(), new byte[size]);
    }

    /** A local folder whose file carries the given upload stamp, read back from disk. */
    private void localFile(String folder, String file, long stamp) throws Exception {
        write(folder + "/" + file, 100);
        // The file must exist before updateFile records its stamp.
        new CloudSyncHelper(root.getPath()).updateFile(folder, file, stamp);
    }

    @Before
    public void setUp() throws Exception {
        root = temp.getRoot();
    }

    @Test
    public void loadFromDiskSkipsUnderscoreFoldersStampsAndSqliteSideFiles() throws Exception {
        write("Familie/heide.db", 300);
        write("Familie/heide.xml", 20);
        // The SQLite side file, the underscore folders at both levels and the loose file in the
        // root are all expected to stay out of the listing.
        write("Familie/heide.db-journal", 5);
        write("Familie/_thumbs/bild.png", 7);
        write("_tmp/x.db", 1);
        write("lose.txt", 1);
        localFile("Familie", "bild.png", 50);

        CloudSyncHelper store = new CloudSyncHelper(root.getPath());
        assertEquals(Arrays.asList("Familie"), store.getFolderNames());
        assertEquals(Arrays.asList("bild.png", "heide.db", "heide.xml"), store.getLocalFileNames("Familie"));
        // num counts the three files that are kept.
        assertEquals(3, store.getFolderStats("Familie").getInt("num"));
        // 420 = 300 + 20 + 100 for bild.png; the journal's 5 bytes and the thumbnail's 7 bytes are
        // left out.
        assertEquals(420, store.getFileSize("Familie"));
        assertTrue(store.hasLocalCopy("Familie"));
        // The underscore folder has files on disk but does not count as a local copy.
        assertFalse(store.hasLocalCopy("_tmp"));
    }

    @Test
    public void syncStatesAndDirectionsFollowLocalAndRemoteStamps() throws Exception {
        localFile("lokal", "l.db", 100);
        localFile("gleich", "g.db", 100);
        localFile("neuer", "n.db", 100);
        // Local stamps against remote ones: neuer 100 < 200, so the server is newer; aelter 300 >
        // 200, so the local copy is newer. putRemoteFile takes the size before the stamp, as the
        // 4096 returned by getBytesToPull shows.
        localFile("aelter", "a.db", 300);
        CloudSyncHelper store = new CloudSyncHelper(root.getPath());
        store.putRemoteFile("entfernt", "e.db", 4096, 100);
        store.putRemoteFile("gleich", "g.db", 100, 100);
        store.putRemoteFile("neuer", "n.db", 100, 200);
        store.putRemoteFile("aelter", "a.db", 100, 200);

        // lists not computed yet
        assertEquals(0, store.getSyncState("gleich"));
        // computeSyncLists must run before states and directions are read.
        store.computeSyncLists();

        // States as traced here: 1 on the server only, 4 local only, 2 equal stamps, 3 stamps
        // differing in either direction; an unknown folder gives 0.
        assertEquals(1, store.getSyncState("entfernt"));
        assertEquals(4, store.getSyncState("lokal"));
        assertEquals(2, store.getSyncState("gleich"));
        assertEquals(3, store.getSyncState("neuer"));
        assertEquals(3, store.getSyncState("aelter"));
        assertEquals(0, store.getSyncState("unbekannt"));

        // Directions per file: 2 pull, 3 push, 1 nothing to move; a null file name or an unknown
        // folder gives 0.
        assertEquals(2, store.getSyncDirection("entfernt", "e.db"));
        assertEquals(3, store.getSyncDirection("lokal", "l.db"));
        assertEquals(1, store.getSyncDirection("gleich", "g.db"));
        assertEquals(2, store.getSyncDirection("neuer", "n.db"));
        assertEquals(3, store.getSyncDirection("aelter", "a.db"));
        assertEquals(0, store.getSyncDirection("gleich", null));
        assertEquals(0, store.getSyncDirection("unbekannt", "x.db"));

        assertEquals(Arrays.asList("e.db"), store.getFilesToPull("entfernt"));
        assertEquals(Arrays.asList("e.db"), store.getFilesOnlyRemote("entfernt"));
        assertEquals(Arrays.asList("l.db"), store.getFilesToPush("lokal"));
        assertEquals(Arrays.asList("l.db"), store.getFilesOnlyLocal("lokal"));
        assertEquals(Arrays.asList("n.db"), store.getFilesToPull("neuer"));
        // When no file falls in a group, the result is null rather than an empty list;
        // getFilesToPull on an in-sync folder behaves the same way.
        assertNull(store.getFilesOnlyRemote("neuer"));
        assertEquals(Arrays.asList("a.db"), store.getFilesToPush("aelter"));
        assertNull(store.getFilesToPull("gleich"));
        assertEquals(4096, store.getBytesToPull("entfernt"));
        // getFileSize and the folder stats count local files only, so a server-only folder reports
        // 0.
        assertEquals(0, store.getFileSize("entfernt"));
        assertEquals(0, store.getFolderStats("entfernt").getInt("num"));

        // a new listing of the server is on its way: nothing is to pull until it is in
        store.resetRemote("entfernt");
        assertEquals(0, store.getBytesToPull("entfernt"));
        assertNull(store.getFilesToPull("entfernt"));
    }

    @Test
    public void finishedTransfersBringFilesInSyncAndPersistTheirStamps() throws Exception {
        localFile("neuer", "n.db", 100);
        localFile("aelter", "a.db", 300);
        CloudSyncHelper store = new CloudSyncHelper(root.getPath());
        store.putRemoteFile("neuer", "n.db", 100, 200);
        store.putRemoteFile("aelter", "a.db", 100, 200);
        store.computeSyncLists();

        // Pulling adopts the remote stamp and pushing records the new one (400), so afterwards
        // neither file needs a transfer.
        store.copyRemoteToLocal("neuer", "n.db");
        store.updateFile("aelter", "a.db", 400);
        assertNull(store.getFilesToPull("neuer"));
        assertNull(store.getFilesToPush("aelter"));
        assertEquals(1, store.getSyncDirection("neuer", "n.db"));
        assertEquals(1, store.getSyncDirection("aelter", "a.db"));

        // A helper built fresh on the same root reads the stamps back: neuer now has 200 and
        // aelter 400, equal to the server's, so both folders are in sync.
        CloudSyncHelper reloaded = new CloudSyncHelper(root.getPath());
        reloaded.putRemoteFile("neuer", "n.db", 100, 200);
        reloaded.putRemoteFile("aelter", "a.db", 100, 400);
        reloaded.computeSyncLists();
        assertEquals(2, reloaded.getSyncState("neuer"));
        assertEquals(2, reloaded.getSyncState("aelter"));
    }

    @Test
    public void removingAFolderKeepsItListedWhileItExistsRemotely() throws Exception {
        localFile("beide", "b.db", 100);
        localFile("nurlokal", "x.db", 100);
        CloudSyncHelper store = new CloudSyncHelper(root.getPath());
        store.putRemoteFile("beide", "b.db", 100, 100);
        store.computeSyncLists();

        // removeFolder deletes the local directory. A folder still on the server stays listed as
        // server-only, with its file to pull, while a local-only folder drops out.
        store.removeFolder("beide");
        store.removeFolder("nurlokal");
        assertFalse(new File(root, "beide").exists());
        assertArrayEquals(new Object[] { "beide" }, store.getFolderNames().toArray());
        assertEquals(1, store.getSyncState("beide"));
        assertEquals(new ArrayList<>(Arrays.asList("b.db")), store.getFilesToPull("beide"));
    }
}
