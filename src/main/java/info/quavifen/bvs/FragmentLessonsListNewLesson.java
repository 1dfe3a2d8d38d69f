/*
 * Shows a fixed menu of ways to add a lesson as rows of the inherited lesson list, and turns a
 * picked spreadsheet into a server-side lesson. onListRefreshed fills the adapter with four
 * top-level button rows. handleRowClick can swap in the spreadsheet sub-menu, launch the document
 * picker, go back through the listener, or pass the row to the listener as an edit request. A
 * picked file goes from onActivityResult through uploadLessonXls into UploadLessonXlsTask, which
 * posts it as multipart form data on a background thread and then parses the JSON reply on the UI
 * thread. A reply with a lesson id opens that lesson through the listener; any other reply shows
 * an error dialog containing the reply text.
 */
package info.quavifen.bvs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import info.quavifen.bvs.database.MultipartUploader;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the ways to add a new Lesson:
 * - Create a new Lesson
 * - Import from .xls
 * - Load from Web
 * - Reopen a Web Lesson
 */
public class FragmentLessonsListNewLesson extends FragmentLessons {
    /**
     * Added to each log message in this class, including those from the inner task, so its lines
     * can be told apart under the shared NLV tag.
     */
    public final String logPrefix = "FragmentLessonsListNewLesson > ";

