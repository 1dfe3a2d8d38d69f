/*
 * Runs a vocabulary search over the dictionary table and shows the results as a swipeable,
 * reorderable list of word cards, in which tapping a card's status icon cycles the word's status.
 * A search by text or by row id goes through DatabaseManager, and loadWords turns each row into a
 * Flashcard with a derived status. The cards go into match lists, and one of those is copied into
 * displayedWords, which is the same list object the VocabularyAdapter shows. The adapter keeps the
 * selected index, writes status changes back to the dictionary table, and reports each change to
 * the hosting activity through PracticeVocabularyListener. setScreenContent must create the
 * adapter before any search runs, because every search method uses it.
 */
package info.quavifen.bvs;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchViewHolder;
import info.quavifen.bvs.common.ui.ItemTouchHelperCallback;
import info.quavifen.bvs.database.DatabaseManager;

import java.util.ArrayList;

import org.acra.ACRA;

public class FragmentPracticeVocabulary extends FragmentPractice {

    /**
     * Created in setScreenContent. It holds the live selected index and the displayed list, so any
     * method that touches it must run after setScreenContent.
     */
    private VocabularyAdapter adapter;
    private String       searchText;
    /**
     * Read by restoreSearchState. A nonzero value makes onViewCreated load that single row by id
     * instead of running a text search.
     */
    private int          searchDbId;
    /**
     * When true, a restore from saved state re-runs the text search even if the retained list
     * still holds cards.
     */
    public  boolean showingNewDictionaryItem = false;
    /**
     * True once the similar words have been appended. initFlashcards then adds them directly
     * instead of adding a "show more" row. The flag is saved and restored with the instance state.
     */
    public  boolean showMoreExpanded         = false;
    /**
     * Passed to the adapter as its cards list, so both names refer to one list object. Clearing or
     * filling it here changes what the RecyclerView shows once the adapter is notified.
     */
    ArrayList<Flashcard> displayedWords   = new ArrayList<>();
    /**
     * Exact foreign-text matches, loaded with display mode 1. In searchFromDbId it holds the
     * single row loaded by id.
     */
    ArrayList<Flashcard> primaryMatches   = new ArrayList<>();
    ArrayList<Flashcard> secondaryMatches = new ArrayList<>();
    /**
     * Prefix matches in the current search language, loaded with display mode 9. After
     * showDeletedWords it instead points at deletedSqlWords, so the "show more" row expands those.
     */
    ArrayList<Flashcard> likeMatches      = new ArrayList<>();
    /**
     * Deleted words that match the search prefix, plus cards swiped away during this session.
     * undoDelete takes a card back out of this list.
     */
    ArrayList<Flashcard> deletedWords     = new ArrayList<>();
    /**
     * Up to 250 deleted rows whose foreign text does not start with the search text.
     */
    ArrayList<Flashcard> deletedSqlWords  = new ArrayList<>();
    /**
     * Selected index read back from saved state. It is only handed to the adapter, which keeps its
     * own live index.
     */
    private int             displayedPosition = 0;

