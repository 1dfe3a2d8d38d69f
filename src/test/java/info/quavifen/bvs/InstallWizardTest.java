/*
 * Drives the install wizard from a fresh launch. These tests never call `installed()`, so the main
 * drawer activity starts the wizard; the wizard's first page then shows a dictionary created from
 * the asset. Each pager page is applied by its Apply button or by the matching action bar item,
 * and the preferences and session rows each step writes are checked. Finishing starts further
 * activities; the first main screen after that opens the session right after the reserved rows, on
 * the review screen. One test runs online and finds the audio zip job among the started intents;
 * the other has no active network and expects the offline toast at the audio step.
 */
package info.quavifen.bvs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallWizardTest extends InstalledAppTestBase {

    /**
     * Passes only if the page's Apply button is visible and the click moves the pager exactly one
     * page on. A step whose apply fails therefore fails here, not at a later assert.
     */
    static void apply(ViewPager pager, int page) {
        View button = pager.findViewWithTag(page).findViewById(R.id.buttonApply);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        settle();
        assertEquals(page + 1, pager.getCurrentItem());
    }

    @Test
    public void theWizardSetsUpTheAppAndLeadsToTheFirstSession() {
        NLVDrawer_Main launcher = start(NLVDrawer_Main.class, new Intent(app, NLVDrawer_Main.class));
        NLV_SettingsInstallWizard wizard = start(NLV_SettingsInstallWizard.class, next(launcher));
        FragmentWizard steps = (FragmentWizard) wizard.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ViewPager pager = steps.pager;
        // Pages are used by index: 0 language, 1 level, 2 pace, 3 audio, 4 finish.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("154", query("SELECT COUNT(*) FROM dictionary")); // created from the asset

        steps.languageSpinner.setSelection(1); // Czech: chosen and the level page follows
        settle();
        assertEquals("cs", prefs().getString("interfaceLanguageISO", null));
        assertEquals(1, pager.getCurrentItem());

        // Index 2 of the level spinner becomes the stored `optionsStudentLevels` value 2, as
        // checked below.
        steps.levelSpinner.setSelection(2);
        settle();
        apply(pager, 1);
        assertEquals(2, prefs().getInt("optionsStudentLevels", -1));
        assertTrue(prefs().getBoolean("enabledCategory2", false));
        assertFalse(prefs().getBoolean("enabledCategory3", true)); // level 2 learns nouns and verbs only
        assertEquals("10", query("SELECT lastLearnSession FROM dictionary WHERE foreignTXT='water'")); // a common noun counts as known

        apply(pager, 2);
        // The pace page applied with no changes stores the first entry of the normal-pace array as
        // `learnPD`.
        assertEquals(app.getResources().getIntArray(R.array.arrLearningNormalPace)[0], prefs().getInt("learnPD", -1));

        apply(pager, 3); // audio: the session rows are prepared and the download is handed to the download manager
        assertNotNull(query("SELECT reviewIDs FROM session WHERE _id=7"));
        assertNotNull(query("SELECT practiceIDs FROM session WHERE _id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode()));
        // The row at id `NLV.maxItems` is the one the first session reviews.
        assertEquals("FIRST REVIEW record", query("SELECT notes FROM session WHERE _id=" + NLV.maxItems));

        // Clicked directly, not through `apply`: the last page finishes the wizard and starts
        // activities instead of moving the pager.
        pager.findViewWithTag(4).findViewById(R.id.buttonApply).performClick();
        assertTrue(prefs().getBoolean("installFinished", false));
        List<String> started = new ArrayList<>();
        Intent main = null, download = null;
        // Drains every intent the wizard started, in order; `next` returns null once none are
        // left.
        for (Intent i = next(wizard); i != null; i = next(wizard)) {
            started.add(target(i));
            if (target(i).equals(NLVDrawer_Main.class.getName())) main = i;
            if (target(i).equals(NLV_xDownloadManager.class.getName())) download = i;
        }
        assertTrue(started.toString(), started.contains(NLVABar_Help.class.getName()));
        // The audio step hands the download to the manager's zip job, which audioZipDownload
        // covers.
        assertEquals(NLV_xDownloadManager.JobType.DM_DWNLD_AUDIO_PLUS_UNZIP, download.getSerializableExtra("JobType"));

        // then the first session
        NLVDrawer_Main first = start(NLVDrawer_Main.class, main);
        // The first real session takes the id after the reserved rows, `NLV.maxItems + 1`.
        assertEquals(NLV.maxItems + 1, NLV.database.getSessionId());
        assertEquals(Screen.SCR_REVIEW, first.displayedScreen);
    }

    /** The wizard's menu as its action bar holds it. */
    static Menu bar(NLV_SettingsInstallWizard wizard) {
        // The wizard's bar is the framework's Toolbar, found in the decor view by the platform's
        // "action_bar" id, not by an app id.
        View decor = wizard.getWindow().getDecorView();
        return ((Toolbar) decor.findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"))).getMenu();
    }

    @Test
    public void anOfflineInstallThroughTheActionBarEndsOnTheMainScreen() {
        // No active network for the whole test, including the audio step.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NLVDrawer_Main launcher = start(NLVDrawer_Main.class, new Intent(app, NLVDrawer_Main.class));
        NLV_SettingsInstallWizard wizard = start(NLV_SettingsInstallWizard.class, next(launcher));
        FragmentWizard steps = (FragmentWizard) wizard.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The wizard's content starts where the action bar ends, so the bar does not cover the
        // pages.
        assertEquals(wizard.getActionBar().getHeight(), ((View) steps.getView().getParent()).getTop()); // content below the bar
        apply(steps.pager, 0);
        // The bar's item for page 1 works like that page's Apply and moves the pager to page 2.
        bar(wizard).performIdentifierAction(R.id.menuApplyT1, 0);
        settle();
        assertEquals(2, steps.pager.getCurrentItem());
        apply(steps.pager, 2);
        // The audio item offline shows the no-connection toast, yet still writes the reserved
        // session rows checked below.
        bar(wizard).performIdentifierAction(R.id.menuApplyT3, 0);
        settle();
        assertEquals(app.getString(R.string.noInetConexion), ShadowToast.getTextOfLatestToast());
        // Eight rows after the offline audio step.
        assertEquals("8", query("SELECT COUNT(*) FROM session")); // the reserved rows, offline too
        assertEquals("FIRST REVIEW record", query("SELECT notes FROM session WHERE _id=" + NLV.maxItems));

        assertNotNull(bar(wizard).findItem(R.id.menuStats));
        bar(wizard).performIdentifierAction(R.id.menuHelp, 0);
        assertEquals(Screen.HELP_WIZARD, next(wizard).getSerializableExtra("help_chapter"));
        // The finish item sets installFinished, so the main screen started next opens the first
        // session, not the wizard.
        bar(wizard).performIdentifierAction(R.id.menuApplyT4, 0);
        assertTrue(prefs().getBoolean("installFinished", false));
        NLVDrawer_Main main = start(NLVDrawer_Main.class, new Intent(app, NLVDrawer_Main.class));
        assertEquals(NLV.maxItems + 1, NLV.database.getSessionId());
        assertEquals(Screen.SCR_REVIEW, main.displayedScreen);
    }
}