    /** [Create new Lesson] option */
    private Lesson buildCreateLessonRow() {
        // Each menu row is a plain Lesson of type BUTTON, and its action is the Screen value that
        // handleRowClick switches on. This action matches no case there, so a click falls to the
        // default branch and opens the editor with this row.
        Lesson zeroOption = new Lesson();
        zeroOption.lessonType     = Lesson.LessonType.BUTTON;
        zeroOption.action         = Screen.MYLESSON_NEW_CREATE;
        zeroOption.dataSource = Lesson.DataSource.OTHER;
        zeroOption.lessonName = getResources().getString(R.string.lessonsT4L01A);
        zeroOption.lessonDescription = getResources().getString(R.string.lessonsT4L01B);
        zeroOption.iconResId    = R.drawable.ic_lesson_blue_new;
        return zeroOption;
    }
    /** [Import from .xls] option */
    private Lesson buildImportXlsRow() {
        // This is the one action that handleRowClick handles itself: it shows the spreadsheet
        // sub-menu instead of leaving the fragment.
        Lesson importXLS = new Lesson();
        importXLS.lessonType     = Lesson.LessonType.BUTTON;
        importXLS.action         = Screen.MYLESSON_NEW_IMPORT_XLS;
        importXLS.dataSource = Lesson.DataSource.OTHER;
        importXLS.lessonName = getResources().getString(R.string.lessonsT4L02A);
        importXLS.lessonDescription = getResources().getString(R.string.lessonsT4L02B);
        importXLS.iconResId    = R.drawable.img_lssn_excel;
        return importXLS;
    }
    /** [Create from Web] option */
    private Lesson buildWebRow() {
        // The web and reopen rows match no case in handleRowClick, so they reach the editor
        // request with their own action.
        Lesson webOption = new Lesson();
        webOption.lessonType     = Lesson.LessonType.BUTTON;
        webOption.action         = Screen.MYLESSON_NEW_WEB;
        webOption.dataSource = Lesson.DataSource.OTHER;
        webOption.lessonName = getResources().getString(R.string.lessonsT4L03A);
        webOption.lessonDescription = getResources().getString(R.string.lessonsT4L03B);
        webOption.iconResId = R.drawable.ic_lesson_blue_cloud;
        return webOption;
    }
    /** [Reopen Web Lesson] option */
    private Lesson buildReopenWebRow() {
        Lesson reopen = new Lesson();
        reopen.lessonType     = Lesson.LessonType.BUTTON;
        reopen.action         = Screen.MYLESSON_WEB_REOPEN;
        reopen.dataSource = Lesson.DataSource.OTHER;
        reopen.lessonName = getResources().getString(R.string.lessonsT4L04A);
        reopen.lessonDescription = getResources().getString(R.string.lessonsT4L04B);
        reopen.iconResId = R.drawable.ic_build_grey_700_24dp;
        return reopen;
    }
    /** [Import XLS from Phone] option */
    private Lesson buildPhoneImportRow() {
        // This is the only row that launches the document picker (pickLessonXls) instead of
        // handing control to the listener.
        Lesson importFromPhone = new Lesson();
        importFromPhone.lessonType     = Lesson.LessonType.BUTTON;
        importFromPhone.action         = Screen.MYLESSON_NEW_IMPORT_XLS_FROM_PHONE;
        importFromPhone.dataSource = Lesson.DataSource.OTHER;
        importFromPhone.lessonName = getResources().getString(R.string.lessonsT4bL01A);
        importFromPhone.lessonDescription = getResources().getString(R.string.lessonsT4bL01B);
        importFromPhone.iconResId = R.drawable.ic_phone_android_grey_700_24dp;
        return importFromPhone;
    }
    /** [Import XLS from Computer] option */
    private Lesson buildComputerImportRow() {
        // The computer-import and template rows fall to handleRowClick's default branch, which
        // asks the listener for the edit screen with this row.
        Lesson importFromComputer = new Lesson();
        importFromComputer.lessonType     = Lesson.LessonType.BUTTON;
        importFromComputer.action         = Screen.MYLESSON_NEW_IMPORT_XLS_FROM_COMPUTER;
        importFromComputer.dataSource = Lesson.DataSource.OTHER;
        importFromComputer.lessonName = getResources().getString(R.string.lessonsT4bL02A);
        importFromComputer.lessonDescription = getResources().getString(R.string.lessonsT4bL02B);
        importFromComputer.iconResId = R.drawable.ic_desktop_windows_grey_700_24dp;
        return importFromComputer;
    }
    /** [Excel Lesson Template] option */
    private Lesson buildTemplateRow() {
        Lesson getTemplate = new Lesson();
        getTemplate.lessonType     = Lesson.LessonType.BUTTON;
        getTemplate.action         = Screen.MYLESSON_NEW_IMPORT_XLS_DWNLD_TEMPLATE;
        getTemplate.dataSource = Lesson.DataSource.OTHER;
        getTemplate.lessonName = getResources().getString(R.string.lessonsT4bL03A);
        getTemplate.lessonDescription = getResources().getString(R.string.lessonsT4bL03B);
        getTemplate.iconResId = R.drawable.img_lssn_excel;
        return getTemplate;
    }
    /** [Back/Cancel] option */
    private Lesson buildBackRow() {
        Lesson cancelOption = new Lesson();
        // No action is set here. handleRowClick tests for BUTTON_BACK before its switch, and that
        // order matters because switching on a null enum throws NullPointerException.
        cancelOption.lessonType   = Lesson.LessonType.BUTTON_BACK;
        cancelOption.dataSource = Lesson.DataSource.OTHER;
        cancelOption.lessonName = getResources().getString(R.string.lessonsT12S18a);
        cancelOption.lessonDescription = getResources().getString(R.string.lessonsT12S18b);
        cancelOption.iconResId = R.drawable.ic_avatar_arrow_back;
        return cancelOption;
    }

    /**
     * Lets the user pick an .xls file; the result comes back in onActivityResult().
     */
    public void pickLessonXls() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks the system picker for a document that
        // can be opened as a stream, returned as a content Uri. The MIME type limits the choice to
        // legacy Excel workbooks.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");

