/*
 * Keeps an on-device copy of a database bundled in the assets under databases/ and opens it
 * read-only. The constructor calls checkDatabase at once, so any copy is made on the thread that
 * creates the helper. That method compares SQLite's user version stamp in the file with the
 * version given. getDatabase opens the file lazily and keeps the handle, and it is synchronized,
 * so threads share one handle.
 */
package app.asset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLiteAssetHelper {
    private final String assetDirectory = "databases/";
    private final String databaseName;
    private final String databasePath;
    private SQLiteDatabase database;
    private final Context context;
    private final int version;

    public SQLiteAssetHelper(Context context, String databaseName, int version){
        this.context = context;
        this.databaseName = databaseName;
        this.version = version;
        // The file lives at this folder plus databaseName, inside the app's own data directory.
        this.databasePath = context.getApplicationInfo().dataDir + "/databases/";
        checkDatabase();
    }

    // Copies the bundled database from the assets when it is missing or has a different version.
    protected void checkDatabase(){
        boolean copyDb = !databaseExists();
        if(!copyDb){
            // getDatabaseVersion returns 0 when the file cannot be opened, so an unreadable file
            // is copied again unless the expected version is 0; with version 3 and a stamp of 2
            // the asset is copied over the file.
            int currentVersion = getDatabaseVersion();
            if(currentVersion != version){
                copyDb = true;
            }
        }
        if(copyDb){
            copyDatabase();
            // The version is stamped after the copy, so the next start sees a match and skips
            // copying; a failed copy leaves no file to stamp and is tried again then.
            setDatabaseVersion();
        }
    }

    protected boolean databaseExists(){
        File dbFile = new File(databasePath + databaseName);
        return dbFile.exists();
    }

    protected void copyDatabase(){
        DebugLog.debug("### SQLiteAsset ### copyDatabase", "Copying database " + databaseName);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try{
            File file = new File(databasePath);
            // The result of mkdirs is ignored; when the folder already exists it returns false and
            // the copy still goes on.
            file.mkdirs();
            bis = new BufferedInputStream(context.getAssets().open(assetDirectory + databaseName));
            bos = new BufferedOutputStream(new FileOutputStream(databasePath + databaseName));
            // A 16 KiB buffer; read returns -1 at the end of the asset, which ends the loop below.
            byte[] buffer = new byte[8192*2];
            int numBytes;
            while((numBytes = bis.read(buffer)) > 0){
                bos.write(buffer,0,numBytes);
            }
            // the last bytes are written here, so that a failure is caught below
            bos.flush();
        }catch(IOException e){
            DebugLog.error("### SQLiteAsset ### ", "copyDatabase", e);
            // a partial copy must not stay behind as the database
            new File(databasePath + databaseName).delete();
        }finally{
            // Each stream is closed in its own try, so a failure while closing the input does not
            // leave the output open.
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    DebugLog.error("### SQLiteAsset ### ", "copyDatabase", e);
                }
            }
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    DebugLog.error("### SQLiteAsset ### ", "copyDatabase", e);
                }
            }
        }
    }

    protected int getDatabaseVersion(){
        int version = 0;
        SQLiteDatabase db = null;
        try{
            // The file is opened read-only because only the stamp is read here.
            db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READONLY);
            version = db.getVersion();
        }catch(SQLiteException e){
            DebugLog.error("### SQLiteAsset ### ", "getDatabaseVersion", e);
        }finally{
            if(db != null && db.isOpen()){
                db.close();
            }
        }
        return version;
    }

    protected void setDatabaseVersion(){
        SQLiteDatabase db = null;
        try{
            db = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
            // setVersion writes SQLite's user_version, the value getDatabaseVersion reads on the
            // next start.
            db.setVersion(version);
        }catch(SQLiteException e){
            DebugLog.error("### SQLiteAsset ### ", "setDatabaseVersion", e);
        }finally{
            if(db != null && db.isOpen()){
                db.close();
            }
        }
    }

    public final synchronized SQLiteDatabase getDatabase(){
        // An open handle is reused, and one that a caller has closed is opened again.
        if(database != null && database.isOpen()){
            return database;
        }
        try{
            // The handle is read-only, so writes through it fail.
            database = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
            DebugLog.error("### SQLiteAsset ### ", "getDatabase", e);
            // Callers get null when the file cannot be opened and must check for it.
            database = null;
        }
        return database;
    }
}
