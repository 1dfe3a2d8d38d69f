/*
 * Acts as the app's entry screen: on start it either shows the loading screen and runs the version
 * check, or decides directly which screen to build. checkVersionAndStartUpgrade compares the
 * stored last_version_code with the installed package's versionCode and runs upgradeApp's chained
 * steps for older versions. It then schedules startConstructingMainScreen after three seconds,
 * unless an upgrade dialog has taken that job over. startConstructingMainScreen picks the install
 * wizard, the error screen, a new session or the built main screen from preferences and session
 * data. onResume separately handles text shared into the app, gated on a stored activation hash,
 * and ActivationTask validates a stored activation email in the background.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import info.quavifen.bvs.database.DatabaseHelper;
import org.acra.ACRA;

public class NLVDrawer_Main extends NLVDrawer_ActivityGeneric {

    /**
     * Set by checkVersionAndStartUpgrade to the stored version code (0 when none is stored).
     * upgradeApp overwrites it with stateError on failure, and upgradeToV2017021901 with
     * stateSkipped while its dialog is open. If the package lookup fails, it keeps its earlier
     * value.
     */
    int upgradeState;

    private final int stateError = -1;
    /**
     * Means a dialog will build the main screen itself, so checkVersionAndStartUpgrade must not
     * post the delayed construction.
     */
    private final int stateSkipped = -2;
    // Holds the delayed construction of the main screen; onStop drops it and onStart posts it again.
    private final Handler handler = new Handler();

    /**
     * Shows no dialog itself. It rebuilds the string stored email, device model and manufacturer,
     * and compares its String.hashCode with the stored activation_hash int. On a match it opens
     * the lessons activity on the new-lesson screen with the intro help chapter and finishes this
     * one. Otherwise it shows a toast and, when statistics are enabled, reports the string through
     * ACRA.
     */
    private void showBugReportDialog() {
        Log.d("NLV", "NLVDrawer_Main > Processing Intent from Clipboard. startCreateNewLesson.");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        String hashString=prefs.getString("activation_email","")+"-"+ Build.MODEL+"-" +Build.MANUFACTURER;
        Log.v("NLV", "NLVDrawer_Main > hashString:" + hashString + " activation_hash:" + prefs.getInt("activation_hash", 0) + " hashCode:" + hashString.hashCode());
        // ActivationTask builds its deviceString in the same email-model-manufacturer form, so
        // both sides hash the same text for the same device.
        if (hashString.hashCode()==prefs.getInt("activation_hash", 0)) {
            Intent nlvMainView = new Intent(getBaseContext(), NLVDrawer_Lessons.class);
            Bundle nlvExtra = new Bundle();
            nlvExtra.putSerializable("help_chapter", Screen.HELP_INTRO);
            nlvExtra.putSerializable("navigationDrawerDisplayedScreen", Screen.SCR_LESSONS_NEW);
            nlvMainView.putExtras(nlvExtra);
            startActivity(nlvMainView);
            // finish ends this entry activity, so Back from the lessons screen does not return
            // here.
            finish();
        } else {
            Toast.makeText(this, "The activation code is not valid for this device. Please contact the developer", Toast.LENGTH_LONG).show();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                Exception e = new Exception("NLV_ERROR : Manipulated activation code:"+hashString);
                ACRA.getErrorReporter().handleException(e);
            }
        }
    }

    public NLVDrawer_Main() {
    }

    /**
     * Returns early for an existing directory, so calling it on every construction only creates it
     * once; mkdirs also creates missing parent directories.
     */
    private void createDir(File dir) {
        Log.d("NLV", "NLVDrawer_Main > Creating dir " + dir.getName());
        if (dir.exists()) {
            return;
        }
        // If a missing directory can't be created, an unchecked exception is thrown, and
        // startConstructingMainScreen does not catch it.
        if (!dir.mkdirs())
            throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * Any difference between the installed versionCode and the stored last_version_code counts as
     * an upgrade, including a stored default of 0. If the package can't be found, it reports the
     * error and answers false. startConstructingMainScreen uses the result to force a new session
     * after an upgrade.
     */
    private Boolean needsUpgrade() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        Boolean needsUpgrade = false;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("info.quavifen.bvs", 0);
            int currentVersion = prefs.getInt("last_version_code", 0);
            Log.d("NLV", "NLVDrawer_Main > Checking for upgrade. (" + currentVersion + " > " + pInfo.versionCode + ")");
            if (pInfo.versionCode != currentVersion) {
                needsUpgrade = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("nlv", "NLVDrawer_Main > checkUpgrade error");
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
        return needsUpgrade;
    }

    /**
     * Without installFinished it goes to the install wizard before the database is opened.
     * Otherwise it initialises the database, the card type globals and the audio directory, then
     * branches on session data. Session id -1 leads to a new session only if the database file
     * exists and enough preferences are stored, else to the wizard. Minutes -1 shows the error
     * screen. Session id 0 starts a new session. A positive id builds the main screen only when no
     * upgrade is pending and the last session is recent.
     */
    private void startConstructingMainScreen() {
        Log.d("NLV", "NLVDrawer_Main > startConstructingMainScreen");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        File audioDir = null;
        int minutesSinceLastSession;
        int hoursSinceLastSession;
        long sessionId;

        if (prefs!=null && !prefs.getBoolean("installFinished", false)) {
            navigateToScreen(Screen.SCR_INSTALL_WIZARD, null);
            return;
        }

        // The database must be open here, since the session queries below read NLV.database.
        NLV.initDatabase();

        NLV.newCardType = NLV.readCardSequence(prefs);

        NLV.newCardTypeCode = NLV.cardTypeName(NLV.newCardType);
        audioDir = new File(NLV.getAudioDirectory());
        createDir(audioDir);

        minutesSinceLastSession = NLV.database.getMinutesSinceLastSession();
        sessionId = NLV.database.getSessionId();
        if (sessionId == -1) {
            try {
                // Any exception from these checks or from prepareNewSession is caught and ignored,
                // leaving whatever screen was already shown.
                boolean exists = (new DatabaseHelper(getBaseContext())).databaseExists();
                // More than ten stored preferences counts as installed; with ten or fewer, the
                // install wizard is shown even though the database exists.
                boolean installed = (prefs.getAll().size() > 10);
                if (exists && installed) {
                    prepareNewSession();
                } else {
                    navigateToScreen(Screen.SCR_INSTALL_WIZARD, null);
                }
            } catch (Exception e) {
                //TODO: Implement error handling for reporting DB installation issue
            }
        } else if (minutesSinceLastSession == -1) {
            navigateToScreen(Screen.SCR_ERROR, null);
        } else if (NLV.database.getSessionId() == 0) {
            prepareNewSession();
        } else if (NLV.database.getSessionId() > 0) {
            boolean upgradeNeeded = needsUpgrade();
            // Integer division truncates, so 119 minutes gives 1 hour. With reminderHours at 2,
            // the main screen is built; at 120 minutes a new session is prepared instead.
            hoursSinceLastSession = minutesSinceLastSession / 60;
            if (!upgradeNeeded && hoursSinceLastSession < NLV.reminderHours) {
                constructMainScreen();
            } else {
                prepareNewSession();
            }
        }
    }

    /**
     * Restores only the displayed screen, from the key navigationDrawerDisplayedScreen; with no
     * saved state, the current value is kept.
     */
    @Override
    public void restoreNavigationState(Bundle savedInstanceState) {
        Log.v("NLV", "NLVDrawer_Main > navigationDrawerRestoreInstanceState");
        if (savedInstanceState!=null) {
            displayedScreen=(Screen) savedInstanceState.get("navigationDrawerDisplayedScreen");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("NLV", "NLVDrawer_Main > Activity is on onCreate() navigationDrawerDisplayedScreen="+displayedScreen+" sessionReview=" + NLV.database);
        if (displayedScreen == Screen.SCR_LOADING && NLV.database != null) {
            displayedScreen = Screen.SCR_MAIN_CONSTRUCTED; //if the loading screen is shown and a session already exists - switch to SCR_MAIN_CONSTRUCTED directly to skip checkVersionAndStartUpgrade()
        }
        onNavigationCreate(displayedScreen, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", "NLVDrawer_Main > Activity is in the onStart() event. navigationDrawerDisplayedScreen=" + displayedScreen);
        switch (displayedScreen) {
            // While displayedScreen stays SCR_LOADING, each onStart repeats the version check.
            // That check also re-posts the construction that onStop removed; other screens are
            // simply shown again.
            case SCR_LOADING:
                navigateToScreen(Screen.SCR_LOADING, null);
                checkVersionAndStartUpgrade();
                break;
            case SCR_MAIN_CONSTRUCTED:
                startConstructingMainScreen();
                break;
            default:
                navigateToScreen(displayedScreen, null);
                break;
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        Log.v("NLV", "NLVDrawer_Main > Activity is in the onResume() event. navigationDrawerDisplayedScreen=" + displayedScreen);
        super.onResume();
        //Process Intent from Clipboard
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
                // getIntent returns the same launching intent on every resume, so remembering the
                // text in NLV.placeholderText makes each distinct share run only once.
                if (txt != null && !txt.isEmpty() && !NLV.placeholderText.equals(txt)) {
                    Log.i("nlv", "copytext:" + txt);
                    showBugReportDialog();
                    NLV.placeholderText = txt;
                }

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                ArrayList<String> txt = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
                if (txt != null) {
                    Toast.makeText(getBaseContext(), "Sending Multiple texts is not supported", Toast.LENGTH_LONG).show();
                    Exception e = new Exception("NLV_ERROR : Sending Multiple texts is not supported");
                    if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", "NLVDrawer_Main > Activity is in the onPause() event");
    }
    @Override
    public void onStop() {
        super.onStop();
        // The loading screen's pending construction waits for the next onStart.
        handler.removeCallbacksAndMessages(null);
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "NLVDrawer_Main > Activity is in the onDestroy() event");

        // Cancels an outstanding sessionTask, passing true so a running one may be interrupted
        // once this activity is gone.
        if (sessionTask != null) {
            sessionTask.cancel(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends titles to the support action bar instead of the window title; an action bar must
        // exist when this is called.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Sets the displayLexicon preference to the ALIGN_LEXICON_ACTIONS code for installs older than
     * 625; apply writes in the background.
     */
    private void upgradeToV625() {
        Log.d("NLV", "NLVDrawer_Main > upgrdToV625 Starting");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("displayLexicon", FragmentPractice.AlignmentMode.ALIGN_LEXICON_ACTIONS.getCode());
        editor.apply();
    }

    /**
     * Marks installation finished, then deals with dctnr.db. If it exists, a non-cancelable dialog
     * asks: the negative button calls copyFile with the BVS file beside it, stores the version and
     * repeats the check, while the positive button only stores the version and builds the main
     * screen. If it doesn't exist, copyFile runs at once. An IOException from that call reaches
     * upgradeApp's catch before the version is written.
     */
    private void upgradeToV2017021901(final int version) throws IOException {
        Log.d("NLV", "NLVDrawer_Main > upgrdToV2017021901 Starting");
        //Upgrade to V2017021901
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("installFinished", true);
        editor.apply();
        final File dbFile = NLV.getAppContext().getDatabasePath("dctnr.db");
        final File dbFile_bkp = new File(dbFile.getParentFile(), "BVS");
        if (dbFile.exists()) {
            // The negative state tells checkVersionAndStartUpgrade not to schedule its own
            // construction, because the dialog buttons take over that job; so the dialog
            // can't be dismissed without one of them.
            upgradeState = stateSkipped;
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.DBHelper01a)
                    .setMessage(getResources().getString(R.string.DBHelper01b1) + "\n" + getResources().getString(R.string.DBHelper01b2))
                    .setNegativeButton(R.string.DBHelper01d, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A failed copy is swallowed, and finally still stores 2017022601 and
                            // repeats the check. If the package is newer, that check enters
                            // upgradeApp again from 2017022601 and posts the construction.
                            try {
                                DatabaseHelper.copyFile(dbFile_bkp, dbFile);
                            } catch (Exception e) {
                                //TODO failed to copy new collection
                            } finally {
                                dialog.cancel();
                                dialog.dismiss();
                                updateVersionInPreferences(version);
                                checkVersionAndStartUpgrade();
                            }
                        }

                    })
                    .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();
                            updateVersionInPreferences(version);
                            // Setting displayedScreen first means a later onStart rebuilds the
                            // main screen instead of rerunning the version check.
                            displayedScreen = Screen.SCR_MAIN_CONSTRUCTED;
                            startConstructingMainScreen();
                        }
                    })
                    .create()
                    .show();
        } else {
            DatabaseHelper.copyFile(dbFile_bkp, dbFile);
            updateVersionInPreferences(version);
        }
    }

    /**
     * Starts background validation only when an email is stored and the stored user SID is empty;
     * once a non-empty SID is saved, no further request is made. ActivationTask reads only the
     * first and fourth array entries.
     */
    private void validateActivation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        final String email = prefs.getString("activation_email", "");
        String userSID = prefs.getString("activation_userSID", "");
        if (!(email.isEmpty()) && userSID.isEmpty()) {
            final String password = "";
            final String uniqueDeviceId = "";
            final String deviceString = email + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
            ActivationTask asyncTask = new ActivationTask();
            asyncTask.execute(new String[]{email, password, uniqueDeviceId, deviceString});
        }
    }

    /**
     * Parses the stored sort-order string as an int and leaves a valid value untouched. If reading
     * or parsing throws, for example on "abc", it writes "0" back.
     */
    private void resetLessonsSortOrder() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        final String lessonsFilterSortByString = "lessons_filter_sortby";
        Integer lessonsFilterSortByValue = 0;
        try {
            lessonsFilterSortByValue = Integer.valueOf(Integer.parseInt(prefs.getString(lessonsFilterSortByString, "0")));
        } catch (Exception e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(lessonsFilterSortByString, lessonsFilterSortByValue.toString());
            editor.apply();
        }
    }

    /**
     * Stores the version code that checkVersionAndStartUpgrade and needsUpgrade compare with the
     * installed versionCode.
     */
    private void updateVersionInPreferences(int version) {
        Log.d("NLV", "NLVDrawer_Main > upgrdUpdateVersionInPreferences to " + version);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_version_code", version);
        editor.apply();
    }

    /**
     * Each step is a separate if, run when the stored version is below its threshold. A stored 600
     * runs all four steps; a stored 2017035000 runs only validateActivation and then stores after.
     * Any exception skips the remaining steps, sets stateError and is reported when statistics are
     * enabled; checkVersionAndStartUpgrade still posts the construction afterwards.
     */
    private void upgradeApp(int before, int after) {
        Log.d("NLV", "NLVDrawer_Main > upgradeApp " + before + ">" + after);
        //TODO: store initial preferences file in separate folder - which we can call back to in case of any issues

        try {
            // The loading text view may be missing from the current layout, so each use is
            // null-checked.
            TextView loadingText = (TextView) findViewById(R.id.textViewLoading);
            if (loadingText != null) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(R.string.upgradeAPK);
            }
            if (before < 625) {
                upgradeToV625();
            }
            if (before < 2017022601) {
                if (loadingText != null) {
                    loadingText.setText(R.string.upgrade2V20);
                }
                upgradeToV2017021901(2017022601);
            }
            if (before < 2017040401) {
                validateActivation();
            }
            if (before < 2017031101) {
                resetLessonsSortOrder();
            }
            // Versions from 2017022601 on get "after" stored here; older ones have it written by
            // upgradeToV2017021901 as 2017022601, so they pass through this chain once more on
            // the next check.
            if (before >= 2017022601) {
                updateVersionInPreferences(after);
            }

        } catch (Exception e) {
            upgradeState = stateError;
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
    }

    /**
     * A stored version of 0 means none was ever recorded, so no upgrade runs. With installFinished
     * also unset, construction starts at once and leads to the install wizard. Otherwise, unless a
     * dialog set stateSkipped, construction is posted 3000 ms later, keeping the loading screen
     * visible; a nested call from the dialog posts its own.
     */
    public void checkVersionAndStartUpgrade() {

        Log.d("NLV", "NLVDrawer_Main > upgrdCheckVersionAndStartUpgrade : Checking for upgrade.");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        int currentVersion;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("info.quavifen.bvs", 0);
            currentVersion = prefs.getInt("last_version_code", 0);
            upgradeState = currentVersion;
            if (pInfo.versionCode != currentVersion && currentVersion != 0) {
                upgradeApp(currentVersion, pInfo.versionCode);
            } else {
                Log.d("NLV", "NLVDrawer_Main > upgrdCheckVersionAndStartUpgrade. Skipping upgrade " + currentVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("nlv", "NLVDrawer_Main > checkUpgrade error");
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
        //New installation: construct the main screen right away
        if (upgradeState == 0 && !(prefs.getBoolean("installFinished", false))) {
            displayedScreen = Screen.SCR_MAIN_CONSTRUCTED;
            startConstructingMainScreen();
        } else if (upgradeState != stateSkipped) { //-2 while the upgrade dialog is shown; it constructs the main screen itself
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayedScreen = Screen.SCR_MAIN_CONSTRUCTED;
                    startConstructingMainScreen();
                }
            }, 3000);
        }
    }

    /**
     * doInBackground calls NLV.activateUser off the UI thread, and onPostExecute handles its
     * String result on the UI thread. On "OK" it sets NLV's activation hash and email and saves
     * NLV's activation user id and SID. Any other result is shown in a toast.
     */
    class ActivationTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            String result = validate((String[]) params);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            onValidationResult((String) result);
        }

        /**
         * Written by validate on the worker thread and read by onValidationResult on the UI
         * thread; AsyncTask runs doInBackground before onPostExecute.
         */
        private String email;
        private String deviceString;

        protected String validate(String... params) {
            email = params[0];
            deviceString = params[3];
            return NLV.activateUser("vldt", email, "", "", deviceString);
        }

        protected void onValidationResult(String result) {
            Log.d("NLV", "NLVDrawer_Main > onPostExecute");
            if (result.equals("OK")) {
                NLV.activationHash = deviceString.hashCode();
                NLV.activationEmail = email;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("activation_userID", NLV.activationUserId);
                editor.putString("activation_userSID", NLV.activationUserSid);
                editor.apply();
            } else {
                Toast.makeText(NLVDrawer_Main.this.getBaseContext(), "Activation was not successful. Error Message:" + result, Toast.LENGTH_LONG).show();
            }
        }
    }


}//end class