        try {
            // This request code must equal the one that onActivityResult compares against, or the
            // picked file is ignored.
            startActivityForResult(Intent.createChooser(intent, "Select a Lesson to Upload"),1337);
        }
        catch (ActivityNotFoundException ex) {
            // This is raised when no app can handle the chooser intent. The user only sees this
            // toast, and nothing is uploaded.
            Toast.makeText(
                    getContext(),
                    "Please install a File Manager.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Receives the file chosen by the user and uploads it.
     * @param requestCode Just an ID to identify the target activity
     * @param resultCode  RESULT_OK - success, RESULT_CANCEL - fail
     * @param resultData Data passed by invoked application Activity/Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.v("NLV", logPrefix+"Received an \"Activity Result\"");
        // Other request codes and cancelled picks fall through silently, and a null result intent
        // is ignored as well.
        if (requestCode == 1337 && resultCode == Activity.RESULT_OK) {
            // The URI of the selected document is contained in the returned intent.
            if (resultData != null) {
                Uri uri = resultData.getData();
                Log.i("NLV", logPrefix+"Uri: " + uri.toString());
                // This returns at once, because the upload itself runs on a background thread.
                uploadLessonXls(uri);
            }
        }
    }

    /**
     * Uploads the selected .xls file to the server in background.
     */
    public void uploadLessonXls(Uri uri) {
        Log.v("NLV", logPrefix + "uploadLessonXLS uri=" + uri + " path=" + uri.getPath());
        if (uri == null){
            // No file was selected
        } else {
            // A new task is created for each upload, because an AsyncTask instance can be executed
            // only once.
            new UploadLessonXlsTask().execute(uri);
        }
    }

    //----- ----- -----//
    // Overrided FragmentLessons methods
    //

    /**
     * Handles User's Row click.
     * @param clickedLesson Row Element data
     */
    @Override
    public void handleRowClick(Lesson clickedLesson) {
        Log.v("NLV", logPrefix + "handleOnClickSingleRow rowType=" + clickedLesson.lessonType + " sessionID=" + clickedLesson.sessionId + " /  lessonID=" + clickedLesson.webLessonId + " / butttonActionID=" + clickedLesson.action);
        // Back rebuilds the four top-level rows first and then asks the listener to navigate back,
        // so leaving the sub-menu also undoes it.
        if (clickedLesson.lessonType == Lesson.LessonType.BUTTON_BACK) {
            onListRefreshed();
            listener.onBackRequested();
        } else
        if (clickedLesson.lessonType == Lesson.LessonType.BUTTON) {
            Log.v("NLV", logPrefix + "handleOnClickSingleRow actionID=" + clickedLesson.action);
            // BUTTON
            switch (clickedLesson.action) {
                case MYLESSON_NEW_IMPORT_XLS:
                    // Show the [Import Xls] sub-options
                    listener.onScreenOpened(Screen.MYLESSON_NEW_IMPORT_XLS);
                    // The sub-menu is a fresh list of four rows handed to the adapter. Its Back
                    // row is what leads handleRowClick to onListRefreshed and the top level.
                    ArrayList<Lesson> importXlsOptions = new ArrayList<>();
                    importXlsOptions.add(buildPhoneImportRow());
                    importXlsOptions.add(buildComputerImportRow());
                    importXlsOptions.add(buildTemplateRow());
                    importXlsOptions.add(buildBackRow());
                    adapter.replaceLessons(importXlsOptions);
                    notifyListChanged();
                    break;
                case MYLESSON_NEW_IMPORT_XLS_FROM_PHONE:
                    pickLessonXls();
                    break;
                // This branch covers the create, web, reopen, computer-import and template rows.
                // The clicked row is passed along unchanged, with its action, together with the
                // edit screen id.
                default:
                    // Open Lesson Editor
                    listener.onScreenActionRequested(Screen.FSCR_LESSONS_EDIT, clickedLesson, null);
                    break;
            }
        }
    }

    /**
     * Loads the Adapter with the options:
     *  [] Create new Lesson
     *  [] Import from .xls
     *  [] Create from Web
     *  [] Reopen Web
     */
    @Override
    public void onListRefreshed() {
        Log.v("NLV", logPrefix + "lssnlistReloadData displayedLessonObject=" + this.displayedLesson);
        ArrayList<Lesson> lessons = new ArrayList<>();

        // *** Add [Create new Lesson] ***
        lessons.add(buildCreateLessonRow());

        // *** Add [Import XLS] (on click it shows [from Phone],[from Computer],[Template] and [Back]) ***
        lessons.add(buildImportXlsRow());

        // *** Add [Import from Web] ***
        lessons.add(buildWebRow());

        // *** Add [Reopen Web/Internet] ***
        lessons.add(buildReopenWebRow());

        adapter.replaceLessons(lessons);
        notifyListChanged();
        // Nothing is fetched for this static menu, so the refresh indicator is switched off as
        // soon as the rows are set.
        setRefreshing(false);
    }

    //----- ----- -----//
    // Overrided Fragment methods
    //

    /** Called when the fragment is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", logPrefix+"Activity is in the onCreate() event");
    }

    /** (!) Called for fragment to draw it's UI. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", logPrefix+"Activity is in the onCreateView() event");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.common_recyclerview_swipe2refresh, container, false);
        this.initList();
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The menu is static, so a pull-to-refresh only stops the spinner and
                        // reloads nothing.
                        setRefreshing(false);
                    }
                }
        );

        return rootView;
    }

    /** Called after the fragment's view has been created. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /** Called when the fragment is started */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", logPrefix+"Activity is in the onStart() event");
        // Rebuilding the rows on each start returns the fragment to the top-level menu, even if it
        // was stopped while the spreadsheet sub-menu was shown.
        onListRefreshed();
    }

