/*
 * Manages the app's SQLite dictionary file: it seeds the file from a packaged asset of the same
 * name, checks whether a dictionary table is present, steps the schema forward through versioned
 * upgrade blocks, and copies the file to and from external storage. Context, activity and file
 * path are static and are overwritten by whichever constructor ran last, so the static backup and
 * restore methods act on the settings of the most recently built helper. createDatabase uses
 * databaseExists to choose between a confirmation dialog and a direct asset copy. Most failures
 * are logged and, when both preference flags allow, reported through ACRA; upgrade steps rethrow
 * instead.
 */
package info.quavifen.bvs.database;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import info.quavifen.bvs.NLV;
import info.quavifen.bvs.R;
import info.quavifen.bvs.PreferenceDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.acra.ACRA;

public class DatabaseHelper extends SQLiteOpenHelper {
    // The Dictionary database file version. If you change the database schema, you must increment the database version.
    static private final int databaseCurrentVersion = 6;
    // Name of the database file.
    static final public String TAG_DICTIONARY_DB_CNAME = "dctnr.db";
    // Startup variables followed by constructors
    static private Context context;
    /**
     * Holds the last connection returned by getWritableDatabase; if the first open fails it stays
     * null and that null is what callers receive.
     */
    private SQLiteDatabase database;
    static private Activity activity;
    /**
     * Empty until a constructor runs; backupDatabase, restoreDatabase, databaseExists and onCreate
     * all read it.
     */
    static private String databasePath = "";
    /**
     * Both permissions are always requested together, whichever single permission was checked.
     */
    static private String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * The name and version passed to SQLiteOpenHelper make it call onCreate or onUpgrade when the
     * file is opened. The static fields set here replace those of any earlier helper.
     */
    public DatabaseHelper (Context context, Activity activity) {
        super(context, TAG_DICTIONARY_DB_CNAME, null, databaseCurrentVersion);
        Log.d("NLV", "DatabaseHelperDCTNR > constructor DatabaseHelperDCTNR");
        DatabaseHelper.context = context;
        DatabaseHelper.activity = activity;
        DatabaseHelper.databasePath = context.getDatabasePath(TAG_DICTIONARY_DB_CNAME).getAbsolutePath();
    }

    // Constructor without an Activity
    public DatabaseHelper (Context context) {
        super(context, TAG_DICTIONARY_DB_CNAME, null, databaseCurrentVersion);
        Log.d("NLV", "DatabaseHelperDCTNR > constructor DatabaseHelperDCTNR");
        DatabaseHelper.context = context;
        // With no activity, requestPermissionIfNeeded does nothing.
        DatabaseHelper.activity = null;
        DatabaseHelper.databasePath = context.getDatabasePath(TAG_DICTIONARY_DB_CNAME).getAbsolutePath();
    }

