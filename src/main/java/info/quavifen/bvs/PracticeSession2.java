/*
 * Builds and stores the word-id lists for study sessions in a SQLite database. buildFilterClauses
 * turns the three card-sequence preferences into SQL fragments kept in static fields.
 * prepareReviewIds runs nine pool queries with those fragments, interleaves the results into a
 * comma-separated list of seven-digit zero-padded ids, and writes the list with a createDate onto
 * a session row. Reserved session rows, keyed by screen codes, hold the lists for the missed, new
 * and recap lessons; prepareAnyNewIds, prepareMissedIds and saveRecapIds fill them, and the
 * conclude methods stamp dates or update dictionary rows once a lesson ends. Practice rows, keyed
 * by session id and practice type, record completion and are reset when lists change. Every method
 * that opens the database through DatabaseManager closes it in a finally block, and several of
 * these open/close pairs nest inside one another.
 */
package info.quavifen.bvs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

import info.quavifen.bvs.database.DatabaseManager;
import org.acra.ACRA;

/**
 * Holds the current session id, the practice screen and the completed ids for one practice, and
 * offers the database operations that prepare and conclude each lesson; its filter fields are
 * static and shared by all instances.
 */
public class PracticeSession2 {
    /**
     * The seven practice screen types, in a fixed order.
     */
    public final static Screen[] practiceScreens = { Screen.SCR_PRACTICE_BROWSE_ONLY, Screen.SCR_PRACTICE_SPELL_3G,
            Screen.SCR_PRACTICE_PROGRESSIVE, Screen.SCR_PRACTICE_SCROLL_N_PEEK, Screen.SCR_PRACTICE_MULTIPLE_CHOICE,
            Screen.SCR_PRACTICE_MIX_N_MATCH, Screen.SCR_PRACTICE_MIX_N_MATCH_STICKY };
    public final static int[] cardTypeIds = { 1, 2, 3 };
    /**
     * WHERE clauses, each starting with "WHERE", for the four proficiency pools. They stay empty
     * until buildFilterClauses runs, and a call from any instance overwrites them for all
     * instances.
     */
    public static String whereLowRange = "", whereMasteredRange = "", whereMidRange = "", whereReviewRange = "";
    /**
     * Tails that begin with ", session.createDate AS createDate FROM", so they must follow a
     * selected column; prepareReviewIds puts "SELECT dictionary._id AS _id" in front of them.
     */
    public static String missedFilterSql = "", shortIntervalFilterSql = "", mediumIntervalFilterSql = "", longIntervalFilterSql = "";
    /**
     * Starts with WHERE and selects words whose lastReviewResult is 20.
     */
    public static String reviewFilterSql = "";
    /**
     * Stays -1 until setSessionId, loadLatestSessionId or createSession assigns it; query text
     * built from it, such as lastLearnSession<sessionId-20, takes the value as it is.
     */
    private long sessionId = -1;
    public Screen practiceScreen = Screen.SCR_PRACTICE_BROWSE_ONLY;
    public Screen lessonScreen = Screen.SCR_LEARNACTIVITY_OTHER;
    public int setupMode = 1;
    public int defaultCount = 10;
    /**
     * completedIds is expected to start with a separator character, because saveCompletedPractice
     * drops its first character before splicing it into an IN list.
     */
    public String completedIds = "", savedCompletedIds = "";
    private Context context;
    private SharedPreferences prefs;
    /**
     * Built by appendReviewId during prepareReviewIds, which first resets both to empty;
     * reviewIdCsv is the id list with a leading comma, and reviewIdDebug holds the same ids
     * prefixed with pool tags.
     */
    private String reviewIdCsv, reviewIdDebug;

    PracticeSession2(Context context) {
        this.context = context;
    }

