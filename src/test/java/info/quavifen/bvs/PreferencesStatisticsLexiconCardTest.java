/*
 * Robolectric tests that drive the app's preference lists, statistics pager, lexicon viewer and
 * flashcard editor against a dictionary installed before each test, then check the views or the
 * database rows those screens leave behind. Each test builds an activity, works its views directly
 * and idles the main looper so posted work and background results land before the assertions run.
 * Preference screens are torn down with pause, stop and destroy before a practice or a database
 * query reads what they saved. The private helpers lay out a RecyclerView so its view holders
 * exist, fetch a row or its checkbox, read a TextView on a given page and open the lexicon for a
 * word.
 */
package info.quavifen.bvs;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preference lists, statistics, lexicon and card screens. */
public class PreferencesStatisticsLexiconCardTest extends AppTestBase {

    /**
     * Runs before every test: installs the dictionary, opens the database and creates the default
     * sessions plus one more, so the practice and the new-word pick have session rows to write
     * into. Every test starts with this executor; the statistics test replaces it with its own for
     * the length of that test.
     */
    @Before
    public void dictionaryAndSession() {
        installDictionary();
        NLV.initDatabase();
        NLV.database.createDefaultSessions();
        NLV.database.createSession();
        // AsyncTasks run at once, their results arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void learnSequenceOrderAndSwitchesAreWhatThePracticeFollows() {
        // The learn-sequence screen is destroyed before the practice opens, so the new order and
        // the switched-off stage are stored before anything reads them.
        ActivityController<PreferencesLearnSequence> prefs = Robolectric.buildActivity(PreferencesLearnSequence.class).setup();
        RecyclerView rv = prefs.get().findViewById(R.id.recycler_view);
        // drag "Multiple choice" (4) to the top, one row at a time as ItemTouchHelper does
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Moving 4 to 3, 3 to 2, 2 to 1 and 1 to 0 carries the item from row 4 up to row 0 and
        // pushes rows 0 to 3 down by one, so the former row 0 ends up in row 1.
        for (int row = 4; row > 0; row--) ((PreferencesLearnSequence.PracticeAdapter) adapter).onItemMove(row, row - 1);
        // The adapter moves change item positions only; a new measure and layout is needed before
        // findViewHolderForAdapterPosition returns holders for the new positions.
        layout(rv);
        // switch off "Browse", now in row 1
        checkBox(rv, 1).performClick();
        assertEquals("Multiple choice", ((TextView) row(rv, 0).findViewById(R.id.textViewHeaderDND)).getText().toString());
        prefs.pause().stop().destroy();

        Bundle extras = new Bundle();
        extras.putSerializable("screenType", Screen.SCR_LEARNACTIVITY_NEW);
        // Starting the practice as SCR_LEARNACTIVITY_NEW makes it walk the stored stage sequence,
        // opening one help screen per stage.
        NLVDrawer_Practice practice = Robolectric.buildActivity(NLVDrawer_Practice.class,
                new Intent(app, NLVDrawer_Practice.class).putExtras(extras)).setup().get();
        ShadowLooper.idleMainLooper();
        // each stage opens its help screen; with no new words each ends at once and the next follows
        List<Object> stages = new ArrayList<>();
        // getNextStartedActivity hands back the most recently started intent first and removes it;
        // inserting each at index 0 puts the list back into start order, so stages.get(0) is the
        // first stage that ran.
        for (Intent help; (help = shadowOf(practice).getNextStartedActivity()) != null; )
            stages.add(0, help.getSerializableExtra("help_screentype"));
        // The dragged-up multiple choice stage must come first, and the switched-off browse stage
        // must not start at all.
        assertEquals(Screen.SCR_PRACTICE_MULTIPLE_CHOICE, stages.get(0));
        assertFalse(stages.contains(Screen.SCR_PRACTICE_BROWSE_ONLY));
    }

