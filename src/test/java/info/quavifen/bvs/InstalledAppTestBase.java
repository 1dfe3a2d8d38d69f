package info.quavifen.bvs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/** Shared setup of J67's tests: the app's AsyncTasks run in line, the state an install leaves, small DB helpers. */
abstract class InstalledAppTestBase extends AppTestBase {

    @Before
    public void tasksRunInLine() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** What the install wizard leaves: the audio folder, the dictionary, the default settings, installFinished and the reserved session rows. */
    void installed() {
        // The audio folder must exist before any download writes into it.
        new java.io.File(NLV.getAudioDirectory()).mkdirs();
        installDictionary();
        FragmentSettings.setDefaultPreferences(false);
        prefs().edit().putBoolean("installFinished", true).commit();
        // Creates the reserved session rows the wizard would leave.
        new PracticeSession2(app).createDefaultSessions();
    }

    /**
     * The database is closed after each statement, also when the statement throws.
     */
    void sql(String statement) {
        SQLiteDatabase db = db();
        try {
            db.execSQL(statement);
        } finally {
            closeDb();
        }
    }

    /**
     * Returns the first column of the first row as a string. It gives null when there is no row
     * and also when the value is NULL.
     */
    String query(String select) {
        SQLiteDatabase db = db();
        try {
            Cursor c = db.rawQuery(select, null);
            String value = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return value;
        } finally {
            closeDb();
        }
    }

    /** Starts an activity as the app does and lets its loading delay, tasks and posted work run. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Settings (main, or hidden with the hidden extra) as NLVABar_Settings shows them. */
    PreferenceFragment settings(Screen screen) {
        Intent intent = new Intent(app, NLVABar_Settings.class);
        if (screen != null) intent.putExtra(NLVABar_Settings.screenExtraKey, screen);
        NLVABar_Settings activity = start(NLVABar_Settings.class, intent);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the listener directly and throws if the preference has none. Returns the intent the
     * click started, or null.
     */
    static Intent click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        settle();
        return next(fragment.getActivity());
    }

    static void settle() {
        // Advancing the clock by 4 s lets posted delays up to that length run. The second call
        // runs what those posted in turn.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // An explicit intent gives its class name, an implicit one its action, and null gives
        // null.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }
}
