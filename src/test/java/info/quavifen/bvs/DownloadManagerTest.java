/*
 * Runs the download manager's jobs end to end with the server started before each test and the
 * base class running AsyncTasks in line, so a job has finished once `start` returns. Some tests
 * reach a job as the app does: they click a settings preference, answer its dialog, take the next
 * started intent and pass it to `run`. Others build the intent themselves with `job()`, or pass a
 * plain `Intent` for the default audio job. Results are read back from files in the audio
 * directory, dictionary and session rows via SQL, the latest toast and posted notifications.
 * Several tests first upload a web backup and then change the dictionary, so a later restore shows
 * which rows came from the backup.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NLV_xDownloadManager's jobs against the stand-in server, started as the app starts them. */
public class DownloadManagerTest extends InstalledAppTestBase {

    @Before
    public void installedWithServer() {
        installed();
        startServer();
    }

    /**
     * The manager reads its job from the serializable "JobType" extra. An intent without extras
     * gets the plain audio download, which audioDownloadFromTheSettings checks through
     * `getExtras()` being null.
     */
    static Intent job(NLV_xDownloadManager.JobType type) {
        Bundle extras = new Bundle();
        extras.putSerializable("JobType", type);
        return new Intent().putExtras(extras);
    }

    NLV_xDownloadManager run(Intent intent) {
        // Setting the class makes both kinds of intent explicit for the download manager: those
        // from `job()`, which have no component, and those captured from a settings screen.
        intent.setClass(app, NLV_xDownloadManager.class);
        return start(NLV_xDownloadManager.class, intent);
    }