    @Test
    public void switchedOffPartOfSpeechAndLevelAreLeftOutOfTheNewWordPick() {
        ActivityController<PreferencesPOS> pos = Robolectric.buildActivity(PreferencesPOS.class).setup();
        RecyclerView posList = pos.get().findViewById(R.id.recycler_view);
        layout(posList);
        checkBox(posList, 1).performClick();                          // verb
        // Each preference screen is destroyed before the next opens, so both switches are stored
        // before the new-word pick runs.
        pos.pause().stop().destroy();
        ActivityController<PreferencesSkill> skill = Robolectric.buildActivity(PreferencesSkill.class).setup();
        RecyclerView levels = skill.get().findViewById(R.id.recycler_view);
        layout(levels);
        checkBox(levels, 1).performClick();                           // beginner: fcLevel 0..2
        skill.pause().stop().destroy();

        // Asks for up to 1000 new word ids; the pick is read back from the practiceIDs column of
        // the new-word session row.
        NLV.database.prepareAnyNewIds(1000);
        String ids = sessionPracticeIds();
        ids = ids.substring(0, ids.lastIndexOf(','));                 // without the placeholder
        SQLiteDatabase db = db();
        // The ids go straight into an IN list; requiring more than 50 rows keeps an empty or tiny
        // pick from passing the per-row checks vacuously.
        try (Cursor c = db.rawQuery("SELECT partOfSpeech, fcLevel FROM dictionary WHERE _id IN (" + ids + ")", null)) {
            assertTrue(c.getCount() > 50);
            while (c.moveToNext()) {
                assertFalse(c.getString(0).equals("verb"));
                // An fcLevel above 2 for every picked word shows that the beginner levels were
                // left out.
                assertTrue(c.getInt(1) > 2);
            }
        } finally {
            closeDb();
        }
    }

