/*
 * Builds the settings screen from the preferences XML and gives each button an action. Most
 * buttons start another activity or a download-manager job, named by a "JobType" extra; others
 * open a dialog, reset stored defaults or empty the lexicon cache. onCreate must inflate the XML
 * before setScreenEvents runs, because every click handler is attached to a preference looked up
 * by key. While the fragment is resumed it listens to the shared preferences and rewrites the
 * summary of any changed preference, and each resume does a full summary pass. The static reset
 * methods work on the app context's default SharedPreferences, so callers need no fragment
 * instance.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

/**
 * This class presents user with preferences the user can set.
 */

public class FragmentSettings extends PreferenceFragment implements
        OnSharedPreferenceChangeListener {
    private boolean autoReportEnabled = true;

    // Clears lexicon cache SQLite table
    private void clearLexiconCache() {
        // The database is opened inside the try so that any failure, including the open itself,
        // reaches the catch and the finally.
        try {
            Log.v("NLV", "SettingsFragment > clearLexiconCacheTable");
            // A null where-clause with null arguments deletes every row of the table while keeping
            // the table itself.
            DatabaseManager.getInstance().openDatabase()
                .delete("lexiconcache",
                            null, null);
            // The confirmation toast is reached only when the delete did not throw, so a failure
            // shows no toast.
            Toast.makeText(NLV.getAppContext(),
                    NLV.getAppContext().getResources()
                            .getString(R.string.preferencesS16c),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) { e.printStackTrace();
            // Report error through ACRA when reporting is enabled
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // Runs on success and on failure, so each openDatabase here is always matched by one
            // closeDatabase.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    // Open lessons list on Lessons Screen
    protected void openLessonsList() {
        // Starting new NavigationDrawer instance to display Lessons Screen with Lessons List preselected
        NLV.activationHash = 0;
        // Opens the drawer activity that hosts the lessons screens; NLV.activationHash is reset to
        // 0 just before this.
        Intent i = new Intent(NLV.getAppContext(), NLVDrawer_Lessons.class);
        Bundle extras = new Bundle();
        // The drawer reads this serializable Screen value to choose which screen to show first,
        // here the lessons list.
        extras.putSerializable("navigationDrawerDisplayedScreen", Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
        i.putExtras(extras);
        startActivity(i);
    }

    // Start web backup upload
    protected void startWebBackupUpload() {
        // Starting NLV_xDownloadManager
        Intent i = new Intent(getActivity(), NLV_xDownloadManager.class);
        // NLV_xDownloadManager reads the "JobType" extra to decide what to do; both upload
        // buttons, buttonPb05 and buttonPc02, lead here.
        Bundle extras = new Bundle();
        extras.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_UPLOAD_WEBBACKUP);
        i.putExtras(extras);
        startActivity(i);
    }

    // Downloading and overwriting dictionary
    protected void startDictionaryOverwriteDownload() {
        // Same pattern as the upload, but with the job that downloads the dictionary database and
        // overwrites it; buttonPb06 and buttonPc03 both use it.
        Intent i = new Intent(NLV.getAppContext(), NLV_xDownloadManager.class);
        Bundle extras = new Bundle();
        extras.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_DWNLD_DBDICTIONARY_OVERWRITE);
        i.putExtras(extras);
        startActivity(i);
    }



    // Set default lesson preferences
    public static void setDefaultLessonPreferences(boolean showToast) {
        // Code to set default lessons preferences
        Log.v("NLV", "SettingsFragment > setDefaultPreferencesLessons");
        // Uses its own editor, separate from the one in setDefaultPreferences, and commits it with
        // apply, which writes in memory at once and to disk later.
        SharedPreferences.Editor editDefaultPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        editDefaultPref.putBoolean("lessons_filter_set", false);
        editDefaultPref.putBoolean("lessons_search_in_book", false);
        editDefaultPref.putBoolean("lessons_search_in_channel", true);
        editDefaultPref.putBoolean("lessons_search_in_lesson_content", false);

        // After a reset only three search scopes are on: channel, lesson description and lesson
        // name.
        editDefaultPref.putBoolean("lessons_search_in_lesson_descr", true);
        editDefaultPref.putBoolean("lessons_search_in_lesson_name", true);
        editDefaultPref.putBoolean("lessons_search_in_tags", false);
        // Every date, level and word-count range is reset to 0.
        editDefaultPref.putInt("lessons_filter_date_range", 0);
        editDefaultPref.putInt("lessons_filter_level_from", 0);
        editDefaultPref.putInt("lessons_filter_level_to", 0);
        // The sort order is stored as a String, unlike the int filter values next to it, so
        // readers must use getString for this key.
        editDefaultPref.putString("lessons_filter_sortby", "0");
        editDefaultPref.putInt("lessons_filter_words_from", 0);
        editDefaultPref.putInt("lessons_filter_words_to", 0);
        // An empty keyword together with lessons_filter_set false leaves the lessons list with no
        // search or filter.
        editDefaultPref.putString("lessons_search_keyword", "");
        editDefaultPref.apply();
        // setDefaultPreferences passes false here, so a full reset shows its own single toast
        // instead of two.
        if (showToast) Toast.makeText(NLV.getAppContext(), R.string.preferencesS01, Toast.LENGTH_LONG).show();
    }

    ///// --------- SETTINGS BUTTONS --------- //////////////////////////////////////////////////
    // Set default preferences
    public static void setDefaultPreferences(boolean showToast) {
        // Resets every key declared in the preferences XML to its XML default, then writes the
        // extra keys below that no XML preference declares.
        Log.v("NLV", "SettingsFragment > setDefaultPreferences");
        SharedPreferences.Editor editDefaultPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        // Setting default values to XML preferences; setDefaultValues writes only missing keys, so the stored ones go first
        PreferenceManager.setDefaultValues(NLV.getAppContext(), "preferences_defaults", Context.MODE_PRIVATE, R.xml.preferences, true);
        // A second editor on the same default preferences; it only removes keys and is committed
        // synchronously before the XML defaults are applied again.
        SharedPreferences.Editor removeStored = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        // The side file "preferences_defaults" holds exactly the keys the XML gives defaults for,
        // so this removes each of them from the main preferences. For example, a stored reviewPD
        // of 80 is removed here, and the next call writes back the XML default.
        for (String key : NLV.getAppContext().getSharedPreferences("preferences_defaults", Context.MODE_PRIVATE).getAll().keySet()) removeStored.remove(key);
        removeStored.commit();
        // readAgain true forces the XML to be read even if defaults were applied before; since the
        // keys were just removed, each one gets its XML default again.
        PreferenceManager.setDefaultValues(NLV.getAppContext(), R.xml.preferences,  true);
        // Save normal learning pace
        FragmentWizard.savePace(NLV.getAppContext().getResources().getIntArray(R.array.arrLearningNormalPace));
        // The backup-hours value comes from an integer resource, not from the XML defaults.
        editDefaultPref.putInt("hoursBS", NLV.getAppContext().getResources().getInteger(R.integer.hoursBS));
        // Stores the interface language currently held in memory, so a reset does not change the
        // language.
        editDefaultPref.putString("interfaceLanguageISO", NLV.languageIso);
        // Enabling all categories by default
        editDefaultPref.putBoolean("enabledCategory0", true);
        // The categories run from enabledCategory0 to enabledCategory16, 17 keys, and each one is
        // turned on.
        editDefaultPref.putBoolean("enabledCategory1", true);
        editDefaultPref.putBoolean("enabledCategory2", true);
        editDefaultPref.putBoolean("enabledCategory3", true);
        editDefaultPref.putBoolean("enabledCategory4", true);
        editDefaultPref.putBoolean("enabledCategory5", true);
        editDefaultPref.putBoolean("enabledCategory6", true);
        editDefaultPref.putBoolean("enabledCategory7", true);
        editDefaultPref.putBoolean("enabledCategory8", true);
        editDefaultPref.putBoolean("enabledCategory9", true);
        editDefaultPref.putBoolean("enabledCategory10", true);
        editDefaultPref.putBoolean("enabledCategory11", true);
        editDefaultPref.putBoolean("enabledCategory12", true);
        editDefaultPref.putBoolean("enabledCategory13", true);
        editDefaultPref.putBoolean("enabledCategory14", true);
        editDefaultPref.putBoolean("enabledCategory15", true);
        editDefaultPref.putBoolean("enabledCategory16", true);

        // Enabling some FC sequences by default
        editDefaultPref.putInt("fcSequence00", 1);
        // The three flashcard sequence slots get values 1, 2 and 3, in slot order, and all three
        // are enabled.
        editDefaultPref.putInt("fcSequence01", 2);
        editDefaultPref.putInt("fcSequence02", 3);

        editDefaultPref.putBoolean("fcSequence00Enabled", true);
        editDefaultPref.putBoolean("fcSequence01Enabled", true);
        editDefaultPref.putBoolean("fcSequence02Enabled", true);

        // Enabling some practice sequences by default
        editDefaultPref.putInt("practiceSequence00", Screen.SCR_PRACTICE_BROWSE_ONLY.getCode());
        editDefaultPref.putInt("practiceSequence01", Screen.SCR_PRACTICE_SPELL_3G.getCode());
        editDefaultPref.putInt("practiceSequence02", Screen.SCR_PRACTICE_PROGRESSIVE.getCode());
        editDefaultPref.putInt("practiceSequence03", Screen.SCR_PRACTICE_SCROLL_N_PEEK.getCode());
        editDefaultPref.putInt("practiceSequence04", Screen.SCR_PRACTICE_MULTIPLE_CHOICE.getCode());
        editDefaultPref.putInt("practiceSequence05", Screen.SCR_PRACTICE_MIX_N_MATCH.getCode());
        editDefaultPref.putInt("practiceSequence06", Screen.SCR_PRACTICE_MIX_N_MATCH_STICKY.getCode());

        // The seven practice slots hold the seven practice Screen codes above; only slot 00
        // (browse only) and slot 04 (multiple choice) start enabled.
        editDefaultPref.putBoolean("practiceSequence00Enabled", true);
        editDefaultPref.putBoolean("practiceSequence01Enabled", false);
        editDefaultPref.putBoolean("practiceSequence02Enabled", false);
        editDefaultPref.putBoolean("practiceSequence03Enabled", false);
        editDefaultPref.putBoolean("practiceSequence04Enabled", true);
        editDefaultPref.putBoolean("practiceSequence05Enabled", false);
        editDefaultPref.putBoolean("practiceSequence06Enabled", false);

        // Enabling some recap sequence by default
        editDefaultPref.putBoolean("recapSequence00Enabled", true);
        // Recap slots follow the same pattern as the practice slots: only 00 and 04 are enabled.
        editDefaultPref.putBoolean("recapSequence01Enabled", false);
        editDefaultPref.putBoolean("recapSequence02Enabled", false);
        editDefaultPref.putBoolean("recapSequence03Enabled", false);
        editDefaultPref.putBoolean("recapSequence04Enabled", true);
        editDefaultPref.putBoolean("recapSequence05Enabled", false);
        editDefaultPref.putBoolean("recapSequence06Enabled", false);

        // Default lexicon display mode
        editDefaultPref.putInt("displayLexicon", FragmentPractice.AlignmentMode.ALIGN_LEXICON_ACTIONS.getCode());
        editDefaultPref.putBoolean("langSearchViewForeign", true);

        //// --------------------------- OTHER STUFF -------------------------------------------
        editDefaultPref.putBoolean("editFCchecksPOS", true);
        try {
            // Records the installed version code of this package. If the package lookup fails, the
            // key is not written and the error is logged and reported.
            editDefaultPref.putInt("last_version_code", NLV.getAppContext().getPackageManager().getPackageInfo("info.quavifen.bvs", 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NLV", "NLV_ERROR : SettingsFragment > createDefaultPreferences error");
            e.printStackTrace();
            // Report error through ACRA when reporting is enabled
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
        // The lesson defaults use their own editor and are applied before this one; the two sets
        // of keys do not overlap, so the order of the two applies does not matter.
        setDefaultLessonPreferences(false); // Not showing toast for lessons only
        // Everything put on editDefaultPref since it was created goes out in this one apply, after
        // the XML defaults were rewritten by the commit above.
        editDefaultPref.apply();
        // Toast about success
        if (showToast) Toast.makeText(NLV.getAppContext(), R.string.preferencesS01, Toast.LENGTH_LONG).show();
    }

    // Set button click events
    public void setScreenEvents() {
        // Needs addPreferencesFromXml to have run first. Every key looked up here must exist in
        // the preferences XML, since findPreference returns null for an unknown key and the next
        // call on it would throw.
        Log.d("NLV", "SettingsFragment > setScreenEvents");

        ////// --------- PARTS OF SPEECH -------------------------------------------------------------------------------------------------
        Preference buttonBS01 = findPreference("buttonPa01");
        // Returning true from a handler marks the click as handled.
        buttonBS01.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), PreferencesPOS.class));
                return true;
            }
        });

        ////// --------- LEXICAL SKILL SELECTION -------------------------------------------------------------------------------------------------
        Preference buttonBS02 = findPreference("buttonPa02");
        buttonBS02.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), PreferencesSkill.class));
                return true;
            }
        });

        ////// --------- FC SEQUENCE SELECTION -------------------------------------------------------------------------------------------------
        Preference buttonBS03 = findPreference("buttonPa03");
        buttonBS03.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), PreferencesLearnSequence.class));
                return true;
            }
        });

        ////// --------- TOOLS -------------------------------------------------------------------------------------------------
        // Reset default settings
        Preference buttonBS04 = findPreference("buttonPb01");
        // Reset button: restores all defaults, shows the toast, then closes the hosting activity
        // so this screen does not stay open.
        buttonBS04.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                setDefaultPreferences(true);
                getActivity().finish();
                return true;
            }
        });

        // Downloading audio files
        Preference buttonBS05 = findPreference("buttonPb02");
        buttonBS05.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Show dialog with download options
                showAudioDownloadDialog();
                return true;
            }
        });

        Preference buttonBS06 = findPreference("buttonPb03");
        buttonBS06.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Starts the install wizard with wizard_first_install set to false, so it runs as
                // a later reconfiguration.
                Log.v("NLV", "SettingsFragment > Starting Instal Wizard");
                Intent i = new Intent(getActivity(), NLV_SettingsInstallWizard.class);
                Bundle extras = new Bundle();
                // Not a first install
                extras.putBoolean("wizard_first_install", false);
                i.putExtras(extras);
                startActivity(i);
                return true;
            }
        });

        // Report bug button
        Preference buttonBS09 = findPreference("buttonbP04");
        // Opens the dialog that both sends an ACRA report and prepares an email.
        buttonBS09.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showBugReportDialog();
                return true;
            }
        });

        // The listener is set before the activation check below, which can take this button off
        // the screen.
        Preference buttonBS11 = findPreference("buttonPb08");
        buttonBS11.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openLessonsList();
                return true;
            }
        });

        // If lessons are activated this button is not needed
        if (NLV.activationEmail != null && !NLV.activationEmail.isEmpty()) {
            // Hide button only if lessons have been activated
            PreferenceCategory category = (PreferenceCategory) findPreference("third_categoryXX");
            // Any non-empty activation email counts as activated; removing the preference from its
            // category hides it for the life of this screen.
            category.removePreference( (Preference) buttonBS11);
        }

        // Web backup upload button; the check below can take it out of the same category.
        Preference buttonBS12 = findPreference("buttonPb05");
        buttonBS12.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startWebBackupUpload();
                return true;
            }
        });

        if (NLV.paidPackageName != "info.quavifen.bvspaid") {
            // Hide button only if using free version
            PreferenceCategory category = (PreferenceCategory) findPreference("third_categoryXX");
            category.removePreference( (Preference) buttonBS12);
        }

        // Dictionary overwrite button; like the backup button, it can be removed by the check
        // below.
        Preference buttonBS13 = findPreference("buttonPb06");
        buttonBS13.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startDictionaryOverwriteDownload();
                return true;
            }
        });

        if (NLV.paidPackageName != "info.quavifen.bvspaid") {
            // Hide button only if using free version
            PreferenceCategory category = (PreferenceCategory) findPreference("third_categoryXX");
            category.removePreference( (Preference) buttonBS13);
        }

        // Clear Lexicon Cache
        Preference buttonBS16 = findPreference("buttonPb07");
        // Runs the cache delete on the calling thread and shows the result with a toast.
        buttonBS16.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                clearLexiconCache();
                return true;
            }
        });

        // Upgrade to paid version
        Preference buttonBS20 = findPreference("buttonPc01");
        // Opens the store page of the paid package through a market: URI; nothing in this handler
        // catches the case of no app that opens it.
        buttonBS20.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // google play for installing the Paid version
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=info.quavifen.bvspaid"));
                startActivity(i);
                return true;
            }
        });

        // Start upload to server
        Preference buttonPc02 = findPreference("buttonPc02");
        // A second upload button in another category that starts the same job as buttonPb05.
        buttonPc02.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startWebBackupUpload();
                return true;
            }
        });

        // Start dictionary overwrite download
        Preference buttonPc03 = findPreference("buttonPc03");
        buttonPc03.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startDictionaryOverwriteDownload();
                return true;
            }
        });

        // Rate app
        Preference buttonPc05 = findPreference("buttonPc05");
        // Opens the store page of this app's own package so the user can rate it.
        buttonPc05.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Google play window for rate app
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=info.quavifen.bvs"));
                startActivity(i);
                return true;
            }
        });
    }

    /**
     * Offers two or three choices. Cancel only closes the dialog; the positive button prepares
     * review ids and then starts the download manager; the neutral button starts the
     * audio-plus-unzip job.
     */
    private void showAudioDownloadDialog() {
        Log.d("NLV", "SettingsFragment > Opening dialog to download audio.");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Tapping outside the dialog or pressing back dismisses it with no download.
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.downloadAudioPrefT01S01));
        builder.setMessage(getResources().getString(R.string.downloadAudioPrefT01S02));
        builder.setNegativeButton(R.string.downloadAudioPrefT01S03,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(R.string.downloadAudioPrefT01S04,
                new DialogInterface.OnClickListener() {
                    // Unlike the other download starts, this intent carries no JobType extra, so
                    // NLV_xDownloadManager uses whatever it does when the extra is absent; it
                    // follows prepareReviewIds.
                    public void onClick(DialogInterface dialog, int id) {
                        // Prepare review ids for download process
                        new PracticeSession2(NLV.getAppContext()).prepareReviewIds(7L);
                        // Start download manager
                        startActivity(new Intent(NLV.getAppContext(), NLV_xDownloadManager.class));
                        dialog.cancel();
                    }
                });
        // Show extra download option only for paid version users
        if (NLV.paidPackageName == "info.quavifen.bvspaid") {
        // Starts the job that downloads audio and unzips it; the dialog is cancelled right after
        // the activity starts.
        builder.setNeutralButton(R.string.downloadAudioPrefT01S05,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(NLV.getAppContext(), NLV_xDownloadManager.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_DWNLD_AUDIO_PLUS_UNZIP);
                        i.putExtras(extras);
                        startActivity(i);
                        dialog.cancel();
                    }
                });
        }
        // The dialog is built and shown on each call; the fragment keeps no reference to it.
        AlertDialog audioDownloadDialog = builder.create();
        audioDownloadDialog.show();
    }

    /**
     * Asks for a mailbox string and hands it unchecked to the download manager with the job that
     * downloads the dictionary from an id; an empty entry is passed on as an empty string.
     */
    public void showDictionaryIdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.preferencesT01S13a);
        builder.setMessage(R.string.preferencesT01S13b);

        // Set an EditText view to get user input
        final EditText input = new EditText(NLV.getAppContext());
        // Set single line - otherwise the user can enter endless number of spaces,
        // the length cannot be limited. Writing grows in one line.
        input.setSingleLine();
        // The EditText is built from the app context, so its text color is set explicitly from the
        // app's color resource.
        input.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.textColorPrimary));

        // The FrameLayout wraps the EditText so that the left and right dialog_margin applies; on
        // the EditText alone those margins would have no parent to honor them.
        FrameLayout container = new FrameLayout(NLV.getAppContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);

        builder.setPositiveButton(R.string.preferencesT01S13c, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read only when the positive button is pressed, which is why input is
                // declared final and captured by this listener.
                String mailbox = input.getText().toString();
                // Starting NLV_xDownloadManager
                Intent i = new Intent(NLV.getAppContext(), NLV_xDownloadManager.class);
                Bundle extras = new Bundle();
                extras.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_DWNLD_DBDICTIONARY_FROMID);
                extras.putString("mailbox", mailbox);
                i.putExtras(extras);
                startActivity(i);
            }
        });

        // Cancel closes the dialog and starts no job.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog dictionaryIdDialog = builder.create();
        dictionaryIdDialog.show();
    }

    ////// -------- CONTACT SUPPORT -------------- ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void showBugReportDialog() {
        // The positive button sends the typed text twice: once as an ACRA exception report and
        // once in an email the user can send.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.activityReportBug);
        // Set an EditText view to get user input
        final EditText input = new EditText(NLV.getAppContext());
        // Multi-line input with gravity top-left, so a longer report wraps and starts at the top
        // of the field instead of being centred.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setHint(R.string.reportBug);
        input.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.textColorPrimary));
        input.setHintTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.lightGrey));

        FrameLayout container = new FrameLayout(NLV.getAppContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);

        builder.setPositiveButton(R.string.reportBugSend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String message = input.getText().toString();
                // On pre-release builds ACRA is initialised here, with the hosting activity's
                // Application, before the report is handled.
                if (NLV.isPreRelease) ACRA.init(getActivity().getApplication());
                // The message is wrapped in an exception so it goes through the normal ACRA report
                // path. That path runs here whether or not anonymousStatistics is set.
                Exception e = new Exception("NLV_ERROR : Manually reported bug : " + message);
                ACRA.getErrorReporter().handleException(e);

                // Also open up email client
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 MIME type asks the chooser to offer apps that handle mail
                // messages; the typed text becomes the mail body.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                try {
                    // If no app can take the intent, startActivity throws
                    // ActivityNotFoundException, and the catch shows the noEmailClient toast; the
                    // ACRA report above has already been handled.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.noEmailClient),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog bugReportDialog = builder.create();
        bugReportDialog.show();
    }

    /**
     * Inflates the XML into the screen first, so setDefaultValues with readAgain false then fills
     * in only keys that are missing and leaves stored values as they are.
     */
    public void addPreferencesFromXml() {
        addPreferencesFromResource(R.xml.preferences);
        // Apply XML default values without overwriting values already set
        PreferenceManager.setDefaultValues(NLV.getAppContext(), R.xml.preferences, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every changed key, including keys with no preference on this screen, such as
        // enabledCategory3.
        Log.d("NLV", "SettingsFragment > onSharedPreferenceChanged " + key);
        // Returns null for keys that have no preference here; updateSummary then logs and returns.
        Preference pref = findPreference(key);
        updateSummary(sharedPreferences, pref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the preferences must be inflated before setScreenEvents looks them up
        // by key.
        super.onCreate(savedInstanceState);
        Log.d("NLV", "SettingsFragment > onCreate");
        addPreferencesFromXml();
        setScreenEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Catches changes made while the fragment was paused, for example in the activities opened
        // by the POS, skill and sequence buttons.
        updateAllSummaries();
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume, so the listener is not called while the fragment
        // is paused.
        super.onPause();
        // Unregister listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // AKA "Update Prefs Summary"
    protected void updateSummary(SharedPreferences sharedPrefs, Preference pref) {
        // Builds the visible summary for one preference from its stored value. Four keys get a
        // number followed by a unit string; other types are handled by class. A key that matches
        // none of these and no handled type keeps its summary from the XML.
        Log.d("NLV", "SettingsFragment > updatePrefsSummary");
        /* If preference to be updated is null, return */
        if (pref == null) {
            Log.e("NLV", "SettingsFragment > Return on null");
            return;
        }
        // Keeps the in-memory language in step with the stored one, falling back to "en" when the
        // key has no stored value. This runs only for a preference that exists on the screen.
        if ((pref.getKey() != null) && (pref.getKey().equals("interfaceLanguageISO"))) {
            NLV.languageIso = sharedPrefs.getString("interfaceLanguageISO", "en");
        }

        // For example, a stored reviewPD of 30 gives the summary "30" followed by the
        // preferencesT01S01d string. A missing key shows 50, and a value stored as another type
        // makes getInt throw ClassCastException.
        if ((pref.getKey() != null) && (pref.getKey().equals("reviewPD"))) {
            pref.setSummary(String.valueOf(sharedPrefs.getInt("reviewPD", 50))
                    + getResources().getString(R.string.preferencesT01S01d));
        } else if ((pref.getKey() != null) && (pref.getKey().equals("learnPD"))) {
            pref.setSummary(String.valueOf(sharedPrefs.getInt("learnPD", 50))
                    + getResources().getString(R.string.preferencesT01S02d));
        } else if ((pref.getKey() != null) && (pref.getKey().equals("missedPD"))) {
            pref.setSummary(String.valueOf(sharedPrefs.getInt("missedPD", 50))
                    + getResources().getString(R.string.preferencesT01S03d));
        } else if ((pref.getKey() != null) && (pref.getKey().equals("hoursBS"))) {
            // Same pattern as the three keys above; 50 is only the display fallback, since a reset
            // stores the hoursBS integer resource.
            pref.setSummary(String.valueOf(sharedPrefs.getInt("hoursBS", 50))
                    + getResources().getString(R.string.preferencesT01S04d));
        } else if (pref instanceof ListPreference) {
            // List preferences keep their summary unchanged
        } else if (pref instanceof EditTextPreference) {
            // Shows the stored text as the summary; a null text leaves the summary empty.
            EditTextPreference editTextPref = (EditTextPreference) pref;
            pref.setSummary(editTextPref.getText());
        } else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) pref;
            // Joins the labels of the selected values with ";". For example, values {"a","c"} with
            // entry values ["a","b","c"] and entries ["Alpha","Beta","Gamma"] give "Alpha;Gamma",
            // in the iteration order of the value set.
            CharSequence entry = null;
            CharSequence summary = "";
            String separator = "";
            for (String text : multiSelectPref.getValues()) {
                int index = multiSelectPref.findIndexOfValue(text);
                // A value not found among the entry values gives index -1 and is skipped, and no
                // separator is added for it, so no empty fields appear.
                entry = index >= 0 && multiSelectPref.getEntries() != null ? multiSelectPref.getEntries()[index] : null;
                if (entry != null) {
                    summary = summary + separator + entry;
                    separator = ";";
                }
            }
            // With no selected values, or with none that match, the summary becomes the empty
            // string.
            multiSelectPref.setSummary(summary);
        } else if (pref instanceof RingtonePreference) {
            // Updating alarm sound summary
            RingtonePreference ringtonePref = ((RingtonePreference) pref);
            if (ringtonePref != null) {
                // Only if a ringtone is set
                String ringtoneUriString = sharedPrefs.getString(ringtonePref.getKey(), null);
                // When no URI is stored for the key, the summary is left as it was.
                if (ringtoneUriString != null) {
                    // Resolves the stored URI through the hosting activity and shows the
                    // ringtone's title.
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUriString));
                    // getRingtone gives null when it can make no ringtone of the URI; the summary then stays.
                    if (ringtone != null) {
                        final String ringtoneTitle = ringtone.getTitle(getActivity());
                        pref.setSummary(ringtoneTitle);
                    }
                }
            }
        }
    }

    /**
     * Walks each top-level preference of the screen with the manager's SharedPreferences, the same
     * store the change listener is registered on.
     */
    protected void updateAllSummaries() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            updateSummaryRecursive(getPreferenceManager().getSharedPreferences(),
                    getPreferenceScreen().getPreference(i));
        }
    }

    /**
     * Descends only into PreferenceCategory; any other preference, including a nested group of
     * another kind, is passed to updateSummary as one item.
     */
    protected void updateSummaryRecursive(SharedPreferences sharedPrefs, Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                updateSummaryRecursive(sharedPrefs, cat.getPreference(i));
            }
        } else {
            updateSummary(sharedPrefs, pref);
        }
    }
}
