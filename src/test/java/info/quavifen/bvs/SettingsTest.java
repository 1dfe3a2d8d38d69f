/*
 * Robolectric tests of the settings screens: each test opens the plain, lessons or hidden
 * preference fragment through settings(), chosen by the screen passed in, clicks its preference
 * buttons and checks the intents they start and the preferences, toasts, dialogs or database rows
 * they produce. settings, click, target, prefs, sql, query and settle are inherited from
 * InstalledAppTestBase, and installed() runs before each test. untick is package-visible and
 * static; it switches off one row of a list screen and saves it by destroying the screen.
 */
package info.quavifen.bvs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NLVABar_Settings with FragmentSettings, FragmentSettingsLessons and FragmentSettingsHidden, and the screens they open. */
public class SettingsTest extends InstalledAppTestBase {

    @Before
    public void installedApp() {
        installed();
    }

    @Test
    public void eachSettingsButtonDoesItsJob() {
        PreferenceFragment settings = settings(null);
        assertTrue(settings instanceof FragmentSettings);
        // The reviewPD summary is the stored number followed by a unit string, which gives 50
        // before any change.
        assertEquals("50" + app.getString(R.string.preferencesT01S01d), settings.findPreference("reviewPD").getSummary().toString());

        // click returns the Intent the preference starts and target returns its component class
        // name, so each button is checked by the screen it opens.
        assertEquals(PreferencesPOS.class.getName(), target(click(settings, "buttonPa01")));
        assertEquals(PreferencesSkill.class.getName(), target(click(settings, "buttonPa02")));
        assertEquals(PreferencesLearnSequence.class.getName(), target(click(settings, "buttonPa03")));
        Intent wizard = click(settings, "buttonPb03");
        assertEquals(NLV_SettingsInstallWizard.class.getName(), target(wizard));
        // The default of true makes a missing extra fail, so the wizard opened from settings must
        // be told explicitly that this is not the first install.
        assertFalse(wizard.getBooleanExtra("wizard_first_install", true));
        Intent lessons = click(settings, "buttonPb08");
        assertEquals(NLVDrawer_Lessons.class.getName(), target(lessons));
        assertEquals(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB, lessons.getSerializableExtra("navigationDrawerDisplayedScreen"));
        assertEquals("market://details?id=info.quavifen.bvspaid", click(settings, "buttonPc01").getDataString());
        assertEquals("market://details?id=info.quavifen.bvs", click(settings, "buttonPc05").getDataString());
        assertEquals(NLV_xDownloadManager.JobType.DM_UPLOAD_WEBBACKUP, click(settings, "buttonPc02").getSerializableExtra("JobType"));
        assertEquals(NLV_xDownloadManager.JobType.DM_DWNLD_DBDICTIONARY_OVERWRITE, click(settings, "buttonPc03").getSerializableExtra("JobType"));
        assertNull(settings.findPreference("buttonPb05")); // the account backup buttons are for the paid version
        assertNull(settings.findPreference("buttonPb06"));

        // One cached row gives the cache-clearing button buttonPb07 something to delete;
        // afterwards the table must be empty and a toast must confirm it.
        sql("INSERT INTO lexiconcache (_id_dictionary, foreignTXT, source, partOfSpeech, lexiconHTML) VALUES (81, 'book', 1, 'noun', '<p>x</p>')");
        click(settings, "buttonPb07");
        assertEquals("0", query("SELECT COUNT(*) FROM lexiconcache"));
        assertEquals(app.getString(R.string.preferencesS16c), ShadowToast.getTextOfLatestToast());

        click(settings, "buttonbP04");
        assertEquals(app.getString(R.string.activityReportBug), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a changed value updates its summary
        prefs().edit().putInt("reviewPD", 70).commit();
        // The summary must follow a value written straight to the shared preferences once the
        // looper settles, giving 70 here.
        settle();
        assertEquals("70" + app.getString(R.string.preferencesT01S01d), settings.findPreference("reviewPD").getSummary().toString());
        ((EditTextPreference) settings.findPreference("reviewPD")).setText(""); // an emptied number field, OK
        // An emptied field must keep the stored int at 70 rather than storing an empty or zero
        // value.
        assertEquals(70, prefs().getInt("reviewPD", -1));

        // the new-lesson setup keeps the option the user confirms
        Preference setup = settings.findPreference("newLessonSetup");
        // Finds newLessonSetup's row in the root adapter and passes that index to onItemClick, as
        // a tap in the list would, which opens the setup dialog.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == setup) settings.getPreferenceScreen().onItemClick((ListView) settings.getView().findViewById(android.R.id.list), null, i, i);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioNewLessonSetup)).check(R.id.RadioButtonDD02);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Checking RadioButtonDD02 and confirming with the positive button stores 2 as an int.
        assertEquals(2, prefs().getInt("newLessonSetup", -1));
    }

    @Test
    public void resetRestoresTheDefaults() {
        // Three values different from the defaults give the reset button buttonPb01 something to
        // restore: learnPD back to 10, category 3 enabled again and sound effects off again.
        prefs().edit().putInt("learnPD", 99).putBoolean("enabledCategory3", false).putBoolean("soundEffects", true).commit();
        PreferenceFragment settings = settings(null);
        click(settings, "buttonPb01");
        assertEquals(10, prefs().getInt("learnPD", -1));
        assertTrue(prefs().getBoolean("enabledCategory3", false));
        assertFalse(prefs().getBoolean("soundEffects", true)); // a preferences.xml value the user set
        assertEquals(app.getString(R.string.preferencesS01), ShadowToast.getTextOfLatestToast());
        // The reset also finishes the settings activity.
        assertTrue(settings.getActivity().isFinishing());

        PreferenceFragment lessons = settings(Screen.SCR_SETTINGS_LESSON);
        assertTrue(lessons instanceof FragmentSettingsLessons);
        for (int round = 0; round < 2; round++) { // the reset screen's button works again after its own reset
            prefs().edit().putBoolean("lessons_filter_set", true).putString("lessons_filter_sortby", "2").commit();
            click(lessons, "buttonPl02");
            assertFalse(prefs().getBoolean("lessons_filter_set", true));
            // The sort order is stored as the string "0", not as an int.
            assertEquals("0", prefs().getString("lessons_filter_sortby", null));
        }
    }

    /** Unticks row of the screen's list and leaves the screen, which saves it. */
    static void untick(Class<? extends Activity> screen, int row) {
        // setup and settle bind the list; measure(0, 0) passes UNSPECIFIED specs, and the 480 by
        // 4000 layout then creates the view holders.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
        settle();
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        CheckBox box = (CheckBox) list.findViewHolderForAdapterPosition(row).itemView
                .findViewById(screen == PreferencesLearnSequence.class ? R.id.chkboxLineItemDND : R.id.chkboxLineItem2Line);
        box.performClick();
        // Destroying the activity is what stores the change, so callers read the preferences only
        // after this returns.
        c.pause().stop().destroy();
    }

    @Test
    public void partsOfSpeechLevelsAndLearnSequenceScreens() {
        // Each row index maps to a preference key: part-of-speech row 1 to enabledCategory2, skill
        // row 2 to enabledCategory13 and sequence row 0 to practiceSequence00Enabled; the
        // neighbouring keys stay on, showing that only the unticked row changed.
        untick(PreferencesPOS.class, 1);
        assertFalse(prefs().getBoolean("enabledCategory2", true)); // read by the new-word pick as the second part of speech
        assertTrue(prefs().getBoolean("enabledCategory1", false));
        untick(PreferencesSkill.class, 2);
        assertFalse(prefs().getBoolean("enabledCategory13", true)); // level 2 of 1..5 = category 13
        untick(PreferencesLearnSequence.class, 0);
        assertFalse(prefs().getBoolean("practiceSequence00Enabled", true));
        assertTrue(prefs().getBoolean("practiceSequence04Enabled", false));
    }

    @Test
    public void hiddenBackupAndRestoreOfTheDatabaseFile() {
        PreferenceFragment hidden = settings(Screen.SCR_SETTINGS_HIDDEN);
        assertTrue(hidden instanceof FragmentSettingsHidden);
        // buttonPh01 copies the database to NLVbackup.db on external storage and shows a dialog;
        // buttonPh02 restores from that copy, so the change made in between is undone and id 155
        // reads "be" again.
        click(hidden, "buttonPh01");
        File backup = new File(Environment.getExternalStorageDirectory(), "NLVbackup.db");
        assertTrue(backup.isFile());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        sql("UPDATE dictionary SET foreignTXT='changed' WHERE _id=155");
        click(hidden, "buttonPh02");
        assertEquals("be", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));

        // buttonPb05 and buttonPb06, absent from the plain settings, are present on the hidden
        // screen, where they start the web backup upload and the dictionary overwrite download.
        assertEquals(NLV_xDownloadManager.JobType.DM_UPLOAD_WEBBACKUP, click(hidden, "buttonPb05").getSerializableExtra("JobType"));
        assertEquals(NLV_xDownloadManager.JobType.DM_DWNLD_DBDICTIONARY_OVERWRITE, click(hidden, "buttonPb06").getSerializableExtra("JobType"));
        assertEquals(NLVDrawer_Lessons.class.getName(), target(click(hidden, "buttonPh08")));
    }
}
