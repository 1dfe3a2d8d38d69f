/*
 * Drives the dictionary search screen and the card editor through Robolectric as a user would,
 * with queries, suggestion taps, menu items, status taps, swipes, drags and edits, then reads the
 * dictionary table back with word() to check what was stored. Every test gets the installed
 * dictionary and an opened NLV.database from the @Before method. The helpers idle the main looper
 * after each step so posted UI work finishes before an assertion. Tests that need the online
 * report call startServer first and poll the server's recorded edits, because the report arrives
 * asynchronously.
 */
package info.quavifen.bvs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.SuggestionProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dictionary search (NLVDrawer_SearchDictionary with its list and card) and the card editor (NLVDrawer_EditFC). */
public class DictionaryAndEditorTest extends AppTestBase {

    @Before
    public void dictionary() {
        // On a phone the inflater of an activity's base context belongs to the activity (theme AppTheme);
        // Robolectric binds it to the application, so the application gets the app's theme.
        app.setTheme(R.style.AppTheme);
        // The dictionary file must exist before NLV.initDatabase opens it.
        installDictionary();
        NLV.initDatabase(); // the launcher does this before any other screen
    }

    // ---- jobs

    @Test
    public void searchFromTheWidgetASuggestionAndTheOtherLanguage() {
        ActivityController<NLVDrawer_SearchDictionary> c = start(NLVDrawer_SearchDictionary.class, new Intent(app, NLVDrawer_SearchDictionary.class));
        NLVDrawer_SearchDictionary a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonNext).getVisibility()); // the instructions

        a.searchView.setQuery("be", true); // exact match first, the prefix matches behind "More (5)"
        idle();
        assertEquals("[be, More (5)]", listTexts(a));
        // The card pane shows the native text of the selected word, here the exact match.
        assertEquals("být", cardText(a));

        // The second of the two suggestions for "bo" is used; the list then showing only [borrow]
        // proves the intent carried that word.
        Cursor s = suggestions("bo");
        assertEquals(2, s.getCount());
        s.moveToPosition(1);
        c.newIntent(suggestionIntent(s)); // what the SearchView sends when a suggestion is tapped
        idle();
        assertEquals("[borrow]", listTexts(a));
        assertEquals("půjčit si", cardText(a));

        // The language toggle clears NLV.searchViewForeign and the menu title becomes CS, the
        // language now searched.
        shadowOf(a).clickMenuItem(R.id.action_language);
        idle();
        assertFalse(NLV.searchViewForeign);
        assertEquals("CS", a.menu.findItem(R.id.action_language).getTitle().toString());
        a.searchView.setQuery("velký", true);
        idle();
        // Both English words whose translation is "velký" are listed.
        assertEquals("[big, great]", listTexts(a));
        shadowOf(a).clickMenuItem(R.id.action_language); // the closed widget emptied its text: the searched word stays
        idle();
        // The screen text then holds MyWordS05a filled with the kept word and EN.
        assertTrue(StartTest.screenText(a).contains(a.getString(R.string.MyWordS05a, "velký", "EN")));
        a.findViewById(R.id.buttonShowMoreReverse).performClick(); // "More (2)" of the Czech side
        idle();
        assertEquals("[big, great]", listTexts(a));

        a.findViewById(R.id.rlCardA).performClick(); // no lexicon pane on a phone: the lexicon screen opens
        Intent lexicon = shadowOf(a).getNextStartedActivity();
        assertEquals(NLVABar_Lexicon.class.getName(), lexicon.getComponent().getClassName());
        // Word, part of speech and source are joined into one string so a single assertion reports
        // all three.
        assertEquals("big/adjective/2", lexicon.getStringExtra("word") + "/" + lexicon.getStringExtra("POS") + "/" + lexicon.getIntExtra("source", 0));
    }

    @Test
    public void aWordInTheListStatusDeleteUndoAndMenu() {
        NLVDrawer_SearchDictionary a = search("borrow");
        RecyclerView list = list(a);
        // Three taps on the status of "borrow" (_id 139) give enabled with proficiencyF2N -30 and
        // a toast, then 0 with proficiency null, then both null.
        statusTap(list, 0);
        // remoteQuery stays null for a status change, unlike the delete below.
        assertEquals("1|-30|null", word(139, "wordEnabled, proficiencyF2N, remoteQuery"));
        assertEquals(a.getString(R.string.MyWordS11, "borrow"), ShadowToast.getTextOfLatestToast());
        statusTap(list, 0);
        assertEquals("0|null", word(139, "wordEnabled, proficiencyF2N"));
        statusTap(list, 0);
        assertEquals("null|null", word(139, "wordEnabled, proficiencyF2N"));

        ((ItemTouchAdapter) list.getAdapter()).onItemDismiss(0); // swiped away
        idle();
        // The delete sets wordEnabled to 2 and stores a JSON remoteQuery naming the action and the
        // id.
        assertEquals("2|{\"action\":\"delete\",\"value\":139}", word(139, "wordEnabled, remoteQuery"));
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(a).clickMenuItem(R.id.menuEditFlashcard); // no card: nothing happens
        shadowOf(a).clickMenuItem(R.id.menuResetProficiencyFlashcard);
        // Neither menu item started an activity while the list was empty.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        a.findViewById(android.support.design.R.id.snackbar_action).performClick(); // Undo
        idle();
        // Undo brings wordEnabled back to null, its value before the delete, and replaces
        // remoteQuery with an undelete action.
        assertEquals("null|{\"action\":\"undelete\",\"value\":139}", word(139, "wordEnabled, remoteQuery"));
        assertEquals("[borrow]", listTexts(a));

        // With the word back in the list, the edit item opens NLVDrawer_EditFC on its id.
        shadowOf(a).clickMenuItem(R.id.menuEditFlashcard);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NLVDrawer_EditFC.class.getName(), edit.getComponent().getClassName());
        assertEquals(139L, edit.getLongExtra("session_editCardID", 0));
        shadowOf(a).clickMenuItem(R.id.menuWordNet);
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("source", 0));
        // Proficiencies are written directly so the reset has values to clear; the handle is
        // closed at once so the screen can open the database itself.
        db().execSQL("UPDATE dictionary SET proficiencyF2N=40, proficiencyA2N=10 WHERE _id=139");
        closeDb();
        shadowOf(a).clickMenuItem(R.id.menuResetProficiencyFlashcard);
        // The reset clears all three directions to null.
        assertEquals("null|null|null", word(139, "proficiencyF2N, proficiencyN2F, proficiencyA2N"));
    }

    @Test
    public void aNewWordIsCreatedAndOpenedInTheEditor() {
        NLVDrawer_SearchDictionary a = search("zebra");
        // With no match, the screen shows the MyWordS05a text along with the field and button used
        // to create a card.
        assertTrue(StartTest.screenText(a).contains(a.getString(R.string.MyWordS05a, "zebra", "EN")));
        ((EditText) a.findViewById(R.id.editTextNewFC)).setText("zebras"); // edited before Create
        a.findViewById(R.id.buttonCreateCard).performClick();
        // The card is stored under NLV.NEW_FLASHCARD_ID with the edited text, an empty native
        // text, partOfSpeech TBC, and the same wordEnabled and proficiency that a status tap sets.
        assertEquals("zebras||TBC|1|-30", word(NLV.NEW_FLASHCARD_ID, "foreignTXT, nativePrimaryTXT, partOfSpeech, wordEnabled, proficiencyF2N"));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NLVDrawer_EditFC.class.getName(), edit.getComponent().getClassName());
        assertEquals(NLV.NEW_FLASHCARD_ID, edit.getLongExtra("session_editCardID", 0));
    }

    @Test
    public void theEditorSavesTranslationsMeaningsAndPartOfSpeechAndReportsOnline() throws Exception {
        // Started before the editor, so the save below has a server to send its report to.
        startServer();
        ActivityController<NLVDrawer_EditFC> c = start(NLVDrawer_EditFC.class, editIntent(81, null));
        NLVDrawer_EditFC a = c.get();
        RecyclerView lines = a.adapter.pageEditFC.rootView.findViewById(R.id.recycler_view);
        // Row 1 is the empty line for a new translation, below the existing "kniha" in row 0.
        View newLine = row(lines, 1);
        ((EditText) newLine.findViewById(R.id.etEditFC)).setText("svazek");
        newLine.findViewById(R.id.ibApply).performClick(); // a new translation
        row(lines, 0).findViewById(R.id.ibStatus).performClick(); // "kniha" becomes another meaning
        ((Spinner) a.adapter.pageEditFC.rootView.findViewById(R.id.spinnerPOS)).setSelection(1);
        idle();
        // The flashcard page shows "svazek" before any save, so the new translation became the
        // primary one.
        assertEquals("svazek", ((TextView) a.adapter.pageFlashcard.rootView.findViewById(R.id.tvCardB)).getText().toString());

        a.adapter.pageFlashcard.rootView.findViewById(R.id.buttonEditFlashcardSave).performClick();
        // After the save, "svazek" is primary, "kniha" has moved to nativeOtherTXT, partOfSpeech
        // is verb (spinner position 1) and editedByUser is 1.
        assertEquals("svazek|kniha|verb|1|book", word(81, "nativePrimaryTXT, nativeOtherTXT, partOfSpeech, editedByUser, foreignTXT"));
        // Polls for up to 250 x 20 ms, about five seconds, because the report reaches the server
        // asynchronously.
        for (int i = 0; i < 250 && server.edits().isEmpty(); i++) Thread.sleep(20);
        Map<String, String> report = server.edits().get(0);
        // The report carries the card's id and foreign text, the old and new native text and part
        // of speech, and "unregistered" in the email field.
        assertEquals("81|book|kniha|svazek|kniha|noun|verb|unregistered", report.get("_idBVS") + "|" + report.get("foreignTXT") + "|"
                + report.get("oldNativeCSV") + "|" + report.get("newNativeCSV") + "|" + report.get("newNativeOtherCSV") + "|"
                + report.get("oldPOS") + "|" + report.get("newPOS") + "|" + report.get("email"));
        // The save finishes the activity; the fcEdit01c toast is checked after it is destroyed.
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertEquals(a.getString(R.string.fcEdit01c), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEditorFindsADuplicateAndOpensTheOneChosen() {
        // With this preference on, the row inserted below, "book" as a verb with _id 1000000,
        // counts as a duplicate of card 81.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("editFCchecksPOS", true).commit();
        db().execSQL("INSERT INTO dictionary (_id, foreignTXT, nativePrimaryTXT, partOfSpeech) VALUES (1000000, 'book', 'rezervovat', 'verb')");
        closeDb();
        ActivityController<NLVDrawer_EditFC> c = start(NLVDrawer_EditFC.class, editIntent(81, "book")); // as editFlashcard starts it
        // Turning the phone: Android recreates the activity with the intent last set (handleIntent's DO_NOTHING),
        // so the card is looked up by its text; Robolectric would reuse the first intent.
        ReflectionHelpers.setField(c, "intent", c.get().getIntent());
        // After recreation the activity must have handled the intent again and found the
        // duplicate.
        c.recreate();
        idle();
        NLVDrawer_EditFC a = c.get();
        assertEquals(a.getString(R.string.MyWordS03a) + " " + a.getString(R.string.MyWordS03b), ShadowToast.getTextOfLatestToast());
        // The search widget is expanded with the shared text so one of the duplicates can be
        // picked.
        assertTrue(a.menu.findItem(R.id.action_search).isActionViewExpanded());
        assertEquals("book", a.searchView.getQuery().toString());
        Cursor s = suggestions("book"); // exact matches only while the duplicate is checked
        assertEquals(2, s.getCount());
        // Position 1 is the inserted verb, which the card then shows with its native text
        // "rezervovat".
        s.moveToPosition(1);
        c.newIntent(suggestionIntent(s));
        idle();
        assertEquals("rezervovat", ((TextView) a.adapter.pageFlashcard.rootView.findViewById(R.id.tvCardB)).getText().toString());
        assertEquals("book", ((TextView) a.adapter.pageFlashcard.rootView.findViewById(R.id.tvCardA)).getText().toString());
    }

    // ---- rules

    /** A status tap keeps learned progress: a practised word is disabled and then pending, its proficiency untouched. */
    @Test
    public void statusChangesOfAPractisedWordKeepItsProgress() {
        // countZNAM and a proficiencyF2N of 40 make the word practised, so status taps must leave
        // that progress as it is.
        db().execSQL("UPDATE dictionary SET proficiencyF2N=40, countZNAM=2, wordEnabled=1 WHERE _id=139");
        closeDb();
        RecyclerView list = list(search("borrow"));
        statusTap(list, 0); // in progress -> disabled
        assertEquals("0|40", word(139, "wordEnabled, proficiencyF2N"));
        statusTap(list, 0); // disabled with progress -> pending
        assertEquals("null|40", word(139, "wordEnabled, proficiencyF2N"));
    }

    /** A deleted word is listed by "Show deleted words" and a status tap there restores it. */
    @Test
    public void aDeletedWordIsRestoredFromTheDeletedList() {
        // Both "book" (81) and "borrow" (139) are deleted, so "bo" finds nothing until deleted
        // words are shown.
        db().execSQL("UPDATE dictionary SET wordEnabled=2 WHERE _id IN (81, 139)");
        closeDb();
        NLVDrawer_SearchDictionary a = search("bo");
        assertTrue(StartTest.screenText(a).contains(a.getString(R.string.MyWordS05a, "bo", "EN")));
        shadowOf(a).clickMenuItem(R.id.menuShowDeleted);
        idle();
        assertEquals("[book, borrow]", listTexts(a));
        // Tapping row 1, "borrow", restores only that word; "book" stays deleted.
        statusTap(list(a), 1);
        assertEquals("null", word(139, "wordEnabled"));
        assertEquals("2", word(81, "wordEnabled"));
    }

    /** A translation deleted in the editor leaves the card; cancelling leaves the dictionary as it was. */
    @Test
    public void anEditChangesOnlyTheTranslationsAndOnlyWhenSaved() {
        startServer();
        ActivityController<NLVDrawer_EditFC> c = start(NLVDrawer_EditFC.class, editIntent(3, null)); // in: v;ve
        NLVDrawer_EditFC a = c.get();
        RecyclerView lines = a.adapter.pageEditFC.rootView.findViewById(R.id.recycler_view);
        row(lines, 2).findViewById(R.id.ibApply).performClick(); // the empty new line applied: no translation
        row(lines, 0).findViewById(R.id.ibDelete).performClick();
        row(lines, 1).findViewById(R.id.ibDelete).performClick(); // the last translation stays
        assertEquals(a.getString(R.string.fcEdit06), ShadowToast.getTextOfLatestToast());
        // The deleted "v" is kept as the hint while "ve" becomes the only primary translation.
        assertEquals("ve||v", FragmentFlashcard.currentCard.nativePrimaryText + "|" + FragmentFlashcard.currentCard.nativeOtherText + "|" + FragmentFlashcard.currentCard.hint);
        shadowOf(a).clickMenuItem(R.id.menuCancel);
        // Cancel writes nothing: the text is unchanged and editedByUser is still null.
        assertEquals("v;ve|null|0", word(3, "nativePrimaryTXT, nativeOtherTXT, editedByUser IS NOT NULL"));
        c.pause().stop().destroy();
        // fcEdit01b follows a cancelled edit, where a save gives fcEdit01c.
        assertEquals(a.getString(R.string.fcEdit01b), ShadowToast.getTextOfLatestToast());
        // A second editor on the same card deletes "v" and saves, so the delete is stored only
        // through menuSave.
        ActivityController<NLVDrawer_EditFC> again = start(NLVDrawer_EditFC.class, editIntent(3, null));
        row((RecyclerView) again.get().adapter.pageEditFC.rootView.findViewById(R.id.recycler_view), 0).findViewById(R.id.ibDelete).performClick();
        shadowOf(again.get()).clickMenuItem(R.id.menuSave);
        assertEquals("ve||preposition|in", word(3, "nativePrimaryTXT, nativeOtherTXT, partOfSpeech, foreignTXT"));
    }

    /** A word deleted is left out of a search in the native language too ("big" is "velký"). */
    @Test
    public void aDeletedWordIsLeftOutOfANativeSearch() {
        // _id 61 is "big", one of the two words found for "velký" in the first test.
        db().execSQL("UPDATE dictionary SET wordEnabled=2 WHERE _id=61");
        closeDb();
        NLVDrawer_SearchDictionary a = start(NLVDrawer_SearchDictionary.class, new Intent(app, NLVDrawer_SearchDictionary.class)).get();
        shadowOf(a).clickMenuItem(R.id.action_language);
        a.searchView.setQuery("velký", true);
        idle();
        assertEquals("[great]", listTexts(a));
    }

    /** "More" lists the prefix matches; a word swiped away above the selected one, and put back, leaves that one selected. */
    @Test
    public void theMoreRowAndASwipeAboveTheSelectedWord() {
        NLVDrawer_SearchDictionary a = search("be");
        RecyclerView list = list(a);
        // A touch-down on row 1, "More (5)", adds the five prefix matches of "be".
        row(list, 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)); // "More (5)"
        idle();
        assertEquals("[be, because, believe, between, behind, beautiful]", listTexts(a));
        // A touch-up on row 5's foreground selects that word, whose id the edit intents below
        // expect to be 115.
        row(list, 5).findViewById(R.id.frameLayoutItemForeground).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((ItemTouchAdapter) list.getAdapter()).onItemDismiss(0); // "be" swiped away
        idle();
        shadowOf(a).clickMenuItem(R.id.menuEditFlashcard);
        // After the swipe removed row 0, the selection still names the same word and has not moved
        // to its new position.
        assertEquals(115L, shadowOf(a).getNextStartedActivity().getLongExtra("session_editCardID", 0));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick(); // Undo
        idle();
        shadowOf(a).clickMenuItem(R.id.menuEditFlashcard);
        // It still does after Undo moves that word back down one row.
        assertEquals(115L, shadowOf(a).getNextStartedActivity().getLongExtra("session_editCardID", 0));
    }

    /** A translation dragged up is saved in its new order; two open editors each save their own card. */
    @Test
    public void eachEditorSavesItsOwnCardInTheOrderShown() {
        startServer();
        ActivityController<NLVDrawer_EditFC> book = start(NLVDrawer_EditFC.class, editIntent(81, null));
        // Card 81's editor is paused and stopped, not destroyed, while a second editor opens card
        // 3.
        book.pause().stop();
        ActivityController<NLVDrawer_EditFC> in = start(NLVDrawer_EditFC.class, editIntent(3, null)); // in: v;ve
        RecyclerView inLines = in.get().adapter.pageEditFC.rootView.findViewById(R.id.recycler_view);
        ((ItemTouchAdapter) inLines.getAdapter()).onItemMove(1, 0); // "ve" dragged above "v"
        shadowOf(in.get()).clickMenuItem(R.id.menuSave);
        // The drag changed the order stored in nativePrimaryTXT.
        assertEquals("ve;v", word(3, "nativePrimaryTXT"));
        in.pause().stop().destroy();

        // Resumed, the first editor still holds card 81; it saves "svazek" after "kniha" and
        // leaves the order just saved for card 3 untouched.
        book.restart().resume();
        RecyclerView lines = book.get().adapter.pageEditFC.rootView.findViewById(R.id.recycler_view);
        ((EditText) row(lines, 1).findViewById(R.id.etEditFC)).setText("svazek");
        row(lines, 1).findViewById(R.id.ibApply).performClick();
        shadowOf(book.get()).clickMenuItem(R.id.menuSave);
        assertEquals("kniha;svazek|ve;v", word(81, "nativePrimaryTXT") + "|" + word(3, "nativePrimaryTXT"));
    }

    // ---- helpers

    private static void idle() {
        // Runs the main looper's pending tasks so work posted by the screens finishes before the
        // next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible before the looper
        // is idled.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** The search screen as another screen's search widget starts it. */
    private NLVDrawer_SearchDictionary search(String query) {
        // ACTION_SEARCH with the QUERY extra, as a search widget sends it.
        return start(NLVDrawer_SearchDictionary.class, new Intent(Intent.ACTION_SEARCH).setClass(app, NLVDrawer_SearchDictionary.class)
                .putExtra(SearchManager.QUERY, query)).get();
    }

    private Intent editIntent(long id, String text) {
        // learnActivity is always SCR_LEARNACTIVITY_OTHER; the foreign text is added only when
        // given, as in the duplicate test.
        Intent intent = new Intent(app, NLVDrawer_EditFC.class).putExtra("session_editCardID", id).putExtra("learnActivity", Screen.SCR_LEARNACTIVITY_OTHER);
        return text == null ? intent : intent.putExtra("session_editCardForeignText", text);
    }

    /** The rows the searchable's suggestion query gets from the provider. */
    private Cursor suggestions(String query) {
        // The query goes both at the end of the path and as the argument of the selection " ?",
        // the shape also used in DataLayerTest.
        return app.getContentResolver().query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/search_suggest_query/" + query),
                null, " ?", new String[]{query}, null);
    }

    /** The intent the SearchView builds from a suggestion row: action and data "<data>/<data id>". */
    private static Intent suggestionIntent(Cursor s) {
        // The data id is URI-encoded, so a word with spaces or diacritics stays one path segment.
        return new Intent(s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
                Uri.parse(s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "/"
                        + Uri.encode(s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)))));
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // Measured and laid out at 1080x1920 so the layout manager has bound rows;
        // findViewByPosition returns null for a row it has not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void statusTap(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.imageViewWordStatus).performClick();
        idle();
    }

    private static String listTexts(Activity a) {
        RecyclerView list = list(a);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Rows without cardAText, such as the "More" row, are read from
            // textViewGenericLineItemHeader instead.
            TextView text = row.findViewById(R.id.cardAText) != null ? (TextView) row.findViewById(R.id.cardAText) : (TextView) row.findViewById(R.id.textViewGenericLineItemHeader);
            out.append(i == 0 ? "" : ", ").append(text.getText());
        }
        return "[" + out + "]";
    }

    private static String cardText(Activity a) {
        // Reads tvCardB inside content_frame_flashcard, the card pane of the search screen.
        return ((TextView) a.findViewById(R.id.content_frame_flashcard).findViewById(R.id.tvCardB)).getText().toString();
    }

    private String word(long id, String columns) {
        // columns is pasted into the SQL; the values are joined with "|", a SQL null becoming the
        // text "null" as in "1|-30|null", and the database is closed again before returning.
        Cursor c = db().rawQuery("SELECT " + columns + " FROM dictionary WHERE _id=" + id, null);
        StringBuilder out = new StringBuilder();
        c.moveToFirst();
        for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : "|").append(c.getString(i));
        c.close();
        closeDb();
        return out.toString();
    }
}