    /**
     * Clicks one `DialogInterface.BUTTON_*` button of the most recent AlertDialog, then settles.
     * Activities, tasks and toasts started by the click have then run before the caller's asserts.
     */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        settle();
    }

    /**
     * Fails with a NullPointerException when no notification with this id has been posted, so a
     * missing notification fails the test here.
     */
    String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Plain string concatenation: `soundFile` is a path such as "b/book.mp3" under the audio
     * directory. The result lies inside that directory only if `getAudioDirectory()` ends with a
     * separator.
     */
    File audio(String soundFile) {
        return new File(NLV.getAudioDirectory() + soundFile);
    }

    /** The web backup from the settings' button; returns the backup id the server gave. */
    String uploadBackup() {
        // `click` fires the settings button's listener and returns the intent it started. `run`
        // executes that job in line, so the id is stored once this line is done.
        run(click(settings(null), "buttonPc02"));
        // Null when the upload stored no backup id.
        return prefs().getString("activation_userGID", null);
    }

    @Test
    public void webBackupUpload() {
        // The returned id is the one kept in preferences; the asserts also check the toast and
        // that the same id is held in `NLV.activationUserGID`.
        String gid = uploadBackup();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Backup saved ("));
        assertTrue(gid, gid.startsWith("GID"));
        assertEquals(gid, NLV.activationUserGID);
    }

    @Test
    public void audioDownloadFromTheSettings() throws Exception {
        PreferenceFragment settings = settings(null);
        click(settings, "buttonPb02");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown()); // download all + unzip is paid-only
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering yes makes the settings activity start the download manager; this is the intent
        // it used.
        Intent intent = next(settings.getActivity());
        assertNull(intent.getExtras()); // the plain audio job
        run(intent);

        File book = audio("b/book.mp3");
        assertTrue(book.isFile());
        // The byte length matches the server's copy, so the whole file was written, not only
        // created.
        assertEquals(new File("stubs/data/audio/b/book.mp3").length(), book.length());
        assertTrue(audio("h/hello.mp3").isFile());
        assertEquals("1", query("SELECT audioDownloaded FROM dictionary WHERE _id=81"));
        assertNull(query("SELECT audioDownloaded FROM dictionary WHERE _id=155")); // the server has no be.mp3: counted, not marked
        // The dictionary has 154 words. book and hello are on the server and downloaded (2); the
        // other 152 have no file there, so each counts as not downloaded and as failed: 2 + 152 =
        // 154.
        assertTrue(notificationText(1405), notificationText(1405).startsWith("2 downloaded, 152 not downloaded, 152 of them failed"));
        // The job leaves no pending task behind once it ends.
        assertNull(NLV.pendingTask);
    }

    @Test
    public void audioZipDownload() {
        NLV_xDownloadManager manager = run(job(NLV_xDownloadManager.JobType.DM_DWNLD_AUDIO_PLUS_UNZIP)); // as the wizard starts it
        // The zip job finishes its activity by itself when done.
        assertTrue(manager.isFinishing());
        assertTrue(audio("g/goodbye.mp3").isFile()); // every file of the zip
        assertTrue(audio("b/book.mp3").isFile());
        // One zip marks all 154 dictionary words as downloaded, where the file-by-file job marks
        // only the words the server had.
        assertEquals("154", query("SELECT COUNT(*) FROM dictionary WHERE audioDownloaded=1"));
        // The zip job reports under its own notification id with a fixed string resource, not the
        // counts text.
        assertEquals(app.getString(R.string.downloadAudioS10), notificationText(1248));
    }

    /** A local change the backup has not got: a renamed word and a new one. */
    void changeAfterBackup() {
        // Word 155 is "be" in the backup, so after a restore its text tells whether the backup was
        // applied.
        sql("UPDATE dictionary SET foreignTXT='changed' WHERE _id=155");
        // Row 2000 does not exist in the backup, so whether it survives tells a replace from a
        // data-only restore.
        sql("INSERT INTO dictionary (_id, foreignTXT, nativePrimaryTXT, partOfSpeech) VALUES (2000, 'added', 'přidáno', 'noun')");
    }

    @Test
    public void dictionaryOverwriteFromTheWebBackup() {
        uploadBackup();
        changeAfterBackup();
        run(click(settings(null), "buttonPc03"));
        // Row 155 is back to its backup text and row 2000 is gone, so the whole dictionary was
        // swapped for the backup.
        answer(DialogInterface.BUTTON_NEGATIVE); // replace the dictionary
        assertEquals(app.getString(R.string.downloadManagerS02a), ShadowToast.getTextOfLatestToast());
        assertEquals("be", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));
        assertNull(query("SELECT foreignTXT FROM dictionary WHERE _id=2000"));
    }

    @Test
    public void dictionaryRestoreKeepsNewWords() {
        uploadBackup();
        changeAfterBackup();
        run(click(settings(null), "buttonPc03"));
        answer(DialogInterface.BUTTON_POSITIVE); // restore the data only
        assertEquals(app.getString(R.string.downloadManagerS02a), ShadowToast.getTextOfLatestToast());
        assertEquals("be", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));
        assertEquals("added", query("SELECT foreignTXT FROM dictionary WHERE _id=2000"));
        // The restore removes the temporary database it downloaded into.
        assertFalse(new File(info.quavifen.bvs.database.DatabaseManager.tempPath).exists());
    }

    @Test
    public void cancelledBackupDownloadKeepsTheDictionary() {
        uploadBackup();
        changeAfterBackup();
        // Both answers of the backup dialog go through the same cancellation path. Each pass opens
        // the settings again and takes a fresh intent.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) { // replace, restore
            Intent intent = click(settings(null), "buttonPc03");
            final java.util.List<Runnable> held = new java.util.ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(held::add); // the download waits until the user has cancelled it
            run(intent);
            answer(button);
            ShadowDialog.getLatestDialog().cancel(); // the progress dialog
            settle();
            // The held download runs only now, after the progress dialog was cancelled. The
            // asserts below show it then leaves the dictionary untouched and reports a cancel.
            held.get(0).run();
            settle();
            // In-line execution again, so work after this point, including the next pass's
            // settings click, runs at once instead of piling into the held list.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            assertEquals(app.getString(R.string.downloadManagerS02b), ShadowToast.getTextOfLatestToast());
            // Both local edits survive in either mode: the cancelled job applied nothing.
            assertEquals("changed", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));
            assertEquals("added", query("SELECT foreignTXT FROM dictionary WHERE _id=2000"));
        }
    }

    @Test
    public void dictionaryDownloadFromAnId() {
        String gid = uploadBackup();
        changeAfterBackup();
        // The hidden settings screen offers a download by backup id, typed in by hand.
        PreferenceFragment hidden = settings(Screen.SCR_SETTINGS_HIDDEN);
        click(hidden, "buttonPh03");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a FrameLayout whose first child is the id field.
        EditText id = (EditText) ((FrameLayout) Shadows.shadowOf(dialog).getView()).getChildAt(0);
        id.setText(gid);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(hidden.getActivity());
        // The typed id reaches the job as the "mailbox" extra.
        assertEquals(gid, intent.getStringExtra("mailbox"));
        run(intent);
        // Same outcome as the replace mode: the backup's text is back and the word added later is
        // gone.
        assertEquals("be", query("SELECT foreignTXT FROM dictionary WHERE _id=155"));
        assertNull(query("SELECT foreignTXT FROM dictionary WHERE _id=2000"));
    }

    @Test
    public void lexiconCacheOfTheReviewWords() {
        // The job takes its word list as raw SQL in the "StringSQL" extra. The LEFT JOIN with
        // `dateCreated IS NULL` picks words of ids 0, 81 and 102 that have no cache entry yet.
        String sql = "SELECT dictionary._id AS _id_dictionary, dictionary.foreignTXT, dictionary.partOfSpeech, 1 AS source FROM dictionary "
                + "LEFT OUTER JOIN lexiconcache ON (dictionary._id=lexiconcache._id_dictionary) WHERE lexiconcache.dateCreated IS NULL AND dictionary._id IN (0,81,102)";
        Intent intent = job(NLV_xDownloadManager.JobType.DM_DWNLD_LEXICON_CACHE).putExtra("StringSQL", sql);
        run(intent);
        // Three ids are asked for but only two rows end up with a creation date.
        assertEquals("2", query("SELECT COUNT(*) FROM lexiconcache WHERE dateCreated IS NOT NULL"));
        String html = query("SELECT lexiconHTML FROM lexiconcache WHERE _id_dictionary=81 AND source=1");
        assertTrue(html, html.contains("a written work or composition"));
        assertTrue(query("SELECT lexiconHTML FROM lexiconcache WHERE _id_dictionary=102").contains("greeting"));
    }

    // ---- the rule the audio download rests on: which words it fetches

    @Test
    public void theAudioDownloadTakesTheSessionListsJoinedByCommas() {
        sql("UPDATE dictionary SET proficiencyF2N=100"); // nothing left to learn: only the lists bring words
        // The database is opened again after the direct update, so the session created next sees
        // it; that session's id is used below.
        NLV.initDatabase();
        NLV.database.createSession();
        sql("UPDATE session SET reviewIDs='0000155,00001' WHERE _id=" + NLV.database.getSessionId()); // today's review: be
        sql("UPDATE session SET reviewIDs='0000102,00001' WHERE _id=7"); // the download record: hello
        sql("UPDATE session SET practiceIDs='0000081,00001' WHERE _id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode()); // new words: book
        // No extras, so this is the plain audio job, working from the session lists written above.
        run(new Intent());
        assertTrue(audio("h/hello.mp3").isFile());
        assertTrue(audio("b/book.mp3").isFile());
        // Three words come from the three lists. hello and book exist on the server and are
        // fetched (2); be has no file there and counts as failed (1).
        assertTrue(notificationText(1405), notificationText(1405).startsWith("2 downloaded, 1 not downloaded, 1 of them failed"));
    }
}