    /** (!) Called when activity resumes (after [pause] event*/
    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", logPrefix+"Activity is in the onResume() event");
    }

    /** Called when the fragment is paused */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", logPrefix+"Activity is in the onPause() event");
    }

    /** (!) Called when activity stopped */
    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", logPrefix+"Activity is in the onStop() event");
    }

    /** Called when activity destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logPrefix+"Activity is in the onDestroy() event");
    }

    /** Called to save the fragment's state */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", logPrefix + "Activity is in the onSaveInstanceState() event");
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Uploads an [.xls] Lesson file to the server in background
     * and opens the Lesson created from it.
     */
    class UploadLessonXlsTask extends AsyncTask<Uri, Void, Boolean> {
        /**
         * postLessonXls writes this on the worker thread and onPostExecute reads it on the UI
         * thread. AsyncTask makes the value written in doInBackground visible to onPostExecute.
         */
        private String responseBody   = "";

        @Override
        protected void onPreExecute() {
            Log.d("NLV", logPrefix + "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Uri... lessonFilesToUpload) {
            // Only the first Uri is uploaded, and any extra arguments are ignored. The outcome
            // travels in responseBody, not in the returned value.
            postLessonXls(lessonFilesToUpload[0], "https://" + NLV.serverHost + "/mylessons_json.php?act=lessonFromXLS");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("NLV", logPrefix+"onPostExecute");
            try {
                // An empty responseBody, which a failed upload can leave behind, makes this
                // constructor throw JSONException and sends control to the error dialog.
                JSONObject jsonObject = new JSONObject(responseBody);
                // getString throws JSONException when lessonID is absent, so a missing id and an
                // empty id both end in the error dialog. For example,
                // {"lessonID":"42","lesson_name":"Verbs","lesson_word_count":"30"} passes this
                // test, and Verbs and 30 are formatted into lessonsS16.
                if (!jsonObject.getString("lessonID").isEmpty()) {

                    Toast.makeText(
                            NLV.getAppContext(),
                            getString(R.string.lessonsS16, jsonObject.getString("lesson_name"), jsonObject.getString("lesson_word_count")),
                            Toast.LENGTH_LONG
                    ).show();

                    // Open the Lesson created on the server
                    Lesson newLesson   = new Lesson();
                    // org.json's getLong also accepts a numeric string, so "42" becomes 42. A
                    // non-numeric id throws JSONException here and shows the error dialog, even
                    // though the success toast has already appeared.
                    newLesson.webLessonId = jsonObject.getLong("lessonID");
                    newLesson.lessonType     = Lesson.LessonType.LESSON;
                    // Only the id, type, source and name are filled in before the lesson is handed
                    // to the listener.
                    newLesson.dataSource = Lesson.DataSource.WEB;
                    newLesson.lessonName = jsonObject.getString("lesson_name");
                    // Fire Action Listener
                    listener.onLessonSelected(newLesson);

                } else {
                    Log.e("NLV", logPrefix+"postLessonXLS2Web empty lessonID. serverResponse is :\n" + responseBody);

                    // The server response has no Lesson; show it to the user.
                    showUploadErrorDialog();
                }
            } catch (JSONException e) {
                // The dialog shows responseBody, so after a parse failure the user sees the raw
                // reply with its HTML markup removed.
                showUploadErrorDialog();
                e.printStackTrace();
                Log.e("NLV", "NLV_ERROR : " + logPrefix+"postLessonXLS2Web onPostExecute Error" + e.toString());
                // Crash reports are sent only when both the default flag and the user's anonymous
                // statistics setting are on.
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics){
                    if ( ! e.getClass().getName().equals("java.net.SocketTimeoutException")) {     // "link is down" errors are not reported
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
        }

        /**
         * Post Lesson Excel to Server and receive the server's Response
         */
        private void postLessonXls(final Uri uri, String url) {
            // Reset first, so that a failure caught by the generic handler below leaves it empty,
            // which onPostExecute turns into the error dialog.
            responseBody   = "";
            Log.v("NLV", logPrefix+"postLessonXLS2Web " + url + " uri=" + uri);

            try {
                MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
                multipart.addHeader("User-Agent", "NLV-application");
                multipart.addHeader("Test-Header", "Header-Value");
                // The picked content Uri is attached as the xlsfile part. The email and userSID
                // fields come from the app's activation values, and whatever finish() returns
                // becomes responseBody.
                multipart.addUriPart("xlsfile", uri);
                multipart.addFormField("email", NLV.activationEmail);
                multipart.addFormField("userSID", NLV.activationUserSid);
                responseBody = multipart.finish(); // response from server.
                Log.v("NLV", logPrefix+"serverResponse " + responseBody);

            } catch (IOException e) {
                // On an I/O failure the localized lessonsS15 text takes the place of the server
                // reply, so that text is what onPostExecute parses.
                responseBody = getResources().getString(R.string.lessonsS15);
                Log.e("NLV", "NLV_ERROR : " +logPrefix+"postLessonXLS2Web Error" + e.toString());
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics){
                    // This compares the exact class name, so subclasses of SocketTimeoutException
                    // are still reported.
                    if ( ! e.getClass().getName().equals("java.net.SocketTimeoutException")) {     // "link is down" errors are not reported
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            } catch (Exception e) {
                // Any other exception leaves responseBody as the empty string set at the start of
                // this method.
                Log.e("NLV", "NLV_ERROR : " +logPrefix+"postLessonXLS2Web Error" + e.toString());
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics){
                    if ( ! e.getClass().getName().equals("java.net.SocketTimeoutException")) {     // "link is down" errors are not reported
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
            }
        }


        /** A dialog showing the server's response after a failed upload */
        private void showUploadErrorDialog () {
            Log.d("NLV", logPrefix + "showDialogErrorPost");

            // The builder uses getActivity(), so the fragment must still be attached when
            // onPostExecute runs.
            AlertDialog.Builder uploadErrorDialog = new AlertDialog.Builder(getActivity());
            uploadErrorDialog.setCancelable(true);
            uploadErrorDialog.setTitle(R.string.lessonsT12S8);
            // Html.fromHtml runs twice: the first pass strips tags and decodes entities, and the
            // second decodes entities that were escaped twice. For example, <b>a &amp;lt; b</b>
            // becomes a &lt; b and then a < b. FROM_HTML_MODE_LEGACY exists only from API 24,
            // which is why the version is checked.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uploadErrorDialog.setMessage(getResources().getString(R.string.lessonsS15,Html.fromHtml(Html.fromHtml(responseBody, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY)));
            } else {
                uploadErrorDialog.setMessage(getResources().getString(R.string.lessonsS15,Html.fromHtml(Html.fromHtml(responseBody).toString())));
            }
            // cancel() also fires the cancel listener set below, which does nothing, and the
            // dismiss() that follows has no further effect.
            uploadErrorDialog.setPositiveButton(R.string.lessonsT12S3, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            // The bug-report button is offered only when crash reporting is allowed. It sends a
            // generic exception that carries no server reply.
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                uploadErrorDialog.setNegativeButton(R.string.activityReportBug, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        Exception tempEx = new Exception("NLV_ERROR : showDialogErrorPost error");
                        ACRA.getErrorReporter().handleException(tempEx);
                        Toast.makeText(getContext(), getResources().getString(R.string.reportBugFeedback), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Because the dialog is cancelable, the back key also closes it and reaches this empty
            // cancel listener.
            AlertDialog uploadErrorAlert = uploadErrorDialog.create();
            uploadErrorAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            uploadErrorAlert.show();
        }
    }
}