    /**
     * Shows a cancellable dialog with one OK button, built on the static context; backupDatabase
     * and restoreDatabase use it for both success and failure.
     */
    private static void showMessage(String msg) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
        alert_builder.setCancelable(true);
        alert_builder.setTitle("Backup/Restore");
        alert_builder.setMessage(msg);
        alert_builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        AlertDialog alert = alert_builder.create();
        alert.show();
    }

    /**
     * The request is asynchronous: it returns at once with request code 1 and the user's answer
     * reaches the activity later, so the caller continues before permission is granted.
     */
    public static void requestPermissionIfNeeded(Activity activity, String permission) {
        if(activity != null)
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                android.support.v4.app.ActivityCompat.requestPermissions(activity, storagePermissions, 1);
    }

    /**
     * Copies the whole of src into dst, creating missing parent directories and the target file
     * first. An empty src yields an empty dst.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        Log.d("NLV", "DatabaseHelperDCTNR > copyFile from " + src.getPath() + " to " + dst.getPath());
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        File parentDirectory = dst.getParentFile();
        if (!parentDirectory.exists())
            parentDirectory.mkdirs();

        if (!dst.exists())
            dst.createNewFile();

        try
        {
            // Opening a FileOutputStream truncates dst, so an existing backup or database file is
            // replaced rather than appended to.
            inChannel = (new FileInputStream(src)).getChannel();
            outChannel = (new FileOutputStream(dst)).getChannel();
            // Transfers inChannel.size() bytes starting at offset 0 of the destination.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
        finally
        {
            if (inChannel != null)
            {
                inChannel.close();
            }

            if (outChannel != null)
            {
                outChannel.close();
            }
        }
    }

    /**
     * Copies the live database file to NLVbackup.db at the root of external storage. Any
     * exception, including a storage permission not yet granted, ends in the catch and shows the
     * failure message instead.
     */
    static public void backupDatabase() {
        Log.d("NLV", "DatabaseHelperDCTNR > copyDB2SDcard");
        String pathname = DatabaseHelper.databasePath;
        // Because the request does not wait, a first attempt before the user answers can fail and
        // show the failure dialog while the permission prompt is open.
        requestPermissionIfNeeded(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            NLV.verifyStoragePermissions(activity);
            File sd = Environment.getExternalStorageDirectory();
            File databaseFile = new File(pathname);
            File backupFile = new File(sd, "NLVbackup.db");
            Log.d("NLV", "DatabaseHelperDCTNR > temp_copyDBtSDcard from " + databaseFile + " to " + backupFile);
            copyFile(databaseFile, backupFile);
            // The database path and backup name fill the message's two format arguments.
            String msg = context.getResources().getString(R.string.downloadManagerS01r, pathname, "NLVbackup.db");
            showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = context.getResources().getString(R.string.downloadManagerS03r, pathname, "NLVbackup.db");
            showMessage(msg);
        }
    }
    /**
     * Mirror of backupDatabase: copies NLVbackup.db over the live database file, passing the
     * backup name first and the database path second to both messages.
     */
    static public void restoreDatabase() {
        Log.d("NLV", "DatabaseHelperDCTNR > copyDBfromSDcard");

        String pathname = DatabaseHelper.databasePath;
        requestPermissionIfNeeded(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        try {
            NLV.verifyStoragePermissions(activity);
            File sd = Environment.getExternalStorageDirectory();
            File databaseFile = new File(pathname);
            File backupFile = new File(sd, "NLVbackup.db");
            Log.d("NLV", "DatabaseHelperDCTNR > copyDBfromSDcard from " + backupFile + " to " + databaseFile);

            copyFile(backupFile, databaseFile);
            String msg = context.getResources().getString(R.string.downloadManagerS02r, "NLVbackup.db", pathname);
            showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = context.getResources().getString(R.string.downloadManagerS03r, "NLVbackup.db", pathname);
            showMessage(msg);
        }
    }

    public boolean databaseExists()
    {
        Log.d("NLV", "DatabaseHelperDCTNR > checkDataBaseExists");

        SQLiteDatabase checkDB = null;

        try
        {
            // Opening read-only on the raw path does not create the file; if it is absent this
            // throws SQLiteException and the method returns false.
            checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);

            //is there a "dictionary" table?
            getReadableDatabase();

            String sql_str = "PRAGMA table_info(dictionary)";
            Cursor query_cursor = checkDB.rawQuery(sql_str, null);

            if ( query_cursor != null) {
                if (query_cursor.getCount() > 0)
                {
                    query_cursor.close();
                    checkDB.close();
                    // The dictionary table already exists.
                    Log.d("NLV", "DatabaseHelperDCTNR > checkDataBaseExists. DICTIONARY EXISTS.");
                    return true;
                }
                query_cursor.close();
            }
        }
        catch(SQLiteException sqlex) {
            // The expected case when the file is missing or unreadable, so it is only logged.
            Log.d("NLV", "DatabaseHelperDCTNR > SQLiteException. Not reporting this to ACRA");
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Log.e("NLV","NLV_ERROR : DatabaseHelperDCTNR > Catch exception. Creating dump.", ex );
            // Reported only when both the preference default and the user's statistics setting are
            // on.
            if((PreferenceDefaults.enabledByDefault == true))
                if(NLV.anonymousStatistics)
                    ACRA.getErrorReporter().handleException(ex);
        } finally {
            // Everything should be closed
            if (checkDB != null) {
                checkDB.close();
            }
        }
        // It's possible that the database was created, but didn't get the "dictionary" table.
        return false;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    private void copyDatabaseFromAssets(){
        // Overwrites the file at the database path with the asset, whether or not it already
        // exists.
        String fullDstPath = context.getDatabasePath(TAG_DICTIONARY_DB_CNAME).getAbsolutePath();
        Log.d("NLV", "DatabaseHelperDCTNR > Copying database to " + fullDstPath);
        InputStream myInput;
        OutputStream myOutput;
        // Copies in 1 KB chunks: a 3000-byte asset is read as 1024, 1024 and 952 bytes, then read
        // returns -1 and the loop stops.
        byte byteBuffer [] = new byte[1024];
        int length;

        try {
            NLV.verifyStoragePermissions(activity);
            //Open database file from the local assets-folder as an inputStream.
            myInput = context.getAssets().open(TAG_DICTIONARY_DB_CNAME);
            //Open the empty db as the output stream
            myOutput = new FileOutputStream(fullDstPath);

            //Transfer bytes from the inputFile to the outputFile
            while ((length = myInput.read(byteBuffer)) > 0)
                myOutput.write(byteBuffer, 0, length);

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
            e.printStackTrace();
            if((PreferenceDefaults.enabledByDefault == true))
                if(NLV.anonymousStatistics)
                    ACRA.getErrorReporter().handleException(e);
        }
    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDatabase() {
        Log.d("NLV", "DatabaseHelperDCTNR > createDatabase");

        // An existing dictionary is only replaced after the user confirms. The dialog is
        // asynchronous, so this method returns before any copy happens.
        if(databaseExists()) {
            // Ask before overwriting the existing database with the version from assets.
            Log.d("NLV", "DatabaseHelperDCTNR > Opening dialog to overwrite DB.");
            AlertDialog.Builder alert_builder = new AlertDialog.Builder(context);
            alert_builder.setCancelable(true);
            alert_builder.setTitle(R.string.DBHelper01a);
            alert_builder.setMessage(R.string.DBHelper01b2);
            // The negative button is the one that overwrites; cancel sits on the positive button.
            alert_builder.setNegativeButton(R.string.DBHelper01d, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opening and then closing through the helper leaves no helper connection open
                    // on the file before copyDatabaseFromAssets replaces it.
                    getReadableDatabase();
                    close();
                    copyDatabaseFromAssets();
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            alert_builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            AlertDialog alert = alert_builder.create();
            alert.show();

        } else {
            // No usable dictionary: the file is opened (and created if missing), the handle is
            // released, and the asset copy then overwrites it. An error while opening is only
            // printed; the copy still runs.
            try{
                // Opens the db, creates a new one if necessary.
                getReadableDatabase();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
            copyDatabaseFromAssets();
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        Log.d("NLV", "DatabaseHelperDCTNR > getWritableDatabase");
        try {
            database = super.getWritableDatabase();
        } catch(Exception e) {
            e.printStackTrace();
            if((PreferenceDefaults.enabledByDefault == true))
                if(NLV.anonymousStatistics)
                    ACRA.getErrorReporter().handleException(e);
            Toast.makeText(context, R.string.errorE01, Toast.LENGTH_SHORT).show();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("NLV", "DatabaseHelperDCTNR >  is onCreate()");
        File dbFile = new File(databasePath);
        if(dbFile.exists() == false)
            // The database file doesn't exist yet.
            copyDatabaseFromAssets();
    }

    /**
     * Runs one statement; a failure is logged, reported and rethrown so the calling step's catch
     * can end its transaction.
     */
    private void executeSql(SQLiteDatabase operDB, String upgradeSQL){
        Log.d("NLV", "DatabaseHelperDCTNR > upgradeSQL : " + upgradeSQL);
        try {
            operDB.execSQL(upgradeSQL);
        } catch (SQLException sqle) {
            Log.e("NLV","NLV_ERROR : DatabaseHelperDCTNR > updateDBFromSQL : SQLException - Could not upgrade the database", sqle );
            if ((PreferenceDefaults.enabledByDefault == true))
                if (NLV.anonymousStatistics)
                    ACRA.getErrorReporter().handleException(sqle);
            throw sqle;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase upgradeDB, int oldVersionDB, int newVersionDB) {
        Log.d("NLV", "DatabaseHelperDCTNR > SQLiteDatabase is onUpgrade() oldVersion:" + oldVersionDB + " newVersion:" + newVersionDB);
        int oldVersionDBf = oldVersionDB + 1;
        if(oldVersionDB == newVersionDB)
            return;
        for(int version = oldVersionDBf; version <= newVersionDB; ++version) {
            switch( version ) {
                case 3:
                    break;
                case 5:
                    try {
                        upgradeDB.beginTransaction();
                        // The rename keeps the old rows; the new remoteQuery column is NULL for
                        // each of them.
                        executeSql(upgradeDB, "ALTER TABLE bvs_dictionary RENAME TO dictionary");
                        executeSql(upgradeDB, "ALTER TABLE dictionary ADD COLUMN remoteQuery TEXT;");
                        executeSql(upgradeDB, "CREATE TABLE practice (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _id_session INTEGER, practiceType INTEGER, practiceDate DATETIME DEFAULT ('CURRENT_TIMESTAMP'), practiceCompletedIDs TEXT);");
                        executeSql(upgradeDB, "CREATE TABLE lexiconcache (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, foreignTXT TEXT, source INTEGER, PoS\tTEXT, lexiconHTML TEXT, dateCreated DATETIME DEFAULT ('CURRENT_TIMESTAMP'));");

                        // Transfer sessions to the new formatting
                        String createStr = "CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
                        createStr += ", createDate TEXT";
                        createStr += ", reviewDate TEXT";
                        createStr += ", missedDate TEXT";
                        createStr += ", newDate TEXT";
                        createStr += ", lesson_name TEXT(100)";
                        createStr += ", lesson_description TEXT";
                        createStr += ", lesson_channel_name TEXT";
                        createStr += ", lesson_tags TEXT(100)";
                        createStr += ", lesson_book TEXT(100)";
                        createStr += ", lesson_downloads INTEGER";
                        createStr += ", lesson_votes INTEGER";
                        createStr += ", lesson_level INTEGER";
                        createStr += ", lesson_webid INTEGER";
                        createStr += ", lesson_version INTEGER";
                        createStr += ", lesson_SID TEXT";
                        createStr += ", synchronizationDate TEXT";
                        createStr += ", notes TEXT";
                        createStr += ", practiceIDs TEXT";
                        createStr += ", reviewIDs TEXT";
                        createStr += ");";
                        executeSql(upgradeDB, createStr);

                        // Only the listed columns are copied, so newDate and lesson_SID start as
                        // NULL on every migrated session.
                        executeSql(upgradeDB, "INSERT INTO session (_id, notes, practiceIDs, reviewIDs, createDate, reviewDate, missedDate, lesson_name, lesson_description, lesson_channel_name, lesson_tags, lesson_book, lesson_downloads, lesson_votes, lesson_level, lesson_webid, lesson_version, synchronizationDate) SELECT _id, notes, practiceIDs, reviewIDs, createDate, reviewDate, missedDate, lesson_name, lesson_description, lesson_channel_name, lesson_tags, lesson_book, lesson_downloads, lesson_votes, lesson_level, lesson_webid, lesson_version, synchronizationDate FROM bvs_sessions;");
                        executeSql(upgradeDB, "DROP TABLE bvs_sessions;");
                        // Moves ids 100 to 999 up by 900, so 150 becomes 1050; ids below 100 or at
                        // 1000 and above are left unchanged.
                        executeSql(upgradeDB, "UPDATE session SET _id = _id+900 WHERE _id>=100 AND _id<1000;");
                        upgradeDB.setTransactionSuccessful(); // This must be called before .endTransaction()
                        upgradeDB.endTransaction();
                        upgradeDB.setVersion(version);
                    } catch (SQLException sqle) {
                        Log.e("NLV", "NLV_ERROR : DatabaseHelperDCTNR > updateDBFromSQL : SQLException - Could not upgrade the database", sqle);
                        if ((PreferenceDefaults.enabledByDefault == true))
                            if (NLV.anonymousStatistics)
                                ACRA.getErrorReporter().handleException(sqle);
                        // The step's transaction ends unmarked and the error goes on, so the whole
                        // upgrade rolls back and the version stays as it was.
                        upgradeDB.endTransaction();
                        throw sqle;
                    }
                    break;
                case 6:
                    try {
                        // Recreate the lexicon cache with an index.
                        upgradeDB.beginTransaction();
                        // Dropping discards every cached lexicon row. The new table adds
                        // _id_dictionary and renames PoS to partOfSpeech.
                        executeSql(upgradeDB, "DROP TABLE lexiconcache;");
                        executeSql(upgradeDB, "CREATE TABLE lexiconcache (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _id_dictionary INTEGER, foreignTXT TEXT, source INTEGER, partOfSpeech TEXT, lexiconHTML TEXT, dateCreated DATETIME DEFAULT ('CURRENT_TIMESTAMP'));");
                        // Column order makes the index usable for lookups filtering on foreignTXT,
                        // optionally narrowed by source and then partOfSpeech.
                        executeSql(upgradeDB, "CREATE INDEX iLexicon3K on lexiconcache (foreignTXT ASC, source ASC, partOfSpeech ASC)");
                        upgradeDB.setTransactionSuccessful(); // This must be called before .endTransaction()
                        upgradeDB.endTransaction();
                        upgradeDB.setVersion(version);
                    } catch (SQLException sqle) {
                        Log.e("NLV", "NLV_ERROR : DatabaseHelperDCTNR > updateDBFromSQL : SQLException - Could not upgrade the database", sqle);
                        if ((PreferenceDefaults.enabledByDefault == true))
                            if (NLV.anonymousStatistics)
                                ACRA.getErrorReporter().handleException(sqle);
                        // The step's transaction ends unmarked and the error goes on, so the whole
                        // upgrade rolls back and the version stays as it was.
                        upgradeDB.endTransaction();
                        throw sqle;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
