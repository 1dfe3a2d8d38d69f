/*
 * Robolectric tests of the data layer: installing the bundled dictionary, the fate of an older
 * database whose upgrade fails, building sessions of new and review words, the suggestion provider
 * and the page shown by the help screen. Each test starts from the fresh application that
 * AppTestBase sets up. Every db() is paired with closeDb(), usually in a finally block, so the
 * database handed out by DatabaseManager is released before the app's own code or the next helper
 * opens it again.
 */
package info.quavifen.bvs;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import info.quavifen.bvs.common.ui.SuggestionProvider;
import info.quavifen.bvs.database.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTestBase {

    @Test
    public void dictionaryIsCreatedFromTheAssetAndOpenedThroughTheManager() {
        installDictionary();
        SQLiteDatabase db = db();
        try {
            // A version of 6 and more than 100 rows in dictionary are what the installed copy is
            // expected to hold.
            assertEquals(6, db.getVersion());
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM dictionary", null);
            c.moveToFirst();
            assertTrue(c.getInt(0) > 100);
            c.close();
        } finally {
            closeDb();
        }
    }

    @Test
    public void aFailedUpgradeOfAnOlderDictionaryLeavesItAsItWas() {
        // a version 4 dictionary whose sessions table lacks the lesson columns that the upgrade copies
        SQLiteDatabase old = app.openOrCreateDatabase(DatabaseHelper.TAG_DICTIONARY_DB_CNAME, 0, null);
        // The file is written directly under the dictionary's own file name, so the helper finds
        // it on disk instead of the asset, with only these two old-named tables.
        old.execSQL("CREATE TABLE bvs_dictionary (_id INTEGER PRIMARY KEY, foreignTXT TEXT)");
        old.execSQL("CREATE TABLE bvs_sessions (_id INTEGER PRIMARY KEY, notes TEXT, practiceIDs TEXT, reviewIDs TEXT, createDate TEXT)");
        old.execSQL("INSERT INTO bvs_sessions (_id, notes) VALUES (1001, 'my session')");
        // The version is set before closing, so the next open through the manager sees version 4.
        old.setVersion(4);
        old.close();

        assertNull(db()); // not opened, and the user is told so
        closeDb();
        assertEquals(app.getString(R.string.errorE01), ShadowToast.getTextOfLatestToast());
        // Reopened directly rather than through the manager, to read the file exactly as the
        // failed upgrade left it.
        old = app.openOrCreateDatabase(DatabaseHelper.TAG_DICTIONARY_DB_CNAME, 0, null);
        try (Cursor c = old.rawQuery("SELECT notes FROM bvs_sessions", null)) {
            // Version still 4 and the session row still present: none of the upgrade's changes
            // were kept.
            assertEquals(4, old.getVersion());
            assertTrue(c.moveToFirst());
            assertEquals("my session", c.getString(0));
        } finally {
            old.close();
        }
    }

    @Test
    public void sessionPicksNewWordsThenReviewsTheLearnedOnes() {
        installDictionary();
        NLV.initDatabase();
        NLV.database.createDefaultSessions();
        NLV.database.createSession();
        // The first session created must get an id above NLV.maxItems, even though the default
        // sessions were inserted before it.
        assertTrue(NLV.database.getSessionId() > NLV.maxItems);

        NLV.database.prepareAnyNewIds(5);
        // The new words are stored in practiceIDs of the session whose _id is the code of
        // SCR_LEARNACTIVITY_NEW.
        String newIds = sessionColumn("practiceIDs", Screen.SCR_LEARNACTIVITY_NEW.getCode());
        assertEquals(6, newIds.split(",").length); // five words and the placeholder
        // Cutting at the last comma drops the placeholder: of six entries, only the first five
        // word ids are kept.
        String learned = newIds.substring(0, newIds.lastIndexOf(','));
        SQLiteDatabase db = db();
        try {
            // proficiencyF2N=5 marks the five words as learned, so the next session must offer
            // them for review.
            db.execSQL("UPDATE dictionary SET proficiencyF2N=5 WHERE _id IN (" + learned + ")");
        } finally {
            closeDb();
        }

        // A second createSession builds a new session; its reviewIDs must hold every learned id
        // and end with the ",00001" entry.
        NLV.database.createSession();
        String reviewIds = sessionColumn("reviewIDs", NLV.database.getSessionId());
        for (String id : learned.split(",")) assertTrue(reviewIds.contains(id));
        assertTrue(reviewIds.endsWith(",00001"));
    }

    /**
     * A day's count above the new words on offer keeps the last id of the list whole; a word due in
     * two card types (learned one way, started the other) leaves the other due words in the review.
     */
    @Test
    public void sessionListsKeepEveryId() {
        installDictionary();
        NLV.initDatabase();
        NLV.database.createDefaultSessions();
        NLV.database.createSession();
        NLV.database.prepareAnyNewIds(5);
        String newIds = sessionColumn("practiceIDs", Screen.SCR_LEARNACTIVITY_NEW.getCode());
        // learnPD of 10 is more than the five ids already chosen, so prepareNewIds must copy that
        // list unchanged into the current session, its last id included.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("learnPD", 10).putInt("fcSequence01", 2).commit();
        NLV.database.prepareNewIds();
        assertEquals(newIds, sessionColumn("practiceIDs", NLV.database.getSessionId()));

        String[] learned = newIds.substring(0, newIds.lastIndexOf(',')).split(",");
        SQLiteDatabase db = db();
        try {
            // All five become learned one way with lastReviewSession 1, so each is due for review.
            db.execSQL("UPDATE dictionary SET proficiencyF2N=5, lastReviewSession=1 WHERE _id IN (" + String.join(",", learned) + ")");
            // The first is reset in the other direction, so it is due in two card types at once.
            db.execSQL("UPDATE dictionary SET proficiencyN2F=0, lastReviewSession=NULL WHERE _id=" + learned[0]);
        } finally {
            closeDb();
        }
        NLV.database.createSession();
        String reviewIds = sessionColumn("reviewIDs", NLV.database.getSessionId());
        // The list is passed as the message, so a failure prints which ids it holds.
        for (String id : learned) assertTrue(reviewIds, reviewIds.contains(id));
    }

    /**
     * Returns column 0 of one session row; createDate is selected too but unused, and column is
     * pasted into the SQL, so it must be a real column name.
     */
    private String sessionColumn(String column, long id) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery("SELECT " + column + ", createDate FROM session WHERE _id=" + id, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            closeDb();
        }
    }

    @Test
    public void suggestionProviderAnswersATypedPrefix() {
        installDictionary();
        Robolectric.setupContentProvider(SuggestionProvider.class, SuggestionProvider.AUTHORITY);
        // Set before the query so the provider matches the foreign side, which the prefix check on
        // every row relies on.
        NLV.searchViewForeign = true;
        Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The prefix reaches the provider as the argument of the selection " ?", the same shape
        // the suggestions() helper of the editor tests uses.
        Cursor c = app.getContentResolver().query(uri, null, " ?", new String[]{"th"}, null);
        assertNotNull(c);
        assertTrue(c.getCount() > 0);
        int text = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        while (c.moveToNext()) assertTrue(c.getString(text).startsWith("th"));
        c.close();
    }

    @Test
    public void helpHostShowsThePageOfItsChapter() {
        // The chapter extra is a Screen value; SCR_STATISTICS must lead to statistics.html under
        // help/en.
        Intent intent = new Intent(app, NLVABar_Help.class).putExtra("help_chapter", Screen.SCR_STATISTICS);
        NLVABar_Help activity = Robolectric.buildActivity(NLVABar_Help.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webViewHelp);
        assertEquals("file:///android_asset/help/en/statistics.html", Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