    // builds the static WHERE fragments used to pick review words from the enabled card sequences
    public void buildFilterClauses() {
        // The local variables below shadow the static fields of the same names, so the finished
        // clauses reach the statics only through the class-qualified assignments further down.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        String cardTypeName = "",
            whereLowRange = "", whereMasteredRange = "", whereMidRange = "", whereReviewRange = "",
            whereMissedRange = "", whereShortRange = "", whereMediumRange = "", whereLongRange = "",
            whereReviewRangeSql = "", whereNotMastered = "", cardTypeCondition = "", whereCustomLesson = "";

        // step 1/3 - generate list of conditions are always or'd together
        cardTypeName = NLV.cardTypeName(preferences.getInt("fcSequence00", 0));
        // Each of the three slots fcSequence00 to fcSequence02 names a card type, and
        // NLV.cardTypeName turns it into a column suffix. An absent Enabled flag counts as
        // enabled. If the suffix were X, the low pool would gain (proficiencyX>-31 AND
        // proficiencyX<2).
        if (preferences.getBoolean("fcSequence00Enabled", true)) {
            // The four pools split proficiency into low (-30 to 1), review (2 to 19), mid (20 to
            // 49) and mastered (50 to 99). A word qualifies for a pool when any enabled card type
            // falls in that range.
            whereLowRange += "OR " + "(proficiency" + cardTypeName + ">-31 AND proficiency" + cardTypeName + "<2) ";
            whereMasteredRange += "OR " + "(proficiency" + cardTypeName + ">=50 AND proficiency" + cardTypeName + "<100) ";
            whereMidRange += "OR " + "(proficiency" + cardTypeName + ">=20 AND proficiency" + cardTypeName + "<50) ";
            whereReviewRange += "OR " + "(proficiency" + cardTypeName + ">=2 AND proficiency" + cardTypeName + "<20) ";
            whereNotMastered += "OR " + "(proficiency" + cardTypeName + "<100) ";
            // This piece starts with " OR " while the others start with "OR ", so after
            // substring(3) it keeps one leading space, which SQL ignores.
            cardTypeCondition += " OR lastReviewCardType=" + preferences.getInt("fcSequence00", 0);
            // The pieces join as ")OR (", which SQLite still parses as separate terms.
            whereCustomLesson += "OR (proficiency" + cardTypeName + "=100 AND lastReviewCardType=" + preferences.getInt("fcSequence00", 0) + ")";
        }
        cardTypeName = NLV.cardTypeName(preferences.getInt("fcSequence01", 0));
        if (preferences.getBoolean("fcSequence01Enabled", true)) {
            whereLowRange += "OR " + "(proficiency" + cardTypeName + ">-31 AND proficiency" + cardTypeName + "<2) ";
            whereMasteredRange += "OR " + "(proficiency" + cardTypeName + ">=50 AND proficiency" + cardTypeName + "<100) ";
            whereMidRange += "OR " + "(proficiency" + cardTypeName + ">=20 AND proficiency" + cardTypeName + "<50) ";
            whereReviewRange += "OR " + "(proficiency" + cardTypeName + ">=2 AND proficiency" + cardTypeName + "<20) ";
            whereNotMastered += "OR " + "(proficiency" + cardTypeName + "<100) ";
            cardTypeCondition += " OR lastReviewCardType=" + preferences.getInt("fcSequence01", 0);
            whereCustomLesson += "OR (proficiency" + cardTypeName + "=100 AND lastReviewCardType=" + preferences.getInt("fcSequence01", 0) + ")";
        }
        cardTypeName = NLV.cardTypeName(preferences.getInt("fcSequence02", 0));
        if (preferences.getBoolean("fcSequence02Enabled", true)) {
            whereLowRange += "OR " + "(proficiency" + cardTypeName + ">-31 AND proficiency" + cardTypeName + "<2) ";
            whereMasteredRange += "OR " + "(proficiency" + cardTypeName + ">=50 AND proficiency" + cardTypeName + "<100) ";
            whereMidRange += "OR " + "(proficiency" + cardTypeName + ">=20 AND proficiency" + cardTypeName + "<50) ";
            whereReviewRange += "OR " + "(proficiency" + cardTypeName + ">=2 AND proficiency" + cardTypeName + "<20) ";
            whereNotMastered += "OR " + "(proficiency" + cardTypeName + "<100) ";
            cardTypeCondition += " OR lastReviewCardType=" + preferences.getInt("fcSequence02", 0);
            whereCustomLesson += "OR (proficiency" + cardTypeName + "=100 AND lastReviewCardType=" + preferences.getInt("fcSequence02", 0) + ")";
        }

        // step 2/3 - strip the leading OR, or fall back to the default conditions
        whereLowRange = whereLowRange.equals("") ? "(proficiencyN2F>-31 AND proficiencyN2F<2)" : whereLowRange.substring(3);
        // substring(3) removes the leading "OR ". When all three sequences are disabled, each
        // clause falls back to fixed proficiencyN2F ranges, and the review fallback then runs from
        // 2 up to below 21.
        whereMasteredRange = whereMasteredRange.equals("") ? "(proficiencyN2F>=50 AND proficiencyN2F<100)" : whereMasteredRange.substring(3);
        whereMidRange = whereMidRange.equals("") ? "(proficiencyN2F>=20 AND proficiencyN2F<50)" : whereMidRange.substring(3);
        whereReviewRange = whereReviewRange.equals("") ? "(proficiencyN2F>=2 AND proficiencyN2F<21)" : whereReviewRange.substring(3);
        // With no enabled sequence no not-mastered filter is added; otherwise it becomes " AND
        // (...)", ready to follow another condition.
        whereNotMastered = whereNotMastered.equals("") ? "" : " AND (" + whereNotMastered.substring(3) + ")";
        // With no enabled sequence, any positive lastReviewCardType is accepted.
        cardTypeCondition = cardTypeCondition.equals("") ? "lastReviewCardType>" + 0 : cardTypeCondition.substring(3);
        whereCustomLesson = whereCustomLesson.equals("") ? "(proficiencyN2F>=2 AND proficiencyN2F<21)" : whereCustomLesson.substring(3);
        // "IS NOT" is also true for NULL, so words whose wordEnabled is NULL stay in every pool;
        // only the values 0 and 2 are excluded.
        PracticeSession2.whereLowRange = "WHERE (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (" + whereLowRange + ")";
        PracticeSession2.whereMasteredRange = "WHERE (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (" + whereMasteredRange + ")";
        PracticeSession2.whereMidRange = "WHERE (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (" + whereMidRange + ")";
        PracticeSession2.whereReviewRange = "WHERE (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (" + whereReviewRange + ")";

        // date() drops the time of day, so createDate must fall before the start of the day nine
        // hours ago in UTC. At 05:00 UTC that day is the previous one, so a session created
        // yesterday afternoon does not qualify yet. Only words whose last review failed (result
        // below 0) count.
        whereMissedRange = "dictionary INNER JOIN session WHERE dictionary.lastReviewSession=session._id AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND lastReviewResult<0 AND createDate<date('now','-9 hours')";
        // The short and medium intervals take words whose last result was at most 5 or at most 20,
        // and whose last session is older than 4 or 14 days.
        whereShortRange = "dictionary INNER JOIN session WHERE dictionary.lastReviewSession=session._id AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND lastReviewResult<=5 AND createDate<date('now','-4 days')";
        whereMediumRange = "dictionary INNER JOIN session WHERE dictionary.lastReviewSession=session._id AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND lastReviewResult<=20 AND createDate<date('now','-14 days') ";
        // The long interval needs more than four answers in total across the three count columns,
        // a summed proficiency of 300 or more over the three card types, and a last session older
        // than 80 days.
        whereLongRange = "dictionary INNER JOIN session WHERE dictionary.lastReviewSession=session._id AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (countZNAM+countNEVIM+countNEZNAM)>4 AND (proficiencyF2N+proficiencyN2F+proficiencyA2N>=300) AND createDate<date('now','-80 days')";
        // Selects words whose last result was 20 and that match the custom-lesson condition, which
        // is proficiency 100 on the card type reviewed last.
        whereReviewRangeSql = "WHERE lastReviewResult=20 AND (" + whereCustomLesson + ")";

        // step 3/3 - apply conditions and appending filters as needed
        missedFilterSql = ", session.createDate AS createDate FROM " + whereMissedRange + " AND (" + cardTypeCondition + ")" + whereNotMastered;
        // The missed, short and medium tails are narrowed to the enabled card types and to words
        // not yet mastered on them; the long tail gets neither filter.
        shortIntervalFilterSql = ", session.createDate AS createDate FROM " + whereShortRange + " AND (" + cardTypeCondition + ")" + whereNotMastered;
        mediumIntervalFilterSql = ", session.createDate AS createDate FROM " + whereMediumRange + " AND (" + cardTypeCondition + ")" + whereNotMastered;
        longIntervalFilterSql = ", session.createDate AS createDate FROM " + whereLongRange;
        reviewFilterSql = whereReviewRangeSql + whereNotMastered;
    }