    @Test
    public void statisticsShowTheDictionaryCounts() {
        SQLiteDatabase db = db();
        try {
            // The asserted counts come from the installed dictionary together with these updates:
            // ids 1 to 8 are set fully proficient and reviewed in session 200, yet the tabs expect
            // 7 such words, and ids 1 to 5 get a native-to-foreign value of 3 while A2 expects 4.
            db.execSQL("UPDATE dictionary SET proficiencyF2N=100, lastReviewSession=200 WHERE _id<=8");
            db.execSQL("UPDATE dictionary SET proficiencyF2N=40 WHERE _id>8 AND _id<=11");
            db.execSQL("UPDATE dictionary SET proficiencyN2F=3 WHERE _id<=5");
        } finally {
            closeDb();
        }
        NLVABar_Statistics stats = Robolectric.buildActivity(NLVABar_Statistics.class).setup().get();
        // Idling the main looper delivers the counting tasks' results to the pages the pager has
        // already built.
        ShadowLooper.idleMainLooper();
        ViewPager pager = stats.findViewById(R.id.pager);
        // ViewPager builds the page next to the current one as well, so pages 0 and 1 can be read
        // at once but the all-words page needs the tab click.
        assertTrue(text(pager.getChildAt(0), R.id.textViewCalculatingStats).contains("10 active words"));
        // reviewed since session 100: only the first 7 words
        View recent = pager.getChildAt(1);
        assertEquals("7", text(recent, R.id.TextViewS1));
        assertEquals("4", text(recent, R.id.TextViewS2));
        // "all words" tab
        ViewGroup strip = (ViewGroup) ((ViewGroup) stats.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        strip.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        // The all-words page is created only when the pager reaches it, which makes it the last
        // child added; hence getChildCount() - 1 rather than a fixed index.
        View all = pager.getChildAt(pager.getChildCount() - 1);
        assertEquals("7", text(all, R.id.TextViewE1));   // F2N mastered
        assertEquals("3", text(all, R.id.TextViewC1));   // F2N 30..69
        assertEquals("10", text(all, R.id.TextViewS1));
        assertEquals("4", text(all, R.id.TextViewA2));   // N2F <=5
    }

    @Test
    public void statisticsTabsLoadedTogetherKeepTheirOwnCounts() {
        SQLiteDatabase db = db();
        try {
            db.execSQL("UPDATE dictionary SET proficiencyF2N=100, lastReviewSession=200 WHERE _id<=8");
            db.execSQL("UPDATE dictionary SET proficiencyF2N=40 WHERE _id>8 AND _id<=11");
        } finally {
            closeDb();
        }
        List<Runnable> tasks = new ArrayList<>(); // the user moves to the next tab before the first results arrive
        // Collecting the tasks instead of running them holds back every count until both tabs have
        // asked for theirs; running them in one batch afterwards makes the results of different
        // tabs arrive together.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        NLVABar_Statistics stats = Robolectric.buildActivity(NLVABar_Statistics.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = stats.findViewById(R.id.pager);
        // Moving to page 1 makes the pager build page 2 as well, so its task is queued before any
        // result is delivered.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        for (Runnable task : tasks) task.run();
        ShadowLooper.idleMainLooper();
        // Each page must show its own count, 7 against 10, rather than the count of whichever task
        // was delivered last.
        assertEquals("7", text(pager.getChildAt(1), R.id.TextViewS1)); // reviewed since session 100
        assertEquals("10", text(pager.getChildAt(2), R.id.TextViewS1)); // all words
    }

    @Test
    public void lexiconShowsTheCachedEntryAndFallsBackToTheOfflinePage() {
        SQLiteDatabase db = db();
        try {
            ContentValues row = new ContentValues();
            row.put("foreignTXT", "be");
            row.put("partOfSpeech", "verb");
            row.put("source", 1);
            row.put("lexiconHTML", "<p>to exist</p>");
            row.put("dateCreated", NLV.currentTimestamp());
            // A cached entry for "be" as a verb from source 1, which the screen should show
            // without loading a URL.
            db.insert("lexiconcache", null, row);
        } finally {
            closeDb();
        }
        ShadowWebView cached = shadowOf(lexiconWebView("be", "verb", 1));
        // getLastLoadDataWithBaseURL records HTML handed to the WebView directly; finding the
        // cached fragment there shows the cache row was used.
        assertTrue(cached.getLastLoadDataWithBaseURL().data.contains("<p>to exist</p>"));

        // not cached: the live page, and the offline page when it cannot be loaded
        WebView live = lexiconWebView("have", "verb", 1);
        assertEquals("https://" + NLV.serverHost + "/wordnet/define_html.php?word=have&pos=verb", shadowOf(live).getLastLoadedUrl());
        // Calls the client's older onReceivedError, which reports an error code and the failing
        // URL, just as the WebView would when the page cannot be fetched.
        shadowOf(live).getWebViewClient().onReceivedError(live, -2, "offline", shadowOf(live).getLastLoadedUrl());
        assertEquals("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html", shadowOf(live).getLastLoadedUrl());
    }

    /** Source 0 shows the offline page; an image of a page that fails leaves the page, the page failing shows the offline page. */
    @Test
    public void lexiconOfSourceZeroAndAPageWhoseImageFails() {
        String offline = "file:///android_asset/help/" + NLV.languageIso + "/client_offline.html";
        // With source 0 the offline page is loaded straight away, without any request to the
        // server.
        assertEquals(offline, shadowOf(lexiconWebView("have", "verb", 0)).getLastLoadedUrl());

        WebView live = lexiconWebView("have", "verb", 1);
        String page = shadowOf(live).getLastLoadedUrl();
        // The newer onReceivedError is also called for failed images and other sub-resources, so
        // the client must tell them from the page itself by isForMainFrame.
        shadowOf(live).getWebViewClient().onReceivedError(live, request("https://" + NLV.serverHost + "/wordnet/logo.png", false), lookupError());
        assertEquals(page, shadowOf(live).getLastLoadedUrl());
        shadowOf(live).getWebViewClient().onReceivedError(live, request(page, true), lookupError());
        assertEquals(offline, shadowOf(live).getLastLoadedUrl());
    }

    /** What the WebView hands its client for each request of a page. */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only getUrl and isForMainFrame vary; the other answers describe a plain GET with no
        // headers, no redirect and no user gesture, so nothing else can steer the client.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError lookupError() {
        // Both failure calls in the lexicon test share this error; only the isForMainFrame flag of
        // the request differs between them.
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void cardTabsShowTheTranslationsAndSaveAnEdit() {
        startServer();
        Bundle extras = new Bundle();
        // Card 3 is opened with its foreign text and the practice screen it came from, so the
        // editor shows the card and later returns to that practice.
        extras.putLong("session_editCardID", 3);
        extras.putString("session_editCardForeignText", "in");
        extras.putSerializable("practiceScreenType", Screen.SCR_PRACTICE_EDIT_FLASHCARD);
        extras.putSerializable("learnActivity", Screen.SCR_LEARNACTIVITY_OTHER);
        NLVDrawer_EditFC edit = Robolectric.buildActivity(NLVDrawer_EditFC.class,
                new Intent(app, NLVDrawer_EditFC.class).putExtras(extras)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("in", ((TextView) edit.findViewById(R.id.tvCardA)).getText().toString());
        // Card side B shows the native translations joined with a comma and a space; the recycler
        // view lists them one per row, row 1 holding the second translation.
        assertEquals("v, ve", ((TextView) edit.findViewById(R.id.tvCardB)).getText().toString());

        RecyclerView lines = edit.findViewById(R.id.recycler_view);
        layout(lines);
        ((EditText) row(lines, 1).findViewById(R.id.etEditFC)).setText("uvnitř");
        // Typing alone leaves side B unchanged; ibApply commits the row's text, after which side B
        // shows the new list.
        row(lines, 1).findViewById(R.id.ibApply).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("v, uvnitř", ((TextView) edit.findViewById(R.id.tvCardB)).getText().toString());
        // Saving finishes the activity and writes the translations semicolon-separated, so "v,
        // uvnitř" on screen becomes "v;uvnitř" in nativePrimaryTXT, with editedByUser set to 1.
        edit.findViewById(R.id.buttonEditFlashcardSave).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery("SELECT nativePrimaryTXT, editedByUser FROM dictionary WHERE _id=3", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("v;uvnitř", c.getString(0));
            assertEquals(1, c.getInt(1));
        } finally {
            closeDb();
        }
    }

    private WebView lexiconWebView(String word, String pos, int source) {
        // Builds the lexicon screen from Lexicon.createArguments and idles the looper, so the
        // cache lookup has finished and the WebView has been loaded before it is returned.
        NLVABar_Lexicon lexicon = Robolectric.buildActivity(NLVABar_Lexicon.class,
                new Intent(app, NLVABar_Lexicon.class).putExtras(Lexicon.createArguments(word, pos, source))).setup().get();
        ShadowLooper.idleMainLooper();
        return lexicon.findViewById(R.id.webViewLexicon);
    }

    private String sessionPracticeIds() {
        SQLiteDatabase db = db();
        // The new-word session row's id is that screen's code; the row must exist, since
        // moveToFirst's result is ignored and getString then reads column 0.
        try (Cursor c = db.rawQuery("SELECT practiceIDs FROM session WHERE _id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode(), null)) {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            closeDb();
        }
    }

    private static void layout(RecyclerView rv) {
        // RecyclerView binds view holders only during layout; a 1080 by 4000 pixel area leaves
        // enough room for the rows the tests touch to be bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    private static View row(RecyclerView rv, int position) {
        // Throws NullPointerException when no holder is bound at that position, so layout must run
        // first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CheckBox checkBox(RecyclerView rv, int position) {
        View row = row(rv, position);
        CheckBox box = row.findViewById(R.id.chkboxLineItemDND);
        // Learn-sequence rows carry the drag-and-drop checkbox and the other lists the two-line
        // one; trying the first and falling back to the second lets one helper serve both.
        return box != null ? box : (CheckBox) row.findViewById(R.id.chkboxLineItem2Line);
    }

    private static String text(View page, int id) {
        // Searches only inside the given page, so the same id can be read from different pager
        // pages.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
