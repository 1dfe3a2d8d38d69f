/*
 * Hosts a WebView in which lessons are edited or created on the server. onCreateView inflates the
 * layout, prepareBrowser sets up the WebView and exposes JsBridge to page scripts as "bvs", and
 * then either the saved URL is reloaded or dispatchLessonAction maps displayedLesson.action to one
 * of the action methods. Each action checks connectivity first and, when offline, loads a bundled
 * help page for NLV.languageIso. Otherwise it posts the common form body from buildRequestBody to
 * a server page, or, for the template, loads it by plain URL. Page scripts can call rmtLesson,
 * which builds a download request and passes it to handleRowClick on the UI thread.
 */
package info.quavifen.bvs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.apache.http.util.EncodingUtils;

/**
 * Web browser window for editing lessons.
 */
public class FragmentLessonsEdit extends FragmentLessons {
    public final String TAG = "FragmentLessonsEdit > ";

    /**
     * Root of the inflated layout. prepareBrowser finds the WebView through it, so it must be
     * assigned before prepareBrowser runs.
     */
    private View contentView = null;
    /**
     * Updated by the WebChromeClient set up in prepareBrowser as pages load.
     */
    public ProgressBar progressBar = null;
    public WebView     webView;

    /**
     * Builds the body of the POST request with the parameters common to all requests.
     */
    private String buildRequestBody() {
        // Fallback body: if encoding fails, only this first parameter is sent.
        String postRequestBody = "brwsr=bvs";
        try {
            // Form-encoded key=value pairs joined by '&'. Only copytext is URL-encoded; the
            // language ISO and user id are appended as they are. UTF-8 support is required on
            // every Java platform, so the catch path is not expected to run.
            postRequestBody = "brwsr=bvs"
                    +"&password=my_password"
                    +"&LANG_FOREIGN_ISO=en"
                    +"&langInterfaceISO="+  NLV.languageIso
                    +"&userID="  +  NLV.activationUserId
                    +"&copytext="+  URLEncoder.encode(NLV.placeholderText.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The exception goes to ACRA only when both flags are true; either way the fallback
            // body above is returned.
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }

        return postRequestBody;
    }


    /**
     * JavaScript interface exposed to the page inside the WebView as "bvs".
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {this.context = context;}

        @JavascriptInterface
        public void rmtLesson(final long lessonId) {
            getActivity().runOnUiThread(new Runnable() { // the bridge is called off the UI thread
                @Override
                public void run() {
                    Log.v("NLV", TAG + "Attempting to download lessonID:"+lessonId);
                    // The Lesson built here carries only the id, a BUTTON_ACTION type, the
                    // MYLESSON_DWNLD_LESSON action and the OTHER source; all other fields keep
                    // Lesson's defaults when handleRowClick receives it.
                    Lesson incomeObject = new Lesson();
                    incomeObject.webLessonId     = lessonId;
                    incomeObject.lessonType    = Lesson.LessonType.BUTTON_ACTION;
                    incomeObject.action        = Screen.MYLESSON_DWNLD_LESSON;
                    incomeObject.dataSource    = Lesson.DataSource.OTHER;
                    handleRowClick(incomeObject);
                }
            });
        }
    }   // JsBridge class


    /**
     * Prepare WebView to be used by vocabulary teacher
     */
    @JavascriptInterface
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void prepareBrowser() {
        // Reads both contentView and progressBar, so onCreateView must assign them first.
        Log.v("NLV", TAG + "prepareBrowser");
        webView = (WebView) contentView.findViewById(R.id.webViewWVWP);

        webView.getSettings().setJavaScriptEnabled(true);
        // "bvs" is the name page scripts use to reach JsBridge, for example to call rmtLesson with
        // a lesson id.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "bvs");
        // Keep navigation inside this WebView
        webView.setWebViewClient(new WebViewClient());

        // The bar is shown on every progress event and hidden once progress reaches 100. A page
        // that never reports 100 leaves it visible.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.v("NLV", TAG + "prepareBrowser onProgressChanged:"+newProgress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) { progressBar.setVisibility(View.GONE); }
            }
        });   //  setWebChromeClient
        // Clearing the cache, including disk files, each time the view is built makes the server
        // pages load fresh.
        webView.clearCache(true);
        // The bar starts at 0 and visible, so it is showing before the first progress event
        // arrives.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.setVerticalScrollBarEnabled(false);
    }   // prepareBrowser


    /**
     * Handles MYLESSON_EDITLESSON
     */
    public void actionEditLesson(Lesson lesson) {
        Log.v("NLV", TAG + "actionEditLesson #" + lesson.webLessonId);
        // The only action that adds a lesson-specific field; the lesson id goes to the server as
        // editLesson.
        String postRequestBody = buildRequestBody() + "&editLesson="+lesson.webLessonId;
        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same pattern in every action: with no network, a local asset page is shown and nothing
        // is sent.
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // postUrl sends the body bytes as a POST to a fixed https page on NLV.serverHost.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
}



    /**
     * Handles MYLESSON_CREATE_FROM_CLIPBOARD
     */
    @JavascriptInterface
    public void actionCreateLessonFromClipboard() {
        Log.v("NLV", TAG + "actionCreateLessonFromClipboard");
        // The placeholder text travels twice: once as copytext, encoded by URLEncoder in
        // buildRequestBody, and again here as txt4json, encoded by Uri.encode.
        String postRequestBody = buildRequestBody() + "&txt4json=" + Uri.encode(String.valueOf(NLV.placeholderText));
        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            webView.postUrl("https://" + NLV.serverHost + "/mylessons.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }

    /**
     * Handles MYLESSON_NEW_CREATE and the case without a displayed lesson
     */
    public void actionCreateLessonFromText() {
        Log.v("NLV", TAG + "action3a_CreateLessonFromTXT");
        String postRequestBody  = buildRequestBody();

        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // Same body as the generic action, but posted to the text-import page.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons_text.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }

    /**
     * Handles MYLESSON_NEW_IMPORT_XLS_FROM_PHONE
     */
    public void actionCreateLessonFromXls() {
        Log.v("NLV", TAG + "action3b1_CreateLessonfFromXLS");
        String postRequestBody  = buildRequestBody();

        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // Posts the common body to the page for file uploads from the phone. Files the page
            // asks for are returned through fileChooserCallback in onActivityResult.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons_file.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }


    /**
     * Handles MYLESSON_NEW_IMPORT_XLS_FROM_COMPUTER
     */
    public void actionComputerInstructions() {
        Log.v("NLV", TAG + "action3b2_ComputerInstructions");
        String postRequestBody  = buildRequestBody();

        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // Posts the common body to the page that holds the instructions for importing from a
            // computer.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons_comp.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }


    /**
     * Handles MYLESSON_NEW_IMPORT_XLS_DWNLD_TEMPLATE
     */
    public void actionDownloadTemplate() {
        Log.v("NLV", TAG + "action3b3_DownloadTemplate");
        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // The template is fetched with a plain GET and no body, so none of the
            // buildRequestBody parameters are sent.
            webView.loadUrl("https://" + NLV.serverHost + "/mylessons_dwnldxls.php");
        }
    }


        /**
         * Handles MYLESSON_NEW_WEB
         */
    public void actionCreateLessonScratch() {
        Log.v("NLV", TAG + "action3c_CreateLessonScratch");
        String postRequestBody  = buildRequestBody();
        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // The createSession action goes in the query string while the common parameters go in
            // the POST body.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons.php?act=createSession", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }

    /**
     * Handles all other actions
     */
    public void actionMyLessonPhp() {
        Log.v("NLV", TAG + "action3c_MyLessonPHP");
        String postRequestBody  = buildRequestBody();
        ConnectivityManager connMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!NLV.isNetworkConnected(connMgr)) {
            // Offline WebView message
            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
        } else {
            // Fallback for any action without its own case; it posts the plain body to the main
            // lessons page.
            webView.postUrl("https://" + NLV.serverHost + "/mylessons.php", EncodingUtils.getBytes(postRequestBody, "BASE64"));
        }
    }

    /**
     * Runs the action that matches displayedLesson.action
     */
    public void dispatchLessonAction() {
        // A null displayedLesson is handled like MYLESSON_NEW_CREATE. A lesson whose action is
        // null makes the enum switch throw NullPointerException.
        Log.v("NLV", TAG + " displayedLessonObject:" + displayedLesson);
        if (displayedLesson == null) {
            actionCreateLessonFromText();
            return;
        }
        switch (displayedLesson.action) {
            case MYLESSON_EDITLESSON:
                actionEditLesson(displayedLesson);
                break;
            case MYLESSON_CREATE_FROM_CLIPBOARD:
                actionCreateLessonFromClipboard();
                break;
            case MYLESSON_NEW_CREATE:
                actionCreateLessonFromText();
                break;
            case MYLESSON_NEW_IMPORT_XLS_FROM_PHONE:
                actionCreateLessonFromXls();
                break;
            case MYLESSON_NEW_IMPORT_XLS_FROM_COMPUTER:
                actionComputerInstructions();
                break;
            case MYLESSON_NEW_IMPORT_XLS_DWNLD_TEMPLATE:
                actionDownloadTemplate();
                break;
            case MYLESSON_NEW_WEB:
                actionCreateLessonScratch();
                break;
            default:
                actionMyLessonPhp();
                break;
        }
    }   // dispatchLessonAction

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass first
        Log.v("NLV", TAG + "Activity is in the onCreate() event.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", TAG + "Activity is in the onCreateView() event");
        // The three lookups must come before prepareBrowser, which reads contentView and
        // progressBar.
        contentView = inflater.inflate(R.layout.common_webview_w_progress, container, false);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBarWVWP);
        webView     = (WebView)      contentView.findViewById(R.id.webViewWVWP);
        prepareBrowser();
        if (webView!=null) {
            // A fresh start yields "" and runs the lesson action. A restored URL is reloaded with
            // a GET instead, so the POST body is not sent again. A saved null URL (nothing had
            // loaded yet) also leads back to the action. Only the URL is read here; the
            // webViewBundle saved alongside it is not restored.
            String url = savedInstanceState==null ? "" : savedInstanceState.getString("URL");
            if (url == null || url.equals("")) {
                dispatchLessonAction();
            } else {
                webView.loadUrl(url);
            }
        }   // if webview
        return contentView;
    }   // onCreateView

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("NLV", TAG + "Activity is in the onActivityCreated() event.");
    }

    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first
        Log.v("NLV", TAG + "Activity is in the onStart() event");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", TAG + "Activity is in the onResume() event");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", TAG + "Activity is in the onPause() event");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", TAG + "Activity is in the onStop() event");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", TAG + "Activity is in the onDestroy() event");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", TAG + "Activity is in the onSaveInstanceState() event");
        // Save the WebView state
        if ( webView != null ) {
            Bundle myWebViewBundle = new Bundle();
            // The full WebView state and the current URL are saved together. getUrl may be null
            // before any page has loaded.
            webView.saveState(myWebViewBundle);
            savedInstanceState.putString("URL", webView.getUrl());
            savedInstanceState.putBundle("webViewBundle", myWebViewBundle);
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Pending file-chooser callback for the page; it is answered at most once and then cleared.
     */
    private ValueCallback<Uri> fileChooserCallback;

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; results for other codes are ignored. If no callback is
        // pending, the result is dropped.
        if(requestCode==1) {
            if (fileChooserCallback == null) {
                Log.e("NLV", TAG + "Return on null");
                return;
            }
            // A cancelled chooser or a missing intent delivers null, so the page still gets an
            // answer. Clearing the field afterwards keeps a later result from reusing the same
            // callback.
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        }
    }   // onActivityResult

}   // fragment class
