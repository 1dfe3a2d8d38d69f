/*
 * Robolectric tests that start the launcher activity NLVDrawer_Main and check where it goes: the
 * screen it shows, its drawer rows and icons, and the intents it fires. Each test first sets up
 * the database and preferences through SQL and preference edits, then starts the activity. Setting
 * NLV.database to null before a start makes the launcher open the database again, as after a
 * process restart. The helper startWithLastSession backdates the newest session and reports which
 * session the launcher keeps or creates, or 0 when it sends the user to the install wizard.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import info.quavifen.bvs.database.DatabaseHelper;
import org.acra.ACRA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends InstalledAppTestBase {

    /**
     * Starts the launcher with a plain intent, with no action or extras, unlike the share tests
     * below.
     */
    NLVDrawer_Main startMain() {
        return start(NLVDrawer_Main.class, new Intent(app, NLVDrawer_Main.class));
    }

    static Fragment content(NLVDrawer_Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String mainText(NLVDrawer_Main main) {
        return ((android.widget.TextView) main.findViewById(R.id.textViewMain)).getText().toString();
    }

    /**
     * The row is an index into drawerItems, which matches the adapter position 0 to 10 used by the
     * click tests.
     */
    static int icon(NLVDrawer_Main main, int row) {
        return main.drawerItems.get(row).getIconRes();
    }

    /** Words the user learned earlier: today's session picks them for review. */
    void learnedWords() {
        // The three ids are the same rows that the review test below marks as answered, and the
        // count of 3 is what the main text reports.
        sql("UPDATE dictionary SET proficiencyF2N=5 WHERE _id IN (155,2,3)");
    }

    @Test
    public void startAfterTheInstallShowsTodaysSessionAndTheDrawer() {
        installed();
        learnedWords();
        NLVDrawer_Main main = startMain();

        long session = NLV.database.getSessionId();
        // The install's sessions end at id NLV.maxItems (the loading test reads that as MAX(_id)),
        // so a start that creates exactly one session gives maxItems + 1.
        assertEquals(NLV.maxItems + 1, session);
        assertEquals(Screen.SCR_REVIEW, main.displayedScreen);
        assertTrue(content(main) instanceof NLVDrawer_ActivityGeneric.FragmentContentGenericMain);
        assertTrue(mainText(main), mainText(main).contains("You have 3 words to review today."));
        assertEquals(app.getString(R.string.btn01a), ((android.widget.Button) main.findViewById(R.id.buttonMainNext)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the session row is a real one, no "missing session" offer
        for (Throwable open : ShadowCloseGuard.getErrors()) // the screen's construction closes the cursors it reads
            for (StackTraceElement at : open.getStackTrace()) assertFalse(String.valueOf(open.getMessage()), at.getMethodName().equals("constructMainScreen"));

        ListView drawer = main.drawerList;
        // Positions 0 to 3 are the stage rows and 4 to 10 the entries exercised in the next test.
        assertEquals(11, drawer.getAdapter().getCount());
        assertEquals("Review", main.drawerItems.get(0).getTitle());
        assertEquals(R.drawable.pa_u01, icon(main, 0));
        assertEquals(R.drawable.pa_u04, icon(main, 3));
        assertEquals("Lesson #1", ((android.widget.TextView) main.findViewById(R.id.textViewLessonNumber)).getText().toString());

        // the next-stage button starts the review practice of this session
        main.findViewById(R.id.buttonMainNext).performClick();
        Intent practice = next(main);
        assertEquals(NLVDrawer_Practice.class.getName(), target(practice));
        assertEquals(Screen.SCR_PRACTICE_REVIEW, practice.getSerializableExtra("screenType"));
        assertEquals(session, practice.getLongExtra("practiceSessionID", 0));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        installed();
        NLVDrawer_Main main = startMain();
        ListView drawer = main.drawerList;
        // Columns are drawer position, expected target activity, and the expected screen extra
        // (null skips that check). Row 10 carries its screen under "help_chapter", the others
        // under "navigationDrawerDisplayedScreen".
        Object[][] expected = {
                {4, NLVDrawer_Lessons.class, Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB},
                {5, NLVDrawer_Lessons.class, Screen.SCR_LESSONS_NEW},
                {6, NLVDrawer_SearchDictionary.class, null},
                {8, NLVABar_Settings.class, null},
                {10, NLVABar_Help.class, Screen.HELP_ABOUT}};
        for (Object[] row : expected) {
            int position = (Integer) row[0];
            // The click passes no view and uses the position as the id, so the listener sees only
            // the position.
            drawer.performItemClick(null, position, position);
            settle();
            Intent intent = next(main);
            assertEquals("row " + position, ((Class<?>) row[1]).getName(), target(intent));
            if (row[2] != null) assertEquals(row[2], intent.getSerializableExtra(position == 10 ? "help_chapter" : "navigationDrawerDisplayedScreen"));
        }

        // Rows 7 and 9 swap the fragment in content_frame instead of launching another activity.
        drawer.performItemClick(null, 7, 7);
        settle();
        assertTrue(content(main) instanceof FragmentStatistics);
        drawer.performItemClick(null, 9, 9);
        settle();
        assertTrue(content(main) instanceof FragmentHelp);
        for (int stage = 0; stage <= 3; stage++) { // the stage rows build today's stage screen again
            drawer.performItemClick(null, stage, stage);
            settle();
            assertTrue(content(main) instanceof NLVDrawer_ActivityGeneric.FragmentContentGenericMain);
            assertTrue(mainText(main).contains("words to review today"));
        }

        // a long press on About opens the hidden settings
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 10, 10);
        Intent hidden = next(main);
        assertEquals(NLVABar_Settings.class.getName(), target(hidden));
        assertEquals(Screen.SCR_SETTINGS_HIDDEN, hidden.getSerializableExtra(NLVABar_Settings.screenExtraKey));

        // one press of the back key closes the open drawer and nothing more
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        // The DOWN event reaches the activity while the drawer is open. isFinishing staying false
        // after the UP shows the key closed only the drawer and did not also finish the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.drawerLayout.closeDrawer(GravityCompat.START, false); // its slide ends while the key is held (no frames are drawn here)
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void aFinishedReviewIsConcludedAndTheDrawerMarksTheStage() {
        installed();
        learnedWords();
        NLV.initDatabase();
        NLV.database.createSession();
        // The session is created here, before the start, so that the answers below can reference
        // its id.
        long session = NLV.database.getSessionId();
        // all of today's review words answered, one of them missed
        sql("UPDATE dictionary SET lastReviewSession=" + session + ", lastReviewCardType=1, lastReviewResult=20 WHERE _id IN (155,2,3)");
        sql("UPDATE dictionary SET lastReviewResult=-20 WHERE _id=2");
        // Dropping the handle forces startMain to reopen the database and see the rows as a later
        // launch would.
        NLV.database = null;

        NLVDrawer_Main main = startMain();
        // The same session is kept, and its reviewDate is filled in, because every review word
        // carries this session's id.
        assertEquals(session, NLV.database.getSessionId());
        assertNotNull(query("SELECT reviewDate FROM session WHERE _id=" + session));
        assertEquals(Screen.SCR_LEARN_MISSED, main.displayedScreen);
        assertTrue(mainText(main).startsWith(app.getString(R.string.mainW11)));
        // Row 0's icon changes from pa_u01 (first test) to pa_s01 once the review is concluded,
        // and row 1 shows pa_u02 for the missed-words stage now current.
        assertEquals(R.drawable.pa_s01, icon(main, 0));
        assertEquals(R.drawable.pa_u02, icon(main, 1));

        // with the missed words done, the next start goes on to the new words
        sql("UPDATE session SET missedDate=datetime() WHERE _id=" + session);
        NLV.database = null;
        main = startMain();
        assertEquals(Screen.SCR_LEARN_NEW, main.displayedScreen);
        assertEquals(R.drawable.pa_s02, icon(main, 1));
        assertEquals(R.drawable.pa_u03, icon(main, 2));
    }

    @Test
    public void anOlderInstallRunsTheUpgradeSteps() throws Exception {
        installed();
        // an install of an old version: its database under the old name, an unreadable sort order, an email without a server id
        File dbFile = app.getDatabasePath(DatabaseHelper.TAG_DICTIONARY_DB_CNAME);
        // Only the copy saved under the name "BVS" holds 'old-be'; the live database is set back
        // to 'be'. Reading 'old-be' afterwards therefore proves the old file replaced the current
        // one.
        sql("UPDATE dictionary SET foreignTXT='old-be' WHERE _id=155");
        DatabaseHelper.copyFile(dbFile, new File(dbFile.getParentFile(), "BVS"));
        sql("UPDATE dictionary SET foreignTXT='be' WHERE _id=155");
        startServer();
        // A stored version code of 600 is below the installed one, so the start runs the upgrade.
        // It rewrites displayLexicon 0 and resets the sort order "x" to "0".
        prefs().edit().putInt("last_version_code", 600).putInt("displayLexicon", 0)
                .putString("lessons_filter_sortby", "x").putString("activation_email", "user@mail.example").commit();

        NLVDrawer_Main main = startMain();
        assertEquals(FragmentPractice.AlignmentMode.ALIGN_LEXICON_ACTIONS.getCode(), prefs().getInt("displayLexicon", -1));
        assertEquals("0", prefs().getString("lessons_filter_sortby", null));
        // Activation is tried with the stored email against the server started above. When it
        // fails, no activation_userSID is saved.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activation was not successful")); // the stand-in refuses
        assertEquals("", prefs().getString("activation_userSID", ""));

        // the existing database: the user takes the old one
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DBHelper01a), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        dialog.onBackPressed(); // Back leaves the choice open, the start waits for it
        assertTrue(dialog.isShowing());
        // The negative button keeps the old database, as the 'old-be' read below confirms.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("old-be", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));
        // last_version_code is raised to the installed version only after the database choice is
        // made.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, prefs().getInt("last_version_code", 0));
        assertEquals(Screen.SCR_REVIEW, main.displayedScreen);

        // the next start finds nothing to upgrade and keeps today's session
        long session = NLV.database.getSessionId();
        NLV.database = null;
        startMain();
        // Because the stored version now matches, a reopened start keeps today's session instead
        // of creating one.
        assertEquals(session, NLV.database.getSessionId());
    }

    @Test
    public void sharedTextStaysBehindTheActivationCheck() {
        installed();
        Intent share = new Intent(app, NLVDrawer_Main.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "apple banana cherry");
        NLVDrawer_Main main = start(NLVDrawer_Main.class, share);
        assertEquals("The activation code is not valid for this device. Please contact the developer", ShadowToast.getTextOfLatestToast());
        // Drains every intent the start queued, checking that the shared text never opens the
        // lessons screen while activation fails.
        for (Intent i = next(main); i != null; i = next(main)) assertFalse(target(i), target(i).equals(NLVDrawer_Lessons.class.getName()));
        assertEquals("apple banana cherry", NLV.placeholderText);

        // several texts at once are refused; the error report goes to ACRA once, and only with the user's consent
        int[] reports = {0};
        // A one-element array acts as a mutable counter the lambda can update. Each call of the
        // initializer counts as one report.
        ACRA.getErrorReporter().setExceptionHandlerInitializer(reporter -> reports[0]++);
        try {
            Intent several = new Intent(app, NLVDrawer_Main.class).setAction(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                    .putStringArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Arrays.asList("apple", "banana")));
            start(NLVDrawer_Main.class, several);
            assertEquals("Sending Multiple texts is not supported", ShadowToast.getTextOfLatestToast());
            // With PREF_ANONYMOUS_STATISTICS unset the refusal produces no report; after it is set
            // to true, the same intent produces exactly one.
            assertEquals(0, reports[0]);
            prefs().edit().putBoolean(NLV.PREF_ANONYMOUS_STATISTICS, true).commit();
            start(NLVDrawer_Main.class, several);
            assertEquals(1, reports[0]);
        } finally {
            // Clears the initializer so later tests don't keep incrementing this counter.
            ACRA.getErrorReporter().setExceptionHandlerInitializer(null);
        }
    }

    @Test
    public void leavingTheLoadingScreenPutsOffTheSessionUntilTheReturn() {
        installed();
        Intent intent = new Intent(app, NLVDrawer_Main.class);
        // The activity is torn down right after setup. MAX(_id) staying at NLV.maxItems shows that
        // no session was created.
        Robolectric.buildActivity(NLVDrawer_Main.class, intent).setup().pause().stop().destroy(); // closed while loading
        settle();
        assertEquals(String.valueOf(NLV.maxItems), query("SELECT MAX(_id) FROM session"));

        ActivityController<NLVDrawer_Main> c = Robolectric.buildActivity(NLVDrawer_Main.class, intent).setup();
        // Leaving and returning during loading must create exactly one session, not one per start.
        c.pause().stop().restart().start().resume(); // away and back while loading
        settle();
        assertEquals(String.valueOf(NLV.maxItems + 1), query("SELECT MAX(_id) FROM session")); // one new session
        assertEquals(Screen.SCR_REVIEW, c.get().displayedScreen);
    }

    // ---- the rule the start rests on: where a start goes, by the minutes since the last session and the version

    /** Starts the launcher with the last session created hoursAgo; returns the session it shows (0 = went to the wizard). */
    long startWithLastSession(double hoursAgo, int storedVersion, boolean processAlive) {
        NLV.initDatabase();
        NLV.database.createSession();
        // Hours become whole minutes before being passed to SQLite: 2 gives 120, 24.5 gives 1470,
        // 30 gives 1800, each subtracted from now.
        sql("UPDATE session SET createDate=datetime('now','-" + (int) (hoursAgo * 60) + " minutes') WHERE _id=" + NLV.database.getSessionId());
        prefs().edit().putInt("last_version_code", storedVersion).commit();
        // When processAlive is true, the open database handle is kept, as when the app returns
        // without a restart.
        if (!processAlive) NLV.database = null;
        NLVDrawer_Main main = startMain();
        // Any queued intent to the wizard ends the scan with 0. Otherwise the session the launcher
        // settled on is returned.
        for (Intent i = next(main); i != null; i = next(main))
            if (target(i).equals(NLV_SettingsInstallWizard.class.getName())) return 0;
        return NLV.database.getSessionId();
    }

    @Test
    public void theStartRoutesByTheTimeSinceTheLastSessionAndTheVersion() throws Exception {
        installed();
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Every call first creates one session, so the ids step predictably. The first call
        // creates maxItems+1 and keeps it; the second creates +1 and, 30 h old, gets +2. The third
        // creates +3 and gets +4. The fourth creates +5 and gets +6 for the other version. The
        // fifth creates +7 and keeps it.
        long first = NLV.maxItems + 1;
        assertEquals("2 h ago: today's session", first, startWithLastSession(2, version, false));
        NLV.database = null;
        assertEquals("30 h ago: a new session", first + 2, startWithLastSession(30, version, false));
        NLV.database = null;
        assertEquals("24.5 h ago (hoursBS 24): a new session", first + 4, startWithLastSession(24.5, version, false));
        assertEquals("recent, but another version: a new session", first + 6, startWithLastSession(1, 2017031101, true));
        assertEquals("recent, same version: the same session", first + 7, startWithLastSession(1, version, true));
    }

    @Test
    public void withoutSessionsTheStartNeedsTheDictionaryAndTheSettings() {
        // No installed() here: preferences get their defaults and the install is marked finished,
        // but no dictionary exists yet.
        FragmentSettings.setDefaultPreferences(false);
        prefs().edit().putBoolean("installFinished", true).commit();
        NLVDrawer_Main main = startMain();
        assertEquals("no dictionary: the wizard", NLV_SettingsInstallWizard.class.getName(), target(next(main)));

        installDictionary();
        NLV.database = null;
        startMain();
        // After the dictionary is installed, the empty session table makes the first session id 1.
        assertEquals("dictionary and settings: a first session", 1L, NLV.database.getSessionId());
    }
}
