/*
 * Shows a dictionary entry for a flashcard word in a WebView, taking it either from the SQLite
 * table lexiconcache or by loading the Lexicon's URL. The fragment gets its Lexicon state from
 * saved instance state, from the arguments built by newInstance, or from setLexiconState.
 * onViewCreated installs the WebView clients through setScreenContent before the first
 * displayLexicon call. When a network page for source 1 finishes loading with isLoading set, its
 * body is read back through JavaScript and saveLexicon writes it into the same table, so a later
 * display can come from the cache. Pull-to-refresh skips the cache and loads the page again.
 */
package info.quavifen.bvs;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.InvocationTargetException;

import org.acra.ACRA;
import org.apache.commons.lang3.StringEscapeUtils;

import info.quavifen.bvs.database.DatabaseManager;

public class FragmentLexiconWebs extends Fragment {
	private WebView webView;
	private ProgressBar progressBar;
	public SwipeRefreshLayout swipeRefresh;
	private View rootView = null;
	/**
	 * Shared by every method here; it holds the word, part of speech, source id, URL and the
	 * needsReload, useCache and isLoading flags that decide whether to read the cache, which page
	 * to load and whether to save the result.
	 */
	private Lexicon lexiconState;
    /**
     * Inline style block placed in the head of the generated notification pages, namely the
     * no-network notice and the load-error page.
     */
    private static String notificationCss = "<style type=\"text/css\"> body {" +
            "\tmargin: 0;" +
            "\tpadding: 0;" +
            "\tcolor: #252525;" +
            "\tfont-family: Tahoma, Geneva, sans-serif;" +
            "\tfont-size: 13px;" +
            "\tline-height: 1.7em;" +
            "\tbackground-color: #ffffff;" +
            "\t} h1,h2,h3,h4,h5,h6 { color: #89a313; font-weight: normal; } h3 {font-size: 22px;" +
            "margin: 0 0 15px;" +
            "padding: 0;} </style>";
    /**
     * Inline style block placed in the head of HTML read back from the cache before it is shown.
     */
    private static String wordnetCss = "<style type=\"text/css\"> body {" +
                "margin: 0;" +
                "padding: 0;" +
                "color: #252525;" +
                "font-family: Tahoma, Geneva, sans-serif;" +
                "font-size: 13px;" +
                "line-height: 1.7em;" +
                "background-color: #ffffff;" +
            "}" +
            "p {" +
                "margin: 0 0 10px 0;" +
                "padding: 0;" +
            "}" +
            "img {" +
                "border: none;" +
            "}" +
            "em {" +
                "color: #000;" +
                "font-weight: bold;" +
                "font-style: normal}" +
            "h1,h2,h3,h4,h5,h6 {" +
                "color: #2196f3;" +
                "font-weight: normal;" +
            "}" +
            "h1 {" +
                "font-size: 28px;" +
                "margin: 0 0 20px 0;" +
                "padding: 5px 0" +
            "}" +
            "h2 {" +
                "font-size: 25px;" +
                "margin: 0 0 15px 0;" +
                "padding: 5px 0;" +
            "}" +
            "h3 {" +
                "font-size: 22px;" +
                "margin: 0 0 15px;" +
		        "padding: 0;" +
            "}" +
            "h4 {" +
                "font-size: 18px;" +
                "margin: 0 0 15px;" +
                "padding: 0;" +
            "}" +
            "h5 {" +
                "font-size: 16px;" +
                "margin: 0 0 10px;" +
                "padding: 0;" +
            "}" +
            "h6 {" +
                "font-size: 14px;" +
                "margin: 0 0 5px;" +
                "padding: 0;" +
            "}" +
            ".green {" +
                "color: #2196f3;" +
                "font-weight: bold;" +
            "}" +
            ".grey {" +
                "color: #333333;" +
                "font-weight: bold;" +
            "}" +
        " </style>";
    // Own members =================================================================================

    static FragmentLexiconWebs newInstance(Flashcard flashcard, int lexiconSourceId) {
        // With a null flashcard no arguments are set, so onCreateView falls back to a default
        // Lexicon with source 96 unless setLexiconState ran first.
        Log.d("NLV", "FragmentLexiconWebs > newInstance from Flashcard");
        FragmentLexiconWebs lexiconWebs = new FragmentLexiconWebs();
        if ( flashcard != null ) {
            // createArguments packs the word, part-of-speech code and source id into the Bundle
            // that onCreateView later passes to loadFromBundle.
            Bundle args = Lexicon.createArguments(flashcard.foreignText, flashcard.posCode, lexiconSourceId);
            lexiconWebs.setArguments(args);
        }
        return lexiconWebs;
    }

