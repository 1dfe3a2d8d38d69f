/*
 * Runs the lessons part of a navigation-drawer activity. It swaps database-list, web-list, detail,
 * edit and new-lesson fragments into shared containers, tracks the current and previous Screen,
 * and routes FAB clicks and back presses between those screens. The search text and two filter
 * flags in default SharedPreferences are shared with the list fragments, and changing any of them
 * refreshes whichever list is visible. Incoming intents are handled on every resume and then
 * replaced by an INTENT_DO_NOTHING intent, so they run only once. While no activation hash is
 * stored, an activation panel is shown and an AsyncTask sends the email and a device string to
 * NLV.activateUser, saving the account fields on "OK".
 */
package info.quavifen.bvs;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import info.quavifen.bvs.database.DatabaseManager;
import info.quavifen.bvs.database.MultipartUploader;

import org.acra.ACRA;

/**
 * The fragments report selection, load and edit events back through
 * FragmentLessons.OnLessonSelectedListener. displayedScreen, menu and searchView are not declared
 * here, so they are inherited.
 */
public class NLVDrawer_Lessons extends NLVDrawer_ActivityGeneric
        implements FragmentLessons.OnLessonSelectedListener {

	/**
	 * The list, detail, new and edit tags name the fragments when they are placed in a container.
	 * restoreNavigationState uses the same tags with findFragmentByTag to get the instances back
	 * after the activity is recreated.
	 */
	public static String flashcardTag = "fragmentV:flashcard";
	public static String webListTag = "fragmentV:listWEB";
	public static String dbListTag = "fragmentV:listDB";
	public static String newListTag = "fragmentV:listNEW";
	public static String detailTag = "fragmentV:detail";
	public static String editTag = "fragmentV:edit";
	/**
	 * Not a fragment tag: it is the Bundle key under which the search string is saved and
	 * restored.
	 */
	public static String searchTextTag = "fragmentV:searchText";

    /**
     * The cached fragment instances are reused across screen switches. onScreenActionRequested
     * creates both list fragments when they are missing, so later callbacks such as handleRowClick
     * have an object to call.
     */
    private FragmentLessonsListWeb webListFragment;
    private FragmentLessonsListDb dbListFragment;
    private FragmentLessonsListNewLesson newLessonFragment;
	private FragmentLessonsDetail detailFragment;
    private FragmentLessonsEdit editFragment;
    /**
     * Pushed to both list fragments and to each new detail fragment. It stays null until a query
     * is submitted or a saved state is restored.
     */
    private String searchString;

	/**
	 * Overwritten with displayedScreen at the start of every onScreenActionRequested call. Here it
	 * is only read in the back-press log line.
	 */
	private Screen previousScreen = Screen.FSCR_LESSONS_DETAIL_DB;
    /**
     * Cancelled in onDestroy when it is non-null.
     */
    private BackupTask backupTask = null;

	/**
	 * Assigned only in the paid branch of showActivationScreen and null otherwise, which is why
	 * save and restore check it before use.
	 */
	private EditText emailField;

	// =============== Lesson events delegated from FragmentLessons ==============================

	@Override
	public void onLessonSelected(Lesson lessonSelected) {
		// Routes a tapped lesson either to the list that owns the row or to a detail view.
		Log.v("NLV","NLVDrawer_Lessons > onCallbackLessonSelected");
		// Lessons whose type group is 5 go back to a list fragment's handleRowClick. The DB list
		// is chosen on the DB list screen or SCR_LESSONS, and the web list on every other screen.
		if (lessonSelected.lessonType.getGroup() == 5) {
			if (displayedScreen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB || displayedScreen == Screen.SCR_LESSONS) {
				dbListFragment.handleRowClick(lessonSelected);
			} else {
				webListFragment.handleRowClick(lessonSelected);
			}
		} else {
			// In a two-pane layout (a fragment_detail container exists and a detail fragment has
			// been made), the lesson is shown in place. Otherwise the screen switches to
			// full-screen detail, DB or WEB according to the lesson's data source.
			if (findViewById(R.id.fragment_detail) != null && detailFragment != null) {
				detailFragment.displayLessonDetail(lessonSelected);
			} else {
				onScreenActionRequested(lessonSelected.dataSource == info.quavifen.bvs.Lesson.DataSource.DB ? Screen.FSCR_LESSONS_DETAIL_DB : Screen.FSCR_LESSONS_DETAIL_WEB, lessonSelected, null);
			}
		}
	}

	/**
	 * Called once a lesson's data is available. The update is skipped when there is no detail
	 * fragment or it is detached.
	 */
	@Override
	public void onLessonLoaded(Lesson lessonSelected) {
		Log.v("NLV","NLVDrawer_Lessons > onCallbackLessonPreview Lesson" + (lessonSelected == null ? "NULL" : (lessonSelected.lessonName+" > "+ lessonSelected.practiceIds)));

		if (detailFragment != null && !detailFragment.isDetached()) {
			detailFragment.displayLessonDetail(lessonSelected);
			// After the detail is shown, the list scrolls so the displayed lesson's row is
			// visible. The DB list is used on the DB list screen, and the web list otherwise when
			// it exists.
			if (displayedScreen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB) {
                dbListFragment.scrollToDisplayedLesson();
			}else if (webListFragment != null) {
				webListFragment.scrollToDisplayedLesson();
			}
		}
	}

	/**
	 * Opens the editor for a lesson chosen for editing.
	 */
	@Override
	public void onLessonEdit(Lesson lessonSelected) {
		Log.v("NLV","NLVDrawer_Lessons > onCallbackLessonEdit webLessonID:" + lessonSelected.webLessonId);
		// The action is stamped before the type check, so lessons of other types keep
		// MYLESSON_EDITLESSON even though only LESSON, LESSON_DWNLDD and LESSON_CHNGD open the
		// editor; other types do nothing more.
		lessonSelected.action = Screen.MYLESSON_EDITLESSON;
		if (lessonSelected.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON || lessonSelected.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_DWNLDD || lessonSelected.lessonType == info.quavifen.bvs.Lesson.LessonType.LESSON_CHNGD) {
			onScreenActionRequested(Screen.FSCR_LESSONS_EDIT, lessonSelected, null);
		}
	}

	@Override
	public void onScreenOpened(Screen screen) {
		Log.v("NLV","NLVDrawer_Lessons > onCallbackSetNavigationDrawerDisplayScreen whichScreen="+screen);
		// A null screen is ignored, so displayedScreen keeps its last value.
		if(screen != null) {
			displayedScreen = screen;
		}
	}

	/**
	 * Central screen switch that every navigation path here goes through. It records the previous
	 * screen, re-runs the activation check, puts the right fragment into fragment_list, sets the
	 * FAB icon and drawer highlight, then closes any open action modes.
	 */
	@Override
	public void onScreenActionRequested(Screen screen, Lesson lesson, Bundle extras) {
		Log.d("NLV", "NLVDrawer_Lessons > onCallbackSwitchScreens whichScreen=" + screen + " CONF_strSearch=" + searchString + " extras.");
		previousScreen = displayedScreen;
		displayedScreen = screen;

        FragmentManager fm = getSupportFragmentManager();
	    // This shared transaction is committed only by the detail, web and DB branches. The edit
	    // and new-lesson branches build and commit their own.
	    FragmentTransaction transaction = fm.beginTransaction();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab!=null) fab.setVisibility(View.VISIBLE);
		// Runs on every switch, after the FAB was made visible above. In the unactivated case it
		// hides the FAB again and shows the activation panel.
		showActivationScreen();

		// In a two-pane layout the detail fragment is created once and kept in fragment_detail.
		// The list screens then fill only fragment_list.
		if(detailFragment == null && findViewById(R.id.fragment_detail) != null) {
		    detailFragment = new FragmentLessonsDetail();
            fm.beginTransaction()
                    .replace(R.id.fragment_detail, detailFragment, detailTag)
                    .commit();
		}

		switch (screen) {
			// The editor replaces the list without a back-stack entry. Back from it is handled by
			// onBackRequested, which returns to SCR_LESSONS_NEW. The FAB is hidden and the drawer
			// highlights the new-lesson item.
			case FSCR_LESSONS_EDIT:
			    if(editFragment == null) {
                    editFragment = new FragmentLessonsEdit();
                }
                // pass the lesson to edit
                editFragment.setDisplayedLesson(lesson);

                fm.beginTransaction()
                        .replace(R.id.fragment_list, editFragment, editTag)
                        .commit();
                fab.setVisibility(View.GONE);
                updateDrawerSelection(Screen.SCR_LESSONS_NEW);
                break;
            // This screen is added to the back stack. Its FAB shows the edit icon, and a FAB click
            // from here opens the editor (see onNavigationReady).
            case SCR_LESSONS_NEW:
                if(newLessonFragment == null) {
                    newLessonFragment = new FragmentLessonsListNewLesson();
                }
                fm.beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.fragment_list, newLessonFragment, newListTag)
                        .commit();
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_edit));
                updateDrawerSelection(Screen.SCR_LESSONS_NEW);
                break;
            case FSCR_LESSONS_DETAIL_DB:
            case FSCR_LESSONS_DETAIL_WEB:
                // A fresh detail fragment is built on each visit and replaces the cached one. It
                // is given the lesson and the current search text.
                detailFragment = new FragmentLessonsDetail();
                detailFragment.setDisplayedLesson(lesson);
                detailFragment.setSearchString(searchString);
                transaction.replace(R.id.fragment_list, detailFragment, detailTag);
                transaction.addToBackStack(null);
                transaction.commit();
                updateDrawerSelection(Screen.SCR_LESSONS);
                break;
            // The two public web screens first clear the search filter and then fall through. The
            // private-only flag is then true only for FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB. For
            // example, FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB ends with the filter off and
            // private-only false.
            case FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB:
            case FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB:
                setSearchFilterValue(false);
            case FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB:
                setPrivateOnlyFilter(screen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB);

                if (webListFragment==null) {
                    webListFragment = new FragmentLessonsListWeb();
                    // Extras are applied only when the fragment is first created. Later calls pass
                    // the search to an existing fragment only through setSearchString.
                    webListFragment.setArguments(extras);
                }
                webListFragment.setSearchString(searchString);
                transaction.replace(R.id.fragment_list, webListFragment, webListTag);
                transaction.addToBackStack(null);
                transaction.commit();
                // On web lists the FAB shows the phone icon; a click from there leads back to the
                // DB list.
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_phone_android_white_24dp));
                updateDrawerSelection(Screen.SCR_LESSONS);
                break;
            // Every screen not matched above, including SCR_LESSONS and
            // FSCR_LESSONS_LIST_LSSNnCHNL_DB, shows the DB list, and its FAB shows the cloud icon.
            default: // DB
                if (dbListFragment == null) {
                    dbListFragment = new FragmentLessonsListDb();
                    dbListFragment.setArguments(extras);
                }
                dbListFragment.setSearchString(searchString);
                if (dbListFragment.isAdded()) dbListFragment.onListRefreshed(); // already shown: replacing it with itself reloads nothing
                transaction.replace(R.id.fragment_list, dbListFragment, dbListTag);
                transaction.addToBackStack(null);
                transaction.commit();
                fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cloud_queue_white_24dp));
                updateDrawerSelection(Screen.SCR_LESSONS);
                break;
        }

		// After any switch, open action modes on the cached fragments are closed. Missing list
		// fragments are created (not yet attached) so the null-free calls elsewhere work.
		if (webListFragment != null) {
			webListFragment.dismissActionMode();
		} else {
			webListFragment = new FragmentLessonsListWeb();
			webListFragment.setArguments(extras);
		}
		if (dbListFragment != null) {
			dbListFragment.dismissActionMode();
		} else {
			dbListFragment = new FragmentLessonsListDb();
			dbListFragment.setArguments(extras);
		}
		if (newLessonFragment != null) {
			newLessonFragment.dismissActionMode();
		}
		if (editFragment != null) {
			editFragment.dismissActionMode();
		}
	}


	/**
	 * Hides the soft keyboard, then starts ActivationTask with the typed email. It runs from the
	 * Done key and from btnActivateApp.
	 */
	private void showSessionErrorDialog() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		String email =  this.emailField.getText().toString();
		String deviceCheck = email + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
		ActivationTask activationTask = new ActivationTask();
		// The task reads only argument 0 (email) and argument 3 (device string).
		activationTask.execute(email,"PAID","",deviceCheck);
	}

	/**
	 * Same flow as showSessionErrorDialog, but it starts PaidActivationTask, whose result handling
	 * also shows a separate message for "BAD EMAIL".
	 */
	private void showBugReportDialog() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		String email =  this.emailField.getText().toString();
		String deviceCheck = email + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
		PaidActivationTask activationTask = new PaidActivationTask();
		activationTask.execute(email,"PAID","",deviceCheck);
	}

	/**
	 * The whole sequence must match Patterns.EMAIL_ADDRESS; a partial match is rejected.
	 */
	boolean isValidEmail(CharSequence target) {
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Shows or hides the activation panel, depending only on whether NLV.activationHash is
	 * nonzero.
	 */
	private void showActivationScreen() {
		Log.d("NLV", "NLVDrawer_Lessons > showActivationScreen");

		String deviceCheck = NLV.activationEmail + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
		// This hash is computed from the current NLV.activationEmail but is only written to the
		// log; the branch tests the stored value.
		int activationHash = deviceCheck.hashCode();
		if (NLV.activationHash!=0) {
			// CHECKED == OK !!!
			Log.v("NLV", "NLVDrawer_Lessons > activation_hash:" + NLV.activationHash + " hashCode:" + activationHash);
			findViewById(R.id.content_scrollview).setVisibility(View.GONE);
		} else {
			Log.d("NLV", "NLVDrawer_Lessons > packageName:" + getPackageName());

			// Each unactivated call inflates lessons_preorder with no parent and appends it to
			// content_layout, then shows the scroll view that holds it and hides the FAB.
			LayoutInflater inflater = LayoutInflater.from(NLV.getAppContext());
			View activation = inflater.inflate(R.layout.lessons_preorder, null);

			ViewGroup group = (ViewGroup) findViewById(R.id.content_layout);
			group.addView(activation);
			findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE);
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			if (fab!=null) fab.setVisibility(View.GONE);
			// btnActivateEmail starts the paid activation task directly, without the email check
			// done on the Done key.
			Button btnHelp = (Button) findViewById(R.id.btnActivateEmail);
			btnHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showBugReportDialog();
				}
			});

			// When NLV.paidPackageName matches the paid package literal, the email form is shown.
			// Otherwise only the order button is shown.
			if (NLV.paidPackageName == "info.quavifen.bvspaid") {
				// paid version: activate by e-mail
				findViewById(R.id.LinearLayoutFREE).setVisibility(View.GONE);
				findViewById(R.id.LinearLayoutPAID).setVisibility(View.VISIBLE);
				TextView selectCourseText = (TextView) findViewById(R.id.tvLessonsActivate);
				selectCourseText.setText(getResources().getString(R.string.lessonsPOS1p)+" "+getResources().getString(R.string.lessonsPOS1q, getResources().getString(R.string.btn03c)));
				this.emailField = (EditText) findViewById(R.id.editTextEmail);
				// The keyboard is forced visible only when the email field actually took focus.
				if (this.emailField.requestFocus()) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				this.emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done comes from the soft keyboard; IME_NULL with ACTION_DOWN covers a
						// hardware Enter. The actionId test comes first, so event is only read in
						// the IME_NULL case. Returning true consumes the action.
						if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {

							// An invalid address only shows a toast. A valid one starts
							// ActivationTask.
							if (!isValidEmail(NLVDrawer_Lessons.this.emailField.getText())) {
								Toast.makeText(NLV.getAppContext(),
										R.string.preferencesS17c, Toast.LENGTH_SHORT).show();
							} else {
								showSessionErrorDialog();
							}
							return true;
						}
						return false; // pass on to other listeners.
					}
				});
				// The activate button starts ActivationTask without validating the email.
				Button btnActivate = (Button) findViewById(R.id.btnActivateApp);
				btnActivate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showSessionErrorDialog();
					}
				});
			} else {
				// SHOW PRE-ORDER BUTTON
				findViewById(R.id.LinearLayoutFREE).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayoutPAID).setVisibility(View.GONE);
				// The free layout's button opens the store details page for the paid package
				// through an ACTION_VIEW intent.
				findViewById(R.id.btnOrderApp).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=info.quavifen.bvspaid")));
					}
				});
			}
		}
	}

	/**
	 * Copies the launching intent's extras, or a new Bundle if there are none, adds searchText and
	 * searchDbId, and re-requests the current screen. The searchString field is not changed here.
	 */
	private void showSearchResults(String strSearch, int dbID) {
		Log.d("NLV", "NLVDrawer_Lessons > setFragmentsOnScreen strSearch:" + strSearch + " dbID=" + dbID);
    	// add the search selection to the args for the list fragment
        Bundle args = getIntent().getExtras();
		if (args==null) {
			args = new Bundle();
		}
        args.putString("searchText",strSearch);
		args.putInt("searchDbId",dbID);
		onScreenActionRequested(displayedScreen,null,args);
    }

	/**
	 * Stores the text and passes it to any list fragments that exist. It does not refresh them;
	 * the callers do that through setSearchFilterValue.
	 */
	private void setSearchString(String searchStr) {
		Log.v("NLV","NLVDrawer_Lessons > setSearchStringInFragments");
		searchString = searchStr;
		if (dbListFragment != null) dbListFragment.setSearchString(searchString);
		if (webListFragment != null) webListFragment.setSearchString(searchString);
	}

	/**
	 * The filter icon is dark while either lessons_filter_set or lessons_private_only is true, and
	 * grey otherwise. Nothing happens before the inherited menu exists, and any exception is only
	 * printed.
	 */
	private void updateSearchFilterIcon() {
		Log.v("NLV","NLVDrawer_Lessons > setSearchFilterIcon");
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
			if (menu!=null) {
				MenuItem item = menu.findItem(R.id.menuFilterLessons);
				if (item!=null) {
					if (sharedPref.getBoolean("lessons_filter_set", false) || sharedPref.getBoolean("lessons_private_only", false)) {
						item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_filter_list_black_24dp));
					} else {
						item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_filter_list_grey_400_24dp));
					}
				}
			}
		}catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * If either flag is on, both are cleared; otherwise the filter is turned on. A private web
	 * screen is then relabelled as the public one without swapping fragments, so FAB and back
	 * handling treat it as public.
	 */
	private void toggleSearchFilter() {
		Log.v("NLV","NLVDrawer_Lessons > setSearchFilter");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		if (sharedPref.getBoolean("lessons_filter_set", false) || sharedPref.getBoolean("lessons_private_only", false)) {
			setSearchFilterValue(false);
		}else{
			setSearchFilterValue(true);
		}
		if (displayedScreen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB) displayedScreen = Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB;
	}

	/**
	 * Writes lessons_filter_set. Turning it off also clears private-only and collapses the search
	 * view. The toast appears only when the filter was on before.
	 */
	private void setSearchFilterValue(Boolean setFilter) {
		Log.v("NLV","NLVDrawer_Lessons > setSearchFilter value="+setFilter);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		Boolean prevSetting = sharedPref.getBoolean("lessons_filter_set", false);
		editor.putBoolean("lessons_filter_set", setFilter);
		if (!setFilter) {
			editor.putBoolean("lessons_private_only", false);
			if (menu!=null) {
				// The query is captured first because collapsing the SearchView empties its text.
				// It is put back afterwards without submitting.
				CharSequence oldStr = (searchView==null?"":searchView.getQuery());
				menu.findItem(R.id.action_search).collapseActionView();
				searchView.onActionViewCollapsed();
				searchView.setIconified(true);
				searchView.setQuery(oldStr,false);
			}
			if (prevSetting) {
				// if it was just unset, show the message
				Toast.makeText(NLV.getAppContext(), R.string.lessonsT03b, Toast.LENGTH_SHORT).show();
			}
		}
		// apply() updates the in-memory preferences at once, so the icon update and refresh below
		// already see the new values.
		editor.apply();

		updateSearchFilterIcon();
		refreshSearch();
	}

	/**
	 * Sets only the private-only flag; lessons_filter_set is left unchanged.
	 */
	private void setPrivateOnlyFilter(Boolean setPrivateOnly) {
		Log.v("NLV","NLVDrawer_Lessons > setSearchFilterPrivateOnly value="+setPrivateOnly);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("lessons_private_only", setPrivateOnly);
		editor.apply();

		updateSearchFilterIcon();
		refreshSearch();
	}

	/**
	 * The DB screens refresh the DB list, and every other screen refreshes the web list. A hidden
	 * fragment is skipped.
	 */
	private void refreshSearch() {
		Log.v("NLV","NLVDrawer_Lessons > searchFromString navigationDrawerDisplayedScreen="+displayedScreen);
		if (displayedScreen == Screen.SCR_LESSONS || displayedScreen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB || displayedScreen == Screen.FSCR_LESSONS_LIST_CHANNEL_DB ) {
			if (dbListFragment!=null && dbListFragment.isVisible()) dbListFragment.onListRefreshed();
		}else{
			if (webListFragment!=null && webListFragment.isVisible()) webListFragment.onListRefreshed();
		}

	}

	/**
	 * Refreshes the action-bar language toggle title and prepares the search widget: hint, current
	 * search text, no suggestions adapter, cleared focus.
	 */
	@Override
	public void updateLanguageTitle() {
		Log.v("NLV", "NLVDrawer_Lessons > setActionBarSearchTitleAndHint");

		MenuItem languageToggle = menu.findItem(R.id.action_language);
		if (languageToggle != null) {
			languageToggle.setTitle(NLV.languageDirection(NLV.searchViewForeign).toUpperCase());
		}

		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		final SearchView searchWidget = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		if (searchWidget != null) {
			searchWidget.setQueryHint(getResources().getString(R.string.lessonsT02S1));
			searchWidget.setQuery(searchString, false);
			searchWidget.setSuggestionsAdapter(null);
			searchWidget.clearFocus();

			searchWidget.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.v("NLV", "NLVDrawer_Lessons > onQueryTextSubmit '" + query + "'");
					// A submitted query is stored and the filter is switched on, which also
					// refreshes the visible list. Returning true marks the submit as handled by
					// this listener.
					setSearchString(query);
					// enable search filter if setting some search
					setSearchFilterValue(true);
					// hide the keyboard
					searchWidget.clearFocus();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					Log.v("NLV", "NLVDrawer_Lessons > onQueryTextChange '" + newText + "'");
					if (newText.equals("")) {
					}
					// Returning false leaves text changes to the widget's default handling.
					return false;
				}
			});

			searchWidget.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus collapses the search action view.
					if (!hasFocus) {
						searchMenuItem.collapseActionView();
					}
				}
			});
		}
	}

	/**
	 * Wires the FAB. It toggles between the DB list and the public web list, and opens the editor
	 * from the new-lesson or import screen.
	 */
	@Override
	public void onNavigationReady(){
		Log.v("NLV","NLVDrawer_Lessons > navigationDrawerSetScreenEvents");
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
	    if (fab!=null) {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.v("NLV", "NLVDrawer_Lessons > FAB click navigationDrawerDisplayedScreen=" + displayedScreen);
					// For example, a FAB click on FSCR_LESSONS_DETAIL_DB goes to the public web
					// list, while on FSCR_LESSONS_DETAIL_WEB it falls to the last branch and goes
					// to the DB list.
					if (displayedScreen == Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB || displayedScreen == Screen.SCR_LESSONS || displayedScreen == Screen.FSCR_LESSONS_LIST_CHANNEL_DB || displayedScreen == Screen.FSCR_LESSONS_DETAIL_DB) {
						onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB,  null, null);
					} else if (displayedScreen == Screen.SCR_LESSONS_NEW || displayedScreen == Screen.MYLESSON_NEW_IMPORT_XLS) {
						// The editor is opened with a null lesson.
						onScreenActionRequested(Screen.FSCR_LESSONS_EDIT, null, null);
					} else { // web or web_list
						onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB,  null, null);
					}
				}
			});
		}else{
			Log.e("NLV","NLVDrawer_Lessons > FAB is NULL");
		}
	}

	/**
	 * getIntent() still returns the INTENT_DO_NOTHING intent set by handleIntent, so the onResume
	 * that may follow adds no second search.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("NLV","NLVDrawer_Lessons > onNewIntent getAction="+ intent.getAction());
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	// handle a search, a search suggestion or the default start of the screen
	private void handleIntent(Intent intent) {

		// Always refreshes the filter icon first, then acts on the intent's action.
		Log.d("NLV","NLVDrawer_Lessons > handleIntent");

		updateSearchFilterIcon();

		// A search inflates the lessons screen when no flashcard container is present, then
		// searches with database id 0.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// show the list screen if required
			if (findViewById(R.id.content_frame_flashcard) == null) inflateScreenContent(Screen.SCR_LESSONS);
			// Keep the query and search for it
			String strSearch = intent.getStringExtra(SearchManager.QUERY);
			Log.d("NLV", "NLVDrawer_Lessons > handleIntent DO SEARCH : " + strSearch);
			// do the search
			showSearchResults(strSearch, 0);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// handle click of search results
			Uri data = intent.getData();
			Log.d("NLV","NLVDrawer_Lessons > handleIntent SUGGESTION :" + data);

			String strSearch;
			int dbID;

			// Pieces 0 and 1 of the path, split on "/", become the search text and an integer id;
			// for example "abc/7" gives "abc" and 7. Integer.parseInt throws if the second piece
			// is not numeric.
			String[] sSplit = data.getPath().split("/");
			strSearch = sSplit[0];
			dbID = Integer.parseInt(sSplit[1]);
			// show the search screen
			showSearchResults(strSearch, dbID);
		} else if (!"INTENT_DO_NOTHING".equals(intent.getAction())) {
			Log.d("NLV","NLVDrawer_Lessons > handleIntent DEFAULT SCREEN");
			// load fragments for the first time
			showSearchResults("", 0);
		}

		// zero out incoming intents to prevent repeated invocation!
		Intent newIntent = new Intent();
		newIntent.setAction("INTENT_DO_NOTHING");
		setIntent(newIntent);
	}

	/**
	 * Reads back the screen saved in onSaveInstanceState and re-finds by tag only the fragment
	 * that screen uses. The other fragment fields stay null until onScreenActionRequested creates
	 * them.
	 */
	@Override
	public void restoreNavigationState(Bundle savedInstanceState){
		super.restoreNavigationState(savedInstanceState);
		Log.d("NLV","NLVDrawer_Lessons > navigationDrawerRestoreInstanceState (ie. orientation change)"+ savedInstanceState);

		displayedScreen = (Screen) savedInstanceState.get("navigationDrawerDisplayedScreen");
		switch (displayedScreen) {
            case SCR_LESSONS_NEW:
                newLessonFragment = (FragmentLessonsListNewLesson) getSupportFragmentManager().findFragmentByTag(newListTag);
                break;
            case FSCR_LESSONS_DETAIL_DB:
            case FSCR_LESSONS_DETAIL_WEB:
                detailFragment = (FragmentLessonsDetail) getSupportFragmentManager().findFragmentByTag(detailTag);
                break;
            case FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB:
            case FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB:
            case FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB:
            case FSCR_LESSONS_LIST_CHANNEL_PRVT_WEB:
                webListFragment = (FragmentLessonsListWeb) getSupportFragmentManager().findFragmentByTag(webListTag);
                break;
            default: // DB
                dbListFragment = (FragmentLessonsListDb) getSupportFragmentManager().findFragmentByTag(dbListTag);
                break;
        }
	}

    /**
     * Only SCR_LESSONS_NEW is honoured from the launching extras; every other value, or no extras
     * at all, opens SCR_LESSONS.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d("NLV","NLVDrawer_Lessons > Activity is on onCreate()");
		super.onCreate(savedInstanceState);

	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        Screen sentDisplayedScreen = (Screen) extras.get("navigationDrawerDisplayedScreen");
	        // open the new lesson screen if requested by the intent, else the lessons screen
	        displayedScreen = (Screen.SCR_LESSONS_NEW == sentDisplayedScreen ? Screen.SCR_LESSONS_NEW : Screen.SCR_LESSONS);
	    }else{
		    displayedScreen = Screen.SCR_LESSONS;
	    }

		// general onCreate code for all activities
		onNavigationCreate(displayedScreen, savedInstanceState);

		// Set after the parent's navigation setup has run.
		NLV.defaultEnabled = true;
    }

	/**
	 * handleIntent runs on every resume. The first resume handles the launching intent, and later
	 * ones see INTENT_DO_NOTHING.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("NLV","NLVDrawer_Lessons > In the onResume() event. " + "getAction="+ getIntent().getAction());
		handleIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV","NLVDrawer_Lessons > Activity is in the onDestroy() event");
        // cancel(true) also interrupts the backup thread if it is still running. onCancelled then
        // runs instead of onPostExecute.
        if (backupTask!=null) backupTask.cancel(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v("NLV","NLVDrawer_Lessons > Activity is in the onSaveInstanceState() event");
		// The email is saved only when the activation form was set up.
		if (emailField != null) savedInstanceState.putString("email", this.emailField.getText().toString());
		// The Screen enum is stored as Serializable and read back in restoreNavigationState.
		savedInstanceState.putSerializable("navigationDrawerDisplayedScreen", displayedScreen);
		savedInstanceState.putString(searchTextTag, searchString);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("NLV","NLVDrawer_Lessons > Activity is in the onRestoreInstanceState() event");
	    // The email is restored only if the field has already been found by this point.
	    if(emailField != null) emailField.setText(savedInstanceState.getString("email"));
		// Goes through setSearchString so existing list fragments receive the restored text as
		// well.
		setSearchString(savedInstanceState.getString(searchTextTag));
	}

	/**
	 * Back handling per screen. The returned value becomes onKeyDown's consumed flag.
	 */
	@Override
	public Boolean onBackRequested() {
		Log.v("NLV","NLVDrawer_Lessons > onCallbackKeyBackPressed navigationDrawerDisplayedScreen="+displayedScreen+" navigationDrawerPreviousScreen="+previousScreen+" getBackStackEntryCount:"+ getFragmentManager().getBackStackEntryCount());

		switch (displayedScreen) {
            case SCR_LESSONS_NEW:
            case SCR_LESSONS:
                // The lesson and new-lesson roots use the activity's default back behaviour and
                // report the key as handled.
                super.onBackPressed();
                return true;
            case FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB:
                // Top-level list screens navigate to SCR_MAIN_CONSTRUCTED and return false, so the
                // key event stays unconsumed.
                navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED, null);
                return false;
            case FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB:
                navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED, null);
                return false;
            case FSCR_LESSONS_DETAIL_DB:
            case FSCR_LESSONS_LIST_CHANNEL_DB:
                // DB detail or channel returns to the DB list, then clears the list's displayed
                // lesson and reloads it.
                onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB, null, null);
                dbListFragment.setDisplayedLesson(null);
                dbListFragment.onListRefreshed();
                return true;
            case FSCR_LESSONS_LIST_LSSNnCHNL_DB:
                navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED, null);
                return false;
            case FSCR_LESSONS_DETAIL_WEB:
            case FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB:
                // Web detail and public channel clear the displayed lesson before switching to the
                // public list, then reload it.
                webListFragment.setDisplayedLesson(null);
                onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB, null, null);
                webListFragment.onListRefreshed();
                return true;
            case FSCR_LESSONS_LIST_CHANNEL_PRVT_WEB:
                // The private channel clears and reloads the web list before switching to the
                // private list.
                webListFragment.setDisplayedLesson(null);
                webListFragment.onListRefreshed();
                onScreenActionRequested(Screen.FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB, null, null);
                return true;
            case FSCR_LESSONS_EDIT:
            case MYLESSON_NEW_IMPORT_XLS:
                // The editor and the import screen both return to the new-lesson screen.
                onScreenActionRequested(Screen.SCR_LESSONS_NEW, null, null);
                return true;
            default:
			    // use default behavior
                break;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v("NLV","NLVDrawer_Lessons > Pressed Key #"+keyCode+"navigationDrawerDisplayedScreen="+displayedScreen  );
		// Only the back key is routed through onBackRequested; other keys go to the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v("NLV","NLVDrawer_Lessons > Processing BACK KEY");
			return onBackRequested();
		} else {
			// for all other KeyDown events, use system default
			return super.onKeyDown(keyCode, event);
		}
	}

	// =============== Action Bar Configuration ==================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("NLV", "NLVDrawer_Lessons > onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);

		// Runs after the parent has handled the menu. updateSearchFilterIcon does nothing while
		// the inherited menu field is null.
		updateSearchFilterIcon();

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The filter item toggles the filter. Every item, including that one, is still passed to
		// the parent.
		switch (item.getItemId()) {
			case R.id.menuFilterLessons:
				toggleSearchFilter();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// =============== Activation of new user ====================================================

	class PaidActivationTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background work has finished.
		 */
		String email, deviceCheck;

		protected String doInBackground(String... vars) {
			email = vars[0];
			deviceCheck = vars[3];
			// Returns a status string. "OK" means success, and on success the user id and SID
			// written below are read from NLV, since this task does not set them.
			return NLV.activateUser("rctvt", email, "", "ACTIVATION_KEY", deviceCheck);
		}

		protected void onPostExecute(String result) {
			Log.d("NLV", "NLVDrawer_Lessons > onPostExecute");
			if (result.equals("OK")) {
				// This hashes the same email-model-manufacturer string that showActivationScreen
				// builds, so the next check finds a nonzero hash and hides the panel.
				NLV.activationHash = deviceCheck.hashCode();
				NLV.activationEmail = email;
				// The user id, SID, email and hash are persisted under the activation_* keys.
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("activation_userID", NLV.activationUserId);
				editor.putString("activation_userSID", NLV.activationUserSid);
				editor.putString("activation_email", NLV.activationEmail);
				editor.putInt("activation_hash", NLV.activationHash);
				editor.apply();
				// show the help chapter for own lessons
				Intent intent = new Intent(NLVDrawer_Lessons.this.getBaseContext(), NLVABar_Help.class);
				Bundle extras = new Bundle();
				extras.putSerializable("help_chapter", Screen.HELP_MYLESSON);
				extras.putBoolean("help_timedscreen", false);
				intent.putExtras(extras);

				NLVDrawer_Lessons.this.startActivity(intent);

				// After the help screen is started, the activation panel is hidden and focus
				// leaves the email field.
				findViewById(R.id.content_scrollview).setVisibility(View.GONE);
				NLVDrawer_Lessons.this.emailField.clearFocus();
			} else if (result.equals("BAD EMAIL")) {
				// "BAD EMAIL" gets its own message. Any other failure text is shown as returned.
				Toast.makeText(NLVDrawer_Lessons.this.getBaseContext(), R.string.lessonsPOS2r, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(NLVDrawer_Lessons.this.getBaseContext(), "Activation was not successful. Error Message:" + result, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same flow as PaidActivationTask but with a different first argument to activateUser and no
	 * separate "BAD EMAIL" case.
	 */
	class ActivationTask extends AsyncTask<String, Integer, String> {
		String email, deviceCheck;

		protected String doInBackground(String... vars) {
			email = vars[0];
			deviceCheck = vars[3];
			// call activate!!
			return NLV.activateUser("ctvt", email, "", "ACTIVATION_KEY", deviceCheck);
		}

		protected void onPostExecute(String result) {
			Log.d("NLV", "NLVDrawer_Lessons > onPostExecute");
			if (result.equals("OK")) {
				NLV.activationHash = deviceCheck.hashCode();
				NLV.activationEmail = email;
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("activation_userID", NLV.activationUserId);
				editor.putString("activation_userSID", NLV.activationUserSid);
				editor.putString("activation_email", NLV.activationEmail);
				editor.putInt("activation_hash", NLV.activationHash);
				editor.apply();

				Intent intent = new Intent(NLVDrawer_Lessons.this.getBaseContext(), NLVABar_Help.class);
				Bundle extras = new Bundle();
				extras.putSerializable("help_chapter", Screen.HELP_MYLESSON);
				extras.putBoolean("help_timedscreen", false);
				intent.putExtras(extras);
				NLVDrawer_Lessons.this.startActivity(intent);

				findViewById(R.id.content_scrollview).setVisibility(View.GONE);
				NLVDrawer_Lessons.this.emailField.clearFocus();
			} else {
				// Any result other than "OK" is shown as returned.
				Toast.makeText(NLVDrawer_Lessons.this.getBaseContext(), "Activation was not successful. Error Message:" + result, Toast.LENGTH_LONG).show();
			}
		}
	}

    // =============== BACKUP Tasks ==============================================================

	class BackupTask extends AsyncTask<String, String, String> {

		/**
		 * Checked by the write loop in doInBackground. It is volatile so a change made on another
		 * thread is seen by the loop.
		 */
		private volatile Boolean cancelRequested = false;

		// POST the file to the Server
		public void sendBackupToServer() {
			Log.d("NLV", "NLVDrawer_Lessons > Requesting HTTP POST to send listData to server.");

			String charset = "UTF-8";
			// The upload goes over HTTPS to NLV.serverHost, with act=bckp and the activation user
			// id in the query string.
			String urlstring = "https://"+NLV.serverHost+"/bvsc_webservice.php?act=bckp&userID=" + NLV.activationUserId;

			try {
				// openFileOutput in doInBackground writes into getFilesDir(), so this File is the
				// backup just written.
				File backupFile = new File(NLV.getAppContext().getFilesDir(), "backup.txt");

				MultipartUploader multipart = new MultipartUploader(urlstring, charset);

				// add headers which will be set with http POST request
				multipart.addHeader("User-Agent", "NLV-app");
				multipart.addHeader("Test-Header", "Header-Value");

				// add a file which will be sent to the given server url
				multipart.addFilePart("file", backupFile);

				// finish the request and store response
				String response = multipart.finish();

				// The server response is only logged; it is neither returned nor checked.
				Log.v("NLV", "NLVDrawer_Lessons > serverResponse " + response);
			} catch (IOException ex) {
				Log.e("NLV", "NLV_ERROR : NLVDrawer_Lessons > asyncTaskBackupDictionary Error: " + ex.toString());
				ex.printStackTrace();
				// IOExceptions are reported to ACRA only when both flags allow it, and socket
				// timeouts never are.
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics && !ex.getClass().getName().equals("java.net.SocketTimeoutException")) ACRA.getErrorReporter().handleException(ex);
			}
		}

		/**
		 * Runs on the main thread before the background work, showing the start toast.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v("NLV", "NLVDrawer_Lessons > onPreExecute");
			Toast.makeText(NLV.getAppContext(), NLV.getAppContext().getResources().getString(R.string.lessonsT04S1), Toast.LENGTH_SHORT).show();
		}

		/**
		 * Writes a compact record of every learned dictionary row to a private file, then uploads
		 * it.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				// Write the backup file to the INTERNAL disk
				FileOutputStream outputStream = NLV.getAppContext().openFileOutput("backup.txt", Context.MODE_PRIVATE);
				OutputStreamWriter out = new OutputStreamWriter(outputStream);
				// Rows with a non-null lastLearnSession are read. Column indices are 0 _id, 1
				// proficiencyF2N, 2 proficiencyN2F, 3 proficiencyA2N, 4 lastReviewSession, 5
				// lastLearnSession.
				Cursor cursor = DatabaseManager.getInstance().openDatabase().query("dictionary", new String[]{BaseColumns._ID, "proficiencyF2N", "proficiencyN2F", "proficiencyA2N", "lastReviewSession", "lastLearnSession"}, "lastLearnSession NOT NULL", null, null, null, "proficiencyF2N, proficiencyF2N, proficiencyA2N ASC, _id ASC", "");

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						Log.d("NLV", "NLVDrawer_Lessons > Writing the backup listData to file.");
						do {
							// A row with all three proficiencies at 100 is shortened to the id,
							// e.g. "42(x),". Otherwise all five values are written, e.g. id 7 with
							// 30, 55, 100, 12, 15 gives "7(30|55|100|12|15),". Records run
							// together, each ending with a comma.
							if (cursor.getInt(1) == 100 && cursor.getInt(2) == 100 && cursor.getInt(3) == 100) {
								out.write(cursor.getInt(0) + "(x),"); // write the ID
							} else {
								out.write(cursor.getInt(0) + "(" + cursor.getInt(1) + "|" + cursor.getInt(2) + "|" + cursor.getInt(3) + "|" + cursor.getInt(4) + "|" + cursor.getInt(5) + "),"); // write the Segment
							}
						} while (cursor.moveToNext() && !cancelRequested);
					}

					cursor.close();
				}

				// The writer is flushed and closed before the upload so the file is complete.
				// Failures here are reported separately from those while writing.
				try {
					out.flush();
					out.close();

					sendBackupToServer();

				} catch (Exception e2) {
					e2.printStackTrace();
					if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e);
			} finally {
				// The database is closed on every path, including after an exception.
				DatabaseManager.getInstance().closeDatabase();
			}
			// Always null, so onPostExecute gets nothing to use.
			return null;
		}

		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String backupHolder) {
			Log.v("NLV", "NLVDrawer_Lessons > onPostExecute");
			// Shows the finished toast and sets NLV.loadingFlag to true.
			Toast.makeText(NLV.getAppContext(), NLV.getAppContext().getResources().getString(R.string.lessonsT04S2), Toast.LENGTH_SHORT).show();
			NLV.loadingFlag = true;
		}

		@Override
		protected void onCancelled() {
			Log.v("NLV", "NLVDrawer_Lessons > onCancelled");
		}
	}
}
