/*
 * Drives the activities by hand the way the system would: each started activity is built from its
 * starting intent with Host.openStarted, waits poll the main looper through Host.waitUntil, and
 * finished results travel back with Host.handBack. The server is stopped in the finally block
 * whether or not a step fails. show prints the lines of the tree cards and draws the whole window
 * into a PNG.
 */
package com.dormerex.stammbaum;


import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cloudstub.CloudServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host, with the cloud stand-in running on 127.0.0.1:
 * opens the launcher, then logs in with the demo account, opens the family list from the
 * launcher and picks the cloud family, which is synced down and shown. Prints what each screen
 * shows and saves screenshots of the launcher under target/.
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepareDevice();
        // The path is relative to the working directory; startCloud fills it with the demo account
        // and family and stores the server's URL in the settings.
        CloudServer server = Host.startCloud(new File("target/cloud-data"));
        try {
            // setup runs create, start and resume, so the launcher has opened and laid out its
            // family before the first screenshot.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(main, "target/start.png");

            App.startLoginPost(main, Host.DEMO_MAIL, Host.DEMO_PASSWORD);
            LoginPostActivity login = Host.openStarted(main, LoginPostActivity.class);
            // App.isLoggedIn only turns true once the server's answer has been handled, so the
            // looper is idled until it does.
            Host.waitUntil(App::isLoggedIn);
            System.out.println("Logged in as " + App.email);
            // Nothing reads the login screen's result, so it is just finished.
            login.finish();

            main.findViewById(R.id.btnFamilies).performClick();
            FamilyTreeListActivity families = Host.openStarted(main, FamilyTreeListActivity.class);
            ListView list = families.findViewById(R.id.list);
            // The list gets rows only after the server listing has arrived.
            Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String family = (String) list.getAdapter().getItem(i);
                System.out.println("Family list: " + family + " (sync state " + App.backupStore.getSyncState(family) + ")");
            }
            int index = App.backupStore.getFolderNames().indexOf(Host.DEMO_FAMILY);
            // The row position is the folder's index in backupStore, which the list order follows;
            // no view is passed, and the id is the position.
            list.performItemClick(null, index, index);
            SyncActivity sync = Host.openStarted(families, SyncActivity.class);
            Host.waitUntil(sync::isFinishing);
            // Results go back in reverse start order: SyncActivity's to the family list, then the
            // family list's to main, whose onActivityResult opens the synced family.
            Host.handBack(sync, families);
            Host.handBack(families, main);
            show(main, "target/start-cloud.png");
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, String screenshot) throws Exception {
        // Idling first lets posted layout and drawing work run before the views are read.
        Host.idle();
        System.out.println("Window title: " + activity.getTitle());
        ViewGroup content = activity.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only children holding a line1 view count as cards; the others are skipped.
            TextView name = content.getChildAt(i).findViewById(R.id.line1);
            if (name != null) {
                TextView sosa = content.getChildAt(i).findViewById(R.id.line2);
                System.out.println("  " + name.getText() + " (" + sosa.getText() + ")");
            }
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new File(screenshot).getAbsolutePath());
    }
}