	/**
	 * Chooses what the WebView shows: the URL directly for sources 96, 97 and 98, cached HTML when
	 * a row is found, a no-network notice when offline, or otherwise the network page, and then
	 * posts a stop to the refresh spinner. It reads rootView and webView, so it must run only
	 * after onCreateView and initViews.
	 */
	private void displayLexicon() {
        Log.d("NLV", "FragmentLexiconWebs > displayLexicon foreignTXT:" + lexiconState.word
                + " sourceID:" + lexiconState.sourceId
                + " displayedCount:" + lexiconState.retryCount
                + " refreshPage:" + lexiconState.needsReload);
        // When needsReload is false nothing is loaded and only the spinner is stopped.
        if ( ! lexiconState.needsReload) {
            setSwipeRefreshing(false);
            return;
        }

        ConnectivityManager connectivityManager = ( ConnectivityManager ) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        String htmlMessage = "";
        TextView textViewWebnet = (TextView) rootView.findViewById(R.id.textViewWordnet);
        // Cleared first so that only the network branch below can re-enable saving; the true value
        // set by a pull-to-refresh is overwritten here as well.
        lexiconState.isLoading = false;
        // The cache is read only when useCache is set and the source is 1. A pull-to-refresh
        // clears useCache first, so a refresh always skips the cache and goes to the network.
        if ( lexiconState.useCache && lexiconState.sourceId == 1 ) {
            // Only Wordnet pages are taken from the cache - the others can be dynamic or just change.
            Cursor cursor;
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Looks up rows by word, source and part of speech, skipping rows whose
                // dateCreated is null; only the first match is used.
                cursor = db.query("lexiconcache",
                                new String[] { "foreignTXT", "source", "partOfSpeech", "dateCreated", "lexiconHTML" },
                                "foreignTXT = ? AND source=? AND partOfSpeech=? AND dateCreated IS NOT NULL",
                                new String[] { lexiconState.word, Integer.toString(lexiconState.sourceId),  lexiconState.partOfSpeech },
                                null, null, null, null);
                if ( cursor != null && cursor.moveToFirst() ) {
                    // An empty stored body leaves htmlMessage empty, so control falls through to
                    // the offline or network branch below.
                    if ( cursor.getString(cursor.getColumnIndex("lexiconHTML")).isEmpty() )
                        lexiconState.isLoading = false;
                    else {
                        // Wraps the stored body in a full HTML document with wordnetCss in the
                        // head; a non-empty htmlMessage is what later selects the
                        // loadDataWithBaseURL branch.
                        htmlMessage =   "<html>" +
                                            "<head>" +
                                                "<meta http-equiv=\"Content-Type\"content=\"text/html;charset=iso-8859-1\"/>" +
                                                "<title>Wordnet definition</title>" +
                                                wordnetCss +
                                            "</head>" +
                                            "<body>" +
                                                cursor.getString(cursor.getColumnIndex("lexiconHTML")) +
                                        "</body></html>" ;
                        lexiconState.isLoading = false;
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions go to ACRA only when both PreferenceDefaults.enabledByDefault and
                // NLV.anonymousStatistics are true; otherwise they are only printed.
                if(PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics){
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                // Pairs with openDatabase above, so the DatabaseManager is closed after both
                // success and failure.
                DatabaseManager.getInstance().closeDatabase();
            }

        }

        if ( lexiconState.sourceId == 98 || lexiconState.sourceId == 97 || lexiconState.sourceId == 96 ) {
            // these sources load their URL directly
            webView.loadUrl(lexiconState.url);
            // The help text view is hidden for these direct-URL sources.
            textViewWebnet.setVisibility(View.GONE);

        } else if ( ! htmlMessage.isEmpty()) {
            // Cached HTML is loaded as data with no base URL, and because isLoading is still
            // false, onPageFinished will not write it back to the cache.
            webView.loadDataWithBaseURL(null, htmlMessage, "text/html", "UTF-8", null);

        }  else {
            // isNetworkConnected is given the system ConnectivityManager fetched above; with no
            // connection an inline notice replaces the page.
            if ( ! NLV.isNetworkConnected(connectivityManager) ) {
                // This is an error message, not a content
                String msgNoNet = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>Notification</title>"
                        + notificationCss + "</head><body>"
                        + "\t<h3>" + lexiconState.word + " (" + lexiconState.partOfSpeech + ")</h3>"
                        + "<p>" + NLV.getAppContext().getResources().getString(R.string.dictionaryWS08) + "</p></body></html>";
                // The notice shows the word and part of speech as a heading plus the
                // dictionaryWS08 string; isLoading is still false, so it is never stored in the
                // cache.
                webView.loadDataWithBaseURL(null, msgNoNet, "text/html", "UTF-8", null);
                textViewWebnet.setVisibility(View.GONE);
            } else {
                // We are able to load web version
                Log.v("NLV", "FragmentLexiconWebs > displayLexicon for " + lexiconState.word
                                + " wvLexicon=" + webView.getTitle()
                                + " URL:" + lexiconState.url
                                + " saveCache=" + lexiconState.isLoading
                );
                // The progress bar and the help text (set to errorResId) are shown while the page
                // loads; the WebChromeClient hides the bar again when progress reaches 100.
                View bar = rootView.findViewById(R.id.progressBarLexiconmax);
                bar.setVisibility(View.VISIBLE);
                textViewWebnet.setVisibility(View.VISIBLE);
                textViewWebnet.setText(lexiconState.errorResId);

                // Still do not have screen text - hence need to go to wordnet via url
                webView.loadUrl(lexiconState.url);

			    // Besides the pre-release and package checks, this branch needs either a session
			    // id of at most 1040 or an activationHash equal to the hashCode of the email,
			    // model and manufacturer joined by hyphens.
			    if ( ! NLV.isPreRelease && NLV.paidPackageName != "info.quavifen.bvspaid" && ( NLV.database.getSessionId() <= 1040L
					||	NLV.activationHash == (NLV.activationEmail + "-" + Build.MODEL + "-" + Build.MANUFACTURER).hashCode() )) {

		        // FREE VERSION RULES
                    if (NLV.paidPackageName != "info.quavifen.bvspaid") {
                        // maxSessionMinutes is decremented after each connected, non-cached
                        // display, so with a value of 1 the first display loads the URL and leaves
                        // 0, and the next shows the bundled get_full_version page for
                        // NLV.languageIso with isLoading left false.
                        if (NLV.maxSessionMinutes > 0) {
                            webView.loadUrl(lexiconState.url);
                            // isLoading becomes true only for source 1, which lets onPageFinished
                            // save that page to the cache.
                            lexiconState.isLoading = lexiconState.sourceId == 1;
                        } else {
                            webView.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/get_full_version.html");
                            textViewWebnet.setVisibility(View.GONE);
                        }
                    }

                } else {

		        // UNRESTRICTED LOADING
                    webView.loadUrl(lexiconState.url);
                    // Same rule as the restricted path: only source 1 pages are marked for saving.
                    lexiconState.isLoading = lexiconState.sourceId == 1;
		        }

                // Runs after either branch, including the unrestricted one, for each connected
                // load that does not come from the cache.
                NLV.maxSessionMinutes --;
            }
        }

		// Only the spinner stops here; the page itself keeps loading asynchronously in the
		// WebView.
		setSwipeRefreshing(false);
	}
	
	/**
	 * Reads the rendered body back out of the WebView and passes it to saveLexicon. It does
	 * nothing below KitKat, where evaluateJavascript does not exist, when isLoading is false, or
	 * for any source other than 1.
	 */
	@JavascriptInterface
	private void saveWebViewContent() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                 && lexiconState.isLoading        // save-to-cache flag is set
                && lexiconState.sourceId == 1 ) { // this is wordnet page
            // The callback receives the script's return value JSON-encoded, as a quoted string
            // with escapes, which saveHtml turns back into plain HTML.
            webView.evaluateJavascript(
                "javascript:(function() { return (document.body.innerHTML); })();",
                    new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object o) {
                            saveHtml( (String) o );
                        }

                        public void saveHtml(String htmlEnc) {
                            Log.v("NLV",
                                    "FragmentLexiconWebs > saveWebViewContent for " + lexiconState.word
                                    + " HTML:" + htmlEnc
                            );
                            // Example: a result of "a\nb" with its quotes loses the first and last
                            // characters in substring, leaving a\nb with a literal backslash, and
                            // unescapeJava then turns that into a, a newline and b.
                            saveLexicon(
                                StringEscapeUtils.unescapeJava(
                                    htmlEnc.substring(1, htmlEnc.length() -1 )
                                )
                            );
                        }
                    }
            );
		}
		// Otherwise nothing is saved
	}

	/**
	 * Stores the given HTML as the cache row for the current word, part of speech and source,
	 * stamping dateCreated so that the query in displayLexicon will match it. Empty HTML and
	 * sources 97 and 98 are ignored.
	 */
	private void saveLexicon(String lexiconHTML) {
		Log.v("NLV", "FragmentLexiconWebs > saveLexicon2DB for " + lexiconState.word);
		if ( lexiconHTML.isEmpty() || lexiconState.sourceId == 98 || lexiconState.sourceId == 97)
			return;
        Log.v("NLV", "FragmentLexiconWebs > saveLexicon2DB SAVING : " + lexiconHTML);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("foreignTXT",    lexiconState.word);
            values.put("partOfSpeech",  lexiconState.partOfSpeech);
            values.put("source",        lexiconState.sourceId);
            values.put("lexiconHTML",   lexiconHTML);
            values.put("dateCreated",   NLV.currentTimestamp());
            // Updates first and inserts only when no row matched, so repeated saves overwrite the
            // existing entry rather than adding another; CONFLICT_REPLACE also replaces a row if
            // the insert hits a unique constraint.
            int updatedRows = db.update("lexiconcache", values,
                    "foreignTXT=? AND partOfSpeech=? AND source=?",
                    new String[] {lexiconState.word, lexiconState.partOfSpeech, Integer.toString(lexiconState.sourceId)});
            if ( updatedRows == 0 )
                db.insertWithOnConflict("lexiconcache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Clearing isLoading after a save stops a later onPageFinished for the same state,
            // such as a followed link, from storing that page's body under this word.
            lexiconState.isLoading = false;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentLexiconWebs > Some error during saveLexicon2DB", e );
            if(PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics){
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
	}

	/**
	 * Configures the WebView once the view exists: JavaScript on, a progress client, a navigation
	 * client that drives caching and error pages, and zoom without on-screen buttons. It logs and
	 * does nothing if rootView or lexiconState is null.
	 */
	public void setScreenContent(){
        Log.d("NLV","FragmentLexiconWebs > setScreenContent");
		if (rootView != null && lexiconState != null) {
            webView.getSettings().setJavaScriptEnabled(true);
			// Show loading progress
			webView.setWebChromeClient(
					new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(progress);
							// Each lower value makes the bar visible; reaching 100 hides it.
							if (progress == 100) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}
			);
			webView.setWebViewClient(
					new WebViewClient() {
						// Every link is kept inside this WebView rather than handed to another
						// app.
						public boolean shouldOverrideUrlLoading(WebView view, String url){
                            Log.v("NLV", "FragmentLexiconWebs > shouldOverrideUrlLoading :" + url);
							view.loadUrl(url);
							return false; // return true if want to stop loading page
						}

						// Once a page has rendered, its body is stored in the cache when the save-to-cache
						// flag is set (a live Wordnet load); saveWebViewContent checks the flag itself.
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							saveWebViewContent();
						}

						// Replaces a failed load with an error page built from notificationCss and
						// the error description, then requests the bundled client_offline page for
						// NLV.languageIso.
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
							// An error page is never stored in the cache.
							lexiconState.isLoading = false;
                            String errorPage = "<html>" +
                                    "<head>" +
                                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
                                        "<title>Notification</title>" +
                                        notificationCss +
                                    "</head>" +
                                    "<body>" +
                                    "\t<h3>Error while loading page<h3>" +
                                    "<p>" + description + ")</p>" +
                                    "</body></html>";
							view.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
							view.loadUrl("file:///android_asset/help/" + NLV.languageIso + "/client_offline.html");
						}
						// This API 23 overload forwards to the older callback so both API levels
						// share one error path; it is called for every resource, and only the
						// page itself failing is an error of the page (as before API 23).
						@TargetApi(Build.VERSION_CODES.M)
						public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
							// Redirect to deprecated method, so you can use it in all SDK versions
							if (req.isForMainFrame())
								onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
						}
					}
			);
			webView.setVerticalScrollBarEnabled(false);
			// Zoom stays available through the built-in controls, while their on-screen buttons
			// are hidden below.
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);

			// Hide that annoying zoom controls
			if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				new Runnable() {
					// The Runnable is run directly on this thread; it only wraps the
					// HONEYCOMB-only call so that @TargetApi can be placed on it.
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						webView.getSettings().setDisplayZoomControls(false);
					}
				}.run();
			else {
				// deprecated
				ZoomButtonsController zbc = null;
				// Below HONEYCOMB the controller is fetched by reflection; any of the caught
				// failures leaves zbc null, so the hide step is skipped.
				try {
					// This method is deprecated, however it is the one used by OS ever before 3.0
					zbc = (ZoomButtonsController) webView.getClass().getMethod("getZoomButtonsController").invoke(webView);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				if ( zbc != null )
					zbc.getContainer().setVisibility(View.GONE);
			}
        } else
            Log.e("NLV", "FragmentLexiconWebs > Return on null" );
	}

	/**
	 * Does nothing while swipeRefresh is null, which it is before initViews runs; the change is
	 * posted to the layout's queue so it runs on the UI thread after the current work.
	 */
	private void setSwipeRefreshing(final Boolean flag) {
		if ( swipeRefresh != null ) {
			if ( flag ) {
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
	
	/**
	 * Must run after rootView is inflated; it binds the three views used by displayLexicon and the
	 * WebView clients and sets the two listeners.
	 */
	private void initViews() {
		Log.v("NLV", "FragmentLexiconWebs > navigationDrawerSetScreenEvents");
		webView = (WebView) rootView.findViewById(R.id.webViewLexicon);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarLexiconmax);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		// A pull-to-refresh clears useCache so the cache is skipped and the page is fetched
		// again. It also sets isLoading so the fresh page can be saved.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				setSwipeRefreshing(true);
				lexiconState.useCache = false;
				lexiconState.isLoading = true;
				displayLexicon();
			}
		});
		TextView textView = (TextView) rootView.findViewById(R.id.textViewWordnet);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent helpIntent = new Intent(getActivity().getBaseContext(), NLVABar_Help.class);
				Bundle bundleData = new Bundle();
				// Source 2 opens the HELP_LEXICON chapter; every other source opens HELP_WORDNET.
				if ( lexiconState.sourceId != 2 )
						bundleData.putSerializable("help_chapter", Screen.HELP_WORDNET);
				else
					bundleData.putSerializable("help_chapter", Screen.HELP_LEXICON);
				helpIntent.putExtras(bundleData);
				startActivity(helpIntent);
			}
		});
	}

    // Framework specific's
    // =============================================================================================

    public void setFlashcardLexicon(Flashcard flashcard, int lexiconSrcID) {
        // Changes the word, part of speech and source on the existing state and redisplays it;
        // unlike setLexiconState, it needs lexiconState and rootView to be set already.
        Log.v("NLV", "FragmentLexiconWebs > setSourceLexicon fc:" + flashcard.foreignText
                + " source:" + lexiconSrcID
        );
        lexiconState.setParams(flashcard.foreignText, flashcard.posCode, lexiconSrcID);
        displayLexicon();
    }

    public void setLexiconState(Lexicon lexicon) {
        Log.v("NLV", "FragmentLexiconWebs > setSourceLexicon deleteme_lexicon_parent:" + lexicon.word);
        // The given Lexicon object is kept rather than copied. If the view has not been inflated
        // yet, onViewCreated displays it.
        lexiconState = lexicon;
		if (rootView != null)
			displayLexicon();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onCreateView() event");
		Bundle arguments = getArguments();
		// Saved instance state wins first, then the creation arguments, and only when neither
		// applies is a default Lexicon for source 96 made; a state passed earlier through
		// setLexiconState wins over the arguments but not over saved state.
		if (savedInstanceState != null) {
			lexiconState = new Lexicon();
			lexiconState.loadFromBundle(savedInstanceState);
		} else if ( lexiconState == null && arguments != null ) {
			lexiconState = new Lexicon();
			lexiconState.loadFromBundle(arguments);
		} else if (lexiconState == null) {
			lexiconState = new Lexicon();
			lexiconState.setParams(null, null, 96);
		}

		// Inflating and calling initViews here ensures the views exist before onViewCreated calls
		// setScreenContent and displayLexicon.
		rootView = inflater.inflate(R.layout.lexicon_webs, container, false);
		initViews();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // setScreenContent must come before displayLexicon so the clients are in place before the
        // first page loads; otherwise onPageFinished would not save it.
        setScreenContent();
        displayLexicon();
    }

	@Override
	public void onStart() {
		super.onStart();
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onStart() event");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onResume() event");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onPause() event");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onStop() event");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV", "FragmentLexiconWebs > Activity is in the onDestroy() event");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The whole Lexicon is flattened into outState, and onCreateView restores it from there
        // with loadFromBundle.
        if ( lexiconState != null )
            outState.putAll(lexiconState.toBundle());
	}
}
