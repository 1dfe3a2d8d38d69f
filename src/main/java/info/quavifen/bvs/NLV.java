package info.quavifen.bvs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import info.quavifen.bvs.database.DatabaseHelper;
import info.quavifen.bvs.database.DatabaseManager;
import info.quavifen.bvs.database.WebClient;

/**
 * The application: keeps the app-wide state that nearly every screen reads.
 * Crash reports follow the user's consent (preference "acra.enable", which ACRA itself honours).
 */
@ReportsCrashes(mailTo = "bugs@mail.example", mode = ReportingInteractionMode.SILENT)
public class NLV extends Application {

    /** Preference of the crash-report consent; ACRA reads the same key. */
    public static final String PREF_ANONYMOUS_STATISTICS = ACRA.PREF_ENABLE_ACRA;
    /** Preference that points the app at its web service, as host[:port]. */
    public static final String PREF_SERVER_HOST = "serverHost";

    /**
     * Set in onCreate. The static helpers that read it (loadPreferences, getAudioDirectory,
     * indexOfLanguage, reapplyLanguage) fail with a NullPointerException if called before that.
     */
    private static Context appContext;

    /**
     * Stays null until initDatabase is called.
     */
    public static PracticeSession2 database = null;
    public static boolean anonymousStatistics = false;
    public static boolean isPreRelease = false;
    public static String serverHost = "";
    public static final String paidPackageName = "info.quavifen.bvs";
    public static String languageIso = "en";
    public static boolean searchViewForeign = true;
    public static boolean defaultEnabled = true;
    public static String activationEmail = null;
    public static int activationHash = 0;
    public static int activationUserId = 0;
    public static String activationUserSid = null;
    public static String activationUserGID = null;
    public static int newCardType = 1;
    public static String newCardTypeCode = "F2N";
    public static int reminderHours = 24;
    public static int maxItems = 1000;
    public static String placeholderText = "";
    public static AsyncTask pendingTask = null;
    public static boolean loadingFlag = false;
    /** Lexicon pages the free build may load live in one run. */
    public static int maxSessionMinutes = 20;
    /** First _id tried for a word the user creates; above every bundled word id. */
    public static long NEW_FLASHCARD_ID = 1000000;

