/*
 * Holds process-wide state in static fields: the open family's database, DAO and tree model, the
 * login credentials, a sync helper for family folders and a shared HTTP client. The constructor
 * sets instance, which every static helper that reaches a context depends on, and initStore must
 * run before anything that uses backupStore. saveLogin stores the email and an encrypted password
 * in the "settings" preferences, autoLogin decrypts them and starts LoginPostActivity, and logout
 * clears them. openFamily finds a family folder's .db and .xml files or falls back to a bundled
 * example database, then rebuilds the DAO and tree model and remembers the family.
 */
package com.dormerex.stammbaum;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.asset.DebugLog;
import app.asset.ResourceUtils;
import app.asset.SQLiteAssetHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class App extends Application {
	/**
	 * Set by the constructor; every static helper here that needs a Context or resources reaches
	 * it through this field.
	 */
	public static App instance;
	public static GenealogyDao familyRepository;
	public static TreeModel treeModel;
	public static SQLiteDatabase database;
	public static EventTypeReader eventTypes;
	public static String familyName;
	public static String familyTitle;
	public static String dbFileName;
	public static File familyDir;
	/**
	 * Read from the Initiator attribute of the family XML, or set to a fixed id for the bundled
	 * example family.
	 */
	public static int initiatorId;
	public static String email;
	public static String password;
	public static int userId;
	public static String userHash;
	/**
	 * Null until initStore runs; logout replaces it with a fresh instance.
	 */
	public static CloudSyncHelper backupStore;
	public static AsyncHttpClient httpClient;

	/**
	 * encrypt and decrypt share this algorithm, the key chars and the charset; changing any of
	 * them makes stored passwords undecryptable, so decrypt would return an empty string.
	 */
	private static final String cipherAlgorithm = "PBEwithSHA256AND256BITAES-CBC-BC";
	private static final char[] passwordChars = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
	private static final String charsetName = "utf-8";

	public static void autoLogin(Context context) {
		// With both "email" and "pass" stored, the password is decrypted and a login is posted,
		// with an empty password if decryption fails; without either key the login screen opens
		// instead.
		if (App.isLoggedIn()) return;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs.contains("email") && prefs.contains("pass")) {
			String em = prefs.getString("email", "");
			String pass = prefs.getString("pass", "");
			pass = decrypt(pass);
			startLoginPost(context, em, pass);
		} else {
			context.startActivity(new Intent(context, LoginActivity.class));
		}
	}

	public static AsyncHttpClient createHttpClient() {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setUserAgent("Stammbaum v1");
		// Up to 5 retries per request, sleeping 5000 ms between attempts; connect and response
		// timeouts are 30 s each.
		httpClient.setMaxRetriesAndTimeout(5, 5000);
		httpClient.setConnectTimeout(30000);
		httpClient.setResponseTimeout(30000);
		return httpClient;
	}

	/**
	 * Reverses encrypt: Base64-decodes, then decrypts with a key derived from passwordChars. Any
	 * exception, such as bad Base64, bad padding or a missing ANDROID_ID, is printed and yields an
	 * empty string rather than null.
	 */
	private static String decrypt(String data) {
		String result = "";
		try {
			byte[] encryptedData = (data != null) ? Base64.decode(data, Base64.DEFAULT) : new byte[0];

			PBEKeySpec pbeKeySpec = new PBEKeySpec(passwordChars);
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(cipherAlgorithm);
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

			Cipher pbeCipher = Cipher.getInstance(cipherAlgorithm);
			// The salt is the device's ANDROID_ID with 20 iterations, so a value encrypted under
			// one ANDROID_ID does not decrypt under another.
			String android_id = Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] salt = android_id.getBytes(charsetName);
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, new PBEParameterSpec(salt, 20));
			byte[] decryptedData = pbeCipher.doFinal(encryptedData);

			result = new String(decryptedData, charsetName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns Base64 of the ciphertext, or an empty string on any failure; NO_WRAP keeps the
	 * result on one line with no trailing newline for storage in preferences.
	 */
	private static String encrypt(String data) {
		String result = "";
		try {
			byte[] utf8Data = (data != null) ? data.getBytes(charsetName) : new byte[0];

			PBEKeySpec pbeKeySpec = new PBEKeySpec(passwordChars);
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(cipherAlgorithm);
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

			Cipher pbeCipher = Cipher.getInstance(cipherAlgorithm);
			String android_id = Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] salt = android_id.getBytes(charsetName);
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, new PBEParameterSpec(salt, 20));
			byte[] encryptedData = pbeCipher.doFinal(utf8Data);

			result = new String(Base64.encode(encryptedData, Base64.NO_WRAP), charsetName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * No-op until a family name is set; otherwise passes the open database's file name to
	 * touchLocalFile for the current family.
	 */
	public static void saveCurrentDb() {
		if (familyName == null) return;
		App.backupStore.touchLocalFile(familyName, dbFileName);
	}

	public static void saveFamilyFile(String fileName) {
		App.backupStore.touchLocalFile(App.familyName, fileName);
	}

	public static void saveFamilyXml(String xmlFileName) {
		if (familyName == null) return;
		App.backupStore.touchLocalFile(App.familyName, xmlFileName);
	}

	/**
	 * Prefers the family in the "family" preference when the store has a local copy of it;
	 * otherwise takes the first folder, in getFolderNames order, that has one; null when none
	 * does.
	 */
	public static String getValidFamily() {
		String result = null;
		SharedPreferences prefs = getSettingsPrefs();
		String savedFamily = prefs.getString("family", null);
		if (savedFamily != null) {
			if (App.backupStore.hasLocalCopy(savedFamily)) {
				result = savedFamily;
			}
		}
		if (result == null) {
			for (String family : App.backupStore.getFolderNames()) {
				if (App.backupStore.hasLocalCopy(family)) {
					result = family;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns an empty object when not logged in, so callers always get a JSON object to send.
	 */
	public static JSONObject getUserJson() {
		JSONObject userObject = new JSONObject();
		if (isLoggedIn()) {
			try {
				userObject.put("UserID", App.userId);
				userObject.put("Hash", App.userHash);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return userObject;
	}

	/**
	 * Form-parameter counterpart of getUserJson, with the same UserID and Hash keys.
	 */
	public static RequestParams getUserParams() {
		RequestParams params = new RequestParams();
		if (isLoggedIn()) {
			params.put("UserID", App.userId);
			params.put("Hash", App.userHash);
		}
		return params;
	}

	/**
	 * URL of a cloud function; the "server" setting holds the server's base address.
	 */
	public static String cloudUrl(String function) {
		// For function "sync" the result is the stored base address followed by "/func/user/sync";
		// without a "server" setting the built-in default base is used.
		return getSettingsPrefs().getString("server", "https://api.example") + "/func/user/" + function;
	}

	public static SharedPreferences getSettingsPrefs() {
		return App.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static boolean hasExtension(String fileName, String[] exts)
	{
		// The extension is everything after the last dot and must be non-empty: "tree.DB" with
		// {"db"} gives "DB", which matches ignoring case, while "tree." and "tree" return false.
		int pos = fileName.lastIndexOf('.');
		if (pos >= 0 && pos + 1 < fileName.length()) {
			String ext = fileName.substring(pos + 1);
			for (String e : exts) {
				if (ext.equalsIgnoreCase(e)) return true;
			}
		}
		return false;
	}

	/**
	 * Ermittelt die plattformspezifische Version einer HTML-Datei.
	 *
	 * @param name Dateiname ohne Verzeichnis
	 * @return Inhalt der HTML-Datei mit ersetztem Geräte-Platzhalter
	 */
	public static String loadHtml(String name) {
		String html = ResourceUtils.readAsset(App.instance, "html/" + name + ".htm");
		// Replaces every %device% in the asset with "phone" on small screens and "tablet"
		// otherwise.
		html = html.replace("%device%", ResourceUtils.isSmallScreen() ? "phone" : "tablet");
		return html;
	}

	public static void initStore() {
		createBackupStore();
	}

	private static void createBackupStore() {
		// Rooted at the app's private files directory; any previous store is replaced, and dump
		// runs right after creation.
		String root = App.instance.getFilesDir().getAbsolutePath();
		App.backupStore = new CloudSyncHelper(root);
		App.backupStore.dump();
	}

	public static boolean isLoggedIn() {
		// Needs both a positive id and a non-null hash; logout resets both.
		return App.userId > 0 && App.userHash != null;
	}

	public static void startLoginPost(Context context, String email, String rawPass) {
		// The plain password travels as the "pass" extra, so callers decrypt it first, as
		// autoLogin does.
		Intent intent = new Intent(context, LoginPostActivity.class);
		intent.putExtra("email", email);
		intent.putExtra("pass", rawPass);
		context.startActivity(intent);
	}

	/**
	 * Returns false only when the family database cannot be opened read-write. A null family, a
	 * folder with no file list, or one missing a .db or .xml file all lead to the bundled example
	 * database.
	 */
	public static boolean openFamily(String family) {
		if (App.eventTypes == null) {
			App.eventTypes = new EventTypeReader(App.instance);
		}
		// Cleared first so a file name from the previously open family cannot satisfy the check
		// below.
		App.dbFileName = null;
		File dbFile;
		File xmlFile;
		String xmlFileName = null;
		if (family != null) {
			ArrayList<String> files = App.backupStore.getLocalFileNames(family);
			if (files != null) {
				// If a folder holds several .db or .xml files, the last one in list order wins.
				for (String fileName : files) {
					String fileNameLower = fileName.toLowerCase();
					if (fileNameLower.endsWith(".db")) {
						App.dbFileName = fileName;
					}
					if (fileNameLower.endsWith(".xml")) {
						xmlFileName = fileName;
					}
				}
				if (dbFileName == null || xmlFileName == null) {
					// family dir seems to be corrupt
					family = null;
				}
			} else {
				family = null;
			}
		}
		if (family == null) {
			DebugLog.debug("### App ###", "Using default backup family...");
			// The name "internal" is replaced by the null family below: the example family has no
			// folder, so it is neither remembered nor saved.
			App.database = (new SQLiteAssetHelper(App.instance, "heide.db", 1)).getDatabase();
			// A null familyDir marks the bundled example family; its initiator and title are fixed
			// here instead of read from XML.
			App.familyDir = null;
			App.initiatorId = 1173;
			App.familyTitle = App.instance.getString(R.string.main_examplefamily);
			App.familyName = "internal";
		} else {
			DebugLog.debug("### App ###", "Using " + xmlFileName + " and " + App.dbFileName);
			App.familyDir = new File(App.backupStore.getRootDir(), family);
			dbFile = new File(App.familyDir, App.dbFileName);
			xmlFile = new File(App.familyDir, xmlFileName);
			try {
				// If this fails, false is returned with dbFileName and familyDir already pointing
				// at the new folder while database, familyName and the DAO still belong to the
				// previous family.
				App.database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				return false;
			}
			Cursor cur; try {
				final String sql = "PRAGMA journal_mode=DELETE;";
				DebugLog.debug("### App ###", "setting " + sql.substring(0, sql.length() - 1));
				cur = App.database.rawQuery(sql, null);
				cur.moveToNext();
				cur.close();
			} catch (SQLiteException ex) {
				DebugLog.debug("### App ###", ex.getMessage());
			}
			// Only fails if readFamilyXml returns false, which it never does, so after a parse
			// error the previous initiator and title stay.
			if (!readFamilyXml(xmlFile)) {
				return false;
			}
		}
		App.familyName = family;
		// Rebuilt on every successful open; holders of the old DAO or model keep referring to the
		// previous database object.
		App.familyRepository = new GenealogyDao(App.eventTypes, App.database);
		App.treeModel = new TreeModel(App.instance, App.familyRepository);

		// A null name removes the preference, so getValidFamily falls back to scanning folders.
		saveFamilyPref(App.familyName);

		return true;
	}

	private static boolean readFamilyXml(File xmlFile) {
		// Title and initiator reach the static fields only when parsing reaches the end of the
		// document; a missing file, malformed XML or a missing or non-numeric Initiator throws and
		// leaves both unchanged.
		try (FileInputStream in_s = new FileInputStream(xmlFile)) {
			int initiatorId = 0;
			String familyTitle = "";
			XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlPullParser.setInput(in_s, null);
			// getName is null for non-tag events, but equals runs only on START_TAG, where it is
			// set. No FAMILY tag yields initiator 0 and an empty title; several FAMILY tags mean
			// the last wins, and a missing Name attribute makes the title null.
			for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
				String name = xmlPullParser.getName();
				if (eventType == XmlPullParser.START_TAG) {
					if (name.equals("FAMILY")) {
						familyTitle = xmlPullParser.getAttributeValue(null, "Name");
						initiatorId = Integer.valueOf(xmlPullParser.getAttributeValue(null, "Initiator"));
					}
					if (name.equals("Settings")) {
						// Settings will just be skipped
					}
				}
			}
			App.initiatorId = initiatorId;
			App.familyTitle = familyTitle;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	public static boolean hasFamilyFiles(String familyName) {
		// Locals shadow the static dbFileName, so this check leaves the open family's state alone;
		// the detection rule matches openFamily.
		String xmlFileName = null, dbFileName = null;
		ArrayList<String> files = App.backupStore.getLocalFileNames(familyName);
		if (files != null) {
			for (String fileName : files) {
				String fileNameLower = fileName.toLowerCase();
				if (fileNameLower.endsWith(".db")) {
					dbFileName = fileName;
				}
				if (fileNameLower.endsWith(".xml")) {
					xmlFileName = fileName;
				}
			}
			if (dbFileName != null && xmlFileName != null) {
				return true;
			}
		}
		return false;
	}

	public static void logout(boolean inclSettings) {
		DebugLog.debug("### App ###", "resetting user");
		// The in-memory login is always cleared; with inclSettings the stored email and password
		// go too, so the next autoLogin opens the login screen. The "family" preference is kept.
		if (inclSettings) {
			DebugLog.debug("### App ###", "permanently...");
		}
		App.email = null;
		App.password = null;
		App.userId = 0;
		App.userHash = null;
		if (inclSettings) {
			SharedPreferences.Editor prefs = getSettingsPrefs().edit();
			prefs.remove("email");
			prefs.remove("pass");
			prefs.apply();
		}
		// The store is rebuilt before LoginStatusChanged is sent, so receivers see the new store.
		createBackupStore();
		broadcastLoginChanged();
	}

	/**
	 * Broadcasts stay inside the process; receivers must register with LocalBroadcastManager for
	 * the matching action string.
	 */
	public static void broadcastFamilyChanged(String familyName, String action) {
		Intent intent = new Intent("FamilyDataChanged");
		intent.putExtra("family", familyName);
		intent.putExtra("action", action);
		LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
	}

	public static void broadcastLoginChanged() {
		Intent intent = new Intent("LoginStatusChanged");
		LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
	}

	public static void broadcastPersonUpdate(int id) {
		Intent intent = new Intent("PersonUpdate");
		intent.putExtra("id", id);
		LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
	}

	private static void saveFamilyPref(String familyName) {
		SharedPreferences.Editor prefs = getSettingsPrefs().edit();
		if (familyName == null) {
			prefs.remove("family");
		} else {
			prefs.putString("family", familyName);
		}
		prefs.apply();
	}

	public static void saveLogin(String email, String password, int userId, String userHash) {
		// Memory keeps the plain password, while preferences get encrypt's output, which is an
		// empty string if encryption fails.
		App.email = email;
		App.password = password;
		App.userId = userId;
		App.userHash = userHash;
		SharedPreferences.Editor prefs = getSettingsPrefs().edit();
		prefs.putString("email", email);
		prefs.putString("pass", encrypt(password));
		prefs.apply();
		broadcastLoginChanged();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets AppCompat views use vector drawables referenced from resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public App() {
		// Runs before onCreate, so setting instance here makes the static helpers usable from the
		// start; the timestamp is in seconds since the epoch.
		DebugLog.verbose("### App ###", "######################################################################################");
		DebugLog.verbose("### App ###", "### Constructing...");
		DebugLog.verbose("### App ###", "######################################################################################");
		DebugLog.verbose("### App ###", "Timestamp: " + ((int)(System.currentTimeMillis() / 1000d)));
		App.instance = this;
		App.httpClient = createHttpClient();
	}
}
