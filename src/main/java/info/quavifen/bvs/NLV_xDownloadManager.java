package info.quavifen.bvs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import info.quavifen.bvs.database.DatabaseManager;
import info.quavifen.bvs.database.MultipartUploader;

import org.acra.ACRA;

/**
 * The task fields let the cancel button and onDestroy reach the task that onCreate or a start
 * helper created; each launch sets only the field for its own job.
 */
public class NLV_xDownloadManager extends Activity {
	public final String logPrefix = "DownloadManager> ";

	private LexiconCacheTask lexiconTask;
	private DownloadSentencesTask sentencesTask;
	private DownloadAudioTask audioTask;

	private DownloadDbTask dbTask;
	private UploadWebBackupTask uploadTask;
	private DatabaseManager databaseHelper;
	/**
	 * Set in onCreate and changed by overwriteDataDialog before a restore starts;
	 * DownloadDbTask.doInBackground and DownloadSentencesTask read it only when they run, so a
	 * change made before execute takes effect.
	 */
	private JobType jobType;
	/**
	 * Created by DownloadDbTask and cleared to null by that task's onPostExecute or by onDestroy;
	 * every use checks for null first.
	 */
	private ProgressDialog progressDialog;
	/**
	 * One field shared by all tasks: acquireWifiLock replaces it on each call, and each
	 * onPostExecute releases whichever lock the field holds at that moment.
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * Must be called before the task's background work, which is why every onPreExecute calls it;
	 * the lock lives until the matching wifiLock.release() in onPostExecute.
	 */
	private void acquireWifiLock() {
		/* Keep Wi-Fi awake while the transfer runs */
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock("long_download");
		wifiLock.acquire();
	}

	/* Asynchronous tasks processed in the background */
	class DownloadDbTask extends AsyncTask<String, Integer, String> {
		/**
		 * lastProgress starts at -1 so that the first 0% update still passes the "greater than"
		 * test in onProgressUpdate; bytesRead is a field, so it keeps growing across every
		 * downloadWithProgress call made by the same task.
		 */
		private int lastProgress = -1, bytesRead = 0;
		/**
		 * Set by the progress dialog's cancel listener on the UI thread and polled by the download
		 * loop; it is separate from AsyncTask.cancel, which this task never receives.
		 */
		private boolean cancelled = false;
		/**
		 * Holds one message per failure, each followed by a blank line; an empty string means
		 * success to onPostExecute.
		 */
		private String errorLog;

		public DownloadDbTask() {
			lastProgress = -1;
			cancelled = false;
			bytesRead = 0;
			errorLog = "";
		}

		/**
		 * Extracts each entry of zipFile below toLocation. mkdir creates only the last level, so
		 * the parent of toLocation must already exist.
		 */
		public void unzipFile(String zipFile, String toLocation) throws IOException {
			Log.d("NLV", logPrefix + "Unzipping " + zipFile + " to " + toLocation);
			File folder = new File(toLocation);
			if (!folder.exists()) {
				folder.mkdir();

			}

			// getNextEntry leaves the stream positioned at the entry's data, so writeZipEntry
			// reads exactly that one entry from the shared stream.
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// The path is plain string concatenation, so an entry name such as "../x" points
				// above toLocation; isInsideFolder catches that before anything is written.
				String path = toLocation + File.separator + ze.getName();
				if (!isInsideFolder(folder, path)) {
					Log.w("NLV", logPrefix + "Skipping zip entry outside " + toLocation + ": " + ze.getName());
				} else if (!ze.isDirectory()) {
					// writeZipEntry creates no parent directories, so a nested file can be written
					// only if its directory entry already exists on disk.
					writeZipEntry(zin, path);
				} else {
					File unzipFile = new File(path);
					unzipFile.mkdir();

				}
				// closeEntry skips any unread rest of the entry, including skipped ones, so the
				// next getNextEntry starts at the right header.
				zin.closeEntry();
				/* Reports a fixed placeholder progress for each entry */
				publishProgress(0, 12501);
			}
			zin.close();
		}

		/**
		 * Canonical paths resolve ".", ".." and symbolic links before comparing. With base
		 * /d/audio, the entry "../x" becomes /d/x, which does not start with "/d/audio/", so the
		 * result is false. Adding the separator stops /d/audio2 from passing as a child of
		 * /d/audio.
		 */
		private boolean isInsideFolder(File folder, String path) throws IOException {
			String base = folder.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}

		/**
		 * Copies in 4096-byte chunks until read returns -1, which marks the end of the current
		 * entry rather than of the archive; an existing file at path is overwritten.
		 */
		private void writeZipEntry(ZipInputStream zin, String path) throws IOException {
			final int BUFFER = 4096;
			BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(path));
			byte data[] = new byte[BUFFER];
			int count;