    /**
     * Selects up to newItemCount unseen words (no proficiency for NLV.newCardTypeCode) that have a
     * sound file and match the enabled part-of-speech and level categories. It stores them in the
     * reserved NEW session row, which prepareNewIds later reads.
     */
    public void prepareAnyNewIds(int newItemCount) {
        String tempList = "";
        String partList = "";
        // The levels are grouped five ways. Preferences enabledCategory12 to enabledCategory16
        // switch the groups on, with the first group tied to 12, the second to 13, and so on.
        String[] fcLevels = { "0,1,2", "3,4", "5,6", "7,8", "9,10" };

        Log.v("NLV", "NLV_Session > prepareIDs_LEARN_NEW_step1");

        // Part-of-speech names come from the resource array. Preference enabledCategory1 maps to
        // index 0, so the order of the array fixes the meaning of each preference key.
        String[] categoryArray = context.getResources().getStringArray(R.array.PartOfSpeechDB);

        prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        for (int c = 1; c <= categoryArray.length; c++) {
            if (prefs.getBoolean("enabledCategory" + c, true)) {
                partList += ",'" + categoryArray[c - 1] + "'";
            }
        }
        // With no category enabled the list is empty and the query gets "IN ()", which SQLite
        // accepts and which matches no row.
        partList = partList.equals("") ? "" : partList.substring(1);

        for (int c = 12; c <= 16; c++) {
            if (prefs.getBoolean("enabledCategory" + c, true)) {
                tempList += "," + fcLevels[c - 12];
            }
        }
        // A word is skipped if it was reviewed in the current session or learned within the last
        // 20 sessions. With sessionId 50, only words never learned or learned before session 30
        // qualify. GROUP BY foreignTXT keeps one id per foreign text.
        String sql = "SELECT _id FROM dictionary WHERE (soundFile NOT NULL) AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND fcLevel IN ("
                + (tempList.equals("") ? "" : tempList.substring(1)) + ") AND partOfSpeech IN (" + partList
                + ") AND (lastReviewSession IS NOT " + sessionId + ") AND (lastLearnSession IS NULL OR (lastLearnSession<"
                + (sessionId - 20) + ")) AND (proficiency" + NLV.newCardTypeCode
                + " IS NULL) GROUP BY foreignTXT ORDER BY frequency ASC LIMIT " + newItemCount;

        Log.d("NLV", "NLV_Session > Prepare Learn ANYNEW SQL = any enabled word: " + sql);

        try {
            // tempList is reused here as the id accumulator.
            tempList = "";
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // uniqueIdCsv returns ",id", or nothing when the padded id is already in
                        // the list, so duplicate ids are dropped.
                        tempList += uniqueIdCsv(String.format("%07d", cursor.getInt(0)), tempList);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            Log.v("NLV", "NLV_Session > learnIDs (ANYNEW) for id# " + sessionId + " = " + tempList);
            // drop the leading comma and append the placeholder id
            tempList = (tempList + ",00001").substring(1);
            // After the step above, ",0000012,0000034" has become "0000012,0000034,00001"; when
            // the query returns no rows the stored list is just "00001".
            ContentValues updateSessionColumns = new ContentValues();
            updateSessionColumns.put("practiceIDs", tempList);
            // The list goes to the reserved row whose _id is the NEW screen code, not to the
            // current session row.
            db.update("session", updateSessionColumns, "_id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode(), null);

            // Clears practiceDate on the practice rows of the current session; resetPracticeDate
            // opens and closes its own connection nested inside this one.
            resetPracticeDate(getSessionId());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            // The exception is sent to ACRA only when both flags allow it; otherwise it is only
            // logged.
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Builds the new-word list of the current session from customised words (proficiency -30 on
     * any card type) plus the NEW row list from prepareAnyNewIds. It cuts the list to learnPD ids
     * and writes it on the session row when it differs from the stored one.
     */
    public void prepareNewIds() {
        String existingIDs = "", tempList = "";
        long preSessionId = 0;

        Log.d("NLV", "NLV_Session > prepareIDs_LEARN_NEW_step2");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        // learnPD defaults to 1; it limits the customised query and, through the character cap
        // below, the final list.
        int learnQuantity = preferences.getInt("learnPD", 1);
        try {
            // The current session id comes from NLV.database, not from this instance's sessionId;
            // if no row matches, preSessionId stays 0.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Query 1
            Cursor cursor = db.query("session", new String[]{ "_id, practiceIDs" }, "_id=" + NLV.database.getSessionId(), null, null, null, "_id DESC", "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    existingIDs = cursor.getString(1) == null ? "" : cursor.getString(1);
                    preSessionId = cursor.getLong(0);
                }
                cursor.close();
            }

            Log.d("NLV", "NLV_Session > Existing IDs : " + existingIDs);

            // Query 2
            cursor = db.query("session", new String[]{ "practiceIDs" }, "_id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode(), null, null, null, "_id DESC", "1");
            // A NULL list in the NEW row falls back to the current session's list; a missing NEW
            // row leaves tempList empty.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    tempList = cursor.getString(0) == null ? existingIDs : cursor.getString(0);
                }
                cursor.close();
            }
            String type1New = tempList;

            Log.d("NLV", "NLV_Session > Type1 IDs : " + type1New);

            // Query 3
            tempList = "SELECT _id FROM dictionary WHERE (proficiencyA2N = -30 OR proficiencyF2N = -30 OR proficiencyN2F = -30) AND (wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (lastReviewSession IS NOT " + preSessionId + ") AND (lastLearnSession IS NULL OR (lastLearnSession<" + (preSessionId - 20) + ")) AND _id NOT IN (0" + type1New + ") GROUP BY foreignTXT LIMIT " + learnQuantity;

            Log.d("NLV", "NLV_Session > Prepare Learn NEW SQL = customized new words (prof -30) : " + tempList);

            // type1New has no leading comma, so the "(0" in the query above merges with its first
            // id. For example, "0000012,00001" gives "(00000012,00001)", and the extra zero leaves
            // the number unchanged; an empty list gives "(0)". Customised words already in the NEW
            // list are excluded this way.
            String type2New = "";
            // commaIdsFromSql returns ",id" pieces, or "" when no row matches. Joined below with
            // "," and type1New, both lists empty give ","; customised ids alone give ",0000005,";
            // NEW ids alone give ",0000012,00001".
            type2New += commaIdsFromSql(tempList, "");
            Log.d("NLV", "NLV_Session > Type2 IDs : " + type2New);

            // assemble new words combining customized words and existing session
            tempList = type2New + "," + type1New;

            // Each id is stored zero-padded to seven digits, so one id plus its comma takes 8
            // characters. With learnQuantity 3 the cap is 24 characters, which is about three ids
            // once the leading comma is dropped. A trailing comma (no NEW list) is cut off.
            tempList = tempList.equals(",") ? "" : tempList.substring(1, Math.min(tempList.length() - (tempList.endsWith(",") ? 1 : 0), learnQuantity * 8));
            String newIDs = tempList;
            Log.d("NLV", "NLV_Session > newIDs : " + newIDs);

            // create the IDs if none exist, otherwise truncate or replace them when they changed
            if (existingIDs == null || existingIDs.equals("")) {
                // existingIDs was set to "" instead of NULL above, so this branch means the
                // session has no list yet.
                Log.d("NLV", "NLV_Session > Creating IDs");
                ContentValues updateSessionColumns = new ContentValues();
                updateSessionColumns.put("practiceIDs", newIDs);
                db.update("session", updateSessionColumns, "_id=" + preSessionId, null);
            } else {
                // Nothing is written when the list is unchanged or the new list is empty. A
                // shorter list also clears practiceCompletedIDs on the practice rows of the
                // session; a longer or equal-length list only replaces the stored ids.
                if (!existingIDs.equals(newIDs) && !newIDs.equals("")) {
                    if (newIDs.length() < existingIDs.length()) {
                        if (newIDs.length() < existingIDs.length()) {
                            Log.d("NLV", "NLV_Session > Truncating IDs");
                            ContentValues updateSessionColumns = new ContentValues();
                            updateSessionColumns.put("practiceIDs", newIDs);
                            db.update("session", updateSessionColumns, "_id=" + preSessionId, null);
                            resetPracticeCompleted(preSessionId);
                        }
                    } else {
                        Log.d("NLV", "NLV_Session > Replacing IDs");

                        ContentValues updateSessionColumns = new ContentValues();
                        updateSessionColumns.put("practiceIDs", newIDs);
                        db.update("session", updateSessionColumns, "_id=" + preSessionId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Could not create or Open the database");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Fills the reserved MISSED row, but only while its list is empty, with words whose last
     * review in this session failed. prepareReviewIds clears that row whenever it builds a
     * session's review list.
     */
    public void prepareMissedIds() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Query 1
            Cursor cursor = db.query("session", new String[]{ "practiceIDs" }, "_id=?", new String[]{ Long.toString(Screen.SCR_LEARNACTIVITY_MISSED.getCode()) }, null, null, null, null);
            String existingIDs = "";
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    existingIDs = cursor.getString(0);
                }
                cursor.close();
            }

            if (existingIDs == null || existingIDs.isEmpty()) {
                // Query 2
                String newListFormatted = commaIdsFromCursor(db.query("dictionary", new String[]{ "_id" }, "lastReviewCardType IS NOT 0 AND lastReviewResult<0 AND lastReviewSession=?", new String[]{ Long.toString(getSessionId()) }, null, null, null, null), ",").substring(1);
                // The "," default makes an empty result come back as ",", so substring(1) yields
                // "" instead of throwing; commaIdsFromCursor also closes the cursor. The criteria
                // match countMissed: card type not 0 and lastReviewResult below 0 in the current
                // session.
                Log.d("NLV", "NLV_Session > prepareIDs_LEARN_MISSED : ID's for Learn Missed: " + newListFormatted);
                if (newListFormatted.equals("")) {
                    ContentValues cv = new ContentValues();
                    cv.put("practiceIDs", "");
                    db.update("session", cv, "_id=" + Screen.SCR_LEARNACTIVITY_MISSED.getCode(), null);
                } else {
                    ContentValues updateSessionColumns = new ContentValues();
                    updateSessionColumns.put("practiceIDs", newListFormatted);
                    db.update("session", updateSessionColumns, "_id=" + Screen.SCR_LEARNACTIVITY_MISSED.getCode(), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Stamps reviewDate with SQLite's current UTC time on this instance's session row.
     */
    public void concludeReview() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String sql = "UPDATE session SET reviewDate=datetime() WHERE _id=" + getSessionId();
            Log.d("NLV", "NLV_Session > SQL conclude Review: " + sql);
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Uses NLV.database's session id rather than this instance's; errors are only printed, not
     * reported.
     */
    public void concludeMissed() {
        String sql;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            sql = "UPDATE session SET missedDate=datetime() WHERE _id=" + NLV.database.getSessionId();
            Log.d("NLV", "NLV_Session > concludeMISSED > SQL update session (nothing missed): " + sql);
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Marks each word in the current session's practiceIDs as learned: it sets the word's card
     * type to NLV.newCardType, its proficiency for that type to 5 and lastLearnSession to this
     * session. It then stamps newDate on the session row.
     */
    public void concludeNew() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Query 1
            Cursor cursor = db.query("session", new String[]{ "practiceIDs" }, "_id=?", new String[]{ Long.toString(getSessionId()) }, null, null, null, null);
            // With no matching row, moveToFirst fails, getString throws and the catch skips both
            // updates.
            cursor.moveToFirst();
            String existingList = cursor.getString(0) == null ? "" : cursor.getString(0);
            // The "(0" join works as elsewhere: "0000012,0000034" yields "(00000012,0000034)", and
            // an empty list yields "(0)".
            String sql = "UPDATE dictionary SET lastReviewCardType=" + NLV.newCardType + ", proficiency" + NLV.newCardTypeCode + "=5, lastLearnSession=" + getSessionId() + " WHERE _id IN (0" + existingList + ")";
            Log.v("NLV", "NLV_Session > concludeNEW #1> Updating the dictionary with the words learned and exiting. SQL:" + sql);
            db.execSQL(sql);
            sql = "UPDATE session SET newDate=datetime() WHERE _id=" + getSessionId();
            Log.v("NLV", "NLV_Session > concludeNEW #2> Updating session SQL:" + sql);
            db.execSQL(sql);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns whole minutes since the newest session row was created, or -1 when there is no row
     * or reading fails. As a side effect it may set NLV.database.sessionId: to 0 when the newest
     * row has no review list, or to that row's id when the id is still -1 and the row is recent
     * enough.
     */
    public int getMinutesSinceLastSession() {
        int minutes = -1;
        Date currentDate, latestSessionDate;
        Cursor cursor = null;

        Log.v("nlv", "NLV_Session > getMinutesSinceLastSession");
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Returns only last record, including the calculated value of the time in millisec
            cursor = db.rawQuery("SELECT _id,createDate,reviewIDs,(strftime('%s', createDate) * 1000) AS createDateMillis FROM session ORDER BY _id DESC LIMIT 1", null);
            // strftime('%s') gives seconds since the epoch, and the query multiplies them by 1000
            // to get milliseconds that match Date.
            if (cursor != null && cursor.moveToFirst()) {
                Long fixedDateInMillis = cursor.getLong(cursor.getColumnIndexOrThrow("createDateMillis"));
                latestSessionDate = new Date(fixedDateInMillis);
                currentDate = new Date();

                // Integer division truncates: sessions 150 minutes apart give minutesAgo 150, and
                // 150/60 is 2 hours.
                int minutesAgo = (int) ((currentDate.getTime() - latestSessionDate.getTime()) / 60000);
                String logText = "Reading session. Last database session id (" + cursor.getInt(cursor.getColumnIndex("_id")) + ") was " + minutesAgo / 60 + " hours ago - createDate: " + cursor.getString(cursor.getColumnIndex("createDate")) + " current date: " + currentDate + " HOURS_BETWEEN_SESSIONS:" + NLV.reminderHours;
                Log.d("nlv", "NLV_Session > " + logText);

                // A newest row without reviewIDs forces the id to 0, which also keeps the next
                // check from adopting that row.
                if (cursor.getString(cursor.getColumnIndex("reviewIDs")) == null) {
                    NLV.database.sessionId = 0;
                }

                // The row is reused only within reminderHours counted in whole hours: with
                // reminderHours 3, 239 minutes gives 3 hours and is adopted, while 240 minutes
                // gives 4 and is not.
                if (NLV.database.sessionId == -1 && minutesAgo / 60 <= NLV.reminderHours && fixedDateInMillis > 0) {
                    NLV.database.sessionId = cursor.getInt(cursor.getColumnIndex("_id"));
                }

                minutes = minutesAgo;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Could not create or Open the database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return minutes;
    }

    /**
     * Runs sql, whose first column must be an integer id, and returns each id as "," plus seven
     * zero-padded digits, so 42 becomes ",0000042". An empty result returns commaSeparatedIds
     * unchanged, and a failure mid-read returns the ids gathered so far. It opens and closes the
     * database itself, also when a caller already holds it open, as saveRecapIds does. The
     * eight-characters-per-id counts used elsewhere hold only while ids fit in seven digits.
     */
    public String commaIdsFromSql(String sql, String commaSeparatedIds) {
        Log.d("NLV", "NLV_Session > commaFormat07DFromSQL: " + sql);

        String ids = "";
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ids += "," + String.format("%07d", cursor.getInt(0));
                    } while (cursor.moveToNext());
                } else {
                    // an empty result gives back the caller's default
                    ids = commaSeparatedIds;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return ids;
    }

    /**
     * Formats ids the same way as commaIdsFromSql, but for a cursor the caller opened; it closes
     * the cursor and leaves the database alone.
     */
    public String commaIdsFromCursor(Cursor cursor, String commaSeparatedIds) {
        Log.d("NLV", "NLV_Session > commaFormat07DFromCursor");

        String ids = "";
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ids += "," + String.format("%07d", cursor.getInt(0));
                    } while (cursor.moveToNext());
                } else {
                    // an empty result gives back the caller's default
                    ids = commaSeparatedIds;
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Upserts the practice row for this session and practiceType with the current timestamp: it
     * tries an update first and inserts only when no row matched.
     */
    public void concludePractice(int practiceType) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Log.d("NLV", "NLV_Session > PRACTICE OVER. Updating activity(dbPracticeID)#" + sessionId + " practiceType #" + practiceType);
            ContentValues cv = new ContentValues();
            cv.put("_id_session", sessionId);
            cv.put("practiceType", practiceType);
            cv.put("practiceDate", NLV.currentTimestamp());
            // CONFLICT_REPLACE on the insert replaces a row that clashes on a unique key instead
            // of failing.
            if (db.update("practice", cv, "_id_session=? AND practiceType=?", new String[]{ Long.toString(sessionId), Integer.toString(practiceType) }) == 0)
                db.insertWithOnConflict("practice", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Could not concludePractice SQL.");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Does nothing while completedIds is empty. Otherwise it records completedIds for the current
     * practice screen. It then turns completed words that have no proficiency on any of the three
     * card types into enabled words with proficiency -20 for NLV.newCardTypeCode.
     */
    public void saveCompletedPractice() {
        if (completedIds.length() > 0) {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Log.d("NLV", "NLV_Session > Updating practice results for practice ID #" + sessionId);
                ContentValues cv = new ContentValues();
                cv.put("_id_session", sessionId);
                cv.put("practiceCompletedIDs", completedIds);
                cv.put("practiceType", practiceScreen.getCode());
                cv.put("practiceDate", NLV.currentTimestamp());
                if (db.update("practice", cv, "_id_session=? AND practiceType=?", new String[]{ Long.toString(sessionId), Integer.toString(practiceScreen.getCode()) }) == 0)
                    db.insertWithOnConflict("practice", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                // The check counts a "null" found after position 0. When found, it is reported and
                // removed before the ids go into SQL, while the practice row written above keeps
                // the string as it was.
                if (completedIds.indexOf("null") > 0) {
                    Log.e("NLV", "NLV_ERROR : NLV_Session > csvCompletedPracticeIDs contains NULL");
                    Exception exception = new Exception("NLV_ERROR : csvCompletedPracticeIDs contains NULL");
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(exception);
                    }
                    completedIds = completedIds.replace("null", "");
                }

                Log.d("NLV", "NLV_Session > Resetting proficiency for Custom IDs for CUSTOM session#" + sessionId + " newCardType=" + NLV.newCardTypeCode);
                // The first character of completedIds is dropped and "0" is put in front, so
                // ",0000012,0000034" becomes "(00000012,0000034)".
                String sql = "UPDATE dictionary SET wordEnabled=1, proficiency" + NLV.newCardTypeCode + "=-20" + " WHERE (proficiencyF2N IS NULL AND proficiencyN2F IS NULL AND proficiencyA2N IS NULL)" + " AND _id IN (SELECT _id FROM dictionary WHERE _id IN " + "(0" + completedIds.substring(1) + "))";
                Log.d("NLV", "NLV_Session > activateCustomLessonIDs SQL: " + sql);
                db.execSQL(sql);
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e("NLV", "NLV_ERROR : NLV_Session > Could not concludePractice SQL.");
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


    }

    public void setSavedCompletedIds(String savedCompletedIds) {
        this.savedCompletedIds = savedCompletedIds;
    }


    public void setSessionId(long l) {
        sessionId = l;
    }

    /**
     * Builds the arguments for the review screen from reviewIDs. It cuts the list to reviewPD ids,
     * appends customised words (proficiency -30 on an enabled card type), and counts the words
     * already reviewed in NLV.database's session. It returns null when the count query yields no
     * row or anything fails.
     */
    public Bundle buildReviewBundle(String reviewIDs) {
        Log.d("NLV", "NLV_Session > ReviewAA");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        int REVIEW_COUNT = preferences.getInt("reviewPD", 5);
        Bundle newBundle = null;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Log.d("NLV", "NLV_Session > Reading sessions. Last session (id " + NLV.database.sessionId + ")");
            String sql = "SELECT COUNT(_id) AS countToday FROM dictionary WHERE lastReviewSession=" + NLV.database.sessionId;
            Cursor cursor = db.rawQuery(sql, null);
            int countToday;
            int reviewToday;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Each id takes 8 characters with its comma. With reviewPD 5, a list of 40 or
                    // more characters keeps its first 39, which is exactly five ids without a
                    // trailing comma.
                    if (reviewIDs.length() >= REVIEW_COUNT * 8)
                        reviewIDs = reviewIDs.substring(0, REVIEW_COUNT * 8 - 1);

                    String CUSTOM_LESSON = "";
                    if (preferences.getBoolean("fcSequence00Enabled", true)) {
                        CUSTOM_LESSON += " OR proficiency" + NLV.cardTypeName(preferences.getInt("fcSequence00", 0)) + "=-30";
                    }
                    if (preferences.getBoolean("fcSequence01Enabled", true)) {
                        CUSTOM_LESSON += " OR proficiency" + NLV.cardTypeName(preferences.getInt("fcSequence01", 0)) + "=-30";
                    }
                    if (preferences.getBoolean("fcSequence02Enabled", true)) {
                        CUSTOM_LESSON += " OR proficiency" + NLV.cardTypeName(preferences.getInt("fcSequence02", 0)) + "=-30";
                    }
                    // substring(4) drops the leading " OR ". With no sequence enabled the
                    // condition stays empty, and commaIdsFromSql then returns "", so nothing is
                    // appended.
                    CUSTOM_LESSON = CUSTOM_LESSON.equals("") ? "" : CUSTOM_LESSON.substring(4);
                    CUSTOM_LESSON = "SELECT _id FROM dictionary WHERE (" + CUSTOM_LESSON + ")" + " AND _id NOT IN (" + reviewIDs + ")";
                    // The added ids carry their own leading commas, so they extend the list
                    // directly.
                    reviewIDs += commaIdsFromSql(CUSTOM_LESSON, "");

                    countToday = cursor.getInt(cursor.getColumnIndex("countToday"));
                    // n ids joined by commas take 8n-1 characters, so adding 1 and dividing by 8
                    // gives n: three ids are 23 characters, and (23+1)/8 is 3.
                    reviewToday = (reviewIDs.length() + 1) / 8;

                    Log.v("NLV", "NLV_Session > Generating bundleReview");

                    newBundle = new Bundle();
                    newBundle.putSerializable("practiceScreenType", Screen.SCR_PRACTICE_REVIEW);
                    newBundle.putLong("practiceSessionID", NLV.database.sessionId);
                    newBundle.putString("session_reviewIDs", reviewIDs);
                    // The remaining limit is the size of the list minus the words already reviewed
                    // in the session.
                    newBundle.putInt("session_reviewLimitCount", reviewToday - countToday);
                    newBundle.putInt("session_countToday", countToday);
                    newBundle.putInt("session_reviewToday", reviewToday);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return newBundle;
    }

    /**
     * Counts words whose last review in this instance's session failed, using the same criteria as
     * prepareMissedIds; it returns 0 on error.
     */
    public int countMissed() {
        int count = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM dictionary WHERE lastReviewCardType IS NOT 0 AND lastReviewResult<0 AND lastReviewSession=" + sessionId, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Could not create or Open the database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;

    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Sets sessionId to the highest _id in the session table, reserved rows included; with no
     * rows, sessionId keeps its previous value.
     */
    public void loadLatestSessionId() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.query("session", new String[]{ "_id" }, null, null, null, null, "_id DESC", "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sessionId = cursor.getLong(0);
                }
                cursor.close();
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

    /**
     * Returns ",newId", or "" when newId already occurs anywhere in listToTest; the check is a
     * plain substring search.
     */
    private String uniqueIdCsv(String newId, String listToTest) {
        if (!listToTest.contains(newId)) {
            return "," + newId;
        }
        Log.v("NLV", "NLV_Session > Duplicate id:" + newId);
        return "";
    }

    /**
     * A cursor that is already past its last row adds nothing. The cursor moves forward past the
     * id it read, also when that id is already in the list and so is not appended again.
     */
    private void appendReviewId(Cursor cursor, String tag) {
        if (!cursor.isAfterLast()) {
            String newId = String.format("%07d", cursor.getInt(0));
            if (reviewIdCsv.contains(newId)) {
                Log.v("NLV", "NLV_Session > Duplicate id:" + newId);
                cursor.moveToNext();
                return;
            }
            reviewIdCsv += "," + newId;
            reviewIdDebug += tag + ":" + newId;
            cursor.moveToNext();
        }
    }

    /**
     * Inserts a session row and builds its review list. db.insert returns the new row id, or -1 on
     * failure, and that value becomes sessionId and is passed on. Because the row now exists,
     * prepareReviewIds takes its update path for it.
     */
    public void createSession() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Query 1
            ContentValues values = new ContentValues();
            values.put("notes", "new record");
            sessionId = db.insert("session", null, values);
            prepareReviewIds(sessionId);

        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * REPLACE INTO deletes any row with this _id and inserts a fresh one, so unlisted columns
     * return to their defaults and both id lists become NULL.
     */
    private void replaceSessionNote(int id, String note) {
        String sql;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            sql = "REPLACE INTO session (_id,notes,reviewIDs, practiceIDs) VALUES (" + id + ",'" + note + "',NULL, NULL)";
            Log.v("NLV", "NLV_Session > SQL update '" + note + "' record: " + sql);
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Sets practiceIDs to NULL on the session row with this id and leaves its other columns
     * unchanged.
     */
    private void clearPracticeIds(int id) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.putNull("practiceIDs");
            db.update("session", values, "_id=?", new String[]{ Integer.toString(id) });

        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Clears practiceDate and practiceCompletedIDs on every practice row of the given session;
     * errors are only printed.
     */
    public void resetPracticeDetails(long sessionId) {
        Log.d("NLV", "NLV_Session > dbResetPractice2NULL for session #" + sessionId);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.putNull("practiceDate");
            values.putNull("practiceCompletedIDs");
            db.update("practice", values, "_id_session=" + sessionId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Clears only practiceDate on every practice row of the given session.
     */
    public void resetPracticeDate(long sessionId) {
        Log.d("NLV", "NLV_Session > dbResetPracticeDate2NULL for session #" + sessionId);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.putNull("practiceDate");
            db.update("practice", values, "_id_session=" + sessionId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Clears only practiceCompletedIDs on every practice row of the given session; prepareNewIds
     * calls it when a new-word list gets shorter.
     */
    public void resetPracticeCompleted(long sessionId) {
        Log.d("NLV", "NLV_Session > dbResetPracticeCompletedIDs2NULL for session #" + sessionId);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.putNull("practiceCompletedIDs");
            db.update("practice", values, "_id_session=" + sessionId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Runs the given query, stores its ids without the leading comma in the reserved RECAP row,
     * and clears that row's practice details; an empty result stores "".
     */
    public void saveRecapIds(String sql) {
        String tempList;
        Log.d("NLV", "NLV_Session > Updating wordIDs in bvs_session table for the RECAP session. SQL:" + sql);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            tempList = commaIdsFromSql(sql, "");
            tempList = tempList.equals("") ? "" : tempList.substring(1);
            ContentValues updateSessionColumns = new ContentValues();
            updateSessionColumns.put("practiceIDs", tempList);
            db.update("session", updateSessionColumns, "_id=" + Screen.SCR_LEARNACTIVITY_RECAP.getCode(), null);
            resetPracticeDetails(Screen.SCR_LEARNACTIVITY_RECAP.getCode());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    // recreates the reserved session records
    public void createDefaultSessions() {
        // Each call recreates one reserved row with a note and NULL lists, wiping any list stored
        // there. The ids used are four screen codes, 5, 6, 7 and NLV.maxItems.
        replaceSessionNote(Screen.SCR_LEARNACTIVITY_MISSED.getCode(), "LEARN MISSED lesson");
        replaceSessionNote(Screen.SCR_LEARNACTIVITY_NEW.getCode(), "LEARN NEW lesson");
        replaceSessionNote(Screen.SCR_LEARNACTIVITY_LESSON.getCode(), "LEARN LESSON/CUSTOM lesson");
        replaceSessionNote(Screen.SCR_LEARNACTIVITY_RECAP.getCode(), "LEARN RECAP lesson");
        replaceSessionNote(5, "TEMP lesson");
        replaceSessionNote(6, "buffer overflow for Download MyLesson");
        replaceSessionNote(7, "DOWNLOAD AUDIO record");
        replaceSessionNote(NLV.maxItems, "FIRST REVIEW record");
    }

    /**
     * Builds the review list for sessionId from nine pools and stores it, with createDate and pool
     * tags, on that session row. It then clears the NEW and MISSED lists and resets the practice
     * details of the NEW, MISSED and RECAP rows. The filter fields are rebuilt first, so
     * preference changes take effect on each call.
     */
    public void prepareReviewIds(long sessionId) {
        String sql = "", orderAndLimit = "", filterNewLesson = "";
        reviewIdCsv = "";
        reviewIdDebug = "";

        Log.d("NLV", "NLV_Session > prepareIDs_REVIEW - Preparing the word ID's for session #" + sessionId);

        buildFilterClauses();

        // get setup mode from preferences
        int lessonSetup = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        try {
            // SharedPreferences.getInt throws ClassCastException when the key holds a value that
            // is not an int; the catch then keeps setup 0.
            lessonSetup = prefs.getInt("newLessonSetup", 0);
        } catch (Exception e) {
            // preferences not loaded yet; keep the default setup
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        // Setup 1 puts enabled words first in each pool that uses orderAndLimit; setup 2 keeps
        // only words with wordEnabled=1; any other value changes nothing.
        switch (lessonSetup) {
            case 1:
                orderAndLimit += "wordEnabled DESC,";
                break;
            case 2:
                filterNewLesson = " AND wordEnabled=1";
                break;
        }

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // filterNewLesson starts with " AND", so each fragment it follows must end inside a
            // WHERE clause. GROUP BY foreignTXT keeps one id per foreign text; the mastered pool
            // and the joined pools have no grouping.
            sql = "SELECT _id FROM dictionary " + whereLowRange + filterNewLesson + " GROUP BY foreignTXT ORDER BY " + orderAndLimit + " frequency ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor1 = db.rawQuery(sql, null);
            if (cursor1 != null) {
                // moveToFirst puts each cursor on its first row; an empty cursor reports
                // isAfterLast, so appendReviewId takes nothing from it.
                cursor1.moveToFirst();
            }

            sql = "SELECT _id FROM dictionary " + whereMasteredRange + filterNewLesson + " ORDER BY " + orderAndLimit + " lastReviewSession ASC, frequency ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor2 = db.rawQuery(sql, null);
            if (cursor2 != null) {
                cursor2.moveToFirst();
            }

            sql = "SELECT _id FROM dictionary " + whereMidRange + filterNewLesson + " GROUP BY foreignTXT ORDER BY " + orderAndLimit + " lastReviewSession ASC, frequency ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor3 = db.rawQuery(sql, null);
            if (cursor3 != null) {
                cursor3.moveToFirst();
            }

            sql = "SELECT _id FROM dictionary " + whereReviewRange + filterNewLesson + " GROUP BY foreignTXT ORDER BY " + orderAndLimit + " lastReviewSession ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor4 = db.rawQuery(sql, null);
            if (cursor4 != null) {
                cursor4.moveToFirst();
            }

            // Query missed
            sql = "SELECT dictionary._id AS _id " + missedFilterSql + filterNewLesson + " ORDER BY " + orderAndLimit + " lastReviewSession ASC LIMIT 100";

            // The joined tails already hold FROM and WHERE, so only the selected id column goes in
            // front of them.
            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor5 = db.rawQuery(sql, null);
            if (cursor5 != null) {
                cursor5.moveToFirst();
            }

            sql = "SELECT dictionary._id AS _id " + shortIntervalFilterSql + filterNewLesson + " ORDER BY " + orderAndLimit + " lastReviewSession ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor6 = db.rawQuery(sql, null);
            if (cursor6 != null) {
                cursor6.moveToFirst();
            }


            sql = "SELECT dictionary._id AS _id " + mediumIntervalFilterSql + filterNewLesson + " ORDER BY " + orderAndLimit + " lastReviewSession ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor7 = db.rawQuery(sql, null);
            if (cursor7 != null) {
                cursor7.moveToFirst();
            }

            sql = "SELECT dictionary._id AS _id " + longIntervalFilterSql + filterNewLesson + " ORDER BY " + orderAndLimit + " lastReviewSession ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor8 = db.rawQuery(sql, null);
            if (cursor8 != null) {
                cursor8.moveToFirst();
            }

            // This pool ignores orderAndLimit, so setup 1 does not reorder it.
            sql = "SELECT _id FROM dictionary " + reviewFilterSql + filterNewLesson + " GROUP BY foreignTXT ORDER BY lastReviewSession ASC LIMIT 100";

            Log.v("NLV", "NLV_Session > " + sql);
            Cursor cursor9 = db.rawQuery(sql, null);
            if (cursor9 != null) {
                cursor9.moveToFirst();
            }

            // interleave the pools, taking extra rounds from some of them
            for (int i = 0; i < 100; i++) {
                // Each round takes the next id from pools 1 to 9 and then a second id from pools
                // 2, 6 and 7, so those three pools empty twice as fast. In the debug notes,
                // cursor9 is tagged c8 and cursor8 is tagged c9. With at most 100 rows per pool,
                // the list holds at most 900 ids.
                appendReviewId(cursor1, "c1");
                appendReviewId(cursor2, "c2");
                appendReviewId(cursor3, "c3");
                appendReviewId(cursor4, "c4");
                appendReviewId(cursor5, "c5");
                appendReviewId(cursor6, "c6");
                appendReviewId(cursor7, "c7");
                appendReviewId(cursor9, "c8");
                appendReviewId(cursor8, "c9");

                appendReviewId(cursor2, "c2");
                appendReviewId(cursor6, "c6");
                appendReviewId(cursor7, "c7");
            }

            cursor1.close();
            cursor2.close();
            cursor3.close();
            cursor4.close();
            cursor5.close();
            cursor6.close();
            cursor7.close();
            cursor8.close();
            cursor9.close();

            // When every pool is empty only "00001" remains; otherwise ",0000012,0000034" becomes
            // "0000012,0000034,00001".
            reviewIdCsv += ",00001";
            reviewIdCsv = reviewIdCsv.substring(1);
            Log.d("NLV", "NLV_Session > ReviwewID's : " + reviewIdCsv);
            Log.v("NLV", "NLV_Session > ReviwewID's //debug : " + reviewIdDebug);

            ContentValues values = new ContentValues();
            values.put("_id", sessionId);
            values.put("notes", "new record");
            // CONFLICT_IGNORE returns -1 when a row with this _id already exists, as it does after
            // createSession, and that row is then updated; otherwise the new row id replaces
            // sessionId.
            int id = (int) db.insertWithOnConflict("session", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (id == -1) {
                db.update("session", values, "_id=?", new String[]{ Long.toString(sessionId) });
            } else {
                Log.d("NLV", "NLV_Session > Created new session ID:" + id);
                sessionId = id;
            }

            // createDate is set to now, and getMinutesSinceLastSession reads it later; notes
            // receives the pool-tag trace.
            sql = "UPDATE session SET createDate=datetime(), reviewIDs='" + reviewIdCsv + "',notes='" + reviewIdDebug + "'" + " WHERE _id=" + sessionId;
            Log.d("NLV", "NLV_Session > SQL update reviewIDs: " + sql);
            db.execSQL(sql);

            // prepareMissedIds fills the MISSED row only when its list is empty, so clearing it
            // here lets it be rebuilt for this session.
            clearPracticeIds(Screen.SCR_LEARNACTIVITY_MISSED.getCode());
            clearPracticeIds(Screen.SCR_LEARNACTIVITY_NEW.getCode());

            // These practice rows are keyed by the reserved ids, because those lessons store their
            // lists under the screen codes.
            resetPracticeDetails(Screen.SCR_LEARNACTIVITY_MISSED.getCode());
            resetPracticeDetails(Screen.SCR_LEARNACTIVITY_NEW.getCode());
            resetPracticeDetails(Screen.SCR_LEARNACTIVITY_RECAP.getCode());


        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLV_Session > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        Log.d("NLV", "NLV_Session > Finished the word ID's for this session.");
    }

}
