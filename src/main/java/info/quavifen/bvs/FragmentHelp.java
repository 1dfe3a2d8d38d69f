/*
 * Shows bundled HTML help pages in a WebView, either as ordinary help or as a timed splash screen.
 * onCreateView calls loadHelpContent, which reads the fragment arguments to choose the page and
 * mode and assigns the timer views. It then calls setupTimer, which starts a seven-second
 * countdown that uses those views. In splash mode, when displayAsHelp is false, the end of the
 * countdown calls the host's onSplashConcluded. A plain tap on the page switches to help mode
 * through the Handler, while a tap that opens a link does not. The host activity must implement
 * SplashScreenListener.
 */
package info.quavifen.bvs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class FragmentHelp extends Fragment implements Handler.Callback {

	private WebView webView;
	private View rootView = null;
	private TextView timerText;
	private ProgressBar progressBar;
	private CountDownTimer countDownTimer;
	/**
	 * Messages 1 and 2, posted by the touch listener and the WebViewClient, are delivered back to
	 * handleMessage on this Handler's thread.
	 */
	private final Handler handler = new Handler(this);
	/**
	 * Starts true; loadHelpContent sets it from the arguments, and a first-touch message sets it
	 * back to true.
	 */
	private boolean displayAsHelp = true;

	SplashScreenListener listener;

	public interface SplashScreenListener {
		public void onSplashConcluded();
	}


	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		try {
			listener = (SplashScreenListener) context; 
		} catch (ClassCastException e) {
			// The parent class does not implement the events interface.
			throw new ClassCastException(context.toString()
					+ " must implement OnSplashScreenConcludedListener");
		}
	}

	private void setupTimer() {

		Log.v("NLV", "FragmentHelp > navigationDrawerSetScreenEvents");            

		Button btn = (Button) rootView.findViewById(R.id.buttonGTP);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button lets the user leave the splash at any time, whatever the countdown
				// state.
				listener.onSplashConcluded();				
			}
		});


		countDownTimer = new CountDownTimer(7000, 100) {

			public void onTick(long millisUntilFinished) {
				// Whole seconds left, truncated: with 6900 ms remaining this shows 6.
				timerText.setText(Integer.toString((int) (millisUntilFinished / 1000)));
				// Progress counts up on the 0 to 7 scale set in loadHelpContent. With 6900 ms left
				// it is (7000 - 6900 + 1000) / 1000 = 1, and with 100 ms left it is 7.
				progressBar.setProgress((int) ((7000 - millisUntilFinished + 1000) / 1000));
			}

			public void onFinish() {
				Log.v("NLV", "FragmentHelp > done!");

				rootView.findViewById(R.id.buttonGTP).setVisibility(View.VISIBLE);
				timerText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				// In help mode, or after the user has tapped the page, the countdown only reveals
				// the button and hides its own widgets.
				if (!displayAsHelp) {
					listener.onSplashConcluded();				
				}
			}
		};

		countDownTimer.start();

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadHelpContent() {

		Log.v("NLV", "FragmentHelp > navigationDrawerInflateScreenContent");            

		// English and Czech have their own folders, Slovak uses the Czech pages, and every other
		// language uses English.
		String selectedLanguage = "en";
		if (NLV.languageIso.equals("en")
				|| NLV.languageIso.equals("cs")) {
			selectedLanguage = NLV.languageIso;
		} else if (NLV.languageIso.equals("sk")) {
			selectedLanguage = "cs";
		}

		String prefix = "file:///android_asset/help/" + selectedLanguage;
		// The two calendars only feed the debug log line below.
		GregorianCalendar releaseDate = new GregorianCalendar(2013, 5, 30);
		GregorianCalendar today = new GregorianCalendar();

		Bundle args = getArguments();
		Screen screenType = Screen.HELP_INDEX;
		if (args != null) {

			// help_chapter takes priority, and help_screentype is read only when it is absent.
			// HELP_INDEX is kept only when there are no arguments at all.
			if ((screenType = (Screen) args.get("help_chapter")) == null) {
				screenType = (Screen) args.get("help_screentype");
			}

			// getBoolean returns false for a missing key, so without help_timedscreen the fragment
			// shows as plain help.
			displayAsHelp = !args.getBoolean("help_timedscreen");
		}

		if (displayAsHelp) {
			rootView.findViewById(R.id.relativeLayoutSplash).setVisibility(View.GONE);
		}

		timerText = (TextView) rootView.findViewById(R.id.textViewTimer); 
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarTimer);
		// Seven steps, one for each second of the countdown in setupTimer.
		progressBar.setMax(7);

		Log.d("NLV", "FragmentHelp > Display help for chapter " + screenType + "."
				+ " " + today.compareTo(releaseDate) 
				+ " > userActivity(displayAsHelp)=" + displayAsHelp);            

		webView = (WebView)rootView.findViewById(R.id.webViewHelp);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {

				if (v.getId() == R.id.webViewHelp) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {

						// delayed, so that a following link load can still cancel it
						handler.sendEmptyMessageDelayed(1, 500);

						// Returning false leaves the touch to the WebView so scrolling and links
						// still work.
						return false;
					}
				}

				return false;

			}

		});

		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Message 2 removes any pending message 1, so a tap that follows a link does not
				// end the splash.
				handler.sendEmptyMessage(2);

				// Returning false lets the WebView load the URL itself.
				return false;
			}
		};

		webView.setWebViewClient(client);
		webView.setVerticalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true); 
		webView.getSettings().setBuiltInZoomControls(true);

		// A screen whose code is 50 loads the lessons page instead of its own path.
		if (screenType.getCode() == 50) {

			webView.loadUrl(prefix + Screen.SCR_LESSONS.getPath());

		} else
			switch (screenType) {

			case HELP_ABOUT:
				webView.loadUrl(prefix + "/about.html");
				getActivity().setTitle(Screen.HELP_ABOUT.getTitle());
				break;
			case HELP_WORDNET:
			case HELP_LEXICON:
				// This page is not under a language folder, so every language shows the same file.
				webView.loadUrl("file:///android_asset/help/wordnet.html");
				break;
			case HELP_TEST_LOCALHOST:
				webView.loadUrl(prefix + "/test.html");
				webView.loadDataWithBaseURL("", "<h3>test</h3>", "text/html", "UTF-8", "");
				break;
			default:
				// Other screens load the page at their own path under the language folder.
				webView.loadUrl(prefix + screenType.getPath());
				break;
			}


	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.v("NLV", "FragmentHelp > Activity is in the onCreate() event.");            

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {

		Log.v("NLV", "FragmentHelp > Activity is in the onCreateView() event");            

		NLV.reapplyLanguage();

		rootView = layoutInflater.inflate(R.layout.activity_nlv_help, viewGroup, false);

		loadHelpContent();
		setupTimer();

		return rootView ;
	}

	@Override
	public boolean handleMessage(Message msg) {

		// These values match the what codes posted by the touch listener (1) and the WebViewClient
		// (2).
		int FIRST_TOUCH = 1;
		int SECOND_TOUCH = 2;

		if (msg.what == SECOND_TOUCH) {
			handler.removeMessages(FIRST_TOUCH);
			return true;
		} else if (msg.what == FIRST_TOUCH) {
			Log.v("NLV", "FragmentHelp > WebView clicked");            
			// The countdown keeps running, but with displayAsHelp true its onFinish will not call
			// onSplashConcluded.
			progressBar.setVisibility(View.INVISIBLE);
			timerText.setVisibility(View.INVISIBLE);
			displayAsHelp = true;
			return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV", "FragmentHelp > Activity is in the onDestroy() event");            

		// Cancelling stops onTick and onFinish from running on views and a listener that belong to
		// a destroyed fragment.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

	}

}