    /** Writes the word's status (and, if needed, its proficiency) to the dictionary table. */
    private static void saveWordStatus(Flashcard word) {
        String commandSQL = "";
        String colProficiencyString = "";
        String colProficiencyStringNull = "";
        try {
            // The proficiency column for NLV.newCardType is touched only when its value is 0 or
            // -30. Any other value leaves proficiency as it is, and only wordEnabled changes. The
            // switch maps 2 to N2F, 3 to A2N and any other value to F2N.
            if (word.proficiencies[NLV.newCardType] == 0 || word.proficiencies[NLV.newCardType] == -30) {
                switch (NLV.newCardType) {
                case 2:
                    colProficiencyString = "proficiencyN2F=-30,";
                    colProficiencyStringNull = "proficiencyN2F=NULL,";
                    break;
                case 3:
                    colProficiencyString = "proficiencyA2N=-30,";
                    colProficiencyStringNull = "proficiencyA2N=NULL,";
                    break;
                default:
                    colProficiencyString = "proficiencyF2N=-30,";
                    colProficiencyStringNull = "proficiencyF2N=NULL,";
                    break;
                }
            }
            // Pending and in-progress words only clear wordEnabled, so the practice progress
            // stored in the proficiency columns is kept.
            if ( word.wordStatus == Flashcard.WordStatus.WORD_PENDING ||
                 word.wordStatus == Flashcard.WordStatus.WORD_INPROGRESS ) {
                commandSQL = "UPDATE dictionary SET wordEnabled=NULL, remoteQuery=NULL WHERE _id="+ word.cardId;
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_UNSET) {
                commandSQL = "UPDATE dictionary SET "+ colProficiencyStringNull +" wordEnabled=NULL, remoteQuery=NULL WHERE _id="+ word.cardId;
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_ENABLED) {
                commandSQL = "UPDATE dictionary SET "+ colProficiencyString +" wordEnabled=1, remoteQuery=NULL WHERE _id="+ word.cardId;
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_KAPUT) {
                /** No word status change allowed. */
                commandSQL = "";
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_DISABLED) {
                commandSQL = "UPDATE dictionary SET "+ colProficiencyStringNull +" wordEnabled=0, remoteQuery=NULL WHERE _id="+ word.cardId;
            }
            Log.d("NLV","PracticeVocabulary > SQL update word: "+commandSQL);
            /**
             * Update word status (SQL)
             */
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.execSQL(commandSQL);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // Closing in finally pairs the openDatabase above, even when building or running the
            // statement throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Clears the list first, so afterwards it holds only the similar words, with the first of them
     * selected and the "show more" state set.
     */
    public void showLikeMatches() {
        displayedWords.clear();
        addLikeMatches();
        adapter.notifyDataSetChanged();
        adapter.setDisplayedPosition(0);
        showMoreExpanded = true;
    }

    PracticeVocabularyListener listener;

    /** The hosting activity must implement PracticeVocabularyListener. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is used by nearly every search and edit method, so attaching must happen
        // before any of them runs.
        try { listener = (PracticeVocabularyListener) context; }
        catch (ClassCastException e) { throw new ClassCastException(context.toString() + " must implement OnPracticeVocabularyListener"); }
    }

    /**
     * Zeroes the three proficiency slots in memory and sets the matching three columns to NULL for
     * this row. The hosting activity is told of the change even if the update fails.
     */
    private void resetProficiency(Flashcard word) {
        try {
            Log.v("NLV", "PracticeVocabulary > fcResetProficiency ID#" + word.cardId);
            word.proficiencies[1] = 0;
            word.proficiencies[2] = 0;
            word.proficiencies[3] = 0;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.putNull("proficiencyF2N");
            values.putNull("proficiencyN2F");
            values.putNull("proficiencyA2N");
            db.update("dictionary", values, "_id=" + word.cardId, null);
        } catch (NullPointerException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Could not update DB.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // Closing the database and notifying the listener in finally means the open is always
            // paired and the screen always refreshes, whatever the outcome of the update.
            DatabaseManager.getInstance().closeDatabase();
            listener.onWordChanged(word);
        }
    }

    /**
     * The branch order decides the status. An audio card (type 3) without a sound file is
     * WORD_KAPUT before anything else is checked. Next comes completion, then practice history,
     * and only then the stored wordEnabled flag.
     */
    protected void deriveWordStatus(Flashcard word) {
        if (word.cardType == 3 && word.soundFile == null) {
            word.wordStatus = Flashcard.WordStatus.WORD_KAPUT;
        }
        else if (word.proficiencies[1]+word.proficiencies[2]+word.proficiencies[3] == 300) {
          word.wordStatus = Flashcard.WordStatus.WORD_COMPLETED;
        }
        else if (word.countKnown + word.countUnsure + word.countUnknown > 0) {
            /** The word has been practised before. */
            word.wordStatus = Flashcard.WordStatus.WORD_INPROGRESS;
        }
        else if (word.wordEnabled == null) {
            /** wordEnabled is not set at all. */
            if (word.proficiencies[1] + word.proficiencies[2] + word.proficiencies[3] == 0) {
                word.wordStatus = Flashcard.WordStatus.WORD_UNSET;
            }
            else {
                word.wordStatus = Flashcard.WordStatus.WORD_PENDING;
            }
        }
        else if ( word.wordEnabled.equals("0")) {
            word.wordStatus = Flashcard.WordStatus.WORD_DISABLED;
        }
        else if (word.wordEnabled.equals("2")) {
            word.wordStatus = Flashcard.WordStatus.WORD_DELETED;
        }
        else if ( word.wordEnabled.equals("1")) {
            word.wordStatus = Flashcard.WordStatus.WORD_ENABLED;
        }
    }
    /**
     * Cycles the status that a tap on the icon moves to. WORD_UNSET goes to ENABLED, ENABLED goes
     * to DISABLED, and DISABLED goes to UNSET when all proficiencies are 0 and to PENDING
     * otherwise. PENDING and INPROGRESS go to DISABLED, and KAPUT goes to PENDING.
     */
    private Flashcard.WordStatus nextWordStatus(Flashcard word) {
        // A null status, or one not matched below such as WORD_DELETED, yields this initial
        // WORD_UNSET.
        Flashcard.WordStatus newStatus = Flashcard.WordStatus.WORD_UNSET;
        if ( word.wordStatus == null) {
            newStatus = Flashcard.WordStatus.WORD_UNSET;
        }
        else {
            if ( word.wordStatus == Flashcard.WordStatus.WORD_COMPLETED) {
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_PENDING || word.wordStatus == Flashcard.WordStatus.WORD_INPROGRESS) {
                newStatus = Flashcard.WordStatus.WORD_DISABLED;
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_UNSET) {
                newStatus = Flashcard.WordStatus.WORD_ENABLED;
                // The toast is shown while the next status is being computed, before the caller
                // stores it.
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.MyWordS11, word.foreignText), Toast.LENGTH_LONG);
                toast.show();
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_ENABLED) {
                newStatus = Flashcard.WordStatus.WORD_DISABLED;
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_KAPUT) {
                newStatus = Flashcard.WordStatus.WORD_PENDING;
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.MyWordS12, word.foreignText), Toast.LENGTH_SHORT);
                toast.show();
            }
            else if (word.wordStatus == Flashcard.WordStatus.WORD_DISABLED) {
                if ( word.proficiencies[1]+word.proficiencies[2]+word.proficiencies[3] == 0) {
                    newStatus = Flashcard.WordStatus.WORD_UNSET;
                }
                else {
                    newStatus = Flashcard.WordStatus.WORD_PENDING;
                }
            }
        }
        Log.v("NLV", "PracticeVocabulary > fcGetNextWordStatus "+ word.wordStatus +" > " + newStatus);
        return newStatus;
    }
    /**
     * Builds one Flashcard per cursor row. Each card gets the display mode and card type it was
     * loaded with, and its status is derived from its proficiencies and counts.
     */
    private ArrayList<Flashcard> loadWords(Cursor dbCursor, int displayMode) {
        Log.v("NLV", "PracticeVocabulary > loadDatabaseCursor");
        ArrayList<Flashcard> flashcards = new ArrayList<>();
        Flashcard currentFlashcard;
        PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        // A null or empty cursor yields an empty list, so callers can assign the result without
        // checking it.
        if (dbCursor != null && dbCursor.moveToFirst()) {
            do {
                currentFlashcard = new Flashcard(getContext());
                currentFlashcard.inflateLayout((ViewGroup) rootView, flashcardLayoutRes);
                currentFlashcard.loadFromCursor(dbCursor);
                // Newlines in the native text become ", " so that a multi-line translation fits on
                // one line.
                currentFlashcard.nativeTextMultiline = currentFlashcard.nativePrimaryText.replace("\n", ", ");
                // displayMode doubles as the adapter's view type: 1, 2 and 9 are word rows, and 9
                // gets a light grey background. cardType keeps the same value so that undoDelete
                // can restore the mode.
                currentFlashcard.displayMode = displayMode;
                currentFlashcard.cardType    = displayMode;
                /** Determine the word status from its proficiencies and usage. */
                deriveWordStatus(currentFlashcard);
                flashcards.add(currentFlashcard);
            } while ( dbCursor.moveToNext() );
        }
        return flashcards;
    }

    /**
     * Creates the adapter over displayedWords and attaches it, together with swipe and drag
     * handling, to the RecyclerView. onViewCreated calls it before any search, because the
     * searches use the adapter.
     */
    @Override
    protected void setScreenContent() {
        Log.v("NLV", "PracticeVocabulary > prctsSetScreenContent");

        /** Assign 'adapter' object to RecyclerView, sets item animator, layout manager... */
        adapter = new VocabularyAdapter(displayedWords);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        /** Callback for swiping and moving items. */
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter);

        /** Item Touch Helper modifies UI when item pressed, released, moved and whatnot. */
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Does nothing. Loading runs synchronously in initFlashcards instead.
     */
    @Override
    protected void initFlashcardsInThread() {
    }
    /**
     * Runs the text search. It first loads the exact native and foreign matches and the unrelated
     * deleted rows, then shows the exact matches for the current language. After that it loads
     * prefix matches and prefix-matching deleted rows in that language, reports the counts to the
     * listener, and finally adds either the similar words or a "show more" row.
     */
    @Override
    protected void initFlashcards() {
        Log.d("NLV", "PracticeVocabulary > prctsLoadFlashcards searchString=" + searchText + " CONF_SHOWMORE_EXPANDED=" + showMoreExpanded);
        // The index is set back to 0 without unselecting any card, because the list is about to be
        // rebuilt.
        adapter.resetDisplayedPosition();
        // Doubling single quotes keeps the text a valid SQL string literal when it is built into
        // the rawQuery below. For example, "it's" becomes "it''s".
        String searchString = searchText.replace("'", "''").trim();
        Cursor  nativeExactCursor      = null;
        Cursor  foreignExactCursor     = null;
        Cursor  progressLikeCursor     = null;
        Cursor  progressDeletedWords   = null;
        Cursor  progressDeletedLike    = null;
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase database;
        try {
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.VISIBLE);
            database = databaseManager.openDatabase();
            secondaryMatches.clear();
            primaryMatches.clear();
            likeMatches.clear();
            nativeExactCursor = databaseManager.queryNativeExact(searchString);
            // Exact native matches go into secondaryMatches and exact foreign matches into
            // primaryMatches. showExactMatches picks primaryMatches in foreign view and
            // secondaryMatches otherwise.
            secondaryMatches = loadWords(nativeExactCursor, 2);
            /** Primary translations for search words >> foreignText */
            foreignExactCursor = databaseManager.queryForeignExact(searchString);
            primaryMatches = loadWords(foreignExactCursor, 1);
            // wordEnabled 2 is the stored form of WORD_DELETED (see deriveWordStatus). At most 250
            // such rows are loaded.
            progressDeletedWords = database.rawQuery("SELECT *, 0 AS cardType FROM dictionary WHERE foreignTXT NOT LIKE '" + searchString + "%' AND wordEnabled IS 2 LIMIT 250", null);
            // Loaded with mode 9, so these cards get the lighter background when shown.
            deletedSqlWords = loadWords(progressDeletedWords, 9);
            // displayedWords now holds only the exact matches, which is what the empty check below
            // tests.
            showExactMatches();
            // The similar and deleted prefix lists follow the current search language: foreign
            // prefixes in the foreign view and native prefixes otherwise.
            if (NLV.searchViewForeign) {
                progressLikeCursor = databaseManager.queryForeignPrefix(searchString);
                likeMatches = loadWords(progressLikeCursor, 9);
                progressDeletedLike = databaseManager.queryForeignPrefixDeleted(searchString);
                deletedWords = loadWords(progressDeletedLike, 1);
            }
            else {
                progressLikeCursor = databaseManager.queryNativePrefix(searchString);
                likeMatches = loadWords(progressLikeCursor, 9);
                progressDeletedLike = databaseManager.queryNativePrefixDeleted(searchString);
                deletedWords = loadWords(progressDeletedLike, 1);
            }
            // listEmpty refers only to exact matches, because the similar words are added after
            // this report.
            if ( displayedWords.size() == 0 ) {
                // The count reported is that of exact matches in the other language. For example,
                // in the foreign view it is the number of native exact matches.
                listener.onPracticeSaved(this.searchText, true, NLV.searchViewForeign ? secondaryMatches.size() : primaryMatches.size(), likeMatches.size());
            }
            else {
                listener.onPracticeSaved(this.searchText, false, NLV.searchViewForeign ? secondaryMatches.size() : primaryMatches.size(), likeMatches.size());
                adapter.setDisplayedPosition(0);
            }
            // When the list is collapsed, the similar words are replaced by one row. For example,
            // 12 prefix matches add a single row whose text is formatted with 12, and tapping that
            // row expands them.
            if ( showMoreExpanded ) {
                displayedWords.addAll(likeMatches);
            }
            else if ( likeMatches.size() > 0 ) {
                /** "Show more" item */
                Flashcard moreRow = new Flashcard(getContext());
                moreRow.foreignText = getResources().getString(R.string.MyWordS05d, likeMatches.size());
                moreRow.displayMode = 10;
                displayedWords.add(moreRow);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
        finally {
            // Runs after success or failure: it hides the progress bar, closes each opened cursor
            // and releases the database.
            Log.v("NLV", "PracticeVocabulary > finally prctsLoadFlashcards");
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
            if (nativeExactCursor      != null) nativeExactCursor.close();
            if (foreignExactCursor     != null) foreignExactCursor.close();
            if (progressLikeCursor     != null) progressLikeCursor.close();
            if (progressDeletedWords   != null) progressDeletedWords.close();
            if (progressDeletedLike    != null) progressDeletedLike.close();
            databaseManager.closeDatabase();
        }
    }

    public void setSearchText(String searchWord) {
        if (searchWord == null || searchWord.isEmpty()) {
            // A null or empty search word (e.g. the widget emptied on closing) keeps the searched word.
            return;
        }
        searchText = searchWord;
    }
    /**
     * A "searchText" key that is absent falls back to "test". A missing "searchDbId" reads as 0
     * under Bundle.getInt, which selects the text search. onSaveInstanceState stores no
     * searchDbId, so a restore from saved state always searches by text.
     */
    public void restoreSearchState(Bundle savedInstance) {
        String savedSearchString = savedInstance.getString("searchText");
        searchDbId = savedInstance.getInt("searchDbId");
        if ( savedSearchString == null ) {
            searchText = "test";
        }
        else {
            searchText = savedSearchString;
        }
    }

    /**
     * An empty search text ends the practice through the listener instead of querying. Otherwise
     * the list is rebuilt, and a restored selection greater than 0 is applied again.
     */
    public void searchFromText() {
        Log.v("NLV", "PracticeVocabulary > searchFromString LANG_SEARCHVIEW_FOREIGN="+ NLV.searchViewForeign +" > searchFromString for :"+searchText);
        displayedWords.clear();
        if ( searchText.isEmpty() ) {
            listener.onPracticeDone();
        }
        else {
            initFlashcards();
            if ( displayedPosition > 0 ) {
                adapter.setDisplayedPosition(displayedPosition);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the single dictionary row with this id as a mode 1 card. The display, the listener
     * report and the adapter refresh run in finally, so they happen even when the query fails.
     */
    public void searchFromDbId(int wordId) {
        SQLiteDatabase database = null;
        Cursor exactCursor = null;
        try {
            Log.v("NLV", "PracticeVocabulary > searchFromDbID LANG_SEARCHVIEW_FOREIGN=" + NLV.searchViewForeign + " > searchFromDbID #" + wordId);
            database = DatabaseManager.getInstance().openDatabase();
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.VISIBLE);
            secondaryMatches.clear();
            primaryMatches.clear();
            likeMatches.clear();
            displayedWords.clear();
            exactCursor = database.rawQuery("SELECT *, 0 AS cardType FROM dictionary WHERE _id=" + wordId, null);
            // Set before loadWords, because loadWords inflates each card with flashcardLayoutRes.
            flashcardLayoutRes = R.layout.flashcard_vocabulary;
            primaryMatches = loadWords(exactCursor, 1);
            // Both names now refer to one list, so the card shows whichever language the search
            // view uses.
            secondaryMatches = primaryMatches;
        } catch (SQLiteException e) {
            Log.e("NLV", "NLV_ERROR : PracticeVocabulary > searchFromDbID error");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            Log.v("NLV", "PracticeVocabulary > finally searchFromDbID");
            showExactMatches();
            // likeMatches was cleared above, so the similar count reported here is 0 unless the
            // failure happened before that clear.
            listener.onPracticeSaved(this.searchText, false, NLV.searchViewForeign ? secondaryMatches.size() : primaryMatches.size(), likeMatches.size());
            adapter.notifyDataSetChanged();
            adapter.setDisplayedPosition(0);
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
            if (exactCursor != null) exactCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Fills the displayed list with the exact matches for the current search language. */
    private void showExactMatches() {
        Log.v("NLV", "PracticeVocabulary > addArrayListFromSql");
        displayedWords.clear();
        if ( NLV.searchViewForeign ) {
            displayedWords.addAll(primaryMatches);
        }
        else {
            displayedWords.addAll(secondaryMatches);
        }
    }
    /**
     * Appends to the current list without clearing it. The "show more" row handler depends on
     * this, because it appends after removing the row.
     */
    public void addLikeMatches() {
        Log.v("NLV", "PracticeVocabulary > addArrayListFromSqlLIKE");
        displayedWords.addAll(likeMatches);
    }
    /**
     * Replaces the list with deleted words. Prefix-matching deleted words come first, and the
     * other deleted rows either fill the list when there are none, or sit behind a "show more"
     * row. For example, 3 prefix matches and 40 other rows show 3 cards and a row formatted with
     * 40.
     */
    private void showDeletedWords() {
        Log.v("NLV", "PracticeVocabulary > addArrayListFromSqlDELETED");
        if ( deletedWords.size() + deletedSqlWords.size() == 0 ) { /** Nothing to show */
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.MyWordS13), Toast.LENGTH_SHORT);
            toast.show();
        }
        else {
            // adapter.cards is displayedWords, so this empties the list before the deleted words
            // are added.
            adapter.cards.clear();
            displayedWords.addAll(deletedWords);
            if ( deletedWords.size() == 0 ) {
                displayedWords.addAll(deletedSqlWords);
            }
            else if ( deletedSqlWords.size() > 0 ) {
                Flashcard moreRow = new Flashcard(getContext());
                moreRow.foreignText = getResources().getString(R.string.MyWordS05d, deletedSqlWords.size());
                moreRow.displayMode = 10;
                displayedWords.add(moreRow);
                // Points likeMatches at the other deleted rows, so tapping the "show more" row
                // appends them through addLikeMatches.
                likeMatches = deletedSqlWords;
            }
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            adapter.setDisplayedPosition(0);
        }
    }



    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.v("NLV","PracticeVocabulary > Activity is in the onCreate() event.");
       setHasOptionsMenu(true);
        // A retained instance keeps its lists across configuration changes. This is why
        // onViewCreated only searches again when the list is empty or a new dictionary item is
        // showing.
        setRetainInstance(true);
        initEnvVariables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Log.v("NLV","PracticeVocabulary > Activity is in the onCreateView() event savedInstanceState="+savedInstance+" CONF_SHOWMORE_EXPANDED="+showMoreExpanded);
        rootView = inflater.inflate(R.layout.common_recyclerview, container, false);
        // The saved expanded flag and selection are read here, before onViewCreated uses them.
        restoreInstanceState(savedInstance);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        Log.d("NLV", "PracticeVocabulary > onViewCreated savedInstanceState:"+ savedInstance +" size="+ displayedWords.size());
        // Must run before the searches below, which all use the adapter it creates.
        setScreenContent();
        /** When first launched, we don't have anything in memory */
        if ( savedInstance == null ) {
            // On first launch the search comes from the fragment arguments: a nonzero id loads one
            // row, and otherwise the text is searched.
            restoreSearchState(getArguments());
            if ( searchDbId != 0 ) {
                searchFromDbId(searchDbId);
            }
            else {
                searchFromText();
            }
        }
        else {
            /** Restore scroll position */
            adapter.setDisplayedPosition(displayedPosition > 0 ? displayedPosition : 0);
            // A retained, non-empty list is kept as it is. Only an empty list, or a newly shown
            // dictionary item, triggers a new text search from the saved state.
            if ( showingNewDictionaryItem || displayedWords.size() == 0 ) {
                restoreSearchState(savedInstance);
                searchFromText();
            }
            rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
        }
    }
    /**
     * Handles the menu actions that act on the list or on the selected card. It then always
     * returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        Log.d("NLV", "PracticeVocabulary > onOptionsItemSelected item:"+item);
        try {
            switch (itemId)
            {
                // Collapses the similar words and runs the text search again, so the results
                // reflect the current search view.
                case R.id.action_language:
                    showMoreExpanded = false;
                    searchFromText();
                    break;
                // Sends a test exception through ACRA and tells the user that the report was made.
                case R.id.menuDebug01:
                    Exception e = new Exception("NLV_ERROR : Debug error");
                    ACRA.getErrorReporter().handleException(e);
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.reportBugFeedback), Toast.LENGTH_LONG);
                    toast.show();
                break;
                case R.id.menuEditFlashcard:
                    if ( listener == null) {
                        Toast.makeText(NLV.getAppContext(), R.string.errorCallbackIsNull, Toast.LENGTH_LONG).show();
                    }
                    Flashcard flashcard = currentCard();
                    // The edit action is given only the selected card's id, and is skipped when
                    // the list is empty.
                    if (flashcard != null) listener.onWordIdSelected(flashcard.cardId);
                    break;
                case R.id.menuResetProficiencyFlashcard:
                    if (currentCard() != null) resetProficiency(currentCard());
                    break;
                case R.id.menuSeznamCZ:
                    if ( listener == null) {
                        Toast.makeText(NLV.getAppContext(), R.string.errorCallbackIsNull, Toast.LENGTH_LONG).show();
                    }
                    // The selected card is passed with lookup site 2, and menuWordNet below uses
                    // site 1.
                    listener.onFlashcardSelected(currentCard(), 2);
                    break;
                case R.id.menuShowDeleted:
                    showDeletedWords();
                    break;
                case R.id.menuWordNet:
                    if ( listener == null) {
                        Toast.makeText(NLV.getAppContext(), R.string.errorCallbackIsNull, Toast.LENGTH_LONG).show();
                    }
                    listener.onFlashcardSelected(currentCard(), 1);
                    break;
            }
        } catch (Resources.NotFoundException  e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", "PracticeVocabulary > Activity is in the onStart() event" );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "PracticeVocabulary > Activity is in the onResume() event" );
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", "PracticeVocabulary > Activity is in the onPause() event" );
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", "PracticeVocabulary > Activity is in the onStop() event" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "PracticeVocabulary > Activity is in the onDestroy() event" );
    }
    /**
     * Reads back the expanded flag and the selected index, using the same keys that
     * onSaveInstanceState writes.
     */
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", "PracticeVocabulary > prtcsRestoreInstanceState" );
        if ( savedInstanceState != null ) {
            showMoreExpanded  = savedInstanceState.getBoolean  ("SHOWMORE_EXPANDED");
            displayedPosition = savedInstanceState.getInt      ("displayedPosition");
            Log.v("NLV", "PracticeVocabulary > prtcsRestoreInstanceState SHOWMORE_EXPANDED:"+savedInstanceState.getBoolean("SHOWMORE_EXPANDED")+"");
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v("NLV", "PracticeVocabulary > onSaveInstanceState" );
        outState.putBoolean  ("SHOWMORE_EXPANDED", showMoreExpanded);
        // Saves the adapter's live index, not the fragment field, so that the position the user
        // last selected survives.
        outState.putInt      ("displayedPosition", adapter.displayedPosition);
        outState.putString   ("searchText", searchText);
        outState.putBoolean  ("SHOWING_NEWDICTIONARYITEM", showingNewDictionaryItem);
    }

    /**
     * Returns null only when the list is empty. The card returned can be the "show more" row
     * (display mode 10) if that row is selected.
     */
    @Override
    public Flashcard currentCard() {
        int selectedposition = adapter.getDisplayedPosition();
        if ( adapter.cards.size() == 0 ) {
            Log.v("NLV", "PracticeVocabulary > fcGetDisplayedCard : returning NULL");
            return null;
        }
        return adapter.cards.get(selectedposition);
    }

    @Override
    protected void updateResults() {}
    @Override
    protected void setScreenListeners() {}

    @Override
    protected void playCurrentSound() {
        Flashcard word = currentCard();
        playPronunciation(word);
    }
    /**
     * Marks the swiped card as deleted and persists it. The card is added to deletedWords, so that
     * the deleted-words view and undo can find it, and then it is removed from the list. Removing
     * the last card ends the practice.
     */
    protected void deleteCard(int cardPosition) {
        Flashcard removedWord = adapter.cards.get(cardPosition);
        Log.v("NLV", "PracticeVocabulary > fcDelete :"+removedWord.nativeText);
        removedWord.wordStatus = Flashcard.WordStatus.WORD_DELETED;
        updateCardStatusInDatabase(removedWord);
        deletedWords.add(removedWord);
        adapter.cards.remove(cardPosition);
        adapter.notifyItemRemoved(cardPosition);
        // adapter.getItemCount() is cards.size(). When the last card is removed, the listener is told the
        // practice is done.
        if ( adapter.getItemCount() == 0 ) {
            listener.onPracticeDone();
        }
        else {
            // When the removed card was the selected one, the card before it is selected. For
            // example, deleting selected position 3 selects 2, and deleting selected position 0
            // selects the new first card.
            if (removedWord.cardStatus == Flashcard.WordStatus.FLASHCARD_SELECTED) {
                adapter.setDisplayedPosition(cardPosition == 0 ? 0 : cardPosition - 1);
            }
            else if (cardPosition < adapter.displayedPosition) {
                // A card removed before the selected one moves the selection up with its card.
                adapter.displayedPosition--;
            }
        }
    }
    /**
     * Puts a swiped card back at its old position. It drops the card from deletedWords, returns it
     * to its loaded display mode with no selection and WORD_UNSET, and persists that status.
     */
    protected void undoDelete(Flashcard removedFlashcard,int cardPosition) {
        Log.v("NLV", "PracticeVocabulary > fcUndoDelete : " + removedFlashcard.nativeText);
        int wordToDeletePosition = deletedWords.indexOf(removedFlashcard);
        if (wordToDeletePosition >= 0) {
            deletedWords.remove(wordToDeletePosition);
        }
        // cardType was set equal to displayMode in loadWords, so a similar-word card comes back
        // with mode 9 and its lighter background.
        removedFlashcard.displayMode = removedFlashcard.cardType;
        removedFlashcard.cardStatus = Flashcard.WordStatus.FLASHCARD_NOSTATUS;
        removedFlashcard.wordStatus = Flashcard.WordStatus.WORD_UNSET;
        updateCardStatusInDatabase(removedFlashcard);
        adapter.cards.add(cardPosition, removedFlashcard);
        adapter.notifyItemInserted(cardPosition);
        // A card put back at or before the selected one moves the selection down with its card.
        if (cardPosition <= adapter.displayedPosition && adapter.cards.size() > 1) {
            adapter.displayedPosition++;
        }
    }

    /** Adapter for Vocabulary cards */
    public class VocabularyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
        public ArrayList<Flashcard> cards;
        /**
         * The index of the selected card in cards, starting at 0. The card at that index has
         * cardStatus FLASHCARD_SELECTED.
         */
        private int displayedPosition;
        public int getDisplayedPosition() {
            return displayedPosition;
        }

        /**
         * Moves the selection. When the index changes, the old card is set to FLASHCARD_NOSTATUS
         * and the new card to FLASHCARD_SELECTED, and both rows are rebound. For example, moving
         * from 2 to 5 redraws rows 2 and 5. The listener hears of the new card unless it is the
         * "show more" row.
         */
        public void setDisplayedPosition(int displayedPosition) {
            Log.v("NLV", "PracticeVocabulary > setDisplayedPosition #"+displayedPosition);
            if (displayedPosition != this.displayedPosition) {
                /** Unselect the previous displayed position */
                if ( cards.size() > this.displayedPosition && cards.size() > 0 ) {
                    Flashcard prevCurrentWord = cards.get(this.displayedPosition);
                    prevCurrentWord.cardStatus = Flashcard.WordStatus.FLASHCARD_NOSTATUS;
                    cards.set(this.displayedPosition, prevCurrentWord);
                    FragmentPracticeVocabulary.this.adapter.notifyItemChanged(this.displayedPosition);
                }
            }
            if ( cards.size() > displayedPosition ) {
                this.displayedPosition = displayedPosition;
                Flashcard newCurrentWord = cards.get(displayedPosition);
              newCurrentWord.cardStatus = Flashcard.WordStatus.FLASHCARD_SELECTED;
                cards.set(displayedPosition, newCurrentWord);
                notifyItemChanged(displayedPosition);
                /** The "show more" item is not a word. */
                if (newCurrentWord.displayMode != 10) {
                    FragmentPracticeVocabulary.this.listener.onWordChanged(newCurrentWord);
                }
            }
        }
        /**
         * Sets the index without unselecting or rebinding any card, for use just before the list
         * is rebuilt.
         */
        public void resetDisplayedPosition() {
            displayedPosition = 0;
        }
        /**
         * Advances the tapped card to its next status and selects it. Statuses other than
         * WORD_COMPLETED and WORD_KAPUT are then written through saveWordStatus.
         */
        private void setNextWordStatus(int position) {
            Log.v("NLV", "PracticeVocabulary > setNextWordStatusPosition #"+position);
            Flashcard card = cards.get(position);
            Flashcard.WordStatus oldWordStatus = card.wordStatus;
            card.wordStatus = FragmentPracticeVocabulary.this.nextWordStatus(card);
            // A card leaving the deleted state is also written through updateCardStatusInDatabase,
            // since saveWordStatus never stores the deleted flag.
            if ( oldWordStatus == Flashcard.WordStatus.WORD_DELETED ) {
                FragmentPracticeVocabulary.this.updateCardStatusInDatabase(card);
            }
            if ( card.wordStatus != Flashcard.WordStatus.WORD_COMPLETED &&
                    card.wordStatus != Flashcard.WordStatus.WORD_KAPUT ) {
                FragmentPracticeVocabulary.saveWordStatus(card);
            }
            cards.set(position, card);
            setDisplayedPosition(position);
            FragmentPracticeVocabulary.this.listener.onWordChanged(card);
        }

        public VocabularyAdapter(ArrayList<Flashcard> wordsArray) {
            this.cards = wordsArray;
            displayedPosition = 0;
        }

        /**
         * The view type is the card's display mode, so 10 selects the one-line "show more" layout
         * and every other mode selects the word layout.
         */
        @Override
        public int getItemViewType(int position) {
            return cards.get(position).displayMode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType != 10) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_myvocabulary, parent, false);
                return new FlashcardViewHolder(view);
            }
            else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_w_icon_1line, parent, false);
                return new MoreViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            Log.v("NLV", "PracticeVocabulary > onBindViewHolder #"+position);
            final Flashcard flashcard = cards.get(position);
            Log.v("NLV", "PracticeVocabulary > onBindViewHolder #" + position + " (type "+flashcard.displayMode+") " + flashcard.foreignText + ">"+flashcard.nativePrimaryText);
            switch (flashcard.displayMode)
            {
                case 1:
                case 2:
                case 9:
                        // Modes 1, 2 and 9 share the word layout. Semicolons in the native text
                        // are shown as ", ".
                        final FlashcardViewHolder flashcardHolder = (FlashcardViewHolder) holder;
                        String foreignText = flashcard.foreignText;
                        String nativeText = flashcard.nativePrimaryText;
                        TextView foreignTextView = (TextView) flashcardHolder.rootView.findViewById(R.id.cardAText);
                        foreignTextView.setText(foreignText);
                        TextView nativeTextView = (TextView) flashcardHolder.rootView.findViewById(R.id.cardBText);
                        nativeTextView.setText(nativeText.replace(";", ", "));
                        // A selected card is grey in any mode, an unselected mode 9 card is light
                        // grey, and other unselected cards are transparent.
                        if (flashcard.cardStatus == Flashcard.WordStatus.FLASHCARD_SELECTED) {
                            flashcardHolder.rootView.findViewById(R.id.cvHandle).setBackgroundColor(Color.GRAY);
                        }
                        else if (holder.getItemViewType() == 9) {
                            flashcardHolder.rootView.findViewById(R.id.cvHandle).setBackgroundColor(Color.LTGRAY);
                        }
                        else if (flashcard.cardStatus == Flashcard.WordStatus.FLASHCARD_NOSTATUS) {
                            flashcardHolder.rootView.findViewById(R.id.cvHandle).setBackgroundColor(Color.TRANSPARENT);
                        }
                        ImageView foregroundImageView = (ImageView) flashcardHolder.rootView.findViewById(R.id.imageViewWordStatus);
                        if ( foregroundImageView != null ) {
                            // The icon is picked by the enum ordinal, so the order of the
                            // wordStatusResources array must follow the order of
                            // Flashcard.WordStatus. The TypedArray is recycled right after use.
                            TypedArray wordStatuses = FragmentPracticeVocabulary.this.getResources().obtainTypedArray(R.array.wordStatusResources);
                            foregroundImageView.setImageDrawable(wordStatuses.getDrawable(flashcard.wordStatus.ordinal()));
                            wordStatuses.recycle();
                        }
                        // Listeners are set again on every bind, and they read getAdapterPosition
                        // when the event fires. This keeps them pointing at the right row after
                        // moves or removals.
                        flashcardHolder.statusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setNextWordStatus(flashcardHolder.getAdapterPosition());
                            }
                        });
                        /** Reset the foreground view to its normal state */
                        flashcardHolder.foregroundView.setVisibility(View.VISIBLE);
                        // Views are reused for other rows, so the foreground's visibility and
                        // horizontal offset are reset on every bind.
                        flashcardHolder.foregroundView.setX(0);
                        flashcardHolder.foregroundView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.v("NLV", "PracticeVocabulary > onTouch #" + flashcardHolder.getAdapterPosition());
                                int pos = flashcardHolder.getAdapterPosition();
                                if (MotionEventCompat.getActionMasked(event)==MotionEvent.ACTION_DOWN)
                                {
                                    Log.v("NLV", "PracticeVocabulary > ACTION_DOWN #" + pos);
                                } else if (MotionEventCompat.getActionMasked(event)==MotionEvent.ACTION_UP) {
                                    Log.v("NLV", "PracticeVocabulary > ACTION_UP #" + pos);
                                    // The selection follows the finger lifting off a row.
                                    // Returning false leaves the touch event unconsumed.
                                    setDisplayedPosition(pos);
                                }
                                return false;
                            }
                        });
                    break;
                case 10:
                    Log.v("NLV", "PracticeVocabulary > onBindViewHolder MY_VOCABULARY_MORE #"+position);
                    final MoreViewHolder moreHolder = (MoreViewHolder) holder;
                    ((ImageView) moreHolder.rootView.findViewById(R.id.imageViewCustomLineItem)).setImageResource(R.drawable.ic_expand_more_grey_600_24dp);
                    ((TextView) moreHolder.rootView.findViewById(R.id.textViewGenericLineItemHeader)).setText(flashcard.foreignText);
                    // Pressing the row replaces it with the similar words. The row is removed,
                    // likeMatches is appended, and the removal and the inserted range are reported
                    // separately.
                    moreHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int pos = moreHolder.getAdapterPosition();
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                                Log.v("NLV", "PracticeVocabulary > Show More click #" + pos + " > ");
                                cards.remove(pos);
                                addLikeMatches();
                                FragmentPracticeVocabulary.this.adapter.notifyItemRemoved(pos);
                                // The inserted range starts where the appended words begin. For
                                // example, 3 exact cards plus the row make 4; after removing the
                                // row and appending 12 words the list has 15, so the range starts
                                // at 3 with length 12.
                                FragmentPracticeVocabulary.this.adapter.notifyItemRangeInserted(cards.size() - likeMatches.size(), likeMatches.size());
                                showMoreExpanded = true;
                            }
                            return false;
                        }
                    });
                    break;
                }
        }
        /**
         * Deletes the swiped card at once and shows a snackbar whose undo action puts the same
         * card back at the same position.
         */
        @Override
        public void onItemDismiss(final int flashcardPosition) {
            Log.v("NLV", "PracticeVocabulary > onSwiped #" + flashcardPosition);
            final Flashcard flashcard = cards.get(flashcardPosition);
            Snackbar undoSnackbar = Snackbar.make(rootView, FragmentPracticeVocabulary.this.getResources().getString(R.string.MyWordS06, flashcard.foreignText), Snackbar.LENGTH_LONG).setAction(R.string.MyWordS07, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar snackbar = Snackbar.make(rootView, R.string.MyWordS08, Snackbar.LENGTH_SHORT);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                    undoDelete(flashcard, flashcardPosition);
                }
            });
            TextView textView = (TextView) undoSnackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            undoSnackbar.show();
            // The deletion runs after the snackbar is shown. Undo therefore relies on undoDelete
            // to reverse both the list change and the stored status.
            deleteCard(flashcardPosition);
        }
        @Override
        public void onItemMove(int sourcePosition, int targetPosition) {
            Flashcard flashcard = cards.remove(sourcePosition);
            // After removing the source, targetPosition is already the right index. For example,
            // moving from 1 to 4 inserts at index 4.
            cards.add(targetPosition, flashcard);
            // Only the list order changes. Nothing about the move is written to the database.
            notifyItemMoved(sourcePosition, targetPosition);
        }
        @Override
        public int getItemCount() {
            return cards.size();
        }
        /**
         * Holds a word row, with its swipeable foreground and its status icon, which cycles the
         * status on tap.
         */
        public class FlashcardViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            public final View rootView;
            public final View foregroundView;
            public final View statusImage;

            public FlashcardViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                foregroundView = rootView.findViewById(R.id.frameLayoutItemForeground);
                statusImage = rootView.findViewById(R.id.imageViewWordStatus);
            }

            /**
             * The row turns light grey while selected through the ItemTouchViewHolder interface,
             * and onItemClear turns it back to transparent.
             */
            @Override
            public void onItemSelected() {
                Log.v("NLV", "PracticeVocabulary > onItemSelected #" + getAdapterPosition());
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        /**
         * Holds the one-line "show more" row, which is used for display mode 10.
         */
        public class MoreViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            public final View rootView;

            public MoreViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
            }
            @Override
            public void onItemSelected() {
                Log.v("NLV", "PracticeVocabulary > onItemSelected #"+getAdapterPosition());
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Implemented by the hosting activity. The fragment reports selection and status changes
     * through onWordChanged, search results through onPracticeSaved, and an empty search or
     * emptied list through onPracticeDone.
     */
    public interface PracticeVocabularyListener {
        void onWordIdSelected(long cardId);
        void onWordChanged(Flashcard flashcard);
        void onFlashcardSelected(Flashcard flashcard, int lookupSite);
        /**
         * reverseCount is the number of exact matches in the language that is not being searched.
         * similarCount is the number of prefix matches.
         */
        void onPracticeSaved(String searchText, boolean listEmpty, int reverseCount, int similarCount);
        void onPracticeDone();
    }
}
