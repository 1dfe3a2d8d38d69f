/*
 * Lists lessons and channels in a RecyclerView and handles selecting, downloading, saving,
 * deleting and undoing them. It uses a local SQLite session table, whose rows with _id 20 to 70
 * hold saved lessons, a dictionary table of words, and an XML web service reached through
 * WebClient. Lesson objects come from the web parser (fetchLessonFromWeb, FetchListTask) or from
 * the database (loadLessonFromDb) and land either in the adapter's lessons list or in
 * displayedLesson, which the background tasks and the host's listener share. Saving picks a free
 * slot with findOrCreateEmptySlotId, or reuses the lesson's own session, and then writes the row
 * with saveLessonToDb. Deletions are soft: createDate becomes null and the ids wait in the undo
 * fields until undoDbDelete or undoWebDelete restores them. onAttach must supply the listener,
 * rootView must be set before initList, and onCreateOptionsMenu must have stored the menu before
 * any delete or undo runs.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import info.quavifen.bvs.database.DatabaseManager;
import info.quavifen.bvs.database.WebClient;

public class FragmentLessons extends Fragment{

    /**
     * Callbacks the hosting activity must implement; onAttach casts the context to this interface
     * and fails otherwise. Row clicks, context actions and finished background tasks report
     * through it, and the activity decides which screen or lesson to show next.
     */
    public interface OnLessonSelectedListener {
        public void onLessonSelected(info.quavifen.bvs.Lesson appLesson);
        public void onScreenOpened(Screen requestedScreen);
        public void onScreenActionRequested(Screen fromScreen, info.quavifen.bvs.Lesson displayedLesson, Bundle webParams);
        public void onLessonLoaded(info.quavifen.bvs.Lesson displayedLesson);
        public void onLessonEdit(info.quavifen.bvs.Lesson displayedLesson);
        public Boolean onBackRequested();
    }
    
    /**
     * Set once in onAttach; every listener call in this class assumes it is non-null.
     */
    OnLessonSelectedListener listener;

    // ORDER BY clauses selectable by the "lessons_filter_sortby" preference
    static private final String[] SORT_ORDERS = {
    	"lesson_name ASC", 
        "IFNULL(lesson_downloads,0) DESC", 
        "IFNULL(lesson_level,0) DESC", 
        "IFNULL(lesson_votes,0) DESC", 
        "", 
        ""
    };

    // SwipeRefreshLayout allows the user to swipe the UI to trigger a refresh/reload
    public SwipeRefreshLayout swipeRefresh;

    // Adapter of the lesson list
    LessonAdapter adapter;
    
    // tag for logging the classname
    public final String logTag = "FragmentLessons > ";
    
    /**
     * Created in initList; scrollToDisplayedLesson does nothing until then, which is why it checks
     * for null.
     */
    private LinearLayoutManager layoutManager;
    
    //  content view
	public View rootView = null;

    // Lesson for display or for edit
    info.quavifen.bvs.Lesson displayedLesson = null;

    // Download lessons task
    public DownloadLessonsTask downloadTask = null;

    // Fetch lessons task
    public FetchListTask fetchListTask;

    // Options menu
    Menu menu;

    // Data needed to undo the last delete
    String undoWebRequest;
    /**
     * Comma separated session ids soft-deleted in the current batch. Each id is stored with a
     * leading comma so that "IN (0" + undoSessionIds + ")" always forms a valid list; for example
     * ",23,24" yields IN (0,23,24). handleContextAction and onItemDismiss reset it to an empty
     * string before a new batch, and deleteLesson reads its length before the deletion appends to
     * it.
     */
    String undoSessionIds;
    /**
     * Dictionary word ids disabled during the batch, built as ",0" plus each lesson's stored
     * practiceIDs. A lesson with "0000012,0000034" adds ",00000012,0000034"; the extra zero only
     * pads the first id and does not change its value.
     */
    String undoDictionaryIds;

    // Context Action Bar
    public ActionMode actionMode;
    /**
     * Built by initActionMode whenever no action mode is active; LessonViewHolder.onLongClick
     * passes it to startActionMode.
     */
    private ActionMode.Callback actionModeCallback;

    /**
     * Search keyword used both by the local query (buildQueryClause) and by the web request
     * (FetchListTask.fetchLessonList); null or empty means no keyword filter.
     */
    private String searchString;

    //Mutators and accessors
    public void setSearchString(String mSearchString) {
        Log.v("NLV", logTag + "setSearchString searchString:" + mSearchString);
        searchString = mSearchString;
    }

    /**
     * Replaces the shared lesson that row clicks, background tasks and saveDisplayedLesson act on;
     * FetchListTask and DownloadLessonsTask call it from their background threads.
     */
    public void setDisplayedLesson(info.quavifen.bvs.Lesson updatedLesson) {
        Log.v("NLV", logTag + "setDisplayedLessonObject" + (updatedLesson != null ? " title=" + updatedLesson.lessonName + " lessonIDsCSV=" + updatedLesson.lessonIdsCsv : ""));
        displayedLesson = updatedLesson;
    }

    /**
     * Reads one session row by its _id and builds a LESSON with DB as data source. When no row
     * matches, or the query fails before the row is read, the returned object keeps type ERROR.
     * The description is cut in SQL to at most 200 characters, and a second query through
     * fillPracticeIds fills the word list and the padded id list.
     */
    public info.quavifen.bvs.Lesson loadLessonFromDb(long dbID) {
        Log.d("NLV", logTag + "lssnLoadLessonDetailsFromDB for id:" + dbID);
        info.quavifen.bvs.Lesson outcomeLesson = new info.quavifen.bvs.Lesson();
        outcomeLesson.lessonType = info.quavifen.bvs.Lesson.LessonType.ERROR;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // countWords is derived from the stored padded id list, in which each id takes 7
            // digits plus a comma: "0000012,0000034" has length 15, and (15+1)/8 gives 2.
            Cursor cLessonSD = db.query(
                    "session",//table
                    new String[]{//select
                            BaseColumns._ID,
                            "notes",
                            "lesson_name", "SUBSTR(lesson_description,0,200) AS lesson_description", "lesson_downloads", "lesson_votes",
                            "lesson_version", "lesson_level",
                            "practiceIDs", "createDate", "((LENGTH(practiceIDs)+1)/8) as countWords",
                            "lesson_channel_name", "lesson_webid"
                    },
                    "_id=?",//where
                    new String[]{Long.toString(dbID)},//where params
                    null,//groups
                    null,//having
                    null//order by
            );
            // The level labels are read once, and the stored level goes through clampLevel before
            // it indexes this array.
            String[] myOptionsStudentLevels = NLV.getAppContext().getResources().getStringArray(R.array.optionsStudentLevels);
            if (cLessonSD != null) {
                if (cLessonSD.moveToFirst()) {
                    outcomeLesson.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON;
                    outcomeLesson.dataSource = info.quavifen.bvs.Lesson.DataSource.DB;
                    outcomeLesson.lessonName = cLessonSD.getString(cLessonSD.getColumnIndex("lesson_name"));
                    outcomeLesson.sessionId = cLessonSD.getInt(cLessonSD.getColumnIndex("_id"));
                    outcomeLesson.webLessonId = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_webid"));
                    outcomeLesson.votes = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_votes"));
                    outcomeLesson.dbVersion = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_version"));
                    outcomeLesson.downloadCount = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_downloads"));
                    outcomeLesson.lessonDescription = cLessonSD.getString(cLessonSD.getColumnIndex("lesson_description"));
                    // The leading "0" keeps the IN list valid when practiceIDs is empty. Otherwise
                    // it only prefixes the first padded id, so "0000012,0000034" becomes IN
                    // (00000012,0000034), which matches ids 12 and 34.
                    fillPracticeIds(
                            outcomeLesson,
                            "SELECT _id,foreignTXT FROM dictionary WHERE _id IN (0" + cLessonSD.getString(cLessonSD.getColumnIndex("practiceIDs")) + ")"
                    );
                    int countWords = cLessonSD.getInt(cLessonSD.getColumnIndex("countWords"));
                    // Zero words gives "no words"; any other count gives text such as "2 words".
                    outcomeLesson.wordCountText = (countWords == 0) ? "no words" : countWords + " words";
                    outcomeLesson.level = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_level"));
                    outcomeLesson.lessonLevelString = myOptionsStudentLevels[outcomeLesson.clampLevel(cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_level")))];
                    outcomeLesson.channelName = cLessonSD.getString(cLessonSD.getColumnIndex("lesson_channel_name"));
                }
                cLessonSD.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not read something from database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // Every openDatabase in this class is followed by closeDatabase in a finally block,
            // including the nested open that fillPracticeIds performs while this method still
            // holds the database.
            DatabaseManager.getInstance().closeDatabase();
        }
        return outcomeLesson;
    }

    // Delete lesson or channel from WEB
    private void deleteLessonFromWeb(final info.quavifen.bvs.Lesson deleteOrEmptyLesson) {
        // Builds the delete request and the matching undo request together, so undoWebDelete can
        // later send undoWebRequest unchanged. Channel rows address the channel id, and all other
        // rows the web lesson id.
        String webRequest;
        // Only these three channel types use the channel actions; every other type,
        // CHANNEL_PRIVATE included, takes the lesson actions.
        if (deleteOrEmptyLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL ||
                deleteOrEmptyLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD ||
                deleteOrEmptyLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_CHNGD) {
            final String WS_LSSN_DELETE = "act=dltchnl";
            final String WS_LSSN_UNDELETE = "act=udltchnl";
            webRequest = WS_LSSN_DELETE + "&userID=" + NLV.activationUserId + "&recordID=" + deleteOrEmptyLesson.webChannelId;
            undoWebRequest = WS_LSSN_UNDELETE + "&userID=" + NLV.activationUserId + "&recordID=" + deleteOrEmptyLesson.webChannelId;
        } else {
            final String WS_LSSN_DELETE = "act=dltlsn";
            final String WS_LSSN_UNDELETE = "act=udltlsn";
            webRequest = WS_LSSN_DELETE + "&userID=" + NLV.activationUserId + "&recordID=" + deleteOrEmptyLesson.webLessonId;
            undoWebRequest = WS_LSSN_UNDELETE + "&userID=" + NLV.activationUserId + "&recordID=" + deleteOrEmptyLesson.webLessonId;
        }
        // The request goes out on a background task, and the row is removed locally right away,
        // independent of the server's answer; only an "ERROR" answer produces a toast.
        try {
            (new UndoDeleteTask()).execute(webRequest);
            int positionToDelete = adapter.lessons.indexOf(deleteOrEmptyLesson);
            if (adapter.lessons != null) {
                adapter.lessons.remove(positionToDelete);
            } else {
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
        // When fewer than 4 rows remain, the onListRefreshed hook runs; in this class that hook
        // has an empty body.
        if (adapter.lessons != null && adapter.lessons.size() < 4) {
            onListRefreshed();
        }
        notifyListChanged();
    }

    /**
     * Marks a locally saved lesson as deleted so that it can still be restored by undo
     */
    private void deleteLessonFromDb(final info.quavifen.bvs.Lesson emptyLesson) {
        // Soft delete: the session row keeps its data, but createDate becomes null. That hides it
        // from every query here that requires createDate IS NOT NULL, and undoDbDelete can set the
        // date again. findOrCreateEmptySlotId later removes such rows for good when it needs a
        // free slot.
        try {
            Log.d("NLV", logTag + "actionDeleteSingleLessonFromDB lessonID:" + emptyLesson.sessionId);
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // With this preference on, the lesson's words are also disabled in the dictionary. The
            // stored id list is appended to undoDictionaryIds so that undoDbDelete can re-enable
            // the same words.
            if (appPrefs.getBoolean("mylessons:deactivateWhenDeleteLesson", false)) {
                Cursor cPracticeIDs = db.query(
                        "session",
                        new String[]{"practiceIDs"},
                        BaseColumns._ID + "=" + emptyLesson.sessionId,
                        null,
                        null,
                        null,
                        BaseColumns._ID + " DESC",
                        "1"
                );
                if (cPracticeIDs != null) {
                    if (cPracticeIDs.moveToFirst()) {
                        undoDictionaryIds = undoDictionaryIds + ",0" + cPracticeIDs.getString(0);
                        Log.v("NLV", logTag + "practiceIDs : " + cPracticeIDs.getString(0));
                    }
                    cPracticeIDs.close();
                }
                // The whole accumulated list is updated each time, so in a batch of three
                // deletions the third run sets the first two lessons' words to 0 again, which
                // leaves them unchanged.
                db.execSQL("UPDATE dictionary SET wordEnabled=0 WHERE _id IN (0" + undoDictionaryIds + ")");
            }
            // Session ids are appended as ",<id>", so deleting sessions 23 and then 24 in one
            // batch gives ",23,24".
            undoSessionIds = undoSessionIds + "," + emptyLesson.sessionId;
            // The BETWEEN 20 AND 70 guard limits the update to saved-lesson slots, whatever else
            // the undo list holds.
            db.execSQL("UPDATE session SET createDate=null WHERE _id IN (0" + undoSessionIds + ") AND " + BaseColumns._ID + " BETWEEN 20 AND 70");

            int indexToDelete = adapter.lessons.indexOf(emptyLesson);
            if (adapter.lessons != null) {
                if (indexToDelete >= 0) {
                    adapter.lessons.remove(indexToDelete);
                }
            } else {
                getActivity().finish();
            }
            // menu is the reference stored by onCreateOptionsMenu; the undo item is shown here and
            // hidden again by undoDbDelete.
            MenuItem undoMenuItem = menu.findItem(R.id.menuUndoDeleteLessons);
            if (undoMenuItem != null) {
                undoMenuItem.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // The finally block refreshes the view even when the update failed, so the view
            // matches adapter.lessons.
            if (adapter.lessons != null && adapter.lessons.size() < 4) {
                onListRefreshed();
            }
            notifyListChanged();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Soft-deletes every saved lesson whose channel name equals the row's name and disables their
     * words without checking the preference that deleteLessonFromDb checks. Each session id is
     * appended as ",0<id>", for example ",023", and each practiceIDs list as ",0<list>"; the
     * leading zero keeps the values numeric. An empty channel name skips both updates, but the
     * undo item is still shown.
     */
    private void deleteChannelFromDb(final info.quavifen.bvs.Lesson emptyLesson) {
        try {
            Log.d("NLV", logTag + "deleteSelectedChannelFromDB strChannelName:" + emptyLesson.lessonName);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (!emptyLesson.lessonName.equals("")) {
                Cursor cSessionIDbyChnnl = db.query(
                        "session",
                        new String[]{BaseColumns._ID + ",practiceIDs"},
                        "lesson_channel_name=?",
                        new String[]{emptyLesson.lessonName},
                        null,
                        null,
                        null,
                        null
                );
                if (cSessionIDbyChnnl != null) {
                    if (cSessionIDbyChnnl.moveToFirst()) {
                        do {
                            undoSessionIds = undoSessionIds + ",0" + cSessionIDbyChnnl.getString(cSessionIDbyChnnl.getColumnIndex(BaseColumns._ID));
                            undoDictionaryIds = undoDictionaryIds + ",0" + cSessionIDbyChnnl.getString(cSessionIDbyChnnl.getColumnIndex("practiceIDs"));
                        } while (cSessionIDbyChnnl.moveToNext());
                    }
                    Log.v("NLV", logTag + "undoDB_sessionIDs : " + undoSessionIds);
                    cSessionIDbyChnnl.close();
                }
                db.execSQL("UPDATE dictionary SET wordEnabled=0 WHERE _id IN (0" + undoDictionaryIds + ")");
                db.execSQL("UPDATE session SET createDate=null WHERE _id IN (0" + undoSessionIds + ") AND " + BaseColumns._ID + " BETWEEN 20 AND 70");
            }
            onListRefreshed();
            MenuItem undoMenuItem = menu.findItem(R.id.menuUndoDeleteLessons);
            if (undoMenuItem != null) {
                undoMenuItem.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            if (adapter.lessons != null && adapter.lessons.size() < 4) {
                onListRefreshed();
            }
            notifyListChanged();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Counts the session rows with _id from 20 to 70 and returns 50 minus that count: 45 used rows
     * give 5, and 51 used rows give -1. Callers treat a negative result and a result below 10 as
     * two warning levels.
     */
    public int countEmptySlots() {
        Log.d("NLV", logTag + "countEmptyLessonSlots");
        int countSlotsUsed = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cSlotsUsedFromAll = db.query(
                    "session",
                    new String[]{"COUNT(" + BaseColumns._ID + ") AS countUsed"},
                    BaseColumns._ID + " BETWEEN 20 AND 70",
                    null,
                    null,
                    null,
                    null//sort order
            );
            if (cSlotsUsedFromAll != null) {
                if (cSlotsUsedFromAll.moveToFirst()) {
                    countSlotsUsed = cSlotsUsedFromAll.getInt(0);
                }
                cSlotsUsedFromAll.close();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not read something from database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // Without a readable cursor the count stays 0, and the method returns 50.
        return 50 - countSlotsUsed;
    }


    /**
     * Finds the saved version of a lesson in the given cursor by the lesson ID from the WEB
     */
    public long findSyncVersion(long findLessonWebID, Cursor cLessonSD) {
        // Expects a cursor whose column 0 is lesson_webid and column 2 lesson_version, as built in
        // FetchListTask.fetchLessonList. It rewinds with moveToFirst on every call, so the same
        // cursor can be searched once per lesson row. The result is 0 when the cursor is null or
        // empty or has no matching web id, so the caller then compares the web version against 0.
        long myUpToDateVersion = 0;
        if (cLessonSD != null) {
            if (cLessonSD.moveToFirst()) {
                //move through all lessons
                do {
                    if (cLessonSD.getLong(0) == findLessonWebID) {
                        myUpToDateVersion = cLessonSD.getLong(2);
                        Log.v("NLV", logTag + "Found match in isLessonInSynch : webID=" + findLessonWebID + " version=" + myUpToDateVersion);
                        break; //Found the lesson. No need to continue.
                    }
                } while (cLessonSD.moveToNext());
            }
        }
        return myUpToDateVersion;
    }

    /**
     * Finds displayedLesson in the adapter with indexOf, marks it as the displayed row and scrolls
     * to it. A lesson that is not in the list gives -1, and setDisplayedPosition then sets no new
     * mark.
     */
    public void scrollToDisplayedLesson() {
        Log.v("NLV", logTag + "lssnlistScrollToDisplayedLessonObject");
        if (layoutManager != null) {
            int position = adapter.lessons.indexOf(displayedLesson);
            adapter.setDisplayedPosition(position);
            layoutManager.scrollToPosition(position);
        }
    }


    /**
     * Runs a query returning (_id, foreign text) rows and stores the texts and the zero-padded ids
     * as comma separated lists in the lesson.
     */
    public void fillPracticeIds(info.quavifen.bvs.Lesson displayedLesson, String sqlQuery) {
        // Both lists start as a single comma, so substring(1) in the finally block yields an empty
        // string when the query returns no rows or fails. When there are rows, both lists are
        // rebuilt from "" as ",text" pieces, and the substring removes the first comma.
        String practiceIDs = ",";
        String commaStringFromSQL = ",";
        try {
            Log.d("NLV", logTag + "commaStringFromSQL: " + sqlQuery);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cFillComma_S_F = db.rawQuery(
                    sqlQuery,
                    null
            );
            if (cFillComma_S_F != null) {
                if (cFillComma_S_F.moveToFirst()) {
                    practiceIDs = "";
                    commaStringFromSQL = "";
                    do {
                        commaStringFromSQL = commaStringFromSQL + "," + cFillComma_S_F.getString(1);
                        // Ids are zero-padded to seven digits, so 12 becomes "0000012". The stored
                        // practiceIDs therefore have fixed-width entries, which the countWords
                        // expression in loadLessonFromDb depends on.
                        practiceIDs = practiceIDs + "," + String.format("%07d", cFillComma_S_F.getInt(0));
                    } while (cFillComma_S_F.moveToNext());
                }
                cFillComma_S_F.close();
            }
            Log.v("NLV", logTag + "practiceIDs: " + practiceIDs);
            Log.v("NLV", logTag + "commaStringFromSQL: " + commaStringFromSQL);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not read something from database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // The fields are assigned in finally, so the lesson gets both lists even after an
            // exception.
            displayedLesson.lessonWords = commaStringFromSQL.substring(1);
            displayedLesson.practiceIds = practiceIDs.substring(1);
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Looks up the session's stored practiceIDs and sets wordEnabled to 1 for those dictionary
     * rows, using the same "IN (0" prefix as the other id lists. If the session row is missing,
     * reading the empty cursor throws; the exception is logged and the words stay as they were.
     */
    private void enableWordsForLesson(info.quavifen.bvs.Lesson enableWordsLesson) {
        Log.d("NLV", logTag + "lssnEnableWordsInDictionary for session:" + enableWordsLesson.sessionId);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cPracticeIDs = db.query(
                    "session",
                    new String[]{"practiceIDs"},
                    BaseColumns._ID + "=?",
                    new String[]{Long.toString(enableWordsLesson.sessionId)},
                    null,
                    null,
                    "",//order by
                    "1"//limit
            );
            cPracticeIDs.moveToFirst();
            ContentValues cvWrEnabled = new ContentValues();
            cvWrEnabled.put("wordEnabled", 1);

            //enable the words in the list
            db.update("dictionary", cvWrEnabled, "_id IN (0" + cPracticeIDs.getString(0) + ")", null);
            cPracticeIDs.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not update database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * DOWNLOAD lesson and populate the database
     */
    private info.quavifen.bvs.Lesson fetchLessonFromWeb(long lessonRecordID, Boolean increaseDownloadCounter) {
        // Downloads one lesson from the web service, upserts every word into the dictionary and
        // returns a LESSON with WEB as data source. Without a network connection, or when the
        // response holds no lesson element, the result keeps type ERROR. increaseDownloadCounter
        // goes to the server as dwnldIncrease=1 or 0.
        Log.d("NLV", logTag + "fetchLessonDetailsFromWeb for webid:" + lessonRecordID + " increaseDownloadCount:" + increaseDownloadCounter);
        info.quavifen.bvs.Lesson outcomeLesson = new info.quavifen.bvs.Lesson();
        outcomeLesson.lessonType = info.quavifen.bvs.Lesson.LessonType.ERROR;
        ConnectivityManager cm =
                (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (NLV.isNetworkConnected(cm)) {
            final String WS_LSSN_DWNLD = "act=lssn";
            String webRequest =
                    WS_LSSN_DWNLD +
                            "&userID=" + NLV.activationUserId +
                            "&lessonID=" + lessonRecordID +
                            "&dwnldIncrease=" + (increaseDownloadCounter ? 1 : 0);
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // The multi-argument URI constructor quotes characters that are illegal in a
                // query, and toASCIIString then encodes any non-ASCII characters.
                URI myFC_URI = new URI("https", NLV.serverHost, "/bvsc_webservice.php", webRequest, null);
                WebClient myWSClientXML = new WebClient();
                Element eFC;
                Document docLS_FC = myWSClientXML.parseXml(myWSClientXML.fetchUrl(myFC_URI.toASCIIString()));
                if (docLS_FC != null) {
                    NodeList lsFC = docLS_FC.getElementsByTagName("fc");
                    String firstForeignWord = "";
                    // store every word of the lesson in the dictionary table
                    for (int myFindFC = 0; myFindFC < lsFC.getLength(); myFindFC++) {
                        eFC = (Element) lsFC.item(myFindFC);
                        ContentValues cvWords = new ContentValues();
                        cvWords.put(BaseColumns._ID, myWSClientXML.getValue(eFC, "wordID"));
                        cvWords.put("foreignTXT", myWSClientXML.getValue(eFC, "fTXT"));
                        cvWords.put("nativePrimaryTXT", myWSClientXML.getValue(eFC, "nTXT"));
                        cvWords.put("frequency", myWSClientXML.getValue(eFC, "frequency"));
                        cvWords.put("fcLevel", myWSClientXML.getValue(eFC, "fcLevel"));
                        cvWords.put("partOfSpeech", myWSClientXML.getValue(eFC, "POS"));
                        cvWords.put("soundFile", myWSClientXML.getValue(eFC, "soundFile"));
                        // With CONFLICT_IGNORE, the insert returns -1 when a row with this _id
                        // already exists; the update then overwrites that row with the downloaded
                        // values, so words are upserted by id.
                        if (db.insertWithOnConflict("dictionary", null, cvWords, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                            db.update("dictionary", cvWords, BaseColumns._ID + "=?", new String[]{myWSClientXML.getValue(eFC, "wordID")});
                        }
                        Log.i("NLV", logTag + "eFC2DB saved:" + myWSClientXML.getValue(eFC, "fTXT"));

                        firstForeignWord = firstForeignWord + "," + myWSClientXML.getValue(eFC, "fTXT");
                    }

                    //get the lesson details
                    NodeList lsSESS = docLS_FC.getElementsByTagName("lesson");
                    Element eLesson;
                    String[] myOptionsStudentLevels = NLV.getAppContext().getResources().getStringArray(R.array.optionsStudentLevels);
                    // Each lesson element overwrites the same outcome object, so with several
                    // elements the values of the last one are returned.
                    for (int i = 0; i < lsSESS.getLength(); i++) {
                        eLesson = (Element) lsSESS.item(i);
                        outcomeLesson.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON;
                        outcomeLesson.dataSource = info.quavifen.bvs.Lesson.DataSource.WEB;
                        outcomeLesson.lessonName = myWSClientXML.getValue(eLesson, "lesson_name");
                        outcomeLesson.channelName = myWSClientXML.getValue(eLesson, "lesson_channel_name");
                        outcomeLesson.ownerUserId = myWSClientXML.getIntValue(eLesson, "userID");
                        outcomeLesson.sessionId = 0;
                        outcomeLesson.webLessonId = myWSClientXML.getIntValue(eLesson, "lessonID");
                        // A missing or zero lessonID is replaced by the code of
                        // SCR_LEARNACTIVITY_LESSON.
                        outcomeLesson.webLessonId = (outcomeLesson.webLessonId == 0) ? Screen.SCR_LEARNACTIVITY_LESSON.getCode() : outcomeLesson.webLessonId;
                        outcomeLesson.votes = myWSClientXML.getIntValue(eLesson, "lesson_votes");
                        outcomeLesson.webVersion = myWSClientXML.getIntValue(eLesson, "lesson_version");
                        outcomeLesson.minutesSinceUpdate = myWSClientXML.getIntValue(eLesson, "lastUpdateMinsAgo");
                        outcomeLesson.downloadCount = myWSClientXML.getIntValue(eLesson, "lesson_downloads");
                        outcomeLesson.lessonDescription = myWSClientXML.getValue(eLesson, "lesson_description");
                        int countWords = myWSClientXML.getIntValue(eLesson, "lesson_word_count");
                        outcomeLesson.wordCountText = (countWords == 0) ? "no words" : countWords + " words";
                        // An empty level becomes 0. Any other text goes through Integer.valueOf,
                        // and a non-numeric value throws into the outer catch, which leaves the
                        // lesson partly filled.
                        int mLessonLevel = myWSClientXML.getValue(eLesson, "lesson_level").equals("") ? 0 : Integer.valueOf(myWSClientXML.getValue(eLesson, "lesson_level"));
                        outcomeLesson.level = mLessonLevel;
                        outcomeLesson.lessonLevelString = myOptionsStudentLevels[outcomeLesson.clampLevel(mLessonLevel)];

                        // Joins both id lists with ",0", and toNumericIdList then drops empty and
                        // non-numeric entries. Word ids "12,34" and lexicon ids "56" become
                        // "012,34,056" after the leading "0", and then "12,34,56". When both lists
                        // are empty the query uses IN (0,0) and finds no words.
                        String practiceIDs = myWSClientXML.getValue(eLesson, "lesson_wordIDs") + ",0" + myWSClientXML.getValue(eLesson, "lesson_lexiconIDs");
                        fillPracticeIds(
                                outcomeLesson,
                                "SELECT _id, foreignTXT FROM dictionary WHERE _id IN (" + toNumericIdList("0" + practiceIDs) + ")"
                        );

                        // A lesson without words is reported to the crash reporter as a
                        // diagnostic, but it is still returned.
                        if (countWords == 0) {
                            Exception fetchLessonDeatilsDumpRequestE = new Exception("NLV_ERROR : null Lesson ID fetchLessonDetailsFromWeb");
                            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                                ACRA.getErrorReporter().handleException(fetchLessonDeatilsDumpRequestE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return outcomeLesson;
    }


    /**
     * Rebuilds a comma separated list of ids from its numeric entries only
     */
    private static String toNumericIdList(String idsCsv) {
        // Splits on commas, trims each entry, skips empty ones and keeps only entries that parse
        // as a long, written back without leading zeros, so "12, abc,,007" gives "12,7". When
        // nothing is left it returns "0", so the caller's IN (...) list is never empty.
        StringBuilder idList = new StringBuilder();
        for (String id : idsCsv.split(",")) {
            String trimmedId = id.trim();
            if (trimmedId.isEmpty()) {
                continue;
            }
            try {
                long numericId = Long.parseLong(trimmedId);
                if (idList.length() > 0) {
                    idList.append(',');
                }
                idList.append(numericId);
            } catch (NumberFormatException e) {
                Log.w("NLV", "Skipping non-numeric id: " + trimmedId);
            }
        }
        return idList.length() > 0 ? idList.toString() : "0";
    }

    /**
     * FETCH details about the lesson: from the database when it is saved and unchanged, otherwise from the web
     */
    private info.quavifen.bvs.Lesson fetchLessonFromWebOrDb(long lessonRecordID, Boolean increaseDownloadCounter) {
        // Chooses between the stored copy and the web copy of a lesson by version. When a saved
        // row (createDate set, _id 20 to 70) has this web id, the web copy is fetched without
        // counting a download. A web version of 0, or one equal to the stored version (stored 3,
        // web 3), returns loadLessonFromDb. Otherwise (stored 2, web 3) it returns the web copy
        // typed LESSON_CHNGD and carrying the stored session id, so saveDisplayedLesson overwrites
        // that same slot. Without a saved row, the web copy is fetched using the caller's counter
        // flag.
        Log.d("NLV", logTag + "fetchLessonDetailsFromWebOrDB for webid:" + lessonRecordID + " increaseDownloadCounter:" + increaseDownloadCounter);
        info.quavifen.bvs.Lesson fetchWebLesson;
        info.quavifen.bvs.Lesson outcomeLesson = new info.quavifen.bvs.Lesson();
        // If a Resources.NotFoundException interrupts the lookup, this placeholder with source
        // OTHER is returned, and DownloadLessonsTask does not save it.
        outcomeLesson.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cLessonSD = db.query(
                    "session",
                    new String[]{BaseColumns._ID, "(strftime('%s', synchronizationDate) * 1000) AS synchronizationDateMillis", "lesson_version", "lesson_webid"},
                    "lesson_webid=? AND createDate IS NOT NULL AND " + BaseColumns._ID + " BETWEEN 20 AND 70"
                    , new String[]{String.valueOf(lessonRecordID)},
                    null,
                    null,
                    null//sort order
            );
            if (cLessonSD != null && cLessonSD.moveToFirst()) { //lesson found in database
                fetchWebLesson = fetchLessonFromWeb(lessonRecordID, false);
                int dbLessonVersion = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_version"));
                fetchWebLesson.dbVersion = dbLessonVersion;
                fetchWebLesson.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD;
                fetchWebLesson.sessionId = cLessonSD.getInt(0);
                fetchWebLesson.webLessonId = cLessonSD.getInt(cLessonSD.getColumnIndex("lesson_webid"));
                if (fetchWebLesson.webVersion == 0 || fetchWebLesson.webVersion == fetchWebLesson.dbVersion) {
                    outcomeLesson = loadLessonFromDb(cLessonSD.getLong(0));
                } else {
                    outcomeLesson = fetchWebLesson;
                }
                cLessonSD.close();
            } else {
                fetchWebLesson = fetchLessonFromWeb(lessonRecordID, increaseDownloadCounter);
                outcomeLesson = fetchWebLesson;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not read something from database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return outcomeLesson;
    }

    /**
     * Find an empty session ID (20-70) in the database and insert a row for it
     *
     * @return the inserted Id, or the code of SCR_LEARNACTIVITY_OTHER when no slot is free
     */
    private long findOrCreateEmptySlotId() {
        // Finds the lowest free _id from 20 upward and inserts an empty session row for it; the
        // caller then fills that row with saveLessonToDb. Soft-deleted rows in the range are
        // removed first so that their ids can be reused; undoDbDelete cannot restore rows removed
        // here.
        Log.d("NLV", logTag + "findOrCreateEmptyLessonSlotID");
        long emptyLessonId = Screen.SCR_LEARNACTIVITY_OTHER.getCode();
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(
                    "session",
                    "createDate IS NULL AND " + BaseColumns._ID + " BETWEEN 20 AND 70",
                    null
            );
            Cursor cStudyItem = db.query(
                    "session",
                    new String[]{BaseColumns._ID},
                    BaseColumns._ID + " BETWEEN 20 AND 70",
                    null,
                    null,
                    null,
                    BaseColumns._ID + " ASC"//sort order
            );
            if (cStudyItem != null) {
                // The scan walks the ids in ascending order and moves the candidate on each time
                // it is already taken, stopping at the first gap. With rows 20, 21 and 23, the
                // candidate goes from 20 to 21 to 22 and stays 22 at row 23. Candidates of 70 or
                // more fall back to the SCR_LEARNACTIVITY_OTHER code, so 70 itself is never handed
                // out.
                emptyLessonId = 20;
                if (cStudyItem.moveToFirst()) {
                    do {
                        if (cStudyItem.getLong(0) == emptyLessonId) {
                            emptyLessonId++;
                        }
                    }
                    while (cStudyItem.moveToNext());
                }
                if (emptyLessonId < 70) {
                    Log.d("NLV", logTag + "Inserting new ID:" + emptyLessonId);
                    ContentValues cvIdSearchedResultInsertIn = new ContentValues();
                    cvIdSearchedResultInsertIn.put(BaseColumns._ID, emptyLessonId);
                    // db.insert returns the new row id, which equals the requested _id, or -1 when
                    // the insert fails; saveDisplayedLesson treats -1 as a failed save.
                    emptyLessonId = db.insert(
                            "session",
                            null,
                            cvIdSearchedResultInsertIn
                    );
                } else {
                    emptyLessonId = Screen.SCR_LEARNACTIVITY_OTHER.getCode();
                }
                cStudyItem.close();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not read something from database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return emptyLessonId;
    }

    /**
     * for the given search keyword, build a condition matching lessons that contain the word
     */
    private String buildContentSearchClause(String keyword) {
        // Returns an OR fragment that matches lessons whose practiceIDs contain the id of the
        // first dictionary word whose foreign text is LIKE the keyword, or an empty string when no
        // word matches. The keyword gets no % wildcards, so LIKE compares the whole text, ignoring
        // ASCII case. The fragment ends in " OR " like the others in buildQueryClause, so it can
        // sit in their chain before the trailing separator is cut.
        Log.d("NLV", logTag + "prepareORstatement4LessonContent keyword=" + keyword);
        String myContentQuery = "";
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cFindWordIDbySearchString = db.rawQuery(
                    "SELECT _id FROM dictionary WHERE foreignTXT LIKE " + DatabaseUtils.sqlEscapeString(keyword),
                    null
            );
            if (cFindWordIDbySearchString != null) {
                if (cFindWordIDbySearchString.moveToFirst()) {
                    myContentQuery = "practiceIDs LIKE '%" + cFindWordIDbySearchString.getLong(0) + "%' OR ";
                }
                cFindWordIDbySearchString.close();
            }
        } catch (SQLiteException e) {
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not create or Open the database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return myContentQuery;
    }

    /**
     * preparation for SELECT statement, sorting the result list, filtering, etc.
     */
    public String buildQueryClause(String sLessonQueryWHERE, String sLessonQueryGROUPBY) {
        // Appends filter and sort clauses from the preferences to the caller's WHERE text and
        // returns "<where>[ GROUP BY <group>] ORDER BY <sort>". Filters apply only when
        // lessons_filter_set is true; otherwise the sort uses index 0. For example, the WHERE text
        // "createDate IS NOT NULL" with group "lesson_channel_name" and no filter set gives
        // "createDate IS NOT NULL GROUP BY lesson_channel_name ORDER BY lesson_name ASC".
        Log.d("NLV", logTag + "prepareWHEREandGROUPBYandORDERBY searchString=" + searchString);
        String sLessonQueryORDERBY;
        Boolean bFILTERset;
        Boolean bFILTERyesLESSONNAME, bFILTERyesLESSONDESCR, bFILTERyesLESSONCONTENT; //search by word content
        Boolean bFILTERyesCHANNELNAME, bFILTERyesTAGS, bFILTERyesBOOK;
        String sFILTERsearchString, sFILTERsearchQuery, sFILTERwordsFROM, sFILTERwordsTO, sFILTERlevelFROM, sFILTERlevelTO;
        int iFILTERsortBy;
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        bFILTERset = appPrefs.getBoolean("lessons_filter_set", false);
        if (bFILTERset) {
            sFILTERsearchString = searchString;
            if (sFILTERsearchString != null) {
                if (!sFILTERsearchString.equals("")) {
                    // Single quotes are doubled because the keyword is pasted into SQL literals
                    // below, so it's becomes it''s.
                    sFILTERsearchString = sFILTERsearchString.replace("'", "''").trim();// escape single quotes
                    sFILTERsearchQuery = "";
                    bFILTERyesLESSONNAME = appPrefs.getBoolean("lessons_search_in_lesson_name", true);
                    if (bFILTERyesLESSONNAME) {
                        sFILTERsearchQuery = "lesson_name LIKE '%" + sFILTERsearchString + "%' OR ";
                    }
                    bFILTERyesLESSONDESCR = appPrefs.getBoolean("lessons_search_in_lesson_descr", true);
                    if (bFILTERyesLESSONDESCR) {
                        sFILTERsearchQuery = sFILTERsearchQuery + "lesson_description LIKE '%" + sFILTERsearchString + "%' OR ";
                    }
                    bFILTERyesLESSONCONTENT = appPrefs.getBoolean("lessons_search_in_lesson_content", true);
                    if (bFILTERyesLESSONCONTENT) {
                        // The content clause may be empty, which leaves the chain unchanged.
                        sFILTERsearchQuery = sFILTERsearchQuery + buildContentSearchClause(sFILTERsearchString);
                    }
                    bFILTERyesCHANNELNAME = appPrefs.getBoolean("lessons_search_in_channel", true);
                    if (bFILTERyesCHANNELNAME) {
                        sFILTERsearchQuery = sFILTERsearchQuery + "lesson_channel_name LIKE '%" + sFILTERsearchString + "%' OR ";
                    }
                    bFILTERyesTAGS = appPrefs.getBoolean("lessons_search_in_tags", true);
                    if (bFILTERyesTAGS) {
                        sFILTERsearchQuery = sFILTERsearchQuery + "lesson_tags LIKE '%" + sFILTERsearchString + "%' OR ";
                    }
                    bFILTERyesBOOK = appPrefs.getBoolean("lessons_search_in_book", true);
                    if (bFILTERyesBOOK) {
                        sFILTERsearchQuery = sFILTERsearchQuery + "lesson_book LIKE '%" + sFILTERsearchString + "%' OR ";
                    }
                    if (!sFILTERsearchQuery.equals("")) {
                        // Each enabled field adds a fragment ending in " OR ", and the last 4
                        // characters are cut, so "a OR b OR " becomes "a OR b". The result is
                        // wrapped in parentheses and ANDed onto the WHERE text.
                        sFILTERsearchQuery = sFILTERsearchQuery.substring(0, sFILTERsearchQuery.length() - 4);
                        sLessonQueryWHERE = sLessonQueryWHERE + " AND (" + sFILTERsearchQuery + ")";
                    }
                }
            }

            try {
                // The bounds are stored as ints and turned into strings only to be pasted into
                // SQL; a lower bound of 0 adds no condition.
                sFILTERwordsFROM = "" + appPrefs.getInt("lessons_filter_words_from", 0);
                if (Integer.parseInt(sFILTERwordsFROM) > 0) {
                    sLessonQueryWHERE = sLessonQueryWHERE + " AND countWords>=" + sFILTERwordsFROM;
                }
                sFILTERwordsTO = "" + appPrefs.getInt("lessons_filter_words_to", 0);
                // An upper word bound of 0 or 1000 adds no condition; a bound of 50 adds " AND
                // countWords<=50".
                if (Integer.parseInt(sFILTERwordsTO) != 1000 && Integer.parseInt(sFILTERwordsTO) != 0) {
                    sLessonQueryWHERE = sLessonQueryWHERE + " AND countWords<=" + sFILTERwordsTO;
                }
                sFILTERlevelFROM = "" + appPrefs.getInt("lessons_filter_level_from", 0);
                if (Integer.parseInt(sFILTERlevelFROM) > 0) {
                    sLessonQueryWHERE = sLessonQueryWHERE + " AND lesson_level>=" + sFILTERlevelFROM;
                }
                sFILTERlevelTO = "" + appPrefs.getInt("lessons_filter_level_to", 0);
                // Besides 0, an upper level of 10 is also treated as no bound, while 7 adds " AND
                // lesson_level<=7".
                if (Integer.parseInt(sFILTERlevelTO) != 10 && Integer.parseInt(sFILTERlevelTO) != 0) { //if any value was set at all
                    sLessonQueryWHERE = sLessonQueryWHERE + " AND lesson_level<=" + sFILTERlevelTO;
                }
                // The sort preference is stored as a string. Values outside 0 to 3, or text that
                // does not parse, fall back to 0, which sorts by lesson_name ascending.
                iFILTERsortBy = Integer.parseInt(appPrefs.getString("lessons_filter_sortby", "0"));
                if (iFILTERsortBy < 0 || iFILTERsortBy > 3) {
                    iFILTERsortBy = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("NLV", "NLV_ERROR : " + logTag + "Filter error", e);
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
                iFILTERsortBy = 0;
            }
        } else {
            iFILTERsortBy = 0;
        }
        // A null group gives no GROUP BY clause at all.
        if (sLessonQueryGROUPBY != null) {
            sLessonQueryGROUPBY = " GROUP BY " + sLessonQueryGROUPBY;
        } else {
            sLessonQueryGROUPBY = "";
        }
        sLessonQueryORDERBY = " ORDER BY " + SORT_ORDERS[iFILTERsortBy];
        // returned clause in form: "<where> [GROUP BY <group>] ORDER BY <sort order>"

        return sLessonQueryWHERE + sLessonQueryGROUPBY + sLessonQueryORDERBY;
    }

    /**
     * Builds a pseudo-row, not a real lesson, that the adapter renders with the action layout.
     * Clicking a WARNING row whose action is the public web list asks the listener to open that
     * list. FetchListTask appends this row when the web list reached its 100-lesson cap.
     */
    public info.quavifen.bvs.Lesson createWebWarningRow() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.WARNING;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S12a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S12b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_warning;
        return customLessonActionObject;
    }

    /**
     * Button row that opens the public web list. FetchListTask uses it as the footer when the
     * private-only preference is on, so the footer offers the other scope.
     */
    public info.quavifen.bvs.Lesson createPublicChannelsButton() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S4a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S4b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_cloud_shared_blue;
        return customLessonActionObject;
    }

    /**
     * Button row for the private web list, used as the footer when the public scope is shown.
     */
    public info.quavifen.bvs.Lesson createPrivateChannelsButton() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S5a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S5b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_cloud_blue;
        return customLessonActionObject;
    }

    /**
     * Button row leading to the lessons saved on the device; FetchListTask adds it near the bottom
     * of the top-level list.
     */
    public info.quavifen.bvs.Lesson createLocalLessonsButton() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S6a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S6b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_phone_green;
        return customLessonActionObject;
    }

    /**
     * Back row; handleRowClick routes a click on it to listener.onBackRequested. In a channel's
     * list it takes the place of the scope buttons at the bottom.
     */
    public info.quavifen.bvs.Lesson createBackRow() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_BACK;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S18a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S18b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_arrow_back;
        return customLessonActionObject;
    }

    /**
     * Placeholder for position 0 of a channel list; FetchListTask replaces it with
     * createDownloadChannelRow once the channel's lesson ids are known.
     */
    public info.quavifen.bvs.Lesson createDownloadAllRow() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION;
        customLessonActionObject.action = Screen.MYLESSON_DWNLD_ALL;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S10a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S10b);
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.iconResId = R.drawable.ic_avatar_file_download;
        return customLessonActionObject;
    }

    /**
     * Warning row with its own texts; like the other warning rows, a click opens the public web
     * list.
     */
    public info.quavifen.bvs.Lesson createChannelWarningRow() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.WARNING;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S19a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S19b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_warning;
        return customLessonActionObject;
    }

    /**
     * Download-all row that carries the channel id and the comma separated web ids of the listed
     * lessons, such as "12,34"; downloadChannelLessons splits that list into one download per id.
     */
    public info.quavifen.bvs.Lesson createDownloadChannelRow(int mpaChannelID, String myLessonIDs) {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION;
        customLessonActionObject.action = Screen.MYLESSON_DWNLD_ALL;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S10a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S10b);
        customLessonActionObject.webChannelId = mpaChannelID;
        customLessonActionObject.lessonIdsCsv = myLessonIDs;
        customLessonActionObject.iconResId = R.drawable.ic_avatar_file_download;
        return customLessonActionObject;
    }

    /**
     * Warning row with the synchronization texts; on click it behaves like the other warning rows.
     */
    public info.quavifen.bvs.Lesson createSyncWarningRow() {
        info.quavifen.bvs.Lesson customLessonActionObject = new info.quavifen.bvs.Lesson();
        customLessonActionObject.lessonType = info.quavifen.bvs.Lesson.LessonType.WARNING;
        customLessonActionObject.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
        customLessonActionObject.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        customLessonActionObject.lessonName = getResources().getString(R.string.lessonsT12S11a);
        customLessonActionObject.lessonDescription = getResources().getString(R.string.lessonsT12S11b);
        customLessonActionObject.iconResId = R.drawable.ic_avatar_warning;
        return customLessonActionObject;
    }

    /**
     * Row shown when a web list has no rows at all, which includes a failed request;
     * FetchListTask.onPostExecute adds it.
     */
    public info.quavifen.bvs.Lesson createNoResultsRow() {
        info.quavifen.bvs.Lesson lesson = new info.quavifen.bvs.Lesson();
        lesson.lessonType = info.quavifen.bvs.Lesson.LessonType.WARNING;
        lesson.action = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
        lesson.dataSource = info.quavifen.bvs.Lesson.DataSource.OTHER;
        lesson.lessonName = getResources().getString(R.string.lessonsT12S9a);
        lesson.lessonDescription = getResources().getString(R.string.lessonsT12S9b);
        lesson.iconResId = R.drawable.ic_avatar_warning;
        return lesson;
    }

    /**
     * Sends the vote in the background; VoteFavouriteTask shows the answer only when it is
     * "DUPLICATE" or "ERROR".
     */
    private void voteFavourite(final info.quavifen.bvs.Lesson lesson) {
        Log.d("NLV", logTag + "actionVoteFavourite lessonID:" + lesson.webLessonId);
        (new VoteFavouriteTask()).execute((long) NLV.activationUserId, lesson.webLessonId);
    }

    /**
     * DOWNLOAD ALL lessons in the channel
     */
    public void downloadChannelLessons(info.quavifen.bvs.Lesson focusLesson) {
        // Rejects a row without a channel id or lesson list with a toast; otherwise it downloads
        // every listed id in one DownloadLessonsTask. The clean-up dialog is only a warning: with
        // fewer than 10 free slots, or a negative count, it is shown and the download still
        // starts.
        Log.d("NLV", logTag + "actionDownloadAllLessonsInTheChannel channelID:" + focusLesson.webChannelId + " lessonIDs:" + focusLesson.lessonIdsCsv);
        if (focusLesson.webChannelId == 0 || focusLesson.lessonIdsCsv.equals("")) {
            Toast.makeText(getActivity(), getResources().getString(R.string.lessonsToastS01), Toast.LENGTH_SHORT).show();
        } else {
            String[] bViewSelectedIDs = focusLesson.lessonIdsCsv.split(",");
            int countEmptySlots = countEmptySlots();
            // A negative count, which means more than 50 used rows in the 20 to 70 range, gets the
            // stronger message.
            if (countEmptySlots < 0) {
                showCleanUpDialog(getResources().getString(R.string.lessonsT12S1c));
            } else if (countEmptySlots < 10) {
                showCleanUpDialog(getResources().getString(R.string.lessonsT12S1b));
            }
            downloadTask = new DownloadLessonsTask();
            downloadTask.addIds(bViewSelectedIDs);
            downloadTask.setShowProgress(true);
            downloadTask.execute();
        }
    }

    /**
     * DOWNLOAD 1 lesson
     */
    public void downloadLesson(info.quavifen.bvs.Lesson oneDownloadableLesson) {
        // Queues the single web lesson id and starts the task. The field keeps the task so that
        // onDestroy can cancel it.
        downloadTask = new DownloadLessonsTask();
        downloadTask.addId(oneDownloadableLesson.webLessonId);
        downloadTask.setShowProgress(true);
        downloadTask.execute();
    }


    /**
     * SAVE the displayed lesson in the database under a session ID
     */
    public long saveDisplayedLesson() {
        // Chooses the target slot: -1 when there is no displayed lesson; the lesson's own session
        // for LESSON_CHNGD, or the SCR_LEARNACTIVITY_LESSON code when that session is 0; otherwise
        // a new slot from findOrCreateEmptySlotId. When no slot is free, the
        // SCR_LEARNACTIVITY_OTHER code comes back, and saveLessonToDb checks it against the 20 to
        // 70 range. A failed insert yields -1, which lands in the error branch; that branch
        // reports only outside pre-release builds.
        long saveLessonID;
        if (displayedLesson == null) {
            saveLessonID = -1;
        } else if (displayedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD) {
            saveLessonID = (displayedLesson.sessionId == 0) ? Screen.SCR_LEARNACTIVITY_LESSON.getCode() : displayedLesson.sessionId;//overwrite the already saved lesson
        } else {
            saveLessonID = findOrCreateEmptySlotId();
        }
        Log.d("NLV", logTag + "actionSaveLesson" + (displayedLesson == null ? "" : " id=" + displayedLesson.sessionId));
        if (saveLessonID != -1) {
            // saveLessonToDb returns the slot it actually wrote, which differs from the requested
            // one when that was out of range, so the lesson takes the returned id.
            // EnrollLessonTask then reports the download to the web service.
            displayedLesson.sessionId = saveLessonToDb(displayedLesson, saveLessonID);
            (new EnrollLessonTask()).execute((long) NLV.activationUserId, displayedLesson.webLessonId);
        } else {
            if (!NLV.isPreRelease) {
                Exception saveMyLessonRequestE = new Exception("NLV_ERROR : Lessons : error in creating the new lesson.");
                ACRA.getErrorReporter().handleException(saveMyLessonRequestE);
            }
        }
        return saveLessonID;
    }

    /**
     * Listener for CAB interaction
     */
    public void handleContextAction(MenuItem menuItem) {
        // Applies the chosen context action to every selected row. Edit, delete and favourite act
        // on each row inside the loop. Download first collects the selected web ids and then
        // starts one task for all of them, checking the free slot count against the number of
        // lessons: with 8 free slots and 3 selected, 8 - 3 = 5 is below 10, so the warning
        // appears.
        Log.v("NLV", logTag + "handleOnActionItemClicked");
        List<String> editedLessonIDs;

        // Delete starts a new undo batch, so a single undo restores every row deleted by this one
        // action.
        if (menuItem.getItemId() == R.id.abcmenuDelete) {
            undoDictionaryIds = "";
            undoSessionIds = "";
            undoWebRequest = "";
        }

        @SuppressWarnings("unchecked") ArrayList<info.quavifen.bvs.Lesson> lessonsCopy = (ArrayList<info.quavifen.bvs.Lesson>) adapter.lessons.clone(); //prevent concurrent modification while traversing
        editedLessonIDs = new ArrayList<>();
        for (info.quavifen.bvs.Lesson selRow : lessonsCopy) {
            if (selRow.isSelected) {
                Log.v("NLV", logTag + "handleOnActionItemClicked row:" + selRow.lessonName);
                // Web ids are collected for every selected row whatever the action; only the
                // download branch below reads them.
                editedLessonIDs.add(Long.toString(selRow.webLessonId));
                switch (menuItem.getItemId()) {
                    case R.id.abcmenuEdit:
                        listener.onLessonEdit(selRow);
                        break;
                    case R.id.abcmenuDelete:
                        deleteLesson(selRow);
                        break;
                    case R.id.abcmenuFavourite:
                        voteFavourite(selRow);
                        break;
                }
            }
        }
        if (menuItem.getItemId() == R.id.abcmenuDownload) {
            int countEmptySlots = countEmptySlots();
            // Fewer free slots than selected lessons, or a negative count, gets the stronger
            // message; for example 2 free slots and 3 selected.
            if (countEmptySlots < 0 || countEmptySlots < editedLessonIDs.size()) {
                showCleanUpDialog(getResources().getString(R.string.lessonsT12S1c));
            } else if (countEmptySlots < 10 || countEmptySlots - editedLessonIDs.size() < 10) {
                showCleanUpDialog(getResources().getString(R.string.lessonsT12S1b));
            }
            downloadTask = new DownloadLessonsTask();
            downloadTask.addIds(editedLessonIDs.toArray(new String[editedLessonIDs.size()]));
            downloadTask.setShowProgress(true);
            downloadTask.execute();
            // The listener switches to the device list right away, while the downloads are still
            // running.
            listener.onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB, null, null);
        }
    }

    /**
     * Dispatches a row click by type. Lesson rows become the displayed lesson and go to the
     * listener. Channel rows go to openChannel, whose body is empty here. Back, warning and button
     * rows map to listener requests or local actions. Web channels with id 0 are ignored.
     */
    public void handleRowClick(info.quavifen.bvs.Lesson clickedLesson) {
        Log.v("NLV", logTag + "handleOnClickSingleRow rowType=" + clickedLesson.lessonType + " sessionID=" + clickedLesson.sessionId + " /  lessonID=" + clickedLesson.webLessonId + " / butttonActionID=" + clickedLesson.action);
        if (clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON || clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_DWNLDD || clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD) {
            setDisplayedLesson(clickedLesson);
            // The adapter is refreshed before the listener is told, so the displayed marker set by
            // the holder's onClick is already drawn.
            adapter.notifyDataSetChanged();
            listener.onLessonSelected(displayedLesson);
        } else if (clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL || clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_PRIVATE || clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD || clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_CHNGD) {
            if (clickedLesson.dataSource == info.quavifen.bvs.Lesson.DataSource.DB) {
                // Local channels get the device channel screen as their action before openChannel
                // receives them.
                clickedLesson.action = Screen.FSCR_LESSONS_LIST_CHANNEL_DB;
                openChannel(clickedLesson);
            } else {
                if (clickedLesson.webChannelId != 0) {
                    openChannel(clickedLesson);
                }
            }
        } else if (clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_BACK) {
            listener.onBackRequested();
        } else if (clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.WARNING) {
            if (clickedLesson.action == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB) {
                listener.onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB, null, null);
            }
        } else if (clickedLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION) {
            Log.v("NLV", logTag + "handleOnClickSingleRow actionID=" + clickedLesson.action);
            switch (clickedLesson.action) {
                case FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB: //Public Lessons
                case FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB: //Private Lessons
                case FSCR_LESSONS_LIST_LSSNnCHNL_DB: //Device Lessons
                    listener.onScreenActionRequested(clickedLesson.action, null, null);
                    break;
                case MYLESSON_DWNLD_LESSON:
                    downloadLesson(clickedLesson);
                    // A single-lesson download also switches the listener to the device list and
                    // passes the clicked row along.
                    listener.onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB, clickedLesson, null);
                    break;
                case MYLESSON_NEW_IMPORT_XLS:
                    // The import action only refreshes the list, through the hook and the adapter.
                    onListRefreshed();
                    notifyListChanged();
                    break;
                case MYLESSON_DWNLD_ALL:
                    downloadChannelLessons(clickedLesson);
                    break;
            }
        }
    }

    /**
     * Saves the lesson into the given session slot.
     */
    private long saveLessonToDb(info.quavifen.bvs.Lesson lessonToBeSaved, long emptyLessonSlot) {
        // Writes a lesson's fields into an existing session row with an UPDATE, so the row must
        // already exist; findOrCreateEmptySlotId inserts it. Slots outside 20 to 70 are reported
        // and redirected to the SCR_LEARNACTIVITY_LESSON code, which is exempt from the range
        // check. The return value is the slot actually written, or the requested slot when the
        // lesson is null.
        Log.d("NLV", logTag + "Saving lesson #" + (lessonToBeSaved == null ? "" : lessonToBeSaved.webLessonId) + " to id:" + emptyLessonSlot);
        if (lessonToBeSaved != null) {
            if (emptyLessonSlot != Screen.SCR_LEARNACTIVITY_LESSON.getCode()) {
                if (emptyLessonSlot < 20 || emptyLessonSlot > 70) {
                    Exception lessonID4DebugRequestE = new Exception("NLV_ERROR : saveLessonToDB - lessonID outside of the allowed range id=" + emptyLessonSlot);
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(lessonID4DebugRequestE);
                    }
                    emptyLessonSlot = Screen.SCR_LEARNACTIVITY_LESSON.getCode();
                }
            }
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Text fields go in as bound arguments and numbers are concatenated. Both dates
                // are set to the current time, which makes the row count as saved for queries that
                // require createDate IS NOT NULL.
                String sqlUpdateQuery = "UPDATE session SET synchronizationDate=datetime(), createDate=datetime(), lesson_name=?, practiceIDs=?, lesson_description=?, lesson_channel_name=?, lesson_version=?, lesson_webid=" + lessonToBeSaved.webLessonId;
                sqlUpdateQuery = sqlUpdateQuery + ", lesson_downloads=" + lessonToBeSaved.downloadCount;
                sqlUpdateQuery = sqlUpdateQuery + ", lesson_votes=" + lessonToBeSaved.votes;
                sqlUpdateQuery = sqlUpdateQuery + ", lesson_level=" + lessonToBeSaved.level;
                sqlUpdateQuery = sqlUpdateQuery + " WHERE _id=" + emptyLessonSlot;
                Log.d("NLV", logTag + "SQL update saveLessonToDB: " + sqlUpdateQuery);
                // The stored version is the higher of the two. A web copy with version 3 saved
                // over a row at version 2 records 3, and a lesson whose webVersion is 0 keeps its
                // dbVersion.
                Cursor cLessonSD = db.rawQuery(
                        sqlUpdateQuery,
                        new String[]{
                                lessonToBeSaved.lessonName,
                                lessonToBeSaved.practiceIds,
                                lessonToBeSaved.lessonDescription,
                                lessonToBeSaved.channelName,
                                Integer.toString(Math.max(lessonToBeSaved.webVersion, lessonToBeSaved.dbVersion))
                        }
                );
                // the statement of a rawQuery only runs when the cursor is moved
                cLessonSD.moveToFirst();
                cLessonSD.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("NLV", "NLV_ERROR : " + logTag + "Could not update database", e);
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return emptyLessonSlot;
    }

    /**
     * Start learning the lesson.
     * Saves web lessons and lessons without a session ID to the learning slot first.
     */
    public void startLearning(info.quavifen.bvs.Lesson myLesson) {
        // Web lessons and lessons without a session are first written to the
        // SCR_LEARNACTIVITY_LESSON slot, so the practice screen receives a stored session id. The
        // lesson's words are then enabled, and the practice activity starts with that session id
        // and with the lesson screen code under three keys.
        Log.d("NLV", logTag + "actionLearn lessonID=" + myLesson.webLessonId + " sessionID=" + myLesson.sessionId);
        if (myLesson.dataSource == info.quavifen.bvs.Lesson.DataSource.WEB || myLesson.sessionId == 0) {
            myLesson.sessionId = saveLessonToDb(myLesson, Screen.SCR_LEARNACTIVITY_LESSON.getCode());
        }
        //enable all words of the lesson
        enableWordsForLesson(myLesson);
        Intent selectedIntent = new Intent(getActivity().getBaseContext(), NLVDrawer_Practice.class);
        Bundle b = new Bundle();
        b.putSerializable("learnActivity", Screen.SCR_LEARNACTIVITY_LESSON);
        b.putSerializable("practiceScreenType", Screen.SCR_LEARNACTIVITY_LESSON);
        b.putSerializable("screenType", Screen.SCR_LEARNACTIVITY_LESSON);
        b.putLong("practiceSessionID", myLesson.sessionId);

        selectedIntent.putExtras(b);
        startActivity(selectedIntent);
    }

    /**
     * Does nothing until initList has created the adapter.
     */
    public void notifyListChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void openChannel(info.quavifen.bvs.Lesson channel) {
        // intentionally empty
    }

    /**
     * Called after deletions, undo and imports; with this empty body those calls have no effect,
     * and only the notifyListChanged that follows them redraws the list.
     */
    public void onListRefreshed() {
        // intentionally empty
    }


    // Undo web delete
    private void undoWebDelete() {
        // Sends undoWebRequest, prepared by deleteLessonFromWeb, through the same task that sent
        // the delete.
        Log.v("NLV", logTag + "actionUndoDeleteLessonFromWEB undoDB_sessionIDs=" + undoSessionIds + " undoDB_dictionaryIDs=" + undoDictionaryIds);
        try {
            (new UndoDeleteTask()).execute(undoWebRequest);
            onListRefreshed();
            notifyListChanged();
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
    }

    /**
     * Undo database delete
     */
    public void undoDbDelete() {
        // Restores every session in undoSessionIds by setting createDate to the current time. It
        // re-enables the batch's words only when the deactivate preference is on, the same
        // condition deleteLessonFromDb checks. The undo item in the options menu is hidden again
        // afterwards.
        Log.v("NLV", logTag + "actionUndoDeleteLessonFromDB undoDB_sessionIDs=" + undoSessionIds + " undoDB_dictionaryIDs=" + undoDictionaryIds);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            if (PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).getBoolean("mylessons:deactivateWhenDeleteLesson", false)) {
                db.execSQL("UPDATE dictionary SET wordEnabled=1 WHERE _id IN (0" + undoDictionaryIds + ")");
            }
            // With createDate set again, the restored rows count as saved, and the range guard
            // keeps the update within slots 20 to 70.
            db.execSQL("UPDATE session SET createDate==datetime() WHERE _id IN (0" + undoSessionIds + ") AND " + BaseColumns._ID + " BETWEEN 20 AND 70");
            MenuItem undoMenuDelete = menu.findItem(R.id.menuUndoDeleteLessons);
            if (undoMenuDelete != null) {
                undoMenuDelete.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            onListRefreshed();
            notifyListChanged();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Delete single lesson
     */
    public void deleteLesson(final info.quavifen.bvs.Lesson oneRow) {
        // Deletes one row and shows a Snackbar offering undo; button rows are ignored. A web row
        // is deleted on the server only when the user owns it, meaning a nonzero ownerUserId equal
        // to the activation user; other web rows just get a toast. Local channels and lessons are
        // soft-deleted in the database.
        Log.v("NLV", logTag + "actionDeleteSingleLesson");
        if (oneRow.lessonType.getGroup() != info.quavifen.bvs.Lesson.LessonType.BUTTON.getCode()) {
            Snackbar snackbar = Snackbar
                    .make(rootView, getResources().getString(R.string.lessonsS07a, oneRow.lessonName), Snackbar.LENGTH_LONG)
                    .setAction(R.string.MyWordS07, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Snackbar inSnackbar = Snackbar.make(rootView, R.string.lessonsS09, Snackbar.LENGTH_SHORT);
                            ((TextView) inSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                            inSnackbar.show();
                            // The undo path follows the row's data source, the same split the
                            // delete below uses.
                            if (oneRow.dataSource == info.quavifen.bvs.Lesson.DataSource.WEB) {
                                undoWebDelete();
                            } else {
                                undoDbDelete();
                            }
                        }
                    });
            // Before this row is appended, undoSessionIds holds the earlier deletions of the
            // batch. Each two-digit id takes 3 characters as ",NN", so (length + 3) / 3 counts
            // them plus this row: ",23,24" gives (6 + 3) / 3 = 3. A length of 2 or less means this
            // is the first deletion, which keeps the single-lesson text.
            if (undoSessionIds.length() > 2) {
                Log.v("NLV", logTag + "actionDeleteSingleLesson undoDB_sessionIDs=" + undoSessionIds);
                snackbar.setText(getResources().getString(R.string.lessonsS07b, (undoSessionIds.length() + 3) / 3));
            }
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            if (oneRow.dataSource == info.quavifen.bvs.Lesson.DataSource.WEB) {
                if (oneRow.ownerUserId != 0 && oneRow.ownerUserId == NLV.activationUserId) {//DELETE own lesson from WEB
                    deleteLessonFromWeb(oneRow);
                    snackbar.show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.lessonsS10, oneRow.lessonName), Toast.LENGTH_LONG).show();
                }
            } else if (oneRow.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL || oneRow.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD || oneRow.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_CHNGD) {
                deleteChannelFromDb(oneRow);
                snackbar.show();
            } else {//DELETE lesson from DB
                deleteLessonFromDb(oneRow);
                snackbar.show();
            }
        }
    }

    /**
     * View.post queues the change on the UI thread, so this method can also be called from a
     * background task; nothing happens until swipeRefresh is set.
     */
    public void setRefreshing(final Boolean updating) {
        if (swipeRefresh != null) {
            if (updating) {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            } else {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }
    }

    // asks the user to clean up saved lessons when few free slots are left
    public void showCleanUpDialog(String message) {
        // The negative button opens the help chapter on cleaning up lessons, and the positive one
        // only closes the dialog. The dialog must be shown on the UI thread, which is why
        // DownloadLessonsTask posts it with runOnUiThread.
        Log.d("NLV", logTag + "showLessonCleanUpDialog : Prompting user to clean up");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.lessonsT12S1a));
        builder.setMessage(message);
        builder.setNegativeButton(
                R.string.lessonsT12S2,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent selectedIntent = new Intent(getActivity().getBaseContext(), NLVABar_Help.class);
                        Bundle b = new Bundle();
                        b.putSerializable("help_chapter", Screen.HELP_MYLESSONS_CLEAN_UP);

                        selectedIntent.putExtras(b);
                        startActivity(selectedIntent);
                        dialog.cancel();
                    }
                }
        );
        builder.setPositiveButton(
                R.string.lessonsT12S3,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * LESSON LIST - LIST VIEW INITIALIZATION AND PREPARATION
     */
    public void initList() {
        // Requires rootView to contain the recycler view. It creates the layout manager and an
        // adapter over an empty list, which FetchListTask later fills through replaceLessons. The
        // adapter implements ItemTouchAdapter with onItemDismiss and onItemMove and is handed to
        // the touch helper's callback.
        Log.v("NLV", logTag + "lssnInitListAndAdapter");
        layoutManager = new LinearLayoutManager(getActivity());
        ArrayList<info.quavifen.bvs.Lesson> myDataset = new ArrayList<info.quavifen.bvs.Lesson>();
        adapter = new LessonAdapter(myDataset);

        RecyclerView myRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // A fixed size lets the RecyclerView skip re-measuring itself when its items change.
        myRecycler.setHasFixedSize(true);

        // item changes animations using default animator
        myRecycler.setItemAnimator(new DefaultItemAnimator());
        myRecycler.setAdapter(adapter);

        myRecycler.setLayoutManager(layoutManager);
        // Add space at the bottom of the each recyclerView item.
        myRecycler.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.list_divider_vertical_space)));

        // A second decoration draws a divider below each row, in the space added by
        // SpacingDecoration.
        myRecycler.addItemDecoration(new FragmentLessons.DividerDecoration(getActivity(), R.drawable.divider));

        info.quavifen.bvs.common.ui.ItemTouchHelperCallback myCB = new info.quavifen.bvs.common.ui.ItemTouchHelperCallback(adapter);

        android.support.v7.widget.helper.ItemTouchHelper itemTouchHelperM = new android.support.v7.widget.helper.ItemTouchHelper(myCB);
        itemTouchHelperM.attachToRecyclerView(myRecycler);

    }

    /**
     * Adapter for Lesson list
     */

    public class LessonAdapter extends RecyclerView.Adapter<FragmentLessons.LessonViewHolder> implements info.quavifen.bvs.common.ui.ItemTouchAdapter {

        /**
         * The list the RecyclerView shows. Deletions, drag moves and context actions change it in
         * place, and the fragment reads it through adapter.lessons.
         */
        public ArrayList<info.quavifen.bvs.Lesson> lessons;
        /**
         * Index of the row flagged isDisplayed; it starts at 0 before any row exists.
         */
        private int displayedPosition;

        public LessonAdapter(ArrayList<info.quavifen.bvs.Lesson> newDataset) {
            lessons = newDataset;
            displayedPosition = 0;
        }

        /**
         * Used when a new list has to be populated on a background thread
         */
        public void replaceLessons(ArrayList<info.quavifen.bvs.Lesson> newDataset) {
            // An existing list is cleared and refilled rather than replaced, so code holding
            // adapter.lessons keeps the same object. addAll copies the references, so the caller
            // may keep its own list.
            if (lessons != null) {
                lessons.clear();
                lessons.addAll(newDataset);
            } else {
                lessons = newDataset;
            }
            notifyDataSetChanged();
        }

        /**
         * Marks the row at the given position as the displayed one and unmarks the previous one
         */
        public void setDisplayedPosition(int newLessonPosition) {
            // When the position changes and the previous index still exists, clears isDisplayed on
            // the previous row. It then sets the flag on the new row unless the new position is -1
            // or past the end. Moving from 2 to 5 in a 6-row list clears row 2 and marks row 5;
            // passing -1 only clears row 2.
            Log.v("NLV", logTag + "setDisplayedPosition #" + newLessonPosition);
            if (newLessonPosition != displayedPosition && lessons.size() > displayedPosition && lessons.size() > 0) {
                info.quavifen.bvs.Lesson oneLesson = lessons.get(displayedPosition);
                oneLesson.isDisplayed = false;
                lessons.set(displayedPosition, oneLesson);
                adapter.notifyItemChanged(displayedPosition);
                notifyItemChanged(newLessonPosition);
            }
            if (lessons.size() > newLessonPosition && newLessonPosition != -1) {
                displayedPosition = newLessonPosition;
                info.quavifen.bvs.Lesson oneLesson = lessons.get(displayedPosition);
                oneLesson.isDisplayed = true;
                lessons.set(displayedPosition, oneLesson);
                adapter.notifyItemChanged(displayedPosition);
                notifyItemChanged(newLessonPosition);
            }
        }

        /**
         * Flips the row's isSelected flag and finishes the action mode once no row in the list is
         * selected, so the contextual bar stays only while something is picked.
         */
        public void toggleSelection(int selectedPosition) {
            Log.v("NLV", logTag + "setSelectedPosition #" + selectedPosition);
            //set this row as selected for the CAB - context action bar
            info.quavifen.bvs.Lesson oneLesson = adapter.lessons.get(selectedPosition);
            oneLesson.isSelected = !oneLesson.isSelected; // toggle value
            adapter.lessons.set(selectedPosition, oneLesson);
            notifyItemChanged(selectedPosition);
            //dismiss ActionBar unless there are any selected rows
            Boolean thereAreSelectedRows = false;
            for (info.quavifen.bvs.Lesson onePendingLesson : adapter.lessons) {
                thereAreSelectedRows = thereAreSelectedRows || onePendingLesson.isSelected;
            }
            if (!thereAreSelectedRows) {
                dismissActionMode();
            }
        }

        @Override
        public int getItemViewType(int rvIndex) {
            // Buttons and warnings use their own type code. Every row from the database uses the
            // LESSON_PRIVATE code, and web lessons or channels owned by the user map to the
            // private code of their kind. Types not covered by these cases return 0.
            // onCreateViewHolder chooses a layout from this value.
            info.quavifen.bvs.Lesson rvLesson = lessons.get(rvIndex);
            Log.v("NLV", logTag + "getItemViewType #" + rvIndex + " lssn.source=" + rvLesson.dataSource);
            if (rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON
                    || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION
                    || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_BACK
                    || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_DO_NOTHING
                    || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.WARNING) {
                return rvLesson.lessonType.getCode();
            } else if (rvLesson.dataSource == info.quavifen.bvs.Lesson.DataSource.DB) {
                return info.quavifen.bvs.Lesson.LessonType.LESSON_PRIVATE.getCode();
            } else if (rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON ||
                    rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_DWNLDD ||
                    rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD) {
                return (rvLesson.ownerUserId == NLV.activationUserId ? info.quavifen.bvs.Lesson.LessonType.LESSON_PRIVATE : rvLesson.lessonType).getCode();

            } else if (rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD || rvLesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_CHNGD) {
                return (rvLesson.ownerUserId == NLV.activationUserId ? info.quavifen.bvs.Lesson.LessonType.CHANNEL_PRIVATE : rvLesson.lessonType).getCode();
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return adapter.lessons.size();
        }

        /**
         * listener for the swipe action that deletes a row
         */
        @Override
        public void onItemDismiss(int position) {
            // A swipe starts its own undo batch by clearing the undo buffers, then deletes the
            // swiped row the same way the context action does.
            Log.v("NLV", logTag + "onItemDismiss #" + position + " size=" + adapter.lessons.size());
            info.quavifen.bvs.Lesson rvLesson = adapter.lessons.get(position);
            undoDictionaryIds = ""; //reset
            undoSessionIds = "";
            undoWebRequest = "";

            deleteLesson(rvLesson);
        }

        /**
         * listener for re-arranging items on the lesson list with drag & drop action
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Removing first and then inserting at the target index keeps the list in the order
            // the drag shows: moving from 1 to 3 in [a,b,c,d] gives [a,c,d,b].
            info.quavifen.bvs.Lesson movedLesson = adapter.lessons.remove(fromPosition);
            adapter.lessons.add(toPosition, movedLesson);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Creates the holder for a row; the layout depends on the view type.
         */
        @Override
        public FragmentLessons.LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Plain BUTTON rows get the generic two-line layout, the other button kinds and
            // warnings get the action layout, and every other code, 0 included, gets the full
            // lesson layout.
            if (viewType == info.quavifen.bvs.Lesson.LessonType.BUTTON.getCode()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_w_icon_2line, parent, false);
                return new FragmentLessons.LessonViewHolder(view);
            }
            if (viewType == info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION.getCode() || viewType == info.quavifen.bvs.Lesson.LessonType.BUTTON_BACK.getCode() || viewType == info.quavifen.bvs.Lesson.LessonType.BUTTON_DO_NOTHING.getCode() || viewType == info.quavifen.bvs.Lesson.LessonType.WARNING.getCode()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ld_list_item_lessons_action, parent, false);
                return new FragmentLessons.LessonViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ld_list_item_lessons, parent, false);
            return new FragmentLessons.LessonViewHolder(view);
        }

        /**
         * Displays the lesson at the given position in the holder.
         */
        @Override
        public void onBindViewHolder(FragmentLessons.LessonViewHolder holder, int position) {
            // Binding dispatches on the type's group, so all LESSON variants share one binder and
            // all CHANNEL variants another. A null type leaves the recycled view as it was.
            info.quavifen.bvs.Lesson lesson = lessons.get(position);
            holder.setLesson(lesson);
            if (lesson.lessonType != null) {
                if (lesson.lessonType.getGroup() == info.quavifen.bvs.Lesson.LessonType.LESSON.getCode()) {
                    Log.v("NLV", logTag + "onBindViewHolder #Lesson #" + position);
                    bindLessonRow(holder);
                } else if (lesson.lessonType.getGroup() == info.quavifen.bvs.Lesson.LessonType.CHANNEL.getCode()) {
                    Log.v("NLV", logTag + "onBindViewHolder #Chanel #" + position);
                    bindChannelRow(holder);
                } else if (lesson.lessonType.getGroup() == info.quavifen.bvs.Lesson.LessonType.BUTTON.getCode()) {
                    Log.v("NLV", logTag + "onBindViewHolder #C #" + position);
                    bindButtonRow(holder);
                } else if (lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.WARNING || lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.ERROR) {
                    Log.v("NLV", logTag + "onBindViewHolder #D #" + position);
                    bindWarningRow(holder);
                }
            }
        }

        /**
         * Fills the statistics line with the word count, downloads and level, hides the votes
         * pair, and applies the shared title and description parts. While the row is selected the
         * avatar shows the selection marker. Otherwise green means downloaded, red means a newer
         * web version, and blue anything else, each in an own or shared variant chosen by
         * ownerUserId.
         */
        private void bindLessonRow(FragmentLessons.LessonViewHolder holder) {
            ((TextView) holder.itemView.findViewById(R.id.textViewLR1)).setText(getResources().getString(R.string.lessonsS01b, holder.lesson.wordCountText));

            ((TextView) holder.itemView.findViewById(R.id.textViewLR2)).setText(getResources().getString(R.string.lessonsS02, holder.lesson.votes));
            ((TextView) holder.itemView.findViewById(R.id.textViewLR3)).setText(getResources().getString(R.string.lessonsS03, holder.lesson.downloadCount));
            ((TextView) holder.itemView.findViewById(R.id.textViewLR4)).setText(holder.lesson.lessonLevelString);

            ((TextView) holder.itemView.findViewById(R.id.lineItemLessonDelete)).setText(getResources().getString(R.string.lessonsT12S13e));

            holder.itemView.findViewById(R.id.textViewLR1).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.imageViewLR1).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.textViewLR2).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.imageViewLR2).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.textViewLR3).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.imageViewLR3).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.textViewLR4).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.imageViewLR4).setVisibility(View.VISIBLE);

            bindRowCommon(holder);

            ImageView sIcon = ((ImageView) holder.itemView.findViewById(R.id.imageViewAvatarLesson));
            if (holder.lesson.isSelected) {
                sIcon.setImageResource(R.drawable.ic_avatar_selected);
            } else {
                if (holder.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_DWNLDD) {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_lesson_green : R.drawable.ic_lesson_green_shared);
                } else if (holder.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD) {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_lesson_red : R.drawable.ic_lesson_red_shared);
                } else {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_lesson_blue : R.drawable.ic_lesson_blue_shared);
                }
            }
        }

        /**
         * Channel rows show only the word count. The other three statistic pairs are hidden
         * because lesson and channel rows share one layout, and a recycled holder may still show
         * them.
         */
        private void bindChannelRow(FragmentLessons.LessonViewHolder holder) {
            ((TextView) holder.itemView.findViewById(R.id.textViewLR1)).setText(getResources().getString(R.string.lessonsS01a, holder.lesson.wordCountText));
            bindRowCommon(holder);
            ((TextView) holder.itemView.findViewById(R.id.lineItemLessonDelete)).setText(getResources().getString(R.string.lessonsT12S15e));

            holder.itemView.findViewById(R.id.textViewLR1).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.imageViewLR1).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.textViewLR2).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.imageViewLR2).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.textViewLR3).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.imageViewLR3).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.textViewLR4).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.imageViewLR4).setVisibility(View.GONE);
            ImageView sIcon = ((ImageView) holder.itemView.findViewById(R.id.imageViewAvatarLesson));
            if (holder.lesson.isSelected) {
                sIcon.setImageResource(R.drawable.ic_avatar_selected);
            } else {
                if (holder.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD) {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_folder_green : R.drawable.ic_folder_green_shared);
                } else if (holder.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.CHANNEL_CHNGD) {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_folder_red : R.drawable.ic_folder_red_shared);
                } else {
                    sIcon.setImageResource(holder.lesson.ownerUserId == NLV.activationUserId ? R.drawable.ic_folder_blue : R.drawable.ic_folder_blue_shared);
                }

            }
        }

        /**
         * Buttons use the generic layout ids; the icon is set only when the inflated layout
         * contains that view.
         */
        private void bindButtonRow(FragmentLessons.LessonViewHolder holder) {
            ((TextView) holder.itemView.findViewById(R.id.textViewGenericLineItemHeader)).setText(holder.lesson.lessonName);
            ((TextView) holder.itemView.findViewById(R.id.textViewGenericLineItemText)).setText(holder.lesson.lessonDescription);
            ImageView sIcon = ((ImageView) holder.itemView.findViewById(R.id.imageViewCustomLineItem2ln));
            if (sIcon != null) {
                sIcon.setImageResource(holder.lesson.iconResId);
            }
        }

        /**
         * Uses the same fields as a button row; rows of type ERROR are bound here too.
         */
        private void bindWarningRow(FragmentLessons.LessonViewHolder holder) {
            ((TextView) holder.itemView.findViewById(R.id.textViewGenericLineItemHeader)).setText(holder.lesson.lessonName);
            ((TextView) holder.itemView.findViewById(R.id.textViewGenericLineItemText)).setText(holder.lesson.lessonDescription);
            ImageView sIcon = ((ImageView) holder.itemView.findViewById(R.id.imageViewCustomLineItem2ln));
            if (sIcon != null) {
                sIcon.setImageResource(holder.lesson.iconResId);
            }
        }

        /**
         * Parts shared by lesson and channel rows
         */
        private void bindRowCommon(FragmentLessons.LessonViewHolder holder) {
            // A recycled holder may still be shifted or hidden by an earlier swipe, so visibility
            // and X offset are reset before binding.
            holder.foregroundView.setVisibility(View.VISIBLE);
            holder.foregroundView.setX(0.0f);// reset the swipe offset
            ((TextView) holder.itemView.findViewById(R.id.lineItemLessonTitle)).setText(holder.lesson.lessonName);
            TextView sDescr = ((TextView) holder.itemView.findViewById(R.id.lineItemLessonDescription));
            // selected records ownership of the row; the contextual-bar selection is the lesson's
            // isSelected flag.
            holder.selected = (holder.lesson.ownerUserId == NLV.activationUserId);
            if (holder.lesson.lessonDescription.isEmpty()) {
                sDescr.setVisibility(View.GONE);
            } else {
                sDescr.setVisibility(View.VISIBLE);
                sDescr.setText(holder.lesson.lessonDescription);
            }
            // Light gray marks the contextual-bar selection, and the gray handle marks the row
            // currently displayed.
            if (holder.lesson.isSelected) {
                holder.foregroundView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.foregroundView.setBackgroundColor(Color.WHITE);
            }
            if (holder.lesson.isDisplayed) {
                holder.itemView.findViewById(R.id.cvHandle).setBackgroundColor(Color.GRAY);
            } else {
                holder.itemView.findViewById(R.id.cvHandle).setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnLessonSelectedListener; otherwise attaching fails with
        // a ClassCastException that names the context.
        try {
            listener = (FragmentLessons.OnLessonSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLessonSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", logTag + "Activity is in the onSaveInstanceState() event");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("NLV", logTag + "onOptionsItemSelected");
        // The undo menu item runs undoDbDelete. Help is consumed without further action, and all
        // other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.menuUndoDeleteLessons:
                undoDbDelete();
                return true;
            case R.id.menuHelp:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //On each creation of the options menu, the undo button is hidden.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v("NLV", logTag + "onCreateOptionsMenu");
        // The menu reference is kept for the delete and undo methods, which look up the undo item
        // in it, so those methods need this one to have run first.
        this.menu = menu;
        MenuItem undoMenuItem = this.menu.findItem(R.id.menuUndoDeleteLessons);
        if (undoMenuItem != null) {
            undoMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logTag + "Activity is in the onDestroy() event");
        // Cancelling the running tasks keeps their onPostExecute from running after the fragment
        // is destroyed; FetchListTask also checks isCancelled and isAdded itself.
        if (fetchListTask != null) {
            fetchListTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // reset the private Fragment field "mChildFragmentManager" by reflection
        try {
            // Sets the support Fragment's private mChildFragmentManager field to null by
            // reflection when the fragment detaches; a missing field or denied access is rethrown
            // as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Downloads lessons and saves them into free session slots
     */
    class DownloadLessonsTask extends FetchDetailsTask {
        public DownloadLessonsTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download and starts the swipe spinner.
            Log.d("NLV", logTag + "onPreExecute");
            setRefreshing(true);
        }

        @Override
        protected info.quavifen.bvs.Lesson fetchDetails(Boolean... showProgress) {
            // Overrides the parent's loop so that it also saves. Each id is resolved by
            // fetchLessonFromWebOrDb with the download counter raised. Only WEB-sourced results,
            // meaning lessons not yet saved or saved in an older version, become displayedLesson
            // and go through saveDisplayedLesson. A result that already comes from the database is
            // left as it is. The last processed lesson is returned, or null for an empty id list.
            Log.d("NLV", logTag + "wsDownloadLessonsTask Downloading (all) Lessons");
            info.quavifen.bvs.Lesson lesson1 = null;
            long saveLessonID;
            for (long webID : lessonIds) {
                lesson1 = fetchLessonFromWebOrDb(webID, true);
                if (lesson1.dataSource == info.quavifen.bvs.Lesson.DataSource.WEB) {
                    setDisplayedLesson(lesson1);
                    saveLessonID = saveDisplayedLesson();
                    if (saveLessonID != -1) {
                        if (saveLessonID > 60) { // few free slots left
                            getActivity().runOnUiThread(new Runnable() { // a dialog must be shown on the UI thread
                                @Override
                                public void run() {
                                    showCleanUpDialog(getResources().getString(R.string.lessonsT12S1b));
                                }
                            });
                        }
                    }
                    // The lesson is now stored in the database
                    displayedLesson.dataSource = info.quavifen.bvs.Lesson.DataSource.DB;
                    // The displayed lesson now refers to the saved row, so later actions read it
                    // as a database lesson.
                    displayedLesson.sessionId = saveLessonID;
                }
            }
            return lesson1;
        }

        @Override
        protected void onDetailsLoaded(info.quavifen.bvs.Lesson lesson) {
            // Runs on the UI thread after all downloads. It asks the listener for the device list,
            // hands over the last lesson and shows a toast with the number of requested ids, which
            // also counts ids that were already up to date.
            Log.d("NLV", logTag + "onPostExecute");
            try {
                if ("release".equals("debug")) {
                    Thread.sleep(2000);
                    Toast.makeText(NLV.getAppContext(), "DEBUG - sleeping 2 secs", Toast.LENGTH_SHORT).show();
                }
                listener.onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB, null, null);
                listener.onLessonLoaded(lesson);
                Toast.makeText(NLV.getAppContext(), getResources().getString(R.string.lessonsS11, lessonIds.size()), Toast.LENGTH_SHORT).show();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // AsyncTask to load the lesson list from the web in the background
    class FetchListTask extends AsyncTask<Long, String, Long> {
        /**
         * Rows are collected on the worker thread; this task changes the visible list only in
         * onPostExecute.
         */
        private ArrayList<info.quavifen.bvs.Lesson> rows;
        /**
         * 0 for the top-level list; otherwise the web channel whose lessons are listed.
         */
        private long channelId;
        /**
         * Scope-switch button chosen while the request is built; onPostExecute appends it to the
         * top-level list.
         */
        private info.quavifen.bvs.Lesson footerRow;
        /**
         * Web id of the lesson displayed when the task started; the matching row becomes the new
         * displayed lesson.
         */
        private long focusLessonId;

        @Override
        protected void onPreExecute() {
            Log.d("NLV", logTag + "onPreExecute");
            rows = new ArrayList<>();
        }

        // Main lessons list fetch method
        @Override
        protected Long doInBackground(Long... vChannelId) {
            // No argument means the top-level list. The focus id is read before setDisplayedLesson
            // replaces displayedLesson with the list's focused or first lesson, which is null when
            // the request or the parsing failed.
            channelId = (vChannelId.length == 0) ? 0 : vChannelId[0];
            focusLessonId = (displayedLesson != null) ? displayedLesson.webLessonId : 0;
            setDisplayedLesson(fetchLessonList());
            return null;
        }

        /**
         * Returns the web ids of all saved lessons with a leading comma, such as ",12,34", or an
         * empty string; fetchLessonList sends the value as dwldLssnIDs.
         */
        private String collectWebIds() {

            String mListLocalWebIDs = "";
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                Cursor cLessonSD = db.query(
                        "session",//table
                        new String[]{
                                "lesson_webid"
                        },
                        "createDate IS NOT NULL AND _id BETWEEN 20 AND 70",//where
                        null,//where params
                        null,//groups
                        null,//having
                        null,//order by
                        null//limit
                );
                if (cLessonSD != null) {
                    if (cLessonSD.moveToFirst()) {
                        do {
                            mListLocalWebIDs = mListLocalWebIDs + "," + cLessonSD.getInt(0);
                        } while (cLessonSD.moveToNext());
                    }
                    cLessonSD.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            return mListLocalWebIDs;
        }

        /**
         * Builds the catalog request from the channel, search, scope and filter preferences,
         * fetches and parses the XML, and turns channel and lesson elements into rows. A failed
         * fetch leaves doc null, so no rows are added and null is returned. At most 100 lesson
         * elements are read. The returned lesson is the one whose web id equals the focus id, or
         * else the first lesson row.
         */
        private info.quavifen.bvs.Lesson fetchLessonList() {
            final String URL_ROOT = "act=ctlg";
            String webLessonListRequest = "";
            info.quavifen.bvs.Lesson lssn;
            Boolean bFILTERset;
            info.quavifen.bvs.Lesson firstLesson = null;
            String myOptionsStudentLevels[] = NLV.getAppContext().getResources().getStringArray(R.array.optionsStudentLevels);
            Log.d("NLV", logTag + "fetchLessonListFromWeb searchString=" + searchString + " channelID=" + channelId);
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

            if (channelId == 0) {
                webLessonListRequest = URL_ROOT;
            } else {
                webLessonListRequest = URL_ROOT + "&chnl=" + channelId;
            }

            bFILTERset = appPrefs.getBoolean("lessons_filter_set", false);
            // The keyword and the field switches are sent only when the filter preference is on,
            // the same rule buildQueryClause applies locally; the numeric filters below are sent
            // in any case.
            if (bFILTERset) {
                //1 SEARCH TERM
                if (searchString != null && !searchString.equals("")) {
                    // The keyword is added unchanged; the URI constructor below quotes characters
                    // that are illegal in a query.
                    webLessonListRequest = webLessonListRequest + "&kwrd=" + searchString;
                    webLessonListRequest = webLessonListRequest + "&in_lssn_nm=" + appPrefs.getBoolean("lessons_search_in_lesson_name", true);
                    webLessonListRequest = webLessonListRequest + "&in_lssn_dscr=" + appPrefs.getBoolean("lessons_search_in_lesson_descr", true);
                    webLessonListRequest = webLessonListRequest + "&in_lssn_cntnt=" + appPrefs.getBoolean("lessons_search_in_lesson_content", true);
                    webLessonListRequest = webLessonListRequest + "&in_chnnl_nm=" + appPrefs.getBoolean("lessons_search_in_channel", true);
                    webLessonListRequest = webLessonListRequest + "&in_tgs=" + appPrefs.getBoolean("lessons_search_in_tags", true);
                    webLessonListRequest = webLessonListRequest + "&in_bk=" + appPrefs.getBoolean("lessons_search_in_book", true);
                }
            }

            if (appPrefs.getBoolean("lessons_private_only", false)) {//private scope, footer leads to the public list
                webLessonListRequest = webLessonListRequest + "&scp=prvt" + "&userID=" + NLV.activationUserId;
                footerRow = createPublicChannelsButton();
            } else {
                webLessonListRequest = webLessonListRequest + "&scp=pblc" + "&userID=" + NLV.activationUserId;
                footerRow = createPrivateChannelsButton();
            }

            String mListLocalWebIDs = collectWebIds();
            webLessonListRequest = webLessonListRequest + "&dwldLssnIDs=" + mListLocalWebIDs;

            webLessonListRequest = webLessonListRequest + "&lessons_filter_words_from=" + appPrefs.getInt("lessons_filter_words_from", 0);
            webLessonListRequest = webLessonListRequest + "&lessons_filter_words_to=" + appPrefs.getInt("lessons_filter_words_to", 0);
            webLessonListRequest = webLessonListRequest + "&lessons_filter_level_from=" + appPrefs.getInt("lessons_filter_level_from", 0);
            webLessonListRequest = webLessonListRequest + "&lessons_filter_level_to=" + appPrefs.getInt("lessons_filter_level_to", 0);
            webLessonListRequest = webLessonListRequest + "&lessons_filter_sortby=" + Integer.parseInt(appPrefs.getString("lessons_filter_sortby", "0"));
            Log.v("NLV", logTag + "fetchLessonListFromWeb URI : " + webLessonListRequest);
            WebClient wsClient = new WebClient();
            Document doc = null;
            try {
                URI lessonListWebRequest = new URI("https", NLV.serverHost, "/bvsc_webservice.php", webLessonListRequest, null);
                // WebClient fetches and parses the XML; any failure is only reported and leaves
                // doc null.
                doc = wsClient.parseXml(wsClient.fetchUrl(lessonListWebRequest.toASCIIString()));
            } catch (Exception e) {
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
            if (doc != null) {
                // A placeholder row reserves position 0 for the channel's download-all row, which
                // replaces it once the lesson ids are collected.
                if (channelId != 0) {
                    rows.add(createDownloadAllRow());
                }
                // Receiving DATA: channels
                NodeList lsCHNLS = doc.getElementsByTagName("channel");
                Element channel;
                for (int myFindCHNL = 0; myFindCHNL < lsCHNLS.getLength(); myFindCHNL++) {
                    lssn = new info.quavifen.bvs.Lesson();
                    channel = (Element) lsCHNLS.item(myFindCHNL);
                    lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.CHANNEL;
                    lssn.dataSource = info.quavifen.bvs.Lesson.DataSource.WEB;
                    lssn.webChannelId = wsClient.getIntValue(channel, "channelID");
                    lssn.lessonName = wsClient.getValue(channel, "lesson_name");
                    lssn.lessonDescription = wsClient.getValue(channel, "lesson_description");
                    lssn.wordCountText = wsClient.getValue(channel, "lesson_word_count");
                    lssn.ownerUserId = wsClient.getIntValue(channel, "userID");
                    // Channels flagged as downloaded become CHANNEL_DWLDD and get the green folder
                    // icon.
                    if (wsClient.getValue(channel, "isDownloadedToDevice").equals("1")) {
                        lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.CHANNEL_DWLDD;
                    } else {
                        lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.CHANNEL;
                    }
                    rows.add(lssn);
                }

                // Receiving DATA: lessons
                String levelText;
                NodeList lsLSSNS = doc.getElementsByTagName("lesson");
                Element eLesson;
                // Lesson elements beyond the first 100 are skipped.
                int listLimit = Math.min(lsLSSNS.getLength(), 100);
                SQLiteDatabase db = null;
                Cursor cLessonSD;
                String myLocalWebIDs = "";
                int myFindLSSN = 0;
                try {
                    db = DatabaseManager.getInstance().openDatabase();
                    // A single select string that holds three expressions gives a cursor with
                    // lesson_webid at column 0 and lesson_version at column 2, the layout
                    // findSyncVersion reads. The query covers all slots, soft-deleted ones
                    // included.
                    cLessonSD = db.query(
                            "session",//table
                            new String[]{//select
                                    "lesson_webid, (strftime('%s', synchronizationDate) * 1000) AS synchronizationDateMillis, lesson_version"
                            },
                            BaseColumns._ID + " BETWEEN 20 AND 70",//where
                            null,//where params
                            null,//groups
                            null,//having
                            null,//order by
                            null//limit
                    );
                    for (; myFindLSSN < listLimit; myFindLSSN++) {
                        lssn = new info.quavifen.bvs.Lesson();
                        eLesson = (Element) lsLSSNS.item(myFindLSSN);
                        lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON;
                        lssn.dataSource = info.quavifen.bvs.Lesson.DataSource.WEB;
                        lssn.lessonName = wsClient.getValue(eLesson, "lesson_name");
                        lssn.channelName = wsClient.getValue(eLesson, "lesson_channel_name");
                        lssn.webChannelId = wsClient.getIntValue(eLesson, "channelID");
                        lssn.webLessonId = wsClient.getIntValue(eLesson, "lessonID");
                        lssn.sessionId = 0;
                        lssn.votes = wsClient.getIntValue(eLesson, "lesson_votes");
                        lssn.downloadCount = wsClient.getIntValue(eLesson, "lesson_downloads");

                        lssn.lessonDescription = wsClient.getValue(eLesson, "lesson_description");
                        lssn.wordCountText = wsClient.getValue(eLesson, "lesson_word_count");
                        lssn.ownerUserId = wsClient.getIntValue(eLesson, "userID");
                        lssn.webVersion = wsClient.getIntValue(eLesson, "lesson_version");
                        lssn.minutesSinceUpdate = wsClient.getIntValue(eLesson, "lastUpdateMinsAgo");
                        levelText = wsClient.getValue(eLesson, "lesson_level");

                        lssn.level = wsClient.getIntValue(eLesson, "lesson_level");
                        if (!levelText.equals("")) {
                            // The web level is halved into a label index and clamped to 1 to 5: 7
                            // gives (7+1)/2 = 4, 10 gives 5, and 0 gives 0, which is raised to 1.
                            int mLessonLevel = (Integer.parseInt(levelText) + 1) / 2;
                            if (mLessonLevel > 5) {
                                mLessonLevel = 5;
                            }
                            if (mLessonLevel < 1) {
                                mLessonLevel = 1;
                            }
                            lssn.lessonLevelString = myOptionsStudentLevels[mLessonLevel];
                        } else {
                            lssn.lessonLevelString = "";
                        }

                        if (wsClient.getValue(eLesson, "isDownloadedToDevice").equals("1")) {
                            // A lesson the server flags as downloaded is marked changed when its
                            // web version is positive and higher than the saved one. Web 3 and
                            // saved 2 gives LESSON_CHNGD, and web 3 and saved 3 gives
                            // LESSON_DWNLDD. A flagged lesson missing from the cursor is compared
                            // against 0.
                            if (lssn.webVersion > 0 && lssn.webVersion > findSyncVersion(lssn.webLessonId, cLessonSD)) {
                                lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD; //newer version on the web than on the device
                            } else {
                                lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON_DWNLDD;
                            }
                        } else {
                            lssn.lessonType = info.quavifen.bvs.Lesson.LessonType.LESSON;
                        }
                        // Collects the listed web ids, each with a leading comma, for the
                        // channel's download-all row.
                        myLocalWebIDs = myLocalWebIDs + "," + wsClient.getValue(eLesson, "lessonID");
                        rows.add(lssn);

                        if (firstLesson == null || lssn.webLessonId == focusLessonId) {
                            firstLesson = lssn;
                        }
                    }
                    Log.v("NLV", logTag + "fetchLessonListFromWeb : cLessonSD closing cursor");
                    cLessonSD.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }

                // The leading comma is cut, so ids 12 and 34 give "12,34"; rows.set(0, ...)
                // depends on the placeholder added above.
                if (channelId != 0) {
                    String concatenatedIDs = "";
                    if (!myLocalWebIDs.equals("")) {
                        concatenatedIDs = myLocalWebIDs.substring(1);
                    }
                    rows.set(0, createDownloadChannelRow((int) channelId, concatenatedIDs));
                }

                // myFindLSSN equals 100 only when the loop reached the cap without an exception,
                // which needs at least 100 lessons in the response; a warning row is then
                // appended.
                if (myFindLSSN == 100) {
                    rows.add(createWebWarningRow());
                }
                Log.v("NLV", logTag + "fetchLessonListFromWeb:doInBackground finished");
            }

            return firstLesson;
        }

        @Override
        protected void onPostExecute(Long id) {
            Log.d("NLV", logTag + "fetchLessonListFromWeb:onPostExecute");

            // Results are applied only when the task was not cancelled and the fragment is still
            // added, because the rows go to the fragment's adapter and listener.
            if (!isCancelled() && isAdded()) {
                // An empty list, for example after a failed request, gets the no-results row. A
                // successful channel request always holds the download-all row, so a channel list
                // reaches this branch only after a failure.
                if (rows.size() == 0 ) {
                    rows.add(createNoResultsRow());
                }
                // The top-level list ends with the device-lessons button and the scope switch; a
                // channel list ends with a back row.
                if (channelId == 0) {
                    rows.add(createLocalLessonsButton());
                    rows.add(footerRow);
                } else {
                    rows.add(createBackRow());
                }
                adapter.replaceLessons(rows);

                notifyListChanged();
                swipeRefresh.setRefreshing(false);
                listener.onLessonLoaded(displayedLesson);
            }
        }
    }

    /**
     * Reports the download of a lesson to the web service
     */
    class EnrollLessonTask extends AsyncTask<Long, String, Boolean> {

        @Override
        protected Boolean doInBackground(Long... ids) {
            return enrollLesson(ids);
        }

        /**
         * ids[0] is the user id and ids[1] the web lesson id, as passed by saveDisplayedLesson.
         */
        protected Boolean enrollLesson(Long... ids) {
            final String WS_LSSN_DWNLD = "act=dwnldlssn";
            ConnectivityManager cm = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (NLV.isNetworkConnected(cm)) {
                //SEND the download record, the answer is not evaluated
                try {
                    NLV.fetchUrlContent("https://" + NLV.serverHost + "/bvsc_webservice.php?" + WS_LSSN_DWNLD + "&userID=" + ids[0] + "&lessonID=" + ids[1]).equals("OK");
                } catch (Exception e) {
                    e.printStackTrace();
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            Log.d("NLV", logTag + "onPostExecute");
        }
    }

    /**
     * Fetches the web copy of one lesson without counting a download, then shows the sync button
     * when the web version differs from displayedLesson.dbVersion for the same web id.
     */
    class CheckVersionTask extends AsyncTask<Long, String, Lesson> {
        @Override
        protected Lesson doInBackground(Long... ids) {
            return fetchLessonVersion(ids);
        }

        protected Lesson fetchLessonVersion(Long... ids) {
            Log.d("NLV", logTag + "wsCheckLessonVersionTask Downloading (all) Lessons");
            return fetchLessonFromWeb(ids[0], false);
        }

        @Override
        protected void onPostExecute(Lesson lesson) {
            updateSyncButton(lesson);
        }

        protected void updateSyncButton(Lesson lesson) {
            Log.d("NLV", logTag + "wsCheckLessonVersionTask onPostExecute Lesson:" + lesson.lessonName + " > " + lesson.practiceIds);
            Button btnSync = (Button) rootView.findViewById(R.id.buttonLearnSynchronize);
            if (btnSync != null) {
                // Stored version 2 and web version 3 for the same web id makes the button visible;
                // equal versions, or a different lesson, hide it.
                btnSync.setVisibility((displayedLesson.dbVersion != lesson.webVersion && displayedLesson.webLessonId == lesson.webLessonId) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Base task that resolves a list of web lesson ids one after another with
     * fetchLessonFromWebOrDb and passes the last result to onDetailsLoaded. DownloadLessonsTask
     * overrides fetchDetails and onDetailsLoaded to add saving. Ids are added with addId or addIds
     * before execute, and the showProgress field is passed on as the increase-download-counter
     * flag.
     */
    class FetchDetailsTask extends AsyncTask<Boolean, String, Lesson> {

        private Boolean showProgress=false;

        public ArrayList<Long> lessonIds = new ArrayList<Long>(); //all the IDs of the lessons to fetch

        @Override
        protected Lesson doInBackground(Boolean... showProgress) {
            return fetchDetails(showProgress);
        }

        public void addId(Long lessonId) {
            lessonIds.add(lessonId);
        }

        /**
         * Each string must parse as a long: "12,34".split(",") gives 12 and 34, while an empty
         * entry throws NumberFormatException before the task starts.
         */
        public void addIds(String[] ids) {
            for (String id : ids) {
                lessonIds.add(Long.valueOf(Long.parseLong(id)));
            }
        }

        public void setShowProgress(Boolean showProgress) {
            this.showProgress = showProgress;
        }

        protected Lesson fetchDetails(Boolean... params) {
            Log.d("NLV", logTag + "wsFetchLessonDetailsTask Downloading (all) Lessons. listDownloadLessonIDs");

            Lesson lesson = null;
            for (long lessonID : lessonIds) {
                Log.v("NLV", logTag + "wsFetchLessonDetailsTask doInBackground #" + lessonID);
                lesson = fetchLessonFromWebOrDb(lessonID, showProgress);
            }
            return lesson;
        }

        @Override
        protected void onPostExecute(Lesson lesson) {
            onDetailsLoaded(lesson);
        }

        /**
         * Makes the last resolved lesson the displayed one and hands it to the listener on the UI
         * thread.
         */
        protected void onDetailsLoaded(Lesson lesson) {
            Log.d("NLV", logTag + "wsFetchLessonDetailsTask onPostExecute Lesson:" + lesson.lessonName + " > " + lesson.practiceIds);
            setDisplayedLesson(lesson);
            listener.onLessonLoaded(displayedLesson);
        }
    }

    /**
     * Posts a favourite vote for user ids[0] and lesson ids[1]. The result is an empty string when
     * offline, and only the answers "DUPLICATE" and "ERROR" produce a toast.
     */
    class VoteFavouriteTask extends AsyncTask<Long, String, String> {

        @Override
        protected String doInBackground(Long... ids) {
            return postVote(ids);
        }

        protected String postVote(Long... ids) {
            final String WS_LSSN_VOTEFOR = "act=vt";
            String voteResult = "";


            ConnectivityManager cm = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (NLV.isNetworkConnected(cm)) {
                // SEND the vote for the lesson
                try {
                    voteResult = NLV.fetchUrlContent("https://" + NLV.serverHost + "/bvsc_webservice.php?" + WS_LSSN_VOTEFOR + "&userID=" + ids[0] + "&lessonID=" + ids[1]);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
            return voteResult;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("NLV", logTag + "onPostExecute");
            showVoteResult(result);
        }

        protected void showVoteResult(String result) {
            if (result.equals("DUPLICATE")) {
                Toast.makeText(getActivity(), NLV.getAppContext().getResources().getString(R.string.lessonsT12S7), Toast.LENGTH_LONG).show();
            } else if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), NLV.getAppContext().getResources().getString(R.string.lessonsT12S8), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a delete or undo-delete request to the web service.
     */
    class UndoDeleteTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            Log.d("NLV", logTag + "onPreExecute");
        }

        @Override
        protected String doInBackground(String... webRequest) {
            // Returns the server's text. A null body becomes "ERROR", which showUndoResult
            // reports, while an exception leaves the empty string and shows no message.
            String response = "";
            WebClient wsClient = new WebClient();

            try {
                URI lessonWebRequest = new URI("https", NLV.serverHost, "/bvsc_webservice.php", webRequest[0], null);
                response = wsClient.fetchUrl(lessonWebRequest.toASCIIString());
                if (response == null) {
                    response = "ERROR";
                }
            } catch (Exception e) {
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            Log.d("NLV", logTag + "onPostExecute");
            showUndoResult(response);
        }

        protected void showUndoResult(final String response) {
            if (response.equals("ERROR")) {
                Toast.makeText(NLV.getAppContext(), getString(R.string.lessonsS14, response), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Holder of one row of the lesson list
     */
    public class LessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, info.quavifen.bvs.common.ui.ItemTouchViewHolder {

        /**
         * Holds the same view as RecyclerView.ViewHolder.itemView; the constructor sets it.
         */
        public final View itemView;
        /**
         * Row content that a swipe moves; null in layouts without it, in which case the whole item
         * receives the clicks.
         */
        public final View foregroundView;
        public final View statusImage;
        /**
         * Set by bindRowCommon to whether the current user owns the row.
         */
        public Boolean selected;
        /**
         * Replaced on every bind through setLesson, so the click handlers act on the lesson
         * currently shown.
         */
        private info.quavifen.bvs.Lesson lesson;

        public LessonViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            foregroundView = itemView.findViewById(R.id.frameLayoutItemForeground);
            statusImage = itemView.findViewById(R.id.imageViewWordStatus);
            if (foregroundView != null) {
                foregroundView.setOnClickListener(this);
                foregroundView.setOnLongClickListener(this);
                foregroundView.setLongClickable(true);
            } else {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                itemView.setLongClickable(true);
            }
            ImageView imageViewAvatarLesson = (ImageView) this.itemView.findViewById(R.id.imageViewAvatarLesson);
            if (imageViewAvatarLesson != null) {//the avatar is missing in button rows
                imageViewAvatarLesson.setOnClickListener(this);
            }
        }

        public void setLesson(info.quavifen.bvs.Lesson l) {
            this.lesson = l;
        }

        @Override
        public void onItemSelected() {
            Log.v("NLV", logTag + "onItemSelected #" + getAdapterPosition());
            // Drag highlighting skips button rows, and onItemClear makes the background
            // transparent again.
            if (this.lesson.lessonType.getGroup() != info.quavifen.bvs.Lesson.LessonType.BUTTON.getCode()) {
                itemView.setBackgroundColor(Color.LTGRAY);
            }
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }


        //a click on the avatar icon acts as a long click
        @Override
        public void onClick(View v) {
            Log.v("NLV", logTag + "onClick #" + getAdapterPosition() + " : " + this.lesson.lessonName);
            if (v.getId() == R.id.imageViewAvatarLesson) {
                //delegate to long click
                this.onLongClick(v);
            } else {
                // The row is marked as displayed before the click is handled, so the adapter's
                // highlight already matches when the listener reacts.
                int selectedItemPosition = getAdapterPosition();
                adapter.setDisplayedPosition(selectedItemPosition);
                handleRowClick(this.lesson);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Log.v("NLV", logTag + "onLongClick :#" + getAdapterPosition() + " : " + this.lesson.lessonName);
            // Action, back and do-nothing rows cannot be selected and return false; warning rows,
            // lessons and channels start the contextual bar and toggle their selection.
            if (this.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_ACTION || this.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_BACK || this.lesson.lessonType == info.quavifen.bvs.Lesson.LessonType.BUTTON_DO_NOTHING) {
                return false;
            } else {
                // The callback is rebuilt whenever no action mode is active. startActionMode runs
                // on every long press, and the toggle below finishes the mode once the last
                // selected row is cleared.
                if (actionMode == null) {
                    initActionMode();
                }
                actionMode = getActivity().startActionMode(actionModeCallback);//switches on the contextual action bar mode
                adapter.toggleSelection(getAdapterPosition());
                return true;
            }
        }

    }

    /**
     * Draws the given drawable as a divider below every visible child, starting at the child's
     * bottom margin, with the drawable's intrinsic height, across the list width inside its
     * padding. Drawing happens in onDrawOver, so the divider lies on top of the rows.
     */
    public class DividerDecoration extends RecyclerView.ItemDecoration {

        private final int[] attrs = new int[]{android.R.attr.listDivider};

        private Drawable divider;

        /**
         * Custom divider will be used
         */
        public DividerDecoration(Context context, int resId) {
            divider = android.support.v4.content.ContextCompat.getDrawable(context,resId);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Adds the given pixel spacing below every row; DividerDecoration draws into that area.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpacingDecoration(int mSpacing) {
            spacing = mSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;
        }
    }

    /**
     * Dismiss the contextual action bar
     */
    public void dismissActionMode() {
        // Finishing the mode triggers onDestroyActionMode, which clears actionMode; nothing
        // happens when no mode is active.
        Log.v("NLV", logTag + "lssnDismissContextualActionBar mActionMode=" + actionMode);
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Context menu settings
     */
    public void initActionMode() {
        // Creates the callback for the contextual bar. It inflates the lesson action menu and
        // hides download when the first row comes from the database, as in the device list. A
        // tapped item runs handleContextAction and closes the bar, and actionMode is cleared when
        // the bar goes away.
        Log.v("NLV", logTag + "lssnInitContextualActionBar");
        actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.ab_cmenu_lessons, menu);
                //local lessons cannot be downloaded
                if (adapter.lessons.size() > 0 && adapter.lessons.get(0).dataSource == info.quavifen.bvs.Lesson.DataSource.DB) {
                    menu.findItem(R.id.abcmenuDownload).setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                handleContextAction(menuItem);
                mode.finish(); // Take out Contextual Action Bar
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the field makes the next long press build a fresh callback through
                // initActionMode.
                actionMode = null;
            }
        };
    }
}
