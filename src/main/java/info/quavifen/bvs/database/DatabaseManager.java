/*
 * Shares one writable connection from a helper across callers by reference counting. initialize
 * must run once before getInstance, and every openDatabase must be paired with closeDatabase: the
 * first open fetches the connection and the close that brings the count to zero closes it. The
 * query methods search the dictionary table for a term in foreignTXT or in the separator-delimited
 * nativePrimaryTXT, split into exact and prefix-only matches and into enabled rows versus rows
 * with wordEnabled 2. Each returns at most 20 distinct rows and reads the database field, so it
 * needs an open connection.
 */
package info.quavifen.bvs.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.quavifen.bvs.NLV;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;
    public SQLiteDatabase database;

    // Excludes entries with wordEnabled = 2
    private static String enabledFilter = " AND (wordEnabled IS NOT 2)";
    // Only entries with wordEnabled = 2
    private static String deletedFilter = " AND (wordEnabled IS 2)";
    /**
     * Five placeholders match the term as the whole field, as the first item before a comma or a
     * semicolon, as a middle item between semicolons, or as the last item after a semicolon. For
     * "cat" these match "cat", "cat, feline", "cat;dog", "dog;cat;cow" and "dog;cat". SQLite's
     * LIKE ignores ASCII case, and % or _ inside the term act as wildcards.
     */
    private static String nativeMatchClause =
            "nativePrimaryTXT IS ? OR " +                                       // withPrimaryOnly
            "nativePrimaryTXT LIKE ? OR " +                                     // withPrimaryAndComma
            "nativePrimaryTXT LIKE ? OR " +                                     // withPrimaryAndSemicolon
            "nativePrimaryTXT LIKE ? OR " +                                     // withCommaAndPrimaryAndSemicolon
            "nativePrimaryTXT LIKE ? ";                                         // withCommaAndPrimary
    /**
     * Set by initialize, like tempPath, which points to restore.db in the database directory.
     */
    static public String databasePath = "";
    static public String backupPath = "";
    static public String tempPath = "";

    /**
     * Only the first call has an effect; any later helper is ignored.
     */
    public static synchronized void initialize(SQLiteOpenHelper openHelper) {
        Log.d("NLV","DatabaseManager > initializeInstance");
        if (instance == null) {
            instance = new DatabaseManager();
            helper = openHelper;
            DatabaseManager.databasePath = NLV.getAppContext().getDatabasePath(DatabaseHelper.TAG_DICTIONARY_DB_CNAME).getAbsolutePath();
            DatabaseManager.tempPath = NLV.getAppContext().getDatabasePath("restore.db").getAbsolutePath();
        }
    }

    /**
     * Throws IllegalStateException until initialize has run.
     */
    public static synchronized DatabaseManager getInstance() {
        Log.v("NLV","DatabaseManager > getInstance");
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method zero.");
        }

        return instance;
    }

    /**
     * With two callers, the first open moves the count to 1 and fetches the connection, and the
     * second moves it to 2 and reuses it. Closing goes 2 to 1 and keeps the connection, then 1 to
     * 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        Log.v("NLV","DatabaseManager > openDatabase concurrency counter="+openCounter.toString());
        if(openCounter.incrementAndGet() == 1) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Only the call that brings the count to exactly zero closes the connection.
     */
    public synchronized void closeDatabase() {
        if(openCounter.decrementAndGet() == 0) {
            // Closing database
            if(database != null)
                database.close();
        }
    }

    /**
     * The argument order follows the five placeholders of nativeMatchClause.
     */
    public Cursor queryNativeExact(String term) {
        // search terms exact (usual for native) and without wordEnabled = 2 words.
        return database.query(
                true,
                "dictionary",
                null,
                "("+nativeMatchClause+")"+
                        enabledFilter
                ,
                new String[]{
                        term,
                        term+",%",
                        term+";%",
                        "%;"+term+";%",
                        "%;"+term
                },
                null,
                null,
                null,
                "20"
        );
    }

    /**
     * Rows whose native text starts with the term, minus every row the exact search would return,
     * so the two result sets never overlap. For "cat", "category" is included and "cat;dog" is
     * not.
     */
    public Cursor queryNativePrefix(String term) {
        return database.query(
                true,
                "dictionary",
                null,
                "(nativePrimaryTXT LIKE ? OR nativePrimaryTXT LIKE ? ) AND NOT ("+nativeMatchClause+")"+
                        enabledFilter
                ,
                new String[]{
                        term + "%",
                        term + "%;",
                        term,
                        term+",%",
                        term + ";%",
                        "%;" + term + ";%",
                        "%;" + term
                },
                null,
                null,
                null,
                "20"
        );
    }

    // Foreign exact match, without wordEnabled = 2 words
    public Cursor queryForeignExact(String term) {
        // Uses = rather than LIKE, so this comparison is case-sensitive.
        return database.query(
                true,
                "dictionary",
                null,
                "foreignTXT = ?"+enabledFilter,
                new String[]{term},
                null,
                null,
                null,
                "20"
        );
    }

    /**
     * Excludes the exact term with <>, which compares case-sensitively, so for "cat" a row "Cat"
     * still appears here while "catalog" is also included.
     */
    public Cursor queryForeignPrefix(String term) {
        return database.query(
                true,
                "dictionary",
                null,
                "foreignTXT LIKE ? AND foreignTXT <> ?"+enabledFilter,
                new String[]{term+"%", term},
                null,
                null,
                null,
                "20"
        );
    }

    // wordEnabled = 2
    public Cursor queryForeignPrefixDeleted(String term) {
        // Same as queryForeignPrefix but limited to rows with wordEnabled 2.
        return database.query(
                true,
                "dictionary",
                null,
                "foreignTXT LIKE ? AND foreignTXT <> ?"+deletedFilter,
                new String[]{term+"%", term},
                null,
                null,
                null,
                "20"
        );
    }

    /**
     * Same as queryNativePrefix but limited to rows with wordEnabled 2.
     */
    public Cursor queryNativePrefixDeleted(String term) {
        return database.query(
                true,
                "dictionary",
                null,
                "(nativePrimaryTXT LIKE ? OR nativePrimaryTXT LIKE ? ) AND NOT ("+nativeMatchClause+")"+
                        deletedFilter
                ,
                new String[]{
                        term + "%",
                        term + "%;",
                        term ,
                        term + ",%",
                        term + ";%",
                        "%;" + term + ";%",
                        "%;" + term
                },
                null,
                null,
                null,
                "20"
        );
    }
}
