/*
 * Runs the lessons screens: device lessons grouped into channels, the web catalogue, the
 * new-lesson editors, activation and the free flavour, against the server that `open` starts. The
 * app's AsyncTasks are moved onto one counted worker thread, and `settle` polls until that counter
 * is zero and the main looper is idle. A test drives the UI through real laid-out RecyclerView
 * rows, seeds lessons straight into session rows, and reads the database back as compact
 * "a|b;c|d;" strings. A WebView shadow keeps the last URL and body the app POSTs; tests replay
 * that request over HTTP to check what the server sends back. Helpers read the shared `activity`
 * field, so `open` or `openWeb` has to run before them.
 */
package info.quavifen.bvs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import info.quavifen.bvs.database.WebClient;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lessons jobs (NLVDrawer_Lessons and the FragmentLessons* screens) with the stand-in server up. */
@Config(shadows = LessonsTest.PostingWebView.class)
public class LessonsTest extends AppTestBase {

    /** Robolectric's WebView keeps no POST: this one records what the app posts. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Only the latest POST is kept; each call overwrites both fields, and they stay null until
         * the first POST.
         */
        String postedUrl, postedBody;

        /**
         * The posted bytes are decoded as UTF-8, so tests compare the body as the form-encoded
         * string the app built.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** The document picker's answer: one .xls file (its bytes are registered with the resolver). */
    public static class XlsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its arguments, returns one row holding only the display name. The
         * app takes the lesson name from it: "fruit.xls" becomes the lesson "fruit".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"fruit.xls"});
            return c;
        }
        /**
         * A fixed Excel MIME type for any URI, so the app treats the picked document as an .xls
         * file.
         */
        @Override public String getType(Uri uri) { return "application/vnd.ms-excel"; }
        /**
         * Insert, delete and update are no-ops; the app only reads this document.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by `open`; every row and view helper below reads it.
     */
    NLVDrawer_Lessons activity;

    // ---------------------------------------------------------------- helpers

    /** The app's AsyncTasks run one after another on a worker thread (as AsyncTask's serial executor), counted. */
    static final AtomicInteger pending = new AtomicInteger();
    /**
     * One thread keeps the app's tasks serial, as AsyncTask's default executor does. Being static,
     * it is shared by all tests in the class.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void countBackgroundTasks() {
        // The executor is global, so it is set again before each test. `pending` is raised before
        // the task is queued and lowered in a finally, so `settle` never sees zero while a task
        // waits or has thrown.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(final Runnable task) {
                pending.incrementAndGet();
                worker.execute(new Runnable() {
                    public void run() {
                        try { task.run(); } finally { pending.decrementAndGet(); }
                    }
                });
            }
        });
    }

    /** Waits for the app's background tasks and runs what they post to the UI thread. */
    static void settle() throws InterruptedException {
        // Two passes in a row must find no counted task and an idle main looper, since a finishing
        // task may still post work. Any busy pass resets `quiet` to 0. The cap of 3000 passes with
        // a 5 ms sleep each bounds the wait at roughly 15 s, and then it returns without failing.
        for (int quiet = 0, i = 0; quiet < 2 && i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            quiet = pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    /** Starts the lessons screen as the drawer does (its "My lessons" / "New lesson" entries). */
    NLVDrawer_Lessons open(Screen screen) throws Exception {
        // Each open brings the server up first, because the screens may load from it while
        // starting.
        startServer();
        Intent intent = new Intent(app, NLVDrawer_Lessons.class);
        Bundle extras = new Bundle();
        // This extra picks which lessons screen the activity shows first.
        extras.putSerializable("navigationDrawerDisplayedScreen", screen);
        intent.putExtras(extras);
        // `setup()` takes the activity through create, start and resume; settling then lets its
        // first loads finish.
        activity = Robolectric.buildActivity(NLVDrawer_Lessons.class, intent).setup().get();
        settle();
        return activity;
    }

    Fragment shown() {
        // Whatever fragment sits in the list container: a list, a detail or an editor. The cast in
        // `list()` fails when no list is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
    }

    FragmentLessons list() {
        return (FragmentLessons) shown();
    }

    List<String> names() {
        List<String> out = new ArrayList<>();
        // Names in adapter order, including navigation rows such as "Back", "My web folders" or
        // "Download all".
        for (Lesson l : list().adapter.lessons) out.add(l.lessonName);
        return out;
    }

    Lesson row(String name) {
        // Takes the first row with that name. Failing, the error lists the shown names, which
        // makes a wrong screen easy to see.
        for (Lesson l : list().adapter.lessons) if (l.lessonName.equals(name)) return l;
        throw new AssertionError(name + " not in " + names());
    }

    /** The row's view as the list shows it. */
    RecyclerView.ViewHolder holder(String name) {
        // Without a measure and layout the RecyclerView binds no holders and the lookup below
        // returns null. A 4000-pixel height leaves room for every row of the lists used here.
        RecyclerView rv = (RecyclerView) list().rootView.findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(list().adapter.lessons.indexOf(row(name)));
    }

    void click(String name) throws Exception {
        FragmentLessons.LessonViewHolder h = (FragmentLessons.LessonViewHolder) holder(name);
        (h.foregroundView != null ? h.foregroundView : h.itemView).performClick();
        settle();
    }

    void clickView(int id) throws Exception {
        shown().getView().findViewById(id).performClick();
        settle();
    }

    String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * The first settle lets the delete's task finish and show the snackbar before its action is
     * looked up.
     */
    void clickSnackbarAction() throws Exception {
        settle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
    }

    /** A lesson on the device: session slot with its words (dictionary ids). */
    void seedLesson(int slot, String name, String channel, int webId, int version, boolean live, int... wordIds) {
        StringBuilder ids = new StringBuilder();
        // Each id is padded to seven digits and joined with commas: ids 155, 2 and 3 give
        // "0000155,0000002,0000003".
        for (int id : wordIds) ids.append(ids.length() == 0 ? "" : ",").append(String.format("%07d", id));
        // A live slot gets the current time as createDate; a NULL createDate is what the tests
        // treat as a deleted slot (deleteWithUndo). Every seeded lesson has level 2.
        db().execSQL("INSERT INTO session (_id, createDate, lesson_name, lesson_description, lesson_channel_name, lesson_webid,"
                        + " lesson_version, lesson_level, practiceIDs) VALUES (?, " + (live ? "datetime()" : "NULL") + ", ?, '', ?, ?, ?, 2, ?)",
                new Object[]{slot, name, channel, webId, version, ids.toString()});
        // The database is closed after each write so the app under test opens it afresh.
        closeDb();
    }

    String query(String sql, String... args) {
        // Columns are joined by "|" and each row ends with ";". Two rows of two columns give
        // "a|b;c|d;", and no rows give the empty string.
        Cursor c = db().rawQuery(sql, args);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
            out.append(';');
        }
        c.close();
        closeDb();
        return out.toString();
    }

    String stub(String pathAndQuery) {
        // A direct GET to the server, used to check the server's own state after the app has
        // acted.
        return new WebClient().fetchUrl("https://" + server.hostPort() + pathAndQuery);
    }

    static String post(String url, String body) throws Exception {
        // `setDoOutput(true)` makes HttpURLConnection send a POST, the same request the recorded
        // WebView POST would make.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until `read` returns -1, so the whole response body is collected, in 8 KB chunks.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /**
     * Arguments alternate key and value, and the value's type picks the editor method. An odd
     * count throws on the missing last value.
     */
    void prefs(Object... keyValues) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
            else if (v instanceof Integer) e.putInt((String) keyValues[i], (Integer) v);
            else e.putString((String) keyValues[i], (String) v);
        }
        // `commit()` writes at once, so code that reads preferences right after sees the new
        // values.
        e.commit();
    }

    /** The web catalogue, as the lessons screen's button opens it. */
    void openWeb() throws Exception {
        // The catalogue is reached through the device list's floating button, the same path the
        // user takes.
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        activity.findViewById(R.id.fab).performClick();
        settle();
    }

    PostingWebView webView() {
        // The cast to PostingWebView works because the class's @Config installs that shadow for
        // every WebView.
        return (PostingWebView) shadowOf((WebView) shown().getView().findViewById(R.id.webViewWVWP));
    }

    void seedDeviceLessons() {
        installDictionary();
        // Two lessons share the channel "Everyday English". "Loose words" has no channel and four
        // words, and it appears as its own top-level row.
        seedLesson(20, "Greetings", "Everyday English", 101, 1, true, 155, 2, 3);
        seedLesson(21, "Family", "Everyday English", 102, 1, true, 4, 5);
        seedLesson(22, "Loose words", "", 0, 0, true, 6, 7, 8, 9);
    }

    // ---------------------------------------------------------------- device lessons

    @Test
    public void deviceListGroupsLessonsIntoChannels() throws Exception {
        seedDeviceLessons();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        // The top level lists channels and channel-less lessons first, then the two navigation
        // rows.
        assertEquals(asList("Everyday English", "Loose words", "My web folders", "Public folders"), names());
        assertEquals("2", row("Everyday English").wordCountText); // lessons in the channel
        assertEquals("4", row("Loose words").wordCountText);      // words in the lesson
        click("Everyday English");
        assertEquals(Screen.FSCR_LESSONS_LIST_CHANNEL_DB, activity.displayedScreen);
        assertEquals("Family", names().get(0));
        assertEquals(3, names().size()); // Family, Greetings, back
        click(names().get(2));           // back
        assertEquals(asList("Everyday English", "Loose words", "My web folders", "Public folders"), names());
    }

    @Test
    public void deviceLessonDetailShowsItsWordsAndOffersSync() throws Exception {
        seedDeviceLessons();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        click("Everyday English");
        click("Greetings");
        assertTrue(shown() instanceof FragmentLessonsDetail);
        assertEquals("Greetings", text(R.id.TextViewMLName));
        assertEquals("and,in,be", text(R.id.textViewMLAll));
        assertEquals("3 words", text(R.id.TextViewMLWords));
        // the web has version 2 of lesson 101, the device version 1
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.buttonLearnSynchronize).getVisibility());
    }

    @Test
    public void learningALessonStartsThePracticeWithItsWords() throws Exception {
        seedDeviceLessons();
        // The lesson's words start disabled, so the assert below shows that learning the lesson
        // enables them.
        db().execSQL("UPDATE dictionary SET wordEnabled=0 WHERE _id IN (6,7,8,9)");
        closeDb();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        click("Loose words");
        clickView(R.id.buttonLearnCustomLesson);
        assertEquals("4;", query("SELECT COUNT(*) FROM dictionary WHERE wordEnabled=1 AND _id IN (6,7,8,9)"));
        Intent practice = shadowOf(activity).getNextStartedActivity();
        assertEquals(NLVDrawer_Practice.class.getName(), practice.getComponent().getClassName());
        // The practice runs on the lesson's own slot, 22.
        assertEquals(22, practice.getLongExtra("practiceSessionID", 0));
        assertEquals(Screen.SCR_LEARNACTIVITY_LESSON, practice.getSerializableExtra("learnActivity"));
        // The database is opened again so the practice activity sees the words enabled above.
        NLV.initDatabase();
        NLVDrawer_Practice p = Robolectric.buildActivity(NLVDrawer_Practice.class, practice).setup().get();
        settle();
        ((android.widget.CheckBox) p.findViewById(R.id.CheckBoxA)).setChecked(true); // browse
        p.findViewById(R.id.buttonPracticeNext).performClick();
        settle();
        String shown = StartTest.screenText(p);
        // The practice screen shows a count of four cards.
        assertTrue(shown, shown.contains("  4\n")); // the lesson's four cards
        int lessonWords = 0;
        // At least two of the four lesson words must show, so the cards come from the lesson.
        for (String word : asList("I", "for", "you", "he")) if (shown.contains("  " + word + "\n")) lessonWords++;
        assertTrue(shown, lessonWords >= 2);
    }

    @Test
    public void deleteWithUndo() throws Exception {
        seedDeviceLessons();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        // Calls the adapter's dismiss handler directly, the same call a swipe makes.
        list().adapter.onItemDismiss(names().indexOf("Loose words")); // swipe
        assertEquals(asList("Everyday English", "My web folders", "Public folders"), names());
        // Deleting keeps the session row and only clears its createDate, which lets the undo bring
        // it back.
        assertEquals("1;", query("SELECT COUNT(*) FROM session WHERE _id=22 AND createDate IS NULL"));
        clickSnackbarAction();
        assertEquals(asList("Everyday English", "Loose words", "My web folders", "Public folders"), names());
        assertEquals("0;", query("SELECT COUNT(*) FROM session WHERE _id=22 AND createDate IS NULL"));
    }

    @Test
    public void reorderByDragging() throws Exception {
        seedDeviceLessons();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        RecyclerView rv = (RecyclerView) list().rootView.findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder first = holder("Everyday English"), second = holder("Loose words");
        // Moving the first row onto the second swaps the two lessons in the adapter.
        new info.quavifen.bvs.common.ui.ItemTouchHelperCallback(list().adapter).onMove(rv, first, second);
        assertEquals(asList("Loose words", "Everyday English", "My web folders", "Public folders"), names());
        View top = holder("Loose words").itemView; // laid out again: the first row shows the first lesson
        assertEquals(0, rv.getChildAdapterPosition(top));
        assertEquals("Loose words", ((TextView) top.findViewById(R.id.lineItemLessonTitle)).getText().toString());
    }

    // ---------------------------------------------------------------- web catalogue

    @Test
    public void webCatalogueWithFiltersAndSortOrder() throws Exception {
        installDictionary();
        // Both the static field and the stored preference are set, so screens reading either see
        // the same user.
        NLV.activationUserId = 7; // the stand-in's demo user
        prefs("activation_userID", 7);
        openWeb();
        assertEquals(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB, activity.displayedScreen);
        assertEquals(asList("Everyday English", "Travel", "Lessons on this phone", "My web folders"), names());
        click("My web folders"); // private scope: the user's own web folders
        assertEquals(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB, activity.displayedScreen);
        assertEquals(asList("My words", "Lessons on this phone", "Public folders"), names());
        click("My words");
        assertEquals(Screen.FSCR_LESSONS_LIST_CHANNEL_PRVT_WEB, activity.displayedScreen);
        click("Back"); // to the user's own folders
        assertEquals(asList("My words", "Lessons on this phone", "Public folders"), names());
        click("Public folders");
        click("Everyday English");
        assertEquals(asList("Download all", "Family", "Greetings", "Back"), names());
        // Sort by downloads: Greetings moves ahead of Family. "Download all" stays first and
        // "Back" stays last.
        prefs("lessons_filter_sortby", "1"); // by downloads
        list().onListRefreshed();
        settle();
        assertEquals(asList("Download all", "Greetings", "Family", "Back"), names());
        // The level sort puts Family first again.
        prefs("lessons_filter_sortby", "2"); // by level, highest first as on the device
        list().onListRefreshed();
        settle();
        assertEquals(asList("Download all", "Family", "Greetings", "Back"), names());
        click("Back");
        activity.searchView.setQuery("hotel", true); // a search switches the filter on
        settle();
        assertEquals(asList("Hotel", "Lessons on this phone", "My web folders"), names());
    }

    @Test
    public void pullToRefreshWithoutNetworkStopsTheSpinner() throws Exception {
        installDictionary();
        openWeb();
        // The network goes away after the catalogue has loaded, so only the refresh meets it.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list().swipeRefresh.setRefreshing(true); // the pull starts the spinner, then asks the list to refresh
        list().onListRefreshed();
        settle();
        // Without a network the refresh must still turn the spinner off instead of leaving it
        // running.
        assertTrue(!list().swipeRefresh.isRefreshing());
    }

    @Test
    public void webLessonDetailAndDownloadIntoAFreeSlot() throws Exception {
        installDictionary();
        // Slot 20 is live and slot 21 deleted, so 21 is the first free slot and the download has
        // to land there.
        seedLesson(20, "Old", "", 0, 0, true, 1);
        seedLesson(21, "Deleted", "", 0, 0, false, 2);
        openWeb();
        click("Everyday English");
        click("Greetings");
        assertTrue(shown() instanceof FragmentLessonsDetail);
        assertEquals("Greetings", text(R.id.TextViewMLName));
        assertEquals("hello,goodbye,please,thank", text(R.id.textViewMLAll));
        clickView(R.id.buttonDownloadCustomLesson);
        // The web lesson's words get ids 9001 to 9004, stored in the same seven-digit comma form
        // that `seedLesson` writes.
        assertEquals("Greetings|Everyday English|101|0009001,0009002,0009003,0009004;",
                query("SELECT lesson_name, lesson_channel_name, lesson_webid, practiceIDs FROM session WHERE _id=21 AND createDate NOT NULL"));
        assertEquals("4;", query("SELECT COUNT(*) FROM dictionary WHERE _id BETWEEN 9001 AND 9004"));
        // After the download the device list is shown, with the new lesson's channel in it.
        assertTrue(shown() instanceof FragmentLessonsListDb);
        assertTrue(names().contains("Everyday English"));
        assertTrue(stub("/bvsc_webservice.php?act=lssn&lessonID=101").contains("<lesson_downloads>41<")); // counted once
        activity.findViewById(R.id.fab).performClick(); // the cloud button shows the opened lesson's folder
        settle();
        click("Back");
        assertEquals(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB, activity.displayedScreen);
        assertEquals(asList("Everyday English", "Travel", "Lessons on this phone", "My web folders"), names());
    }

    @Test
    public void downloadAllOfAChannel() throws Exception {
        installDictionary();
        openWeb();
        click("Travel");
        click("Download all");
        // All lessons of the channel land in consecutive free slots, starting at 20.
        assertEquals("20|At the airport|Travel;21|Hotel|Travel;",
                query("SELECT _id, lesson_name, lesson_channel_name FROM session WHERE _id BETWEEN 20 AND 70 ORDER BY _id"));
        assertEquals("receptionist;", query("SELECT foreignTXT FROM dictionary WHERE _id=9012"));
    }

    @Test
    public void voteForALesson() throws Exception {
        installDictionary();
        openWeb();
        click("Everyday English");
        holder("Greetings").itemView.findViewById(R.id.imageViewAvatarLesson).performClick(); // selects the row
        // The same lesson gets two votes. The server counts one, and the second vote's toast is
        // the duplicate message.
        for (int i = 0; i < 2; i++) {
            list().handleContextAction(new RoboMenuItem(R.id.abcmenuFavourite)); // the contextual bar's star
            settle();
        }
        assertTrue(stub("/bvsc_webservice.php?act=lssn&lessonID=101").contains("<lesson_votes>13<"));
        assertEquals(app.getString(R.string.lessonsT12S7), ShadowToast.getTextOfLatestToast()); // second vote: duplicate
    }

    @Test
    public void deleteAndUndeleteOwnWebLesson() throws Exception {
        installDictionary();
        NLV.activationUserId = 7; // the stand-in's demo user, owner of "My words"
        prefs("activation_userID", 7);
        openWeb();
        click("My web folders");
        click("My words");
        // The web lesson is removed from the server at once, as the check right after shows, and
        // the snackbar's undo puts it back.
        list().adapter.onItemDismiss(names().indexOf("Kitchen"));
        settle();
        assertTrue(stub("/bvsc_webservice.php?act=lssn&lessonID=105").indexOf("<lesson>") < 0);
        clickSnackbarAction();
        assertTrue(stub("/bvsc_webservice.php?act=lssn&lessonID=105").contains("<lessonID>105<"));
    }

    // ---------------------------------------------------------------- new lessons and the web editor

    @Test
    public void newLessonFromTextLandsOnTheDevice() throws Exception {
        installDictionary();
        open(Screen.SCR_LESSONS_NEW);
        click(app.getString(R.string.lessonsT4L01A));
        assertTrue(shown() instanceof FragmentLessonsEdit);
        PostingWebView web = webView();
        // Opening the text editor POSTs a form to the server's text page. The body starts with the
        // fixed browser tag, password, languages, user id and the text field.
        assertEquals("https://" + server.hostPort() + "/mylessons_text.php", web.postedUrl);
        assertTrue(web.postedBody.startsWith("brwsr=bvs&password=my_password&LANG_FOREIGN_ISO=en&langInterfaceISO=en&userID=0&copytext="));
        // Replaying the recorded POST shows the form the editor page would display.
        assertTrue(post(web.postedUrl, web.postedBody).contains("action=\"/mylessons.php?act=saveText\""));
        // Submits the page's save form directly, as the user would in the WebView.
        String created = post("https://" + server.hostPort() + "/mylessons.php?act=saveText", "userID=0&name=Pets&words=cat%3Dkocka%0Adog%3Dpes");
        // The server's answer calls back into the app through `bvs.rmtLesson` with the new
        // lesson's id.
        assertTrue(created.contains("bvs.rmtLesson(106)"));
        // The page reaches the app through the JavaScript interface registered under the name
        // "bvs".
        final FragmentLessonsEdit.JsBridge bridge = (FragmentLessonsEdit.JsBridge) web.getJavascriptInterface("bvs");
        final java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // This task is not counted in `pending` and blocks the single worker until the latch
        // opens. The download queued behind it then waits, and the test sees the screen before the
        // download ends.
        worker.execute(new Runnable() { public void run() { try { hold.await(); } catch (InterruptedException e) { } } }); // the download waits
        // The bridge is called from its own thread, as WebView calls JavaScript interfaces off the
        // UI thread.
        Thread page = new Thread(new Runnable() { public void run() { bridge.rmtLesson(106); } }); // the page's JS thread
        page.start();
        page.join();
        // Runs only the UI work posted so far; the download is still held behind the latch.
        ShadowLooper.idleMainLooper(); // the device list is shown before the download ends
        hold.countDown();
        settle();
        assertTrue(names().contains("Pets")); // the device list shown at once reloads when the download ends
        // The new lesson's two words get ids 9018 and 9019.
        assertEquals("Pets|0009018,0009019;", query("SELECT lesson_name, practiceIDs FROM session WHERE lesson_webid=106"));
        assertEquals("cat|kocka;dog|pes;", query("SELECT foreignTXT, nativePrimaryTXT FROM dictionary WHERE _id IN (9018,9019)"));
    }

    @Test
    public void newLessonFromAnXlsFileOnThePhone() throws Exception {
        installDictionary();
        open(Screen.SCR_LESSONS_NEW);
        click(app.getString(R.string.lessonsT4L02A));
        assertEquals(Screen.MYLESSON_NEW_IMPORT_XLS, activity.displayedScreen);
        // the template the XLS rows offer
        click(app.getString(R.string.lessonsT4bL03A));
        // The template is loaded from the server's XLS download page, not posted.
        String template = shadowOf((WebView) shown().getView().findViewById(R.id.webViewWVWP)).getLastLoadedUrl();
        assertEquals("https://" + server.hostPort() + "/mylessons_dwnldxls.php", template);
        Uri xls = Uri.parse("content://test.files/fruit.xls");
        // The provider answers the name query for the "test.files" authority. The resolver streams
        // the template's bytes for the same URI, so the picked file is a real XLS.
        Robolectric.setupContentProvider(XlsProvider.class, "test.files");
        try (InputStream in = new URL(template).openStream()) {
            shadowOf(app.getContentResolver()).registerInputStream(xls, new java.io.ByteArrayInputStream(readAll(in)));
        }
        // Back to the import menu, so the phone import can be chosen next.
        activity.onBackRequested();
        settle();
        click(app.getString(R.string.lessonsT4L02A));
        click(app.getString(R.string.lessonsT4bL01A)); // from the phone: the document picker
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app starts a chooser; the wrapped intent inside it is the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returns the picked file's URI as the picker would, which starts the import.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(xls));
        settle();
        assertTrue(shown() instanceof FragmentLessonsDetail);
        assertEquals("fruit", text(R.id.TextViewMLName));
        assertTrue(text(R.id.textViewMLAll).startsWith("apple,run"));
    }

    @Test
    public void newLessonScreenShowsTheOptionsMenu() throws Exception {
        installDictionary();
        open(Screen.SCR_LESSONS_NEW);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_search));
    }

    @Test
    public void webEditorPages() throws Exception {
        installDictionary();
        open(Screen.SCR_LESSONS_NEW);
        String host = "https://" + server.hostPort();
        // Each row holds the menu label, the URL the editor must POST to, and a text the server's
        // answer must contain.
        String[][] rows = {
                {app.getString(R.string.lessonsT4L03A), host + "/mylessons.php?act=createSession", "New lesson from text"},
                {app.getString(R.string.lessonsT4L04A), host + "/mylessons.php", "My lessons"},
        };
        for (String[] r : rows) {
            click(r[0]);
            assertEquals(r[1], webView().postedUrl);
            assertTrue(post(r[1], webView().postedBody).contains(r[2]));
            // Back to the new-lesson menu before the next row is clicked.
            activity.onBackRequested();
            settle();
        }
        click(app.getString(R.string.lessonsT4L02A));
        click(app.getString(R.string.lessonsT4bL02A)); // from the computer
        assertEquals(host + "/mylessons_comp.php", webView().postedUrl);
        // The "from the computer" page answers with an upload form that has the xlsfile field.
        assertTrue(post(host + "/mylessons_comp.php", webView().postedBody).contains("name=\"xlsfile\""));
    }

    @Test
    public void editOwnWebLesson() throws Exception {
        installDictionary();
        NLV.activationUserId = 7;
        prefs("activation_userID", 7);
        openWeb();
        click("My web folders");
        click("My words");
        holder("Kitchen").itemView.findViewById(R.id.imageViewAvatarLesson).performClick();
        list().handleContextAction(new RoboMenuItem(R.id.abcmenuEdit));
        settle();
        assertTrue(shown() instanceof FragmentLessonsEdit);
        assertEquals("https://" + server.hostPort() + "/mylessons.php", webView().postedUrl);
        // The edit POST carries the lesson id as its last field, `editLesson=105`.
        assertTrue(webView().postedBody.endsWith("&editLesson=105"));
        assertTrue(post(webView().postedUrl, webView().postedBody).contains("<td>knife</td>"));
    }

    // ---------------------------------------------------------------- activation, free flavour

    @Test
    public void myLessonsSitBehindTheActivationCheck() throws Exception {
        installDictionary();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        // Without activation the lessons screen shows the free notice and hides the floating cloud
        // button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_scrollview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayoutFREE).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(!activity.findViewById(R.id.btnActivateEmail).isShown()); // the e-mail activation is the paid form's
        activity.findViewById(R.id.btnOrderApp).performClick();
        // The order button opens the store page of the paid app.
        assertEquals("market://details?id=info.quavifen.bvspaid", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void activationIsRefusedByTheStandIn() throws Exception {
        installDictionary();
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        // Runs the activation task directly with its four string arguments. It goes through the
        // counted worker like any other app task.
        activity.new ActivationTask().execute("user@mail.example", "PAID", "", "user@mail.example-robo-robo");
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activation was not successful. Error Message:REFUSED"));
        // A refused activation stores no hash, neither in the static field nor in preferences, and
        // opens no activity.
        assertEquals(0, NLV.activationHash);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("activation_hash", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void freeFlavourLessonsScreenOffersTheFullVersion() throws Exception {
        // The free flavour's lessons activity is a separate class in its own package; it starts
        // here without an intent.
        Activity free = Robolectric.buildActivity(info.quavifen.bvsfree.NLVDrawer_Lessons.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, free.findViewById(R.id.LinearLayoutFREE).getVisibility());
        free.findViewById(R.id.btnOrderApp).performClick();
        assertEquals("market://details?id=info.quavifen.bvspaid", shadowOf(free).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void freeSlotIsTheFirstUnusedOrDeletedOne() throws Exception {
        installDictionary();
        startServer();
        // Slots 20 and 22 are live and 21 is deleted.
        seedLesson(20, "A", "", 0, 0, true, 1);
        seedLesson(21, "B", "", 0, 0, false, 2);
        seedLesson(22, "C", "", 0, 0, true, 3);
        FragmentLessons f = new FragmentLessons();
        Lesson web = new Lesson();
        web.lessonName = "New";
        f.setDisplayedLesson(web);
        // The first save takes deleted slot 21. The second takes 23, the first slot never used,
        // since 20 and 22 are live.
        assertEquals(21, f.saveDisplayedLesson());
        assertEquals(23, f.saveDisplayedLesson());
        // Filling 24 to 69 leaves no empty slot, which `countEmptySlots` confirms.
        for (int slot = 24; slot < 70; slot++) seedLesson(slot, "X", "", 0, 0, true, 1);
        assertEquals(0, f.countEmptySlots());
        db().execSQL("INSERT INTO session (_id) VALUES (4)"); // the reserved lesson row (PracticeSession2.createDefaultSessions)
        closeDb();
        // With every slot taken the lesson goes into a reserved row instead. The save returns the
        // code asserted here, and the row of the lesson code gets the name, as the next line
        // checks.
        assertEquals(Screen.SCR_LEARNACTIVITY_OTHER.getCode(), f.saveDisplayedLesson()); // none free
        assertEquals("New;", query("SELECT lesson_name FROM session WHERE _id=?", "" + Screen.SCR_LEARNACTIVITY_LESSON.getCode()));
        // Lets work posted by the saves run before the test ends.
        settle();
    }

    @Test
    public void localFilterFromTheLessonsSettings() throws Exception {
        installDictionary();
        seedLesson(20, "Big", "", 0, 0, true, 1, 2, 3, 4, 5);
        seedLesson(21, "Small", "", 0, 0, true, 6, 7);
        // "Small" gets level 7 and 9 votes; "Big" keeps level 2 and no votes.
        db().execSQL("UPDATE session SET lesson_level=7, lesson_votes=9 WHERE _id=21");
        closeDb();
        FragmentLessons f = new FragmentLessons();
        String where = "_id BETWEEN 20 AND 70";
        // `countWords` is the id count: n seven-digit ids with n-1 commas give 8n-1 characters.
        // For Big, (39+1)/8 = 5.
        String sql = "SELECT lesson_name, ((LENGTH(practiceIDs)+1)/8) AS countWords FROM session WHERE ";
        assertEquals(where + " ORDER BY lesson_name ASC", f.buildQueryClause(where, null)); // filter off
        // With the filter on and sort order 3, Small comes before Big.
        prefs("lessons_filter_set", true, "lessons_filter_sortby", "3");
        assertEquals("Small|2;Big|5;", query(sql + f.buildQueryClause(where, null)));
        // A minimum of 3 words drops Small, which has 2.
        prefs("lessons_filter_words_from", 3);
        assertEquals("Big|5;", query(sql + f.buildQueryClause(where, null)));
        // At most 4 words and level 6 or higher keep only Small (2 words, level 7) and drop Big (5
        // words, level 2).
        prefs("lessons_filter_words_from", 0, "lessons_filter_words_to", 4, "lessons_filter_level_from", 6);
        assertEquals("Small|2;", query(sql + f.buildQueryClause(where, null)));
        // Every extra search field is off, so the search below matches the lesson name only.
        prefs("lessons_filter_words_to", 0, "lessons_filter_level_from", 0, "lessons_search_in_lesson_descr", false,
                "lessons_search_in_lesson_content", false, "lessons_search_in_channel", false, "lessons_search_in_tags", false,
                "lessons_search_in_book", false);
        f.setSearchString("bi");
        // The search is a LIKE on the name, ANDed into the base clause. Order 3 sorts by votes,
        // highest first, with NULL votes counted as 0.
        assertEquals(where + " AND (lesson_name LIKE '%bi%') ORDER BY IFNULL(lesson_votes,0) DESC", f.buildQueryClause(where, null));
        assertEquals("Big|5;", query(sql + f.buildQueryClause(where, null)));
    }

    @Test
    public void undoRestoresWhatDeleteTook() throws Exception {
        seedDeviceLessons();
        // With this setting on, deleting a lesson also disables its words.
        prefs("mylessons:deactivateWhenDeleteLesson", true);
        open(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        click("Everyday English");
        for (String name : asList("Greetings", "Family"))
            holder(name).itemView.findViewById(R.id.imageViewAvatarLesson).performClick(); // select both
        list().handleContextAction(new RoboMenuItem(R.id.abcmenuDelete));
        settle();
        assertEquals("2;", query("SELECT COUNT(*) FROM session WHERE _id IN (20,21) AND createDate IS NULL"));
        // Both lessons' five words (155, 2, 3 from Greetings; 4, 5 from Family) are disabled along
        // with their slots.
        assertEquals("5;", query("SELECT COUNT(*) FROM dictionary WHERE _id IN (155,2,3,4,5) AND wordEnabled=0"));
        shadowOf(activity).clickMenuItem(R.id.menuUndoDeleteLessons);
        settle();
        assertEquals("0;", query("SELECT COUNT(*) FROM session WHERE _id IN (20,21) AND createDate IS NULL"));
        assertEquals("5;", query("SELECT COUNT(*) FROM dictionary WHERE _id IN (155,2,3,4,5) AND wordEnabled=1"));
        // The undo enables exactly those five words again and leaves every other word's
        // wordEnabled at 1 or NULL.
        assertEquals("0;", query("SELECT COUNT(*) FROM dictionary WHERE _id NOT IN (155,2,3,4,5) AND wordEnabled IS NOT NULL AND wordEnabled<>1"));
    }
}
