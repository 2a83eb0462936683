/*
 * Exercises a family kept as a folder in the app's files dir. Each test builds such a folder,
 * launches the main screen and checks what the tree, the person menu, the picture viewer and the
 * person page show from it. The picture test then drives GenealogyDao directly. A card shows a new
 * primary picture only after a person-update broadcast has been idled through. Each save writes a
 * .stamp file that starts with a time.
 */
package com.dormerex.stammbaum;

import static com.dormerex.stammbaum.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/** A family folder in the files dir: opening it, its pictures, and saves of its files. */
@RunWith(RobolectricTestRunner.class)
public class FamilyFolderTest {

    @Before
    public void setUp() {
        // The tests read and change App's static fields, so each one starts from resetApp.
        resetApp();
    }

    @Test
    public void familyFolderOpensWithTitleAndStartPersonFromItsXmlAndShowsItsPicture() throws Exception {
        // The folder's XML gives the title and start person 1131, so the assertions below expect
        // those rather than the example family, and the folder name stored as the 'family'
        // setting.
        localFamily("Heide-Krüger", "familie", "Familie Heide-Krüger", 1131);
        MainActivity main = launch();
        assertEquals("Familie Heide-Krüger", main.getTitle().toString());
        assertEquals("Sosa 1", line(card(main, 1131), R.id.line2));
        assertNotNull(((ImageView) card(main, 1173).findViewById(R.id.image)).getDrawable());
        assertEquals("Heide-Krüger", App.getSettingsPrefs().getString("family", null));

        tapCard(main, 1173);
        // Unlike the menus for the example family in FamilyTreeTest, this menu also offers to show
        // the picture and to edit.
        assertEquals(Arrays.asList("Als Startperson", "Als Stammhalter", "Gehe zu…", "Bild anzeigen", "Personeninfo", "Bearbeiten"), selectionRows());
        choose("Bild anzeigen");
        ZoomImageActivity viewer = Host.openStarted(main, ZoomImageActivity.class);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer pages over a single picture that is 96 pixels wide, and a tap on the picture
        // closes the viewer.
        assertEquals(1, pager.getAdapter().getCount());
        ImageView image = pager.findViewWithTag("item0").findViewById(R.id.img);
        assertEquals(96, image.getDrawable().getIntrinsicWidth());
        image.performClick();
        assertTrue(viewer.isFinishing());

        // the person page links the picture to the viewer; an attribute of a relationship with
        // the id and type of his birth event leaves that event shown
        App.database.execSQL("INSERT INTO Attributes VALUES (2, 19, 2, 'Trauzeuge')");
        tapCard(main, 1173);
        choose("Personeninfo");
        PersonInfoActivity info = Host.openStarted(main, PersonInfoActivity.class);
        WebView webView = info.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<a href='engine://image,thomas.png'>"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<li>Geburt<br>12.03.1975 - Hamburg<br><br></li>"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "engine://image,thomas.png");
        assertEquals("thomas.png", shadowOf(info).getNextStartedActivity().getStringExtra("File"));
    }

    @Test
    public void aFolderLackingItsXmlFallsBackToTheExampleFamily() throws Exception {
        // A folder that holds only a database is passed over: familyDir stays null and the example
        // family opens around 1173.
        File dir = new File(App.instance.getFilesDir(), "Kaputt");
        dir.mkdirs();
        Host.copyAsset("databases/heide.db", new File(dir, "kaputt.db"));
        MainActivity main = launch();
        assertEquals("Beispielfamilie", main.getTitle().toString());
        assertNull(App.familyDir);
        assertEquals("Sosa 1", line(card(main, 1173), R.id.line2));
    }

    /**
     * Reads the first eight bytes of a .stamp file as a big-endian long; the callers only require
     * it to be no smaller than the start time in seconds.
     */
    private static long stamp(File file) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return in.readLong();
        }
    }

    @Test
    public void pictureRecordsAreAddedMadePrimaryAndDeletedAndTheTreeRefreshes() throws Exception {
        File dir = localFamily("Heide", "heide", "Familie Heide", 1173);
        MainActivity main = launch();
        GenealogyDao dao = App.familyRepository;
        GenealogyDao.Individual walter = dao.getIndividual(1131);
        // nextId reports 2 before anything is added, so the two pictures below get ids 2 and 3 in
        // call order.
        assertEquals(2, dao.nextId("Multimedia", "multimedia_id"));

        GenealogyDao.PictureRef first = dao.addPicture(walter, "walter.png");
        GenealogyDao.PictureRef second = dao.addPicture(walter, "Walter2.png");
        assertEquals(2, first.pictureId);
        assertEquals(3, second.pictureId);
        // none is primary yet: the first listed is reported as primary
        assertEquals(1, dao.getPictures(1131).get(0).actual);
        assertEquals(0, dao.getPictures(1131).get(1).actual);

        // Making 3 primary moves it to the head of getPictures and copies its link into the
        // individual's imageLink.
        dao.setPrimaryPicture(1131, 3);
        assertEquals(3, dao.getPictures(1131).get(0).pictureId);
        assertEquals("Walter2.png", dao.getPictures(1131).get(0).link);
        assertEquals("Walter2.png", dao.getIndividual(1131).imageLink);
        // The card stays empty until a thumbnail exists under _thumbs and the update broadcast for
        // 1131 has been run on the idled looper.
        assertNull(((ImageView) card(main, 1131).findViewById(R.id.image)).getDrawable());
        Host.copyAsset("media/thomas.png", new File(dir, "_thumbs/Walter2.png"));
        App.broadcastPersonUpdate(1131);
        Host.idle();
        assertNotNull(((ImageView) card(main, 1131).findViewById(R.id.image)).getDrawable());

        dao.deletePicture(1173, 2); // another person's picture: left alone
        assertEquals(2, dao.getPictures(1131).size());
        // Deleting the primary picture leaves the remaining one, walter.png, as imageLink.
        dao.deletePicture(1131, 3);
        assertEquals(1, dao.getPictures(1131).size());
        assertEquals("walter.png", dao.getIndividual(1131).imageLink);

        // Whole seconds, truncated, so a stamp written within the same second still passes the >=
        // checks.
        long before = System.currentTimeMillis() / 1000;
        App.saveCurrentDb();
        App.saveFamilyXml("heide.xml");
        assertTrue(stamp(new File(dir, "heide.db.stamp")) >= before);
        assertTrue(stamp(new File(dir, "heide.xml.stamp")) >= before);
        App.saveFamilyFile("thomas.png");
        assertTrue(stamp(new File(dir, "thomas.png.stamp")) >= before);
        assertEquals(Arrays.asList("heide.db", "heide.xml", "thomas.png"), App.backupStore.getLocalFileNames("Heide"));
    }
}