			while ((count = zin.read(data)) != -1) {
				fout.write(data, 0, count);

			}
			fout.close();
		}

		/**
		 * Downloads into a ".part" file with progress in kB. The first connection is used only to
		 * read the length, and openStream opens a second one for the bytes.
		 */
		public void downloadWithProgress(URL theurl, File destinationFile, AsyncTask runningTask) throws IOException {

			byte data[] = new byte[1024];
			int count;

			URLConnection theUrlConnection = theurl.openConnection();

			theUrlConnection.connect();
			// getContentLength returns -1 when the server sends no length; -1 / 1024 is 0 in
			// integer division, so the dialog maximum becomes 0 and onProgressUpdate ignores every
			// update.
			int filesize = theUrlConnection.getContentLength();
			if (progressDialog != null) {
				progressDialog.setMax(filesize / 1024);
			}

			InputStream in = new BufferedInputStream(theurl.openStream(), 8192);

			/* Written beside the destination, which only a whole download replaces */
			File partFile = new File(destinationFile.getPath() + ".part");
			OutputStream out = new FileOutputStream(partFile);

			// Cancellation is checked after each read and before the write, so a chunk read after
			// cancelling is dropped.
			while ((count = in.read(data)) != -1) {

				if (runningTask.isCancelled() || cancelled) {
					break;

				}
				bytesRead += count;
				// Both values are in kB: for a 2,500,000-byte file after 1,250,000 bytes this
				// publishes (1220, 2441), which onProgressUpdate turns into 49%.
				publishProgress(bytesRead / 1024, filesize / 1024);

				out.write(data, 0, count);

			}
			out.flush();
			out.close();

			in.close();
			// On cancel the partial file is deleted and the destination left as it was; the
			// errorLog entry makes onPostExecute show the failure message.
			if (runningTask.isCancelled() || cancelled) {
				partFile.delete();
				errorLog += "Download cancelled\n\n";
			} else if (!partFile.renameTo(destinationFile)) {
				throw new IOException("Could not replace " + destinationFile);
			}
		}

		/**
		 * Builds an https URL from NLV.serverHost and the remote path. Every exception is caught
		 * here, so doInBackground goes on with its next step even after a failed download.
		 */
		private void downloadSingleFile(String remoteFilename, String toLocalFilename) {
			Log.v("NLV", logPrefix + "downloadSingleFile " + remoteFilename);
			try {
				File thefile = new File("", toLocalFilename);
				URL theurl = new URL("https://" + NLV.serverHost + remoteFilename);

				downloadWithProgress(theurl, thefile, this);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Some error during dowloadRemoteDBTask", e);
				errorLog += e.getMessage() + "\n\n";

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			}
		}

		/**
		 * Attaches the downloaded file as restoreDB and copies every row of dictionary and session
		 * with INSERT OR REPLACE: rows with the same primary key are overwritten and other user
		 * rows are kept. SELECT * maps columns by position, so both databases must have these
		 * tables with the same column order.
		 */
		private void restoreDataOnly() {
			Log.v("NLV", logPrefix + "restoreDataOnly");
			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();
				myDB.execSQL("ATTACH '" + DatabaseManager.tempPath + "' AS restoreDB;");
				myDB.execSQL("INSERT OR REPLACE INTO dictionary SELECT * FROM restoreDB.dictionary;");
				myDB.execSQL("INSERT OR REPLACE INTO session SELECT * FROM restoreDB.session;");
				// ANALYZE refreshes the query planner statistics after the bulk insert.
				myDB.execSQL("ANALYZE;");

				/* Delete the backup DB after we restored it into the user db */
				File tempDbFile = new File(DatabaseManager.tempPath);
				// Sits after the copies inside try, so the temporary file is deleted only when
				// every statement succeeded.
				tempDbFile.delete();

			} catch (NullPointerException p) {
				p.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Some error during dowloadRemoteDBTask", e);
				errorLog += e.getMessage() + "\n\n";

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}

			} finally {
				// Pairs with openDatabase above and runs whether or not the restore succeeded.
				DatabaseManager.getInstance().closeDatabase();

			}

		}

		/**
		 * Builds and shows the dialog on the UI thread; it is called from onPreExecute, which also
		 * runs there.
		 */
		private void createProgressDialog() {
			Log.v("NLV", logPrefix + "createProgressbarDialog");
			progressDialog = new ProgressDialog(NLV_xDownloadManager.this);
			progressDialog.setTitle(R.string.sentencesS03b);
			progressDialog.setMessage(getResources().getString(R.string.sentencesS03a));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The two numbers are the progress and the maximum, both given in kB by
				// downloadWithProgress.
				progressDialog.setProgressNumberFormat("%1d kB / %2d kB");
			}

			progressDialog.setCancelable(true);
			progressDialog.show();
			// Back or an outside tap cancels the dialog; this sets only the cancelled flag, which
			// the download loop polls.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;

				}
			});
		}

		@Override
		protected void onPreExecute() {
			/* Ensures that a DB session ID exists for the current session */
			NLV.initDatabase();
			// Logged after initDatabase so that the session ID it prints exists.
			Log.d("NLV", logPrefix + "onPreExecute for id:" + NLV.database.getSessionId());

			createProgressDialog();

			acquireWifiLock();

		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the remote path; params[1] is used only by the unzip job, as the
			// database jobs write to fixed DatabaseManager paths. Job types not listed do nothing
			// here.
			switch (jobType) {
			case DM_DWNLD_DBDICTIONARY_OVERWRITE:
				// The downloaded file replaces the live dictionary database once its ".part" file
				// is renamed over it.
				downloadSingleFile(params[0], DatabaseManager.databasePath);
				break;

			case DM_DWNLD_DBDICTIONARY_RESTORE:
				// RESTORE downloads to the temporary path first, then merges its rows into the
				// current database.
				downloadSingleFile(params[0], DatabaseManager.tempPath);
				restoreDataOnly();
				break;

			case DM_DWNLD_DBDICTIONARY_FROMID:
				downloadSingleFile(params[0], DatabaseManager.databasePath);
				break;

			case DM_DWNLD_AUDIO_PLUS_UNZIP:
				downloadSingleFile(params[0], params[1]);
				final String destinationFile = params[1];
				final String destinationDir = NLV.getAudioDirectory();

				try {
					// Runs even when the download failed; unzip errors go into errorLog but are
					// not sent to ACRA.
					unzipFile(destinationFile, destinationDir);

				} catch (Exception e) {
					e.printStackTrace();
					errorLog += e.getMessage() + "\n\n";
				}
				Log.d("NLV", logPrefix + "Finished DM_DWNLD_AUDIO_PLUS_UNZIP");
				break;

			}
			// The returned value carries no result; success or failure is told only through
			// errorLog.
			return "1";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Skips updates with an unknown or zero total, which also keeps the division below
			// from dividing by zero.
			if (progress[1] > 0) {
				/* Only update the UI when the percentage has grown */
				if (((progress[0] * 100) / progress[1]) > lastProgress) {
					// For (1220, 2441) this gives 122000 / 2441 = 49. The placeholder (0, 12501)
					// from unzipping gives 0, which passes only while lastProgress is still -1.
					lastProgress = ((progress[0] * 100) / progress[1]);
					Log.v("NLV", logPrefix + "Progress " + progress[0] + " / " + progress[1] + " progressStatus="
							+ lastProgress);

					if (progressDialog != null) {
						// Receives kB rather than the percentage, matching the kB maximum set in
						// downloadWithProgress.
						progressDialog.setProgress(progress[0]);

					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("NLV", logPrefix + "onPostExecute");

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;

			}

			String resultMessage = "";
			// Any entry in errorLog, including a cancelled download, selects the failure message.
			if (errorLog.equals("")) {
				resultMessage = getResources().getString(R.string.downloadManagerS02a);

			} else {
				resultMessage = getResources().getString(R.string.downloadManagerS02b);

			}

			Toast.makeText(NLV.getAppContext(), resultMessage, Toast.LENGTH_LONG).show();
			// Releases the lock from onPreExecute; finish() then closes this activity if it is
			// still open.
			wifiLock.release();
			/* Close this activity */
			finish();

		}

	}

	/**
	 * Uploads the database file and the default preferences XML as a multipart POST, shows a
	 * progress notification while it runs, and then replaces it with a result notification holding
	 * the server's reply.
	 */
	class UploadWebBackupTask extends AsyncTask<String, String, Boolean> {
		private NotificationManager notificationManager;
		private NotificationChannel notificationChannel;
		private NotificationCompat.Builder builder, resultBuilder;
		/**
		 * Holds either the server's reply or a localised error string; both onPostExecute and the
		 * GID parsing in postFileToWeb read it.
		 */
		private String serverResponse = "";
		/**
		 * The same ID serves the progress and the result notification, so the result takes the
		 * progress notification's place.
		 */
		private int notificationId = 2036;

		/**
		 * Creates the channel on API 26+ and prepares two builders: builder is shown now as the
		 * running upload, and resultBuilder is finished later by onPostExecute.
		 */
		private void createNotification(long timestamp) {
			Log.v("NLV", logPrefix + "createNotification");

			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_bvs);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			/* Notification channels exist only on Android 8.0 (API 26) and later */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = getResources().getString(R.string.notificationChannel01);
				String description = getResources().getString(R.string.notificationChannel01desc);
				notificationChannel = new NotificationChannel("media_playback_channel", name,
						NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(description);
				notificationChannel.setShowBadge(false);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(notificationChannel);

			}

			builder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder.setWhen(timestamp).setContentText(getResources().getString(R.string.uploadDictS02))
					.setContentTitle(getResources().getString(R.string.uploadDictS02)).setAutoCancel(true)
					.setTicker(getResources().getString(R.string.uploadDictS02)).setLargeIcon(largeIcon);

			builder.setWhen(timestamp).setContentText(getResources().getString(R.string.uploadDictS01a))
					.setContentTitle(getResources().getString(R.string.uploadDictS01b)).setAutoCancel(true)
					.setTicker(getResources().getString(R.string.uploadDictS01a)).setLargeIcon(largeIcon);

			builder.setSmallIcon(R.drawable.stat_sys_upload);

			Intent resultIntent = new Intent(getBaseContext(), NLVDrawer_Main.class);
			// The two flags are distinct bits, so adding them equals OR-ing them: tapping the
			// notification starts the drawer in a cleared task.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 0 and updates
			// its extras rather than creating another.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(resultPendingIntent);
			notificationManager.notify(notificationId, builder.build());

		}

		/**
		 * Sends the dictionary database and the default shared preferences, plus the activation
		 * email and, when known, the user GID, and stores the reply in serverResponse.
		 */
		private void postFileToWeb() {
			String deviceLabel = NLV.activationEmail + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
			Environment.getDataDirectory();
			String serverURL = "https://" + NLV.serverHost + "/webbackup.php";
			String currentDBPath = DatabaseManager.databasePath;

			// Default shared preferences are stored as <package>_preferences.xml under
			// shared_prefs in the app data directory.
			String currentPrefsPath = NLV.getAppContext().getApplicationInfo().dataDir + "/shared_prefs/"
					+ NLV.getAppContext().getPackageName() + "_preferences.xml";

			// The uploaded database path is rebuilt here from the app data directory as
			// databases/dctnr.db, replacing the DatabaseManager value assigned above.
			currentDBPath = NLV.getAppContext().getApplicationInfo().dataDir + "/databases/dctnr.db";

			Log.v("NLV", logPrefix + "postFile2Web " + serverURL + " currentDBPath=" + currentDBPath
					+ " currentPrefsPath=" + currentPrefsPath);

			try {
				File dbfile = new File("", currentDBPath);

				File prefsfile = new File("", currentPrefsPath);

				MultipartUploader multipart = new MultipartUploader(serverURL, "UTF-8");

				multipart.addHeader("User-Agent", "NLV-application");
				multipart.addHeader("Test-Header", "Header-Value");

				multipart.addFilePart("dbfile", dbfile);
				multipart.addFilePart("prefsfile", prefsfile);

				multipart.addFormField("email", NLV.activationEmail);
				// The userGID field is sent only once a GID is known; the server's reply can
				// supply it, see the finally block.
				if (NLV.activationUserGID != null) {
					multipart.addFormField("userGID", NLV.activationUserGID);

				}

				/* Response of the PHP file */
				serverResponse = multipart.finish();

				Log.v("NLV", logPrefix + "serverResponse " + serverResponse);

			} catch (IOException e) {
				/* Post failed, set the error to return to the user */
				serverResponse = getResources().getString(R.string.uploadDictS03);

				Log.e("NLV", "NLV_ERROR : " + logPrefix + "copyDB2Web Error: " + e.toString());
				e.printStackTrace();

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					// Matches the exact class name, so only a plain SocketTimeoutException is kept
					// out of the report; any other IOException is reported.
					if (!e.getClass().getName().equals("java.net.SocketTimeoutException")) {
						ACRA.getErrorReporter().handleException(e);

					}
				}

			} finally {
				// Runs after success and failure alike. The GID runs from "ID:" + 3 to the end of
				// the reply: for "Saved ID:GIDab12" the index is 6 and the stored value is
				// "GIDab12". A reply that starts with the marker gives index 0 and is ignored.
				int indexOfGID = serverResponse.indexOf("ID:GID");
				if (indexOfGID > 0) {
					String serverGID = serverResponse.substring(indexOfGID + 3);

					// Writes only when the GID changed; it updates both the in-memory value that
					// startDbRestore uses for the backup path and the preference, where apply()
					// saves asynchronously.
					if (!serverGID.equals(NLV.activationUserGID)) {
						NLV.activationUserGID = serverGID;
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(NLV
								.getAppContext());
						SharedPreferences.Editor durf = sharedPrefs.edit();
						durf.putString("activation_userGID", serverGID);
						durf.apply();

					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			/* Ensures that a DB session ID exists for the current session */
			NLV.initDatabase();
			Log.d("NLV", logPrefix + "onPreExecute fpr id:" + NLV.database.getSessionId());
			Calendar now = Calendar.getInstance();

			// Shows the progress notification before the upload starts, stamped with the current
			// time.
			createNotification(now.getTimeInMillis());

			acquireWifiLock();

		}

		@Override
		protected Boolean doInBackground(final String... args) {
			// Always returns true; onPostExecute reads only serverResponse.
			postFileToWeb();
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			Log.d("NLV", logPrefix + "onPostExecute serverResponse=" + serverResponse);

			/* Remove the progress notification */
			notificationManager.cancel(notificationId);

			// The result notification plays the default sound and lights, which the progress
			// notification did not.
			resultBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
			resultBuilder.setSmallIcon(R.drawable.stat_sys_upload_anim0);

			resultBuilder.setContentText(serverResponse);

			resultBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(serverResponse));

			/* Tapping the notification opens the main drawer */

			Intent resultIntent = new Intent(getBaseContext(), NLVDrawer_Main.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			resultBuilder.setContentIntent(resultPendingIntent);
			notificationManager.notify(notificationId, resultBuilder.build());
			wifiLock.release();

			// Appended after the notification was built, so the extra hint appears only in the
			// toast.
			if (NLV.activationUserSid == null || NLV.activationUserSid.isEmpty()) {
				serverResponse += "\n\n" + getResources().getString(R.string.downloadManagerS04);

			}

			/* Toast to notify the user that this task has ended */
			Toast.makeText(NLV.getAppContext(), serverResponse, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Downloads one file with notification progress and an estimate of remaining time; for
	 * DM_DWNLD_AUDIO_PLUS_UNZIP it also unzips the file into the audio directory and marks the
	 * audio rows as downloaded.
	 */
	class DownloadSentencesTask extends AsyncTask<String, Integer, String> {
		public ProgressBar progressBar = null;
		/**
		 * startTime is set in doInBackground before the first publishProgress, so onProgressUpdate
		 * always has it when it computes elapsed time.
		 */
		private Date startTime, now;

		/* Notifications */
		private NotificationManager notificationManager;
		private NotificationChannel notificationChannel;
		private NotificationCompat.Builder builder, resultBuilder;
		/**
		 * lastPercent starts at -1 so that a 0% update is still drawn.
		 */
		private int lastPercent = -1, notificationId = 1248;
		/**
		 * statusMessage is the base text to which onProgressUpdate adds the time left; errorLog
		 * empty means success.
		 */
		private String statusMessage = "", errorLog = "";

		public DownloadSentencesTask() {
			lastPercent = -1;

		}

		/**
		 * Sets audioDownloaded = 1 on every dictionary row with a soundFile, not only on files
		 * present in the archive.
		 */
		private void updateAudioDbStatus() {
			Log.v("NLV", logPrefix + "updating DBstatus for all audio");

			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();

				/* Update the main dictionary with the new download status */
				ContentValues cv = new ContentValues();
				cv.put("audioDownloaded", 1);
				String whereClause = "soundFile IS NOT NULL";
				myDB.update("dictionary", cv, whereClause, null);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Could not update DB statuses for audio files.", e);

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			} finally {
				DatabaseManager.getInstance().closeDatabase();

			}

		}

		/**
		 * Same extraction rules as DownloadDbTask.unzipFile, but progress counts entries against a
		 * fixed total of 10840: entry 5420 reports 50%.
		 */
		public void unzipFile(String zipFile, String toLocation) throws IOException {
			Log.d("NLV", logPrefix + "Unzipping " + zipFile + " to " + toLocation);
			File folder = new File(toLocation);
			if (!folder.exists()) {
				folder.mkdir();

			}

			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;
			int unzipProgress = 0;
			while ((ze = zin.getNextEntry()) != null) {
				String path = toLocation + File.separator + ze.getName();
				if (!isInsideFolder(folder, path)) {
					Log.w("NLV", logPrefix + "Skipping zip entry outside " + toLocation + ": " + ze.getName());
				} else if (!ze.isDirectory()) {
					writeZipEntry(zin, path);
				} else {
					File unzipFile = new File(path);
					unzipFile.mkdir();

				}
				zin.closeEntry();
				// Pre-increment, so the first entry reports 1 rather than 0.
				publishProgress(++unzipProgress, 10840);
			}
			zin.close();
		}

		/**
		 * Same canonical-path containment test as in DownloadDbTask.
		 */
		private boolean isInsideFolder(File folder, String path) throws IOException {
			String base = folder.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}

		/**
		 * Same chunked copy as in DownloadDbTask; the file at path is overwritten.
		 */
		private void writeZipEntry(ZipInputStream zin, String path) throws IOException {
			final int BUFFER = 4096;
			BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(path));
			byte data[] = new byte[BUFFER];
			int count;

			while ((count = zin.read(data)) != -1) {
				fout.write(data, 0, count);

			}
			fout.close();
		}

		/**
		 * Writes straight to destinationFile with progress in bytes, and responds only to
		 * AsyncTask.cancel; when cancelled it stops reading and returns normally.
		 */
		public void downloadWithProgress(URL theurl, File destinationFile, AsyncTask runningTask) throws IOException {

			byte data[] = new byte[1024];
			int count, totallength = 0;

			URLConnection theUrlConnection = theurl.openConnection();

			theUrlConnection.connect();
			// -1 when the length is unknown; onProgressUpdate then ignores every update because
			// its total is not positive.
			int filesize = theUrlConnection.getContentLength();

			InputStream in = new BufferedInputStream(theurl.openStream(), 8192);

			OutputStream out = new FileOutputStream(destinationFile);

			while ((count = in.read(data)) != -1) {

				if (runningTask.isCancelled()) {
					break;

				}
				totallength += count;
				// Bytes, not kB: with an 8,000,000-byte file, after 2,000,000 bytes
				// onProgressUpdate gets 200,000,000 / 8,000,000 = 25%.
				publishProgress(totallength, filesize);

				out.write(data, 0, count);

			}
			out.flush();
			out.close();

			in.close();
		}

		private void createNotification(long timestamp) {
			Log.v("NLV", logPrefix + "createNotification");

			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_bvs);
			String contentText = getResources().getString(R.string.sentencesS03a);
			String contentTitle = getResources().getString(R.string.sentencesS03b);
			statusMessage = getResources().getString(R.string.sentencesS03a);

			// The unzip job gets audio texts; every other job keeps the sentences texts set above.
			switch (jobType) {
			case DM_DWNLD_AUDIO_PLUS_UNZIP:
				contentText = getResources().getString(R.string.downloadAudioS2);
				contentTitle = getResources().getString(R.string.downloadAudioS1);
				statusMessage = getResources().getString(R.string.downloadAudioS2);
				break;

			default:
				break;
			}

			notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

			/* Notification channels exist only on Android 8.0 (API 26) and later */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = getResources().getString(R.string.notificationChannel01);
				String description = getResources().getString(R.string.notificationChannel01desc);
				notificationChannel = new NotificationChannel("media_playback_channel", name,
						NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(description);
				notificationChannel.setShowBadge(false);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				// Creating the channel on every call keeps this task working even if no other task
				// has created it yet.
				notificationManager.createNotificationChannel(notificationChannel);
			}

			builder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder.setWhen(timestamp).setContentText(contentText).setContentTitle(contentTitle).setAutoCancel(true).setTicker(contentTitle).setLargeIcon(largeIcon);
			builder.setWhen(timestamp).setContentText(contentText).setContentTitle(contentTitle).setAutoCancel(true).setTicker(contentTitle).setLargeIcon(largeIcon);

			builder.setSmallIcon(R.drawable.stat_sys_download);

			// Posts the progress notification at once, before any bytes arrive.
			notificationManager.notify(notificationId, builder.build());
		}

		@Override
		protected void onPreExecute() {
			/* Ensures that a DB session ID exists for the current session */
			NLV.initDatabase();
			Log.d("NLV", logPrefix + "onPreExecute for id:" + NLV.database.getSessionId());
			Calendar now = Calendar.getInstance();

			// AsyncTask.execute runs onPreExecute at once on the calling UI thread, so this
			// notification and the permission check happen before onCreate reaches finish().
			createNotification(now.getTimeInMillis());

			acquireWifiLock();

			/* Ensure the storage permissions are granted */
			NLV.verifyStoragePermissions(NLV_xDownloadManager.this);

		}

		@Override
		protected String doInBackground(final String... params) {
			// params[0] is the remote path on NLV.serverHost and params[1] the local file to
			// write.
			final String downloadUrl = params[0];
			final String destinationFile = params[1];
			try {
				String unzipDestination;

				/* Remember when the download started */
				startTime = new Date();

				/* Create a filehandle where the file will be downloaded to */
				final File localFile = new File("", destinationFile);

				/* Build the URL through a URI so that the path gets encoded */
				URI remoteURI = new URI("https", NLV.serverHost, downloadUrl, null, null);
				URL remoteURL = new URL(remoteURI.toASCIIString());

				switch (jobType) {
				case DM_DWNLD_AUDIO_PLUS_UNZIP:
					downloadWithProgress(remoteURL, localFile, this);
					statusMessage = getResources().getString(R.string.downloadAudioS9);
					// Only the builder changes here; the text appears on the next notify, which
					// comes from onProgressUpdate.
					builder.setContentText(statusMessage);

					unzipDestination = params[1];
					final String destinationDir = NLV.getAudioDirectory();

					try {
						// The archive just downloaded is extracted into the audio directory.
						unzipFile(unzipDestination, destinationDir);
						statusMessage = getResources().getString(R.string.downloadAudioS10);

					} catch (Exception e) {
						e.printStackTrace();
						errorLog += e.getMessage() + "\n\n";
						statusMessage = getResources().getString(R.string.downloadAudioS11);
					}
					builder.setContentText(statusMessage);

					/* Mark all audio entries as downloaded, once the archive is unpacked */
					if (errorLog.equals("")) {
						updateAudioDbStatus();
					}

					Log.d("NLV", logPrefix + "Finished DM_DWNLD_AUDIO_PLUS_UNZIP");
					break;

				default:
					downloadWithProgress(remoteURL, localFile, this);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Some error during dowloadRemoteDBTask", e);
				errorLog += e.getMessage() + "\n\n";

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			}

			return "1";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (progress[1] > 0) {
				/* Only update the UI when the percentage has grown */
				if (((progress[0] * 100) / progress[1]) > lastPercent) {
					lastPercent = ((progress[0] * 100) / progress[1]);
					now = new Date();
					int elapsed = (int) ((now.getTime() - startTime.getTime()) / 1000);
					int remaining = 0;

					if (lastPercent >= 100) {
						remaining = 0;

					} else if (lastPercent <= 0) {
						remaining = 300;

					} else {
						// Multiplying before dividing keeps precision: at 25% after 60 s, (75 *
						// 60) / 25 = 180 s, shown as "3 minutes remaining". Minutes are truncated,
						// so 119 s shows as 1 minute.
						remaining = (100 - lastPercent) * elapsed / lastPercent;
						Log.v("NLV", logPrefix + "formula " + (elapsed / lastPercent) + " * "
								+ (100 - lastPercent));

					}

					Log.v("NLV", logPrefix + "Progress " + progress[0] + " / " + progress[1] + " progressStatus="
							+ lastPercent + " elapsed=" + elapsed + " remaining:" + remaining);
					builder.setProgress(100, lastPercent, false);
					if (remaining > 60) {
						builder.setContentText(statusMessage + " " + (remaining / 60) + " minutes remaining");

					} else {
						builder.setContentText(statusMessage + " " + remaining + " seconds remaining");

					}

					// Reposts under the same ID, updating the one progress notification in place.
					notificationManager.notify(notificationId, builder.build());

					if (progressBar != null) {
						progressBar.setProgress(lastPercent);

					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("NLV", logPrefix + "onPostExecute");

			/* Remove the progress notification */
			notificationManager.cancel(notificationId);

			switch (jobType) {
			case DM_DWNLD_AUDIO_PLUS_UNZIP:
				if (errorLog.equals("")) {
					statusMessage = getResources().getString(R.string.downloadAudioS10);

				} else {
					statusMessage = getResources().getString(R.string.downloadAudioS11);
				}

				break;

			default:
				if (errorLog.equals("")) {
					statusMessage = getResources().getString(R.string.sentencesS03c);

				} else {
					statusMessage = getResources().getString(R.string.sentencesS03f);
				}

				break;

			}

			resultBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
			resultBuilder.setSmallIcon(R.drawable.stat_sys_download_anim0);

			resultBuilder.setContentText(statusMessage);

			resultBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(statusMessage));

			/* Tapping the notification opens the main drawer */

			Intent resultIntent = new Intent(getBaseContext(), NLVDrawer_Main.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			resultBuilder.setContentIntent(resultPendingIntent);
			// setProgress(0, 0, false) hides the progress bar on the result notification.
			resultBuilder.setProgress(0, 0, false);
			notificationManager.notify(notificationId, resultBuilder.build());
			wifiLock.release();
		}

	}

	/**
	 * Downloads audio files one by one for selected dictionary rows, counting results and marking
	 * finished rows in batches. While it runs it is held in NLV.pendingTask, so a relaunch of the
	 * activity attaches its views to this task.
	 */
	class DownloadAudioTask extends AsyncTask<String, Integer, String> {
		public ProgressBar progressBar = null;
		/**
		 * Set by startAudioDownload or startAudioPlusUnzip when they attach to a running task;
		 * they stay null when the activity finished right after starting the task.
		 */
		public TextView statusTextView = null, filenameTextView = null;
		/**
		 * Forces the next onProgressUpdate to redraw even when the percentage has not grown; set
		 * when views are attached and after each batch database update.
		 */
		private boolean updateStatusPending = false;
		private Date startTime, now;

		/* Notifications */
		private NotificationManager notificationManager;
		private NotificationChannel notificationChannel;
		private NotificationCompat.Builder builder, resultBuilder;
		/**
		 * totalCount counts selected rows, attemptedCount rows handled including skipped existing
		 * files, downloadedCount files fetched, and failedCount caught exceptions.
		 */
		private int lastPercent = -1, downloadPercent = -1, totalCount = 0, downloadedCount = 0, attemptedCount = 0,
				failedCount = 0, notificationId = 1405;
		String errorLog = "";
		/**
		 * processedIds is a comma-prefixed list such as ",12,15" of rows still to be marked as
		 * downloaded.
		 */
		private String statusText = "", processedIds = "";
		/**
		 * While true, files already on disk are not fetched again and are only marked as
		 * downloaded.
		 */
		private Boolean skipExisting = true;

		public DownloadAudioTask() {
			lastPercent = -1;
			downloadedCount = 0;
			attemptedCount = 0;
			totalCount = 0;
			failedCount = 0;
			processedIds = "";
		}

		/**
		 * The leading 0 keeps the SQL valid when the list is empty: "" gives "_id IN (0)" and
		 * ",12,15" gives "_id IN (0,12,15)". The list is cleared only after a successful update,
		 * so on failure its IDs wait for the next flush.
		 */
		private void updateAudioDbStatus() {
			Log.v("NLV", logPrefix + "updating DBstatus for processedIDs :" + processedIds);
			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();

				/* Update the main dictionary with the new download status */
				ContentValues cv = new ContentValues();
				cv.put("audioDownloaded", 1);
				String whereClause = "_id IN (0" + processedIds + ")";
				myDB.update("dictionary", cv, whereClause, null);
				processedIds = "";

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Could not update DB statuses for audio files.", e);

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			} finally {
				DatabaseManager.getInstance().closeDatabase();

			}

		}

		/**
		 * Called by startAudioDownload on the UI thread before execute, not from onPreExecute. Its
		 * content intent reopens this activity with the same JobType, which leads onCreate to
		 * attach to the pending task.
		 */
		private void createNotification(long timestamp) {
			Log.v("NLV", logPrefix + "createNotification");

			Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_bvs);

			final String contentText = getResources().getString(R.string.downloadAudioS2);
			final String contentTitle = getResources().getString(R.string.downloadAudioS1);

			notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

			/* Notification channels exist only on Android 8.0 (API 26) and later */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "Channel name";
				String description = "Channel description";
				notificationChannel = new NotificationChannel("media_playback_channel", name,
						NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setDescription(description);
				notificationChannel.setShowBadge(false);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			builder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder = new NotificationCompat.Builder(getBaseContext(), "media_playback_channel");
			resultBuilder.setWhen(timestamp).setContentText(contentText).setContentTitle(contentTitle).setAutoCancel(true).setTicker(contentTitle).setLargeIcon(largeIcon);
			// The progress notification is left without a title.
			builder.setWhen(timestamp).setContentText(contentText).setContentTitle(null).setAutoCancel(true).setTicker(contentTitle).setLargeIcon(largeIcon);

			builder.setSmallIcon(R.drawable.stat_sys_download);

			/* Tapping the notification reopens this activity for the running job */
			Intent resultIntent = new Intent(getBaseContext(), NLV_xDownloadManager.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Bundle resultBundle = new Bundle();
			resultBundle.putSerializable("JobType", jobType);
			resultIntent.putExtras(resultBundle);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(resultPendingIntent);

			notificationManager.notify(notificationId, builder.build());
		}

		/**
		 * Collects the dictionary IDs whose audio files should be downloaded.
		 */
		private String getDownloadIDs() {
			// Returns comma-prefixed IDs from four sources; the sources can overlap, so IDs may
			// repeat. It returns "" when nothing matches or on error, and the caller's list then
			// becomes just "(0)".
			Log.d("NLV", logPrefix + "getDownloadIDs");

			String downloadIDs = "";

			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();

				// Up to 200 enabled rows that have not reached 100 in any of the three proficiency
				// columns, lowest proficiency first, then by frequency.
				Cursor downloadEntriesCursor = myDB.query("dictionary", new String[] { "_id" },

				"(wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND (proficiencyN2F IS NOT 100 AND proficiencyF2N IS NOT 100 AND proficiencyA2N IS NOT 100)"

				, null, null, null, "proficiencyN2F, proficiencyF2N, proficiencyA2N, frequency", "200");

				if (downloadEntriesCursor != null) {
					if (downloadEntriesCursor.moveToFirst()) {
						Log.d("NLV",
								logPrefix + "Type#3 Download count : "
										+ downloadEntriesCursor.getCount());

						do {
							/* Pad the dictionary ID with zeros */
							downloadIDs += "," + String.format("%05d", downloadEntriesCursor.getInt(0));

						} while (downloadEntriesCursor.moveToNext());
					}

					downloadEntriesCursor.close();
				}

				/* Review IDs of the current session */
				Cursor reviewCursor = myDB.query("session",
						new String[] { "reviewIDs" },
						"_id=" + NLV.database.getSessionId(), null, null, null,
						"_id DESC", "1");

				if (reviewCursor != null) {
					if (reviewCursor.moveToFirst()) {
						// The stored reviewIDs text is appended after a comma as it is, so it must
						// itself be a comma-separated list of numbers for the IN clause to stay
						// valid.
						downloadIDs += (reviewCursor.getString(0) == null) ? "" : ("," + reviewCursor.getString(0));
						Log.d("NLV",
								logPrefix + "ReviewIDs : "
										+ reviewCursor.getString(0));

					}

					reviewCursor.close();

				}

				/* IDs stored in the download record session */
				Cursor downloadRecordCursor = myDB.query("session",
						new String[] { "reviewIDs" },

						"_id=7", null, null,
						null, "_id DESC", "1");

				if (downloadRecordCursor != null) {
					if (downloadRecordCursor.moveToFirst()) {
						downloadIDs += (downloadRecordCursor.getString(0) == null) ? "" : ("," + downloadRecordCursor.getString(0));
						Log.d("NLV",
								logPrefix + "DownloadRecordIDs : "
										+ downloadRecordCursor.getString(0));

					}

					downloadRecordCursor.close();

				}

				// Reads practiceIDs from the session row whose _id is the code of
				// Screen.SCR_LEARNACTIVITY_NEW.
				Cursor learnNewCursor = myDB.query("session",
						new String[] { "practiceIDs" },
						"_id=" + Screen.SCR_LEARNACTIVITY_NEW.getCode(), null, null,
						null, "_id DESC", "1");
				if (learnNewCursor != null) {
					if (learnNewCursor.moveToFirst()) {
						downloadIDs += (learnNewCursor.getString(0) == null) ? "" : ("," + learnNewCursor.getString(0));
						Log.d("NLV",
								logPrefix + "systemGeneratedLearnNewIDs : "
										+ learnNewCursor.getString(0));

					}

					learnNewCursor.close();

				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Could not generate the download IDs", e);

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			} finally {
				// Closes the database whether the queries succeeded or not; IDs gathered before a
				// failure are still returned.
				DatabaseManager.getInstance().closeDatabase();

			}

			Log.d("NLV", logPrefix + "downloadIDs : "
					+ downloadIDs);

			return downloadIDs;

		}

		@Override
		protected void onPreExecute() {
			/* Ensures that a DB session ID exists for the current session */
			NLV.initDatabase();
			Log.d("NLV", logPrefix + "onPreExecute asyncTaskDowloadAudio fpr id:" + NLV.database.getSessionId());

			acquireWifiLock();

			/* Ensure the storage permissions are granted */
			NLV.verifyStoragePermissions(NLV_xDownloadManager.this);

		}

		@Override
		protected String doInBackground(final String... params) {

			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();

				/* Select the dictionary entries that have audio files */
				String audioFilter = "";
				// With skipExisting true no filter is added, so rows already marked as downloaded
				// are selected again and handled by the file-exists check below.
				if (skipExisting == false) {
					audioFilter = "AND (audioDownloaded IS NOT 1)";
				}

				Cursor dictionaryCursor;
				// The == is a reference comparison: when it holds, every enabled row with a sound
				// file is selected; otherwise only rows from getDownloadIDs, at most 1000.
				if (NLV.paidPackageName == "info.quavifen.bvspaid") {

					// The single string "_id,soundFile" yields two columns: index 0 is _id and
					// index 1 is soundFile.
					dictionaryCursor = myDB.query("dictionary", new String[] { "_id,soundFile" },

							"(wordEnabled IS NOT 0) AND (wordEnabled IS NOT 2) AND soundFile IS NOT NULL "
									+ audioFilter, null,
							null, null, null, null);

				} else {
					dictionaryCursor = myDB.query("dictionary",
							new String[] { "_id,soundFile" },

							"_id IN (0" + getDownloadIDs() + ") AND soundFile IS NOT NULL "
									+ audioFilter,

							null,
							null, null, null, "1000");

				}

				/* Show status in the GUI */
				downloadedCount = 0;
				attemptedCount = 0;
				totalCount = 0;
				// startTime must be set before the first publishProgress, since onProgressUpdate
				// measures elapsed time from it.
				startTime = new Date();

				if (dictionaryCursor != null) {
					if (dictionaryCursor.moveToFirst()) {

						totalCount = dictionaryCursor.getCount();
						Log.d("NLV", logPrefix + "Downloading " + totalCount
								+ " files to " + NLV.getAudioDirectory());
						String downloadLog = "";

						do {
							Log.d("NLV", logPrefix + "#" + attemptedCount + " : Download attempt "
									+ dictionaryCursor.getString(1));

							// Sound file names of two characters or fewer are passed over without
							// counting as attempted, so attemptedCount can end below totalCount.
							if (!dictionaryCursor.getString(1).equals("")
									&& dictionaryCursor.getString(1).length() > 2) {
								try {
									/*
									 * Strip the first two characters; the next
									 * character names the subdirectory.
									 */
									String filename = dictionaryCursor.getString(1).substring(2);
									final String prependDirectory = filename.substring(0, 1);
									final String prependPath = NLV.getAudioDirectory() + prependDirectory;
									File prependFile = new File(prependPath);

									/* Create the directory if it doesn't exist */
									if (prependFile.mkdirs() || prependFile.isDirectory()) {
										File theFile = new File(prependPath, filename);

										if (skipExisting && theFile.exists()) {
											Log.v("NLV", logPrefix + "Skipping download for ID#"
															+ dictionaryCursor.getString(0));

											/* Already present, so only its status needs updating */
											processedIds += "," + dictionaryCursor.getString(0);
											attemptedCount++;

										} else {
											attemptedCount++;
											// Published before the download, with (attempted,
											// total, downloaded) as onProgressUpdate expects.
											publishProgress(attemptedCount, totalCount, downloadedCount);
											/* Build the URI so that reserved characters get encoded */
											URI audioFileLink = new URI("https", NLV.serverHost, "/audio/"
															+ dictionaryCursor.getString(1), null, null);
											Log.v("NLV", logPrefix + "Downloading audio file ID "
															+ dictionaryCursor.getInt(0) + " from "
															+ audioFileLink.toASCIIString() + " to " + prependPath
															+ "  +  " + filename);

											downloadLog = "Downloading audio file ID " + dictionaryCursor.getInt(0)
													+ " from " + audioFileLink.toASCIIString() + " to " + prependPath
													+ "  +  " + filename;
											URL url = new URL(audioFileLink.toASCIIString());

											// The outer class's downloadFile throws when the task
											// is cancelled, so a cancelled download ends in the
											// catch below and counts as a failure.
											downloadFile(url, theFile, this);
											downloadedCount++;
											// The ID is recorded only after downloadFile returned,
											// so failed files stay unmarked.
											processedIds += "," + dictionaryCursor.getString(0);

										}
									} else {
										// Ends the whole task at once, without the error report
										// below; onPostExecute still runs and flushes the IDs
										// gathered so far.
										return "0";
									}
								} catch (Exception e) {
									/* Track the number of failures */
									failedCount++;

									/* Continue with the other files, but keep the error */
									e.printStackTrace();
									// downloadLog still holds the previous file's text if the
									// failure came before it was set for this row.
									errorLog += downloadLog + "\n";
									errorLog += e.getMessage() + "\n\n";

								}
							}

							// Flushes once the list passes 100 characters, for example after 17
							// five-digit IDs of 6 characters each, which keeps the IN clause
							// short.
							if (processedIds.length() > 100) {
								updateAudioDbStatus();
								updateStatusPending = statusTextView != null;
							}

						} while (dictionaryCursor.moveToNext() && !isCancelled());
					}
					dictionaryCursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Some error during asyncTaskDowloadAudio", e);

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			} finally {
				DatabaseManager.getInstance().closeDatabase();

			}

			/* Report errors from downloads that did not stop the task */
			if (!errorLog.equals("")) {
				// Each line is put in front, so the report finally reads external storage, data,
				// external files and files directory, then the errors.
				errorLog = "getFilesDir : " + NLV.getAppContext().getFilesDir().getAbsolutePath() + "\n"
						+ errorLog;
				errorLog = "getExternalFilesDir : "
						+ NLV.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "\n" + errorLog;

				errorLog = "getDataDirectory : " + Environment.getDataDirectory().getAbsolutePath() + "\n" + errorLog;
				errorLog = "getExternalStorageDirectory : " + Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "\n" + errorLog;

				/* Report the collected errors */
				Exception e = new Exception("NLV_ERROR : asyncTaskDowloadAudio  errors:\n" + errorLog);
				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			}

			return "1";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// updateStatusPending bypasses both the total check and the percentage check, so newly
			// attached views get text at once.
			if (updateStatusPending || (progress[1] > 0)) {
				if (updateStatusPending || ((progress[0] * 100) / progress[1]) > lastPercent) {
					updateStatusPending = false;

					/* We can compute percent done or number of downloads */
					lastPercent = ((progress[0] * 100) / progress[1]);
					// downloadPercent relates files downloaded to the rows not yet attempted: with
					// total 200, attempted 50 and downloaded 40, lastPercent is 25 and
					// downloadPercent is 4000 / 150 = 26. At 120 s elapsed, remaining is (74 *
					// 120) / 26 = 341 s, shown as "5 minutes remaining". When attempted equals
					// total it is 100, so no time remains.
					downloadPercent = (progress[1] - progress[0] > 0)
							? ((progress[2] * 100) / (progress[1] - progress[0])) : 100;

					now = new Date();
					int elapsed = (int) ((now.getTime() - startTime.getTime()) / 1000);
					int remaining = 0;

					if (downloadPercent >= 100) {
						remaining = 0;

					} else if (downloadPercent <= 0) {
						remaining = 300;

					} else {
						remaining = (100 - downloadPercent) * elapsed / downloadPercent;
						Log.v("NLV", logPrefix + "formula " + (elapsed / downloadPercent) + " * "
								+ (100 - downloadPercent));

					}

					Log.v("NLV", logPrefix + "Progress " + progress[0] + " / " + progress[1] + " progressStatus="
							+ lastPercent + " elapsed=" + elapsed + " remaining:" + remaining);
					builder.setProgress(100, lastPercent, false);

					// Shows the row count, for example "(50 / 200)", before the time estimate.
					statusText = getResources().getString(R.string.downloadAudioS2) + " (" + progress[0] + " / "
							+ progress[1] + ")  ";

					if (remaining > 60) {
						statusText += (remaining / 60) + " minutes remaining";

					} else {
						statusText += remaining + " seconds remaining";

					}

					builder.setContentText(statusText);

					notificationManager.notify(notificationId, builder.build());

					if (progressBar != null) {
						progressBar.setProgress(lastPercent);

					}

					if (statusTextView != null) {
						statusTextView.setVisibility(View.VISIBLE);
						statusTextView.setText(statusText);
					}

					if (filenameTextView != null) {
						filenameTextView.setVisibility(View.VISIBLE);
						filenameTextView.setText(R.string.downloadAudioS8);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("NLV", logPrefix + "onPostExecute");

			// Shows a toast only when no row was attempted at all, meaning the selection was empty
			// or every sound file name was too short.
			if (downloadedCount == 0 && attemptedCount == 0) {
				Toast.makeText(NLV.getAppContext(), R.string.downloadAudioS5, Toast.LENGTH_LONG).show();

			}

			/* Store the download status of the processed entries */
			updateAudioDbStatus();

			/* Remove the progress notification */
			notificationManager.cancel(notificationId);

			if (errorLog.equals("")) {
				statusText = getResources().getString(R.string.downloadAudioS7a, downloadedCount);

			} else {
				// The middle number, attempted minus downloaded, counts both skipped existing
				// files and failures.
				statusText = getResources().getString(R.string.downloadAudioS7b, downloadedCount,
						(attemptedCount - downloadedCount), failedCount);

			}

			resultBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
			resultBuilder.setSmallIcon(R.drawable.stat_sys_download_anim0);

			resultBuilder.setContentText(statusText);

			resultBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(statusText));

			/* Tapping the notification opens the main drawer */

			Intent resultIntent = new Intent(getBaseContext(), NLVDrawer_Main.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			resultBuilder.setContentIntent(resultPendingIntent);
			resultBuilder.setProgress(0, 0, false);
			notificationManager.notify(notificationId, resultBuilder.build());

			/* Mark that no audio task is running anymore */
			NLV.pendingTask = null;
			wifiLock.release();

		}

	}

	/*
	 * Can be used to download an HTML web page
	 */
	public String downloadHtml(URL theurl, AsyncTask runningTask) throws IOException {
		// Reads the whole response as text: lines are joined without their line breaks, so "a\nb"
		// becomes "ab". InputStreamReader uses the platform's default charset.
		Log.v("NLV", logPrefix + "downloadHTML " + theurl);
		String htmlContents = "";
		InputStream in = theurl.openStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = "";
		while ((line = reader.readLine()) != null) {
			htmlContents += line;

		}

		if (in != null) {
			in.close();

		}

		return htmlContents;
	}

	/**
	 * Downloads into a ".part" file and renames it over destinationFile only when complete. The
	 * connect() call opens one connection, and openStream opens a separate one for the data.
	 */
	public void downloadFile(URL theurl, File destinationFile, AsyncTask runningTask) throws IOException {

		byte data[] = new byte[1024];
		int count;

		theurl.openConnection().connect();
		InputStream in = new BufferedInputStream(theurl.openStream(), 8192);
		/* Written beside the destination, so that only a whole file stands under its name */
		File partFile = new File(destinationFile.getPath() + ".part");
		OutputStream out = new FileOutputStream(partFile);

		while ((count = in.read(data)) != -1) {

			// Checked after each read, so a cancel request stops the download within one 1024-byte
			// chunk.
			if (runningTask.isCancelled()) {
				break;

			}

			out.write(data, 0, count);

		}
		out.flush();
		out.close();

		in.close();
		// Cancellation deletes the partial file and throws, so the caller counts it as a failure.
		if (runningTask.isCancelled()) {
			partFile.delete();
			throw new IOException("Download cancelled");
		}
		// renameTo replaces an existing file at destinationFile; if it returns false the caller
		// gets an IOException.
		if (!partFile.renameTo(destinationFile)) {
			throw new IOException("Could not write " + destinationFile);
		}
	}

	/* Asynchronous tasks processed in the background */
	class LexiconCacheTask extends AsyncTask<String, Integer, String> {
		/**
		 * Collects per-entry errors so that one failed word does not stop the batch.
		 */
		String lexiconErrors = "";

		@Override
		protected void onPreExecute() {
			/* Ensures that a DB session ID exists for the current session */
			NLV.initDatabase();
			Log.d("NLV", logPrefix + "onPreExecute asyncTaskDowloadLexiconCache");

			acquireWifiLock();

		}

		@Override
		protected String doInBackground(final String... params) {

			try {
				SQLiteDatabase myDB = DatabaseManager.getInstance().openDatabase();

				/*
				 * Run the given query, or else select the lexicon cache
				 * entries that have no HTML yet.
				 */
				Cursor dictionaryCursor;
				// params[0] comes from the "StringSQL" intent extra, which defaults to "". A
				// custom query must return columns named foreignTXT, partOfSpeech and
				// _id_dictionary, because they are looked up by name; a missing column fails for
				// that row.
				if (params.length > 0 && !params[0].isEmpty()) {
					dictionaryCursor = myDB.rawQuery(params[0], null);

				} else {
					// Default: up to 100 cache rows that have no HTML yet.
					dictionaryCursor = myDB.query("lexiconcache", new String[] {
							"_id,_id_dictionary,foreignTXT,source,partOfSpeech" },

							"lexiconHTML IS NULL", null, null, null, null,
							"100");

				}

				if (dictionaryCursor != null) {
					if (dictionaryCursor.moveToFirst()) {
						Log.d("NLV", logPrefix + "Downloading " + dictionaryCursor.getCount()
								+ " LexiconCache entries.");

						do {
							String foreignTXT = "", partOfSpeech = "";
							try {
								foreignTXT = dictionaryCursor.getString(dictionaryCursor
										.getColumnIndex("foreignTXT"));
								partOfSpeech = dictionaryCursor.getString(dictionaryCursor
										.getColumnIndex("partOfSpeech"));

								// URLEncoder turns "ice cream" into "ice+cream"; a null word or
								// part of speech throws and is caught for that row.
								String queryParams = "word=" + URLEncoder.encode(foreignTXT, "UTF-8") + "&pos="
										+ URLEncoder.encode(partOfSpeech, "UTF-8");
								URL fullURL = new URL("https://" + NLV.serverHost + "/wordnet/define_body.php?" + queryParams);
								String lexiconHTML = downloadHtml(fullURL, this);

								/* Update the status for the requested word */
								ContentValues cv = new ContentValues();
								cv.put("_id_dictionary", dictionaryCursor
										.getInt(dictionaryCursor
												.getColumnIndex("_id_dictionary")));

								// Rows are matched on text, part of speech and source "1", and the
								// update rewrites all the cached fields of the matched row.
								String whereClause = "foreignTXT=? AND partOfSpeech=? AND source=?";
								String[] whereArgs = new String[] { foreignTXT, partOfSpeech, "1" };

								/* Ensure the foreign text is set! */
								cv.put("foreignTXT", foreignTXT);
								cv.put("partOfSpeech", partOfSpeech);
								cv.put("source", "1");

								cv.put("lexiconHTML", lexiconHTML);
								cv.put("dateCreated", NLV.currentTimestamp());

								/* UPDATE, and if no row matched, INSERT */
								int updatedRecords = myDB.update("lexiconcache", cv, whereClause,
										whereArgs);

								// No row matched, so a new row is inserted, and CONFLICT_REPLACE
								// overwrites any row that clashes on a unique key.
								if (updatedRecords == 0) {
									myDB.insertWithOnConflict("lexiconcache", null, cv,
											SQLiteDatabase.CONFLICT_REPLACE);

								}

							} catch (Exception e) {
								e.printStackTrace();
								lexiconErrors += "\n";
								lexiconErrors += e.getMessage() + "\n\n";

							}

						} while (dictionaryCursor.moveToNext() && !isCancelled());

					}

					dictionaryCursor.close();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : " + logPrefix + "Some error during asyncTaskDowloadAudio", e);

				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			} finally {
				DatabaseManager.getInstance().closeDatabase();

			}

			/* Report errors from downloads that did not stop the task */
			if (!lexiconErrors.equals("")) {
				// Same environment-path prefix as the audio task builds for its error report.
				lexiconErrors = "getFilesDir : " + NLV.getAppContext().getFilesDir().getAbsolutePath() + "\n"
						+ lexiconErrors;
				lexiconErrors = "getExternalFilesDir : "
						+ NLV.getAppContext().getExternalFilesDir(null).getAbsolutePath() + "\n" + lexiconErrors;

				lexiconErrors = "getDataDirectory : " + Environment.getDataDirectory().getAbsolutePath() + "\n"
						+ lexiconErrors;
				lexiconErrors = "getExternalStorageDirectory : " + Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "\n" + lexiconErrors;

				/* Report the collected errors */
				Exception e = new Exception("NLV_ERROR : asyncTaskDowloadAudio  errors:\n" + lexiconErrors);
				/* Only log errors if the user has enabled ANONYMOUS statistics */
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
					ACRA.getErrorReporter().handleException(e);

				}
			}

			return "1";
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("NLV", logPrefix + "onPostExecute");
			// Only releases the lock; the activity had already finished in onCreate, so nothing is
			// shown to the user.
			wifiLock.release();

		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("NLV", logPrefix + "Activity is in the onCreate() event");
		DatabaseManager.getInstance();

		final String remoteDBPath = DatabaseManager.backupPath;
		final String remoteDBFile = NLV.activationEmail + "-" + Build.MODEL + "-" + Build.MANUFACTURER;

		/* Read the requested job from the intent extras */
		Bundle extras = getIntent().getExtras();
		// DM_DWNLD_AUDIO is the job when the intent has no extras; if extras exist they must carry
		// a JobType, since switching on a null enum throws NullPointerException.
		jobType = JobType.DM_DWNLD_AUDIO;
		if (extras != null) {
			jobType = (JobType) extras.get("JobType");
		}

		Log.d("NLV", logPrefix + "Processing jobID=" + jobType);

		switch (jobType) {

		// The download layout must be set before the start helper looks up its views when it
		// attaches to a running task.
		case DM_DWNLD_AUDIO:
			/* Set the layout first */
			setContentView(R.layout.download);

			Button cancelDownloadButton = ((Button) findViewById(R.id.buttonCancelDwnld));
			cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("NLV", logPrefix + "Downloadaudio Cancel task pressed.");
					// audioTask is non-null here, because this layout stays visible only when
					// startAudioDownload attached to a pending task; the new-task path finishes
					// the activity first.
					audioTask.notificationManager.cancel(audioTask.notificationId);
					audioTask.cancel(true);
					NLV.pendingTask = null;

					/* Close this activity */
					finish();
				}
			});
			startAudioDownload();
			break;

		// The cancel button uses audioTask, which startAudioPlusUnzip sets only when an audio task
		// was already pending; otherwise it starts a DownloadSentencesTask and finishes.
		case DM_DWNLD_AUDIO_PLUS_UNZIP:
			/* Set the layout first */
			setContentView(R.layout.download);

			cancelDownloadButton = ((Button) findViewById(R.id.buttonCancelDwnld));
			cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("NLV", logPrefix + "Downloadaudio Cancel task pressed.");
					audioTask.notificationManager.cancel(audioTask.notificationId);
					audioTask.cancel(true);
					NLV.pendingTask = null;

					/* Close this activity */
					finish();
				}
			});

			startAudioPlusUnzip();
			break;

		case DM_DWNLD_DBSENTENCES:
			/* Set the layout first */
			setContentView(R.layout.download);

			final String remoteURL = "/data/sntncs_en-cs.db";
			final String destinationPath = DatabaseManager.backupPath;
			sentencesTask = new DownloadSentencesTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Runs on the thread pool on API 11+, so it does not wait behind other tasks on
				// the serial executor.
				sentencesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remoteURL, destinationPath);
			} else {
				sentencesTask.execute(remoteURL, destinationPath);
			}

			/* Close this activity */
			finish();
			break;

		case DM_DWNLD_DBDICTIONARY_OVERWRITE:
		case DM_DWNLD_DBDICTIONARY_RESTORE:
			/* Set the layout first */
			setContentView(R.layout.activity_nlv_help);

			/* Ask before overwriting the dictionary */
			if (jobType == JobType.DM_DWNLD_DBDICTIONARY_OVERWRITE) {
				// OVERWRITE asks first, and the dialog lets the user choose between merge and
				// replace; RESTORE starts at once.
				overwriteDataDialog();
			} else {
				startDbRestore();
			}

			break;

		case DM_DWNLD_DBDICTIONARY_FROMID:
			// Needs extras with a "mailbox" value, which is used as the GID in the backup path.
			startDbRestoreFromId(extras.getString("mailbox"));

			/* Close this activity */
			finish();
			break;

		case DM_UPLOAD_WEBBACKUP:
			showUploadScreen();

			/* Close this activity */
			finish();
			break;

		case DM_DWNLD_LEXICON_CACHE:
			Log.d("NLV", logPrefix + "DM_DWNLD_LEXICON_CACHE starting.");
			lexiconTask = new LexiconCacheTask();
			// getString returns "" when "StringSQL" is absent, which makes the task use its
			// default query.
			lexiconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras.getString("StringSQL", ""));

			/* Close this activity */
			finish();
			break;

		case DM_DO_NOTHING:
		default:
			/* Set the layout first */
			setContentView(R.layout.download);
			break;

		}
	}

	private void startDbRestore() {
		String webBackupPath, webBackupId;
		// The SID path is used only when the SID is non-empty and the user ID is positive: SID
		// "77" gives "/webbackup/SID77.db", otherwise a GID of "GIDab12" gives
		// "/webbackup/GIDab12.db".
		if (NLV.activationUserSid != null && NLV.activationUserId > 0
				&& !NLV.activationUserSid.isEmpty()) {
			webBackupId = NLV.activationUserSid;
			webBackupPath = "/webbackup/SID" + webBackupId + ".db";

		} else {
			webBackupId = NLV.activationUserGID;
			webBackupPath = "/webbackup/" + webBackupId + ".db";

		}

		Log.d("NLV", logPrefix + "executeDRDB for userID:" + webBackupId);

		final String destinationPath = DatabaseManager.databasePath;
		dbTask = new DownloadDbTask();
		// execute runs the task on the serial executor on newer APIs; destinationPath is passed as
		// params[1], but the database jobs write to fixed DatabaseManager paths instead.
		dbTask.execute(webBackupPath, destinationPath);

	}

	private void startDbRestoreFromId(String GID) {
		Log.d("NLV", logPrefix + "executeDRDBfromID " + GID);

		final String webBackupPath = "/webbackup/" + GID + ".db";
		final String destinationPath = DatabaseManager.databasePath;
		dbTask = new DownloadDbTask();
		dbTask.execute(webBackupPath, destinationPath);

	}

	private void startAudioPlusUnzip() {
		// NLV.pendingTask is set only by startAudioDownload in this class, so the cast below
		// targets that task.
		if (NLV.pendingTask == null) {

			final String remoteURL = "/" + "nlvaudio_full210712.zip";
			// Downloaded into the audio directory, which is also where doInBackground extracts it.
			final String destinationPath = NLV.getAudioDirectory() + "nlvaudio_full210712.zip";
			Log.d("NLV", logPrefix + "executeDAplusUnzip from " + remoteURL + " to " + destinationPath);

			sentencesTask = new DownloadSentencesTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sentencesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remoteURL, destinationPath);
			} else {
				sentencesTask.execute(remoteURL, destinationPath);
			}

			/* Close this activity */
			finish();

		} else {
			/* Attach the running task to this activity's views */
			audioTask = (DownloadAudioTask) NLV.pendingTask;
			// These IDs come from the download layout, which onCreate sets before calling this
			// method.
			audioTask.progressBar = (ProgressBar) findViewById(R.id.ad_status_progress);
			audioTask.statusTextView = (TextView) findViewById(R.id.textViewProgress);
			audioTask.filenameTextView = (TextView) findViewById(R.id.textViewDwnldFilename);
			audioTask.updateStatusPending = true;
		}
	}

	private void startAudioDownload() {
		if (NLV.pendingTask == null) {
			Log.d("NLV", logPrefix + "DM_DWNLD_AUDIO starting.");

			audioTask = new DownloadAudioTask();
			// Stored before execute, so a relaunch while the task runs attaches to it instead of
			// starting another.
			NLV.pendingTask = audioTask;
			Calendar now = Calendar.getInstance();
			// Posted here on the UI thread, because DownloadAudioTask.onPreExecute creates no
			// notification.
			audioTask.createNotification(now.getTimeInMillis());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				audioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			} else {
				audioTask.execute("");
			}

			/* Close this activity */
			finish();

		} else {
			/* Attach the running task to this activity's views */
			audioTask = (DownloadAudioTask) NLV.pendingTask;
			audioTask.progressBar = (ProgressBar) findViewById(R.id.ad_status_progress);
			audioTask.statusTextView = (TextView) findViewById(R.id.textViewProgress);
			audioTask.filenameTextView = (TextView) findViewById(R.id.textViewDwnldFilename);
			audioTask.updateStatusPending = true;
		}
	}

	private void showUploadScreen() {
		setContentView(R.layout.activity_nlv_help);
		// Its onPreExecute runs during executeOnExecutor, so the notification is posted before
		// onCreate calls finish().
		uploadTask = new UploadWebBackupTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			uploadTask.execute("");
		}

	}

	private void overwriteDataDialog() {
		Log.d("NLV", logPrefix + "overwriteDataDialog");

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NLV_xDownloadManager.this);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setTitle(R.string.downloadManagerS01a);
		dialogBuilder.setMessage(R.string.downloadManagerS01b);

		dialogBuilder.setPositiveButton(R.string.downloadManagerS01d, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				/* Restore the backup data into the existing dictionary */
				jobType = JobType.DM_DWNLD_DBDICTIONARY_RESTORE;
				startDbRestore();
				// cancel() fires the OnCancelListener set below, so choosing either button also
				// finishes the activity after the task has started.
				dialog.cancel();
				dialog.dismiss();
			}
		});

		dialogBuilder.setNegativeButton(R.string.downloadManagerS01c, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				/* Replace the dictionary with the backup */
				jobType = JobType.DM_DWNLD_DBDICTIONARY_OVERWRITE;
				startDbRestore();
				dialog.cancel();
				dialog.dismiss();
			}
		});

		AlertDialog alert = dialogBuilder.create();
		// Back or an outside tap (the dialog is cancelable) finishes the activity without starting
		// any download.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				/* Close the activity whenever the dialog is cancelled */
				finish();

			}
		});

		alert.show();
	}

	/**
	 * The lifecycle overrides from here to onStop only log; onDestroy also detaches views.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v("NLV", logPrefix + "Activity is in the onStart() event");
	}

	@Override
	public void onRestart() {
		super.onRestart();

		Log.v("NLV", logPrefix + "Activity is in the onRestart() event");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("NLV", logPrefix + "Activity is in the onResume() event");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("NLV", logPrefix + "Activity is in the onPause() event");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("NLV", logPrefix + "Activity is in the onStop() event");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV", logPrefix + "Activity is in the onDestroy() event");

		// Drops the view reference so that a task still running no longer updates the destroyed
		// activity's progress bar.
		if (audioTask != null && audioTask.progressBar != null) {
			audioTask.progressBar = null;
		}

		if (sentencesTask != null && sentencesTask.progressBar != null) {
			sentencesTask.progressBar = null;

		}

		// Dismissing the dialog here keeps it from outliving its window when the activity is
		// destroyed while DownloadDbTask runs.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;

		}
	}

	/**
	 * Passed between launches as the Serializable extra "JobType", including in the audio
	 * notification's intent; enums are serializable by name.
	 */
	enum JobType {
		DM_DWNLD_AUDIO, DM_DWNLD_AUDIO_PLUS_UNZIP, 
		DM_DWNLD_DBSENTENCES, 
		DM_DWNLD_DBDICTIONARY_RESTORE, DM_DWNLD_DBDICTIONARY_OVERWRITE,
		DM_DWNLD_DBDICTIONARY_FROMID, 
		DM_UPLOAD_WEBBACKUP, DM_DWNLD_LEXICON_CACHE, DM_DO_NOTHING;
	}

}