    // held here: SharedPreferences keeps its listeners only weakly
    private static final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Every field is reloaded on any key change, not only the field of the changed
                    // key.
                    loadPreferences(prefs);
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before loadPreferences, which reads the server host and hours defaults
        // through appContext.
        appContext = getApplicationContext();
        // Initialised before the database and preferences, so that failures during their setup can
        // be reported.
        ACRA.init(this);
        DatabaseManager.initialize(new DatabaseHelper(this));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences(prefs);
        // Registered after the first load. From then on, every later change reloads all fields
        // through prefsListener.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Defaults: consent off, language "en", foreign search side, and server host and reminder
     * hours taken from resources. Fields not read here, such as newCardType and maxItems, keep
     * their current values.
     */
    static void loadPreferences(SharedPreferences prefs) {
        anonymousStatistics = prefs.getBoolean(PREF_ANONYMOUS_STATISTICS, false);
        serverHost = prefs.getString(PREF_SERVER_HOST, appContext.getString(R.string.serverHost));
        languageIso = prefs.getString("interfaceLanguageISO", "en");
        searchViewForeign = prefs.getBoolean("langSearchViewForeign", true);
        activationEmail = prefs.getString("activation_email", null);
        activationHash = prefs.getInt("activation_hash", 0);
        activationUserId = prefs.getInt("activation_userID", 0);
        activationUserSid = prefs.getString("activation_userSID", null);
        activationUserGID = prefs.getString("activation_userGID", null);
        reminderHours = prefs.getInt("hoursBS", appContext.getResources().getInteger(R.integer.hoursBS));
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** DatabaseManager is initialised in onCreate; this adds the session engine once. */
    public static void initDatabase() {
        // Created once. Later calls keep the existing instance.
        if (database == null) database = new PracticeSession2(appContext);
    }

    /** Folder of the downloaded audio files, ending in "/". */
    public static String getAudioDirectory() {
        File base = appContext.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is unavailable. Internal storage is
        // then used instead.
        if (base == null) base = appContext.getFilesDir();
        // The path ends in ".../audio/". The folder is not created here.
        return new File(base, "audio").getAbsolutePath() + "/";
    }

    /**
     * Any code other than 2 or 3, including 1, maps to "F2N".
     */
    public static String cardTypeName(int cardType) {
        switch (cardType) {
            case 2: return "N2F";
            case 3: return "A2N";
            default: return "F2N";
        }
    }

    public static int readCardSequence(SharedPreferences prefs) {
        // Returns the first non-zero type of the saved sequence. Returns 1 when every entry is
        // zero or the sequence is empty.
        for (int type : Flashcard.loadSequence(prefs))
            if (type != 0) return type;
        return 1;
    }

    /** ISO code of the side that is searched: the foreign (English) or the native (Czech) one. */
    public static String languageDirection(boolean foreign) {
        return foreign ? "en" : "cs";
    }

    public static int indexOfLanguage(String iso) {
        // An unknown code maps to index 0, the first entry of optionsLanguageCodesISO.
        int index = Arrays.asList(appContext.getResources().getStringArray(R.array.optionsLanguageCodesISO)).indexOf(iso);
        return index < 0 ? 0 : index;
    }

    public static void toggleSearchViewForeign() {
        searchViewForeign = !searchViewForeign;
    }

    public static void reapplyLanguage() {
        Resources res = appContext.getResources();
        // Works on a copy, so the live configuration only changes through updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(new Locale(languageIso));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void setLanguage(String iso) {
        // Not saved to preferences. The next change of any preference reloads languageIso from
        // "interfaceLanguageISO".
        languageIso = iso;
        reapplyLanguage();
    }

    public static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        // A null manager or no active network counts as not connected.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** HTTP GET of url; the body as text, "ERROR" when it fails. */
    public static String fetchUrlContent(String url) {
        String body = null;
        try {
            body = new WebClient().fetchUrl(url);
        } catch (Exception e) {
            // Every failure is logged and comes back as "ERROR", the same text a failing reply may
            // carry.
            Log.e("NLV", "NLV > fetchUrlContent failed: " + url, e);
        }
        return body == null ? "ERROR" : body;
    }

    /**
     * Asks the web service to validate, activate or re-activate a user (act vldt, ctvt, rctvt).
     * The reply's first line is the result; after "OK" come the user id and the user SID.
     */
    public static String activateUser(String act, String email, String password, String key, String device) {
        // Every value is URL-encoded, so a "+" or "&" in an email or password stays inside its own
        // parameter.
        String url = "https://" + serverHost + "/bvsc_webservice.php?act=" + Uri.encode(act)
                + "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password)
                + "&key=" + Uri.encode(key) + "&device=" + Uri.encode(device);
        // Spaces around line breaks and blank lines are dropped: "OK\n 42 \nabc" gives ["OK",
        // "42", "abc"]. An empty body still gives one empty line, so lines[0] always exists.
        String[] lines = fetchUrlContent(url).trim().split("\\s*\n\\s*");
        if (lines[0].equals("OK")) {
            // "OK" without both an id and a SID counts as a failure, and the stored ids are left
            // unchanged.
            if (lines.length < 3) return "ERROR";
            try {
                activationUserId = Integer.parseInt(lines[1]);
            } catch (NumberFormatException e) {
                return "ERROR";
            }
            // Kept in memory only. The next preference change reloads the stored SID and id over
            // these values.
            activationUserSid = lines[2];
        }
        // Any other first line, such as an error word, is passed back as it is.
        return lines[0];
    }

    public static void verifyStoragePermissions(Activity activity) {
        DatabaseHelper.requestPermissionIfNeeded(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Now in UTC, in the form of SQLite's datetime(). */
    public static String currentTimestamp() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC, as SQLite's datetime('now') gives it, so stamps made here and in SQL compare as
        // text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static void prepareScreenSwitch() {
    }
}
