package com.dormerex.stammbaum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import cloudstub.CloudServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * What the host device gives the app under Robolectric (an ANDROID_ID, free storage), the cloud
 * stand-in with a demo account, and the steps a user's taps take between activities.
 */
public final class Host {
    public static final String DEMO_MAIL = "demo@example.org";
    public static final String DEMO_PASSWORD = "stammbaum1";
    public static final int DEMO_USER = 7;
    public static final String DEMO_FAMILY = "Familie Heide";

    private Host() {
    }

    /** Gives the device an ANDROID_ID and 1 GB of free storage, as a phone has them. */
    public static void prepareDevice() {
        Settings.Secure.putString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID, "5c3f0e1a9b7d2468");
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 262144 blocks are 1 GB, both total
        // and free.
        ShadowStatFs.registerStats(App.instance.getFilesDir(), 262144, 262144, 262144);
    }

    /**
     * Starts the cloud stand-in on a free port of 127.0.0.1 with the demo account, whose one family
     * folder holds the example database, its xml and a picture, and points the app at it.
     */
    public static CloudServer startCloud(File dataDir) throws Exception {
        File family = new File(dataDir, "users/" + DEMO_USER + "/" + DEMO_FAMILY);
        family.mkdirs();
        // There is one account per line, as mail=userid:password.
        Files.writeString(new File(dataDir, "accounts.properties").toPath(), DEMO_MAIL + "=" + DEMO_USER + ":" + DEMO_PASSWORD + "\n");
        writeFamily(family, "heide", DEMO_FAMILY, 1173);
        // Port 0 lets the server take a free port. The app is pointed at it through baseUrl()
        // afterwards.
        CloudServer server = CloudServer.start(dataDir, 0);
        // commit() writes at once, so the app sees the server setting before anything runs.
        App.getSettingsPrefs().edit().putString("server", server.baseUrl()).commit();
        return server;
    }

    /** A family folder: name.db (the example family), name.xml and the start person's picture. */
    public static void writeFamily(File dir, String name, String title, int initiator) throws Exception {
        dir.mkdirs();
        copyAsset("databases/heide.db", new File(dir, name + ".db"));
        copyAsset("media/thomas.png", new File(dir, "thomas.png"));
        // The Initiator attribute names the start person of the tree by id.
        Files.writeString(new File(dir, name + ".xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FAMILY Name=\"" + title + "\" Initiator=\"" + initiator + "\">\n<Settings/>\n</FAMILY>\n");
    }

    public static void copyAsset(String asset, File target) throws Exception {
        try (InputStream in = App.instance.getAssets().open(asset)) {
            // REPLACE_EXISTING lets a run reuse a data folder left by an earlier run.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20000 ms from the start, checked only between idles.
        long end = System.currentTimeMillis() + 20000;
        // Queued main-thread work runs first, since the condition may already hold after it.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep lets the server and other background threads make progress
                // before the looper runs again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Opens the activity that the caller started last, as the system would. */
    public static <T extends Activity> T openStarted(Activity caller, Class<T> type) {
        // getNextStartedActivity removes the intent it returns. Each started activity can
        // therefore be opened only once, and in the order it was started.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + " (" + intent + ")");
        }
        // setup() takes the activity through create, start and resume, with the intent the caller
        // sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    public static void handBack(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        // The finished activity's own intent serves as the request, so the caller gets the request
        // code it started it with. This only matches when the activity was built from that started
        // intent, as openStarted does.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
