/*
 * Base activity for screens that share a toolbar, a left navigation drawer and a search widget,
 * and that route between learning stages, help, settings, lessons and other activities.
 * onNavigationCreate sets the drawer layout, restores saved state, inflates the middle content,
 * builds the drawer and marks the current row. navigateToScreen then either swaps a fragment into
 * content_frame or starts another activity, and records the result in displayedScreen.
 * constructMainScreen reads the latest session row to pick the next learning stage, and
 * SessionTask prepares a new session in the background before calling constructMainScreen on the
 * UI thread. displayedScreen selects the options menu and the help topic, and both screen fields
 * are saved across recreation.
 */
package info.quavifen.bvs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import info.quavifen.bvs.database.DatabaseManager;

/** Handles the generic content for all the activities that are within the NLVDrawer navigation.
 */
public class NLVDrawer_ActivityGeneric extends AppCompatActivity implements FragmentHelp.SplashScreenListener {
    
    /**
     * Drawer panel that updateDrawerSelection closes at the end of every navigation.
     */
    public RelativeLayout leftDrawer;
    /**
     * Screen currently shown. navigateToScreen sets it last, so during that method it still holds
     * the previous screen. It picks the options menu in onCreateOptionsMenu and the help topic in
     * onOptionsItemSelected, and saveNavigationState stores it.
     */
    public Screen displayedScreen;
    /**
     * Last learning stage navigated to. Only the SCR_RECAP, SCR_REVIEW, SCR_LEARN_NEW and
     * SCR_LEARN_MISSED cases of navigateToScreen set it. updateDrawerSelection uses its code to
     * check a drawer row and to decide how many stage icons show as completed.
     */
    public Screen displayedActivity;
    
    /**
     * Latest background session preparation; each prepareNewSession call replaces it with a new
     * task.
     */
    public SessionTask sessionTask = null;
    public DrawerLayout drawerLayout;
    public ListView drawerList;
    /**
     * Rows shown by drawerAdapter. The first four are the stage rows whose icons
     * markCompletedDrawerIcons swaps in place.
     */
    public List<DrawerItem> drawerItems;
    DrawerAdapter drawerAdapter;
    public ActionBarDrawerToggle drawerToggle;
    public SearchView searchView;
    /**
     * Options menu kept from onCreateOptionsMenu, so resetSearchView and updateLanguageTitle can
     * find items later; it stays null until the menu is first created.
     */
    public Menu menu;
    
    /**
     * Starts on the loading screen with review as the current stage, until onNavigationCreate or
     * restored state replaces them.
     */
    public NLVDrawer_ActivityGeneric() {
        displayedScreen = Screen.SCR_LOADING;
        displayedActivity = Screen.SCR_REVIEW;
        sessionTask = null;
    }
    
    /**
     * Callback required by FragmentHelp.SplashScreenListener; here it only logs.
     */
    @Override
    public void onSplashConcluded() {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > Activity is on onCallbackSplashPageConcluded()");
    }
    
    /**
     * Reset the search widget to default. Search entire dictionary enabled by default
     */
    public void resetSearchView() {
        // Acts only once setupSearchView has found a search widget. By then menu has also been
        // stored, which the findItem call below relies on.
        if (searchView != null) {
            // Turns the whole-dictionary search mode back on through the shared NLV flag.
            NLV.defaultEnabled = true;
            
            // Clear search text and collapse the search widget
            searchView.setQuery("", false);
            searchView.clearFocus();
            // setIconified(true) returns the widget to its icon form, and collapsing the menu item
            // afterwards also closes the expanded action view.
            searchView.setIconified(true);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchItem.collapseActionView();
            }
            
            // Set the widget back to the its default search view
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Points the widget back at the searchable configuration of
            // NLVDrawer_SearchDictionary, replacing any other searchable set on it, so queries go
            // to that activity.
            ComponentName cn = new ComponentName(this, NLVDrawer_SearchDictionary.class);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        }
    }
    
    /**
     * The most basic drawer navigation that takes a screen and the arguments with the possibility to modify the
     * arguments.
     *
     * @param screen to navigate to
     * @param args   with the possibility to modify them
     */
    public void navigateToScreen(Screen screen, Bundle args) {
        // The steps run in a fixed order. The content area is replaced first and the search widget
        // is reset. The switch then picks a fragment or starts another activity, the drawer and
        // title are updated, and the fragment is committed. Only after all of that is
        // displayedScreen set to the new screen.
        Log.d("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerStartSelection#" + screen + " navigationDrawerDisplayedScreen#" + displayedScreen + " navigationDrawerDisplayedActivity#" + displayedActivity);
        // Remove the previous inflated screen, if any and inflate the new one
        inflateScreenContent(screen);
        resetSearchView();
        // If there is no args initializing them
        if (args == null) args = new Bundle();
        
        Fragment fragment = null;
        
        // Screens handled inside this activity produce a fragment. The others start a different
        // activity and leave fragment null, so no transaction is committed for them.
        switch (screen) {
            case SCR_PRACTICEINTRO:
                // There is no break here. SCR_PRACTICEINTRO falls through into SCR_ERROR and then
                // SCR_HELP, so it also receives help_chapter ERROR_E01. SCR_ERROR likewise
                // continues into the help setup.
                displayedScreen = Screen.SCR_PRACTICEINTRO;
            case SCR_ERROR:
                args.putSerializable("help_chapter", Screen.ERROR_E01);
            case SCR_HELP:
                // supportInvalidateOptionsMenu asks the framework to rebuild the options menu,
                // whose content depends on displayedScreen.
                supportInvalidateOptionsMenu();
                // displayedScreen has not been updated yet, so help_screentype is the screen shown
                // before this navigation. SCR_PRACTICEINTRO is the exception, because it set the
                // field just above.
                args.putSerializable("help_screentype", displayedScreen);
                fragment = new FragmentHelp();
                args.putBoolean("help_timedscreen", false);
                fragment.setArguments(args);
                break;
            case SCR_SETTINGS:
                startActivity(new Intent(getBaseContext(), NLVABar_Settings.class));
                break;
            case SCR_HIDDEN_OPTIONS:
                // Hidden options reuse the settings activity, with the target screen passed under
                // NLVABar_Settings.screenExtraKey together with any caller args.
                args.putSerializable(NLVABar_Settings.screenExtraKey, Screen.SCR_SETTINGS_HIDDEN);
                Intent settingsActivityIntent = new Intent(getBaseContext(), NLVABar_Settings.class);
                settingsActivityIntent.putExtras(args);
                startActivity(settingsActivityIntent);
                break;
            case SCR_LESSONS:
                Intent lessonsArgsIntent = new Intent(getBaseContext(), NLVDrawer_Lessons.class);
                // The lessons activity receives its starting screen under the same key that
                // saveNavigationState writes.
                args.putSerializable("navigationDrawerDisplayedScreen", Screen.FSCR_LESSONS_LIST_LSSNnCHNL_DB);
                lessonsArgsIntent.putExtras(args);
                startActivity(lessonsArgsIntent);
                break;
            case SCR_LESSONS_NEW:
                Intent lessonsNewIntent = new Intent(getBaseContext(), NLVDrawer_Lessons.class);
                args.putSerializable("navigationDrawerDisplayedScreen", Screen.SCR_LESSONS_NEW);
                lessonsNewIntent.putExtras(args);
                startActivity(lessonsNewIntent);
                break;
            case SCR_STATISTICS:
                fragment = new FragmentStatistics();
                break;
            case SCR_SEARCH_DICTIONARY:
                startActivity(new Intent(getBaseContext(), NLVDrawer_SearchDictionary.class));
                break;
            case SCR_INSTALL_WIZARD:
                // Start the wizard installation with the start args
                Intent installWizardIntent = new Intent(getBaseContext(), NLV_SettingsInstallWizard.class);
                args.putBoolean("wizard_first_install", true);
                installWizardIntent.putExtras(args);
                // NEW_TASK together with CLEAR_TASK starts the wizard in a fresh task and removes
                // the activities already in it.
                installWizardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(installWizardIntent);
                break;
            case SCR_RECAP:
            case SCR_REVIEW:
            case SCR_LEARN_NEW:
            case SCR_LEARN_MISSED:
                // Remembered so that updateDrawerSelection can mark this stage and the stages
                // before it.
                displayedActivity = screen;
                // An empty bundle means the caller has no prepared content, so constructMainScreen
                // queries the session and calls back here with content. The extras bundle it
                // passes carries constructedMain, so it is not empty and the round trip ends with
                // a fragment.
                if (args == null || args.size() == 0)
                    constructMainScreen(); // Construct the flow for the next Screen
                else {
                    fragment = new FragmentContentGenericMain();
                    // The fragment reads screenType to choose its message, its button texts and
                    // the next activity.
                    args.putSerializable("screenType", screen);
                    fragment.setArguments(args);
                }
                break;
            case SCR_LOADING:
                // Pre-release builds show a short toast whenever the loading screen is reached.
                if (NLV.isPreRelease)
                    Toast.makeText(NLV.getAppContext(), "This is the DEBUG version.", Toast.LENGTH_SHORT).show();
                fragment = new FragmentLoading();
                break;
            case SCR_ABOUT:
                // Release builds open the about chapter in the help activity, in a fresh task.
                // Pre-release builds use this drawer entry to start a new session instead.
                if (!NLV.isPreRelease) {
                    Intent aboutIntent = new Intent(getBaseContext(), NLVABar_Help.class);
                    args.putSerializable("help_chapter", Screen.HELP_ABOUT);
                    args.putBoolean("help_timedscreen", false);
                    aboutIntent.putExtras(args);
                    aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(aboutIntent);
                } else {
                    startNewSession();
                }
                break;// ENDOF NavDrawer[5] SCR_ABOUT/startNewSession
            default:
                // Any other screen, such as SCR_MAIN_CONSTRUCTED, starts NLVDrawer_Main with
                // CLEAR_TOP. The value written here is replaced by the final assignment of the
                // method.
                displayedScreen = Screen.SCR_MAIN_CONSTRUCTED;
                Intent mainIntent = new Intent(getBaseContext(), NLVDrawer_Main.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                break;
        }// ENDOF switch screens
        // Runs for every screen, including those that started another activity, so the drawer is
        // closed and the title refreshed in both cases.
        updateDrawerSelection(screen);
        
        if (fragment != null) {
            try {
                // No transaction is started while the activity is finishing.
                // commitAllowingStateLoss lets the replace go through even after the state has
                // been saved, though it is then not restored.
                if (!isFinishing()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("NLV", "NLV_ERROR : NLVDrawer_ActivityGeneric > Could not attach fragment", e);
                // The exception goes to ACRA only when both the default-enabled flag and the
                // anonymous statistics setting are true; otherwise it is only logged.
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics)
                    ACRA.getErrorReporter().handleException(e);
            }
        }
        displayedScreen = screen;
    }// ENDOF navigationDrawerStart()
    
    /**
     * Marks the drawer row for the given screen, updates the stage icons, the toolbar title and
     * the lesson number, then closes the drawer. It needs drawerList, drawerAdapter and
     * leftDrawer, which setupDrawer assigns.
     */
    public void updateDrawerSelection(Screen screenDisplayed) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerSetItemCheckedAndScreenTitle #" + screenDisplayed + " activity#" + displayedActivity);
        
        // Draw a check against the Drawer item being currently displayed on the screen
        if (screenDisplayed.getCode() < Screen.SCR_LOADING.getCode()) {
            drawerList.setItemChecked(screenDisplayed.getCode(), true);
            // When the recap learn activity is shown or recap is the current stage, the recap code
            // is passed as the last completed index.
            if (screenDisplayed == Screen.SCR_LEARNACTIVITY_RECAP || displayedActivity == Screen.SCR_RECAP) {
                drawerAdapter.markCompletedDrawerIcons(Screen.SCR_RECAP.getCode());
            } else {
                // Otherwise the current stage row is checked, and the stages before it are marked
                // done. For example, a displayedActivity code of 2 passes 1, which completes icons
                // 0 and 1 and resets 2 and 3. A code of 0 passes -1, which resets all four.
                drawerList.setItemChecked(displayedActivity.getCode(), true);
                drawerAdapter.markCompletedDrawerIcons(displayedActivity.getCode() - 1);
            }
        }
        // SCR_MAIN_CONSTRUCTED clears the title; every other screen shows its own title.
        if (screenDisplayed == Screen.SCR_MAIN_CONSTRUCTED)
            setTitle("");
        else
            setTitle(screenDisplayed.getTitle());
        
        TextView lessonNumberTextView = (TextView) findViewById(R.id.textViewLessonNumber);
        // The lesson number is the session id minus 1000, so session 1007 displays as 7. It is
        // skipped when the layout has no such view or the database is not loaded.
        if (lessonNumberTextView != null && NLV.database != null)
            lessonNumberTextView.setText(getString(R.string.drawerLessonNumber, (NLV.database.getSessionId() - 1000L)));
        
        // Every navigation ends by closing the left drawer, so a drawer tap never leaves it open
        // over the new content.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(leftDrawer);
    }// ENDOF navigationDrawerSetItemCheckedAndScreenTitle()
    
    /**
     * Restores displayedScreen and displayedActivity from a saved instance.
     */
    public void restoreNavigationState(Bundle savedInstanceState) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerRestoreInstanceState");
        // Restore the state previously saved in onSaveInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            // The keys must match those written by saveNavigationState; a bundle without them
            // yields null for both fields.
            displayedScreen = (Screen) savedInstanceState.get("navigationDrawerDisplayedScreen");
            displayedActivity = (Screen) savedInstanceState.get("navigationDrawerDisplayedActivity");
        }
    }// ENDOF navigationDrawerRestoreInstanceState()
    
    /**
     * Saves the displayedScreen and displayedActivity for restore between the screen orientation changes
     *
     * @param outState used in the onSaveInstanceState(Bundle outState)
     */
    public void saveNavigationState(Bundle outState) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerSaveInstanceState");
        // The values are stored as Serializable so the enum values survive recreation such as a
        // rotation. restoreNavigationState reads the same two keys.
        outState.putSerializable("navigationDrawerDisplayedScreen", displayedScreen);
        outState.putSerializable("navigationDrawerDisplayedActivity", displayedActivity);
    }
    
    /**
     * A boilerplate code for creating and setup of the Navigation drawer
     */
    @SuppressWarnings("deprecation")
    public void setupDrawer() {
        // Must run after setContentView(R.layout.drawer_layout), since every view here is found by
        // id in that layout. It must also run before anything that uses drawerList, drawerAdapter
        // or drawerToggle.
        Log.d("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerCreate");
        // Begin to define the drawer
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and its home-as-up button is the one the drawer
        // toggle below takes over.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        drawerList = (ListView) findViewById(R.id.list_view_drawer);
        
        // Set the drawer shadow
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        
        // Populate the drawer manually
        drawerItems = new ArrayList<DrawerItem>();
        // Eleven rows are added in a fixed order, so navigation_drawer_items must hold at least
        // eleven strings. The click listener turns a row position into Screen.values()[position],
        // so this order must match the order of the Screen enum.
        String[] listItems = getResources().getStringArray(R.array.navigation_drawer_items);
        // The first four rows are the learning stages. They start with the not-completed icons and
        // a visible help icon, and markCompletedDrawerIcons later swaps these icons.
        drawerItems.add(new DrawerItem(listItems[0], R.drawable.pa_u01, true));
        drawerItems.add(new DrawerItem(listItems[1], R.drawable.pa_u02, true));
        drawerItems.add(new DrawerItem(listItems[2], R.drawable.pa_u03, true));
        drawerItems.add(new DrawerItem(listItems[3], R.drawable.pa_u04, true));
        
        // The remaining rows have fixed icons and no help icon.
        drawerItems.add(new DrawerItem(listItems[4], R.drawable.ic_list_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[5], R.drawable.ic_list_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[6], R.drawable.ic_search_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[7], R.drawable.ic_insert_chart_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[8], R.drawable.ic_settings_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[9], R.drawable.ic_help_grey_700_24dp, false));
        drawerItems.add(new DrawerItem(listItems[10], R.drawable.ic_explore_grey_700_24dp, false));
        
        // Create and assign the custom adapter to the drawer
        drawerAdapter = new DrawerAdapter(this, R.layout.list_item_drawer, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        
        
        // Set the listener on each drawer item clicked event
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as an enum ordinal and args is null. For a stage row this
                // leads navigateToScreen into constructMainScreen.
                navigateToScreen(Screen.values()[position], null);
            }
        });
        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long pressing the row whose position equals SCR_ABOUT's ordinal opens the hidden
                // options. Returning true consumes the long press on every row, so no ordinary
                // click follows it.
                if (position == Screen.SCR_ABOUT.ordinal())
                    navigateToScreen(Screen.SCR_HIDDEN_OPTIONS, null);
                return true;
            }
        });
        
        // Instantiate the toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
    }
    
    
    /**
     * Used to inflate the part of any screen that lies between the toolbar and the footer.
     * The drawer layout contains a FrameLayout that receives the layout for the given screen.
     */
    public void inflateScreenContent(Screen state) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerInflateScreenContent screen# " + state);
        // For SCR_MAIN_CONSTRUCTED the current content stays in place, because navigateToScreen
        // starts another activity for that screen.
        if (state == Screen.SCR_MAIN_CONSTRUCTED)
            return; // Skip inflating on this particular screen
        // Constructing the full drawer layout
        ViewGroup container = (ViewGroup) findViewById(R.id.frame2inflate); // get the layout pre-constructed
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Old views are removed first, so each call leaves exactly one content layout in the
        // container, or none for ordinal 16.
        container.removeAllViews();
        // Cases are Screen ordinals
        switch (state.ordinal()) {
            // Ordinal 4 gets the lessons layout, and ordinals 5 and 45 to 47 get the
            // single-fragment lessons layout. Ordinal 6 gets the dictionary layout. Any other
            // screen gets the single-panel layout, unless its code is 50, which also gets the
            // lessons layout.
            case 4:
                container.addView(mInflater.inflate(R.layout.ld_drawer_content_lessons, container, false));
                break;
            case 5:
            case 45:
            case 46:
            case 47:
                container.addView(mInflater.inflate(R.layout.drawer_content_lessons_1frgmnts, container, false));
                break;
            case 6:
                container.addView(mInflater.inflate(R.layout.ld_drawer_content_dictionary, container, false));
                break;
            case 16:
                break;
            default:
                View nextView;
                if (state.getCode() == 50)
                    nextView = mInflater.inflate(R.layout.ld_drawer_content_lessons, container, false);
                else
                    nextView = mInflater.inflate(R.layout.drawer_content_1panel, container, false);
                container.addView(nextView);
                break;
        }
        // Hide the ScrollView
        View contentScrollView = findViewById(R.id.content_scrollview);
        // The shared scroll view is hidden whenever the layout has one, leaving the area to the
        // inflated content.
        if (contentScrollView != null)
            contentScrollView.setVisibility(View.GONE);
    }// ENDOF navigationDrawerInflateScreenContent()
    
    /**
     * A helper that returns a phrase to welcome the user based on the time gone since the last session.
     */
    private String getWelcomeTimingString(int minutesSpan) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > getWelcomeTimingString");
        String strMessage;
        // Integer division picks the first text. 150 minutes is 2 hours and gives the plural-hours
        // text. 90 minutes is 1 hour and gives the over-an-hour text. 60 minutes or less gives the
        // short text.
        int hours = minutesSpan / 60;
        if (hours > 1) { // Account for plurals(hours)
            strMessage = getResources().getString(R.string.mainW01c, hours);
        } else if (minutesSpan > 60) {
            strMessage = getResources().getString(R.string.mainW03);
        } else {
            strMessage = getResources().getString(R.string.mainW04);
        }
        // Longer gaps then replace that choice. Above 20000 hours and above 200 hours each give
        // their own text. From 46 to 200 hours mainW07c shows days; for example 3000 minutes is 50
        // hours, shown as 50 / 24 = 2. From 31 to 45 hours gives mainW09, and 2 to 30 hours keep
        // the plural-hours text.
        if (hours > 20000)
            strMessage = getResources().getString(R.string.mainW05);
        else if (hours > 200) // 8 Days
            strMessage = getResources().getString(R.string.mainW06);
        else if (hours > 45)
            strMessage = getResources().getString(R.string.mainW07c, hours / 24);
        else if (hours > 30 && hours <= 45) // 1 Day and something
            strMessage = getResources().getString(R.string.mainW09);
        return strMessage;
    }// ENDOF getWelcomeTimingString()
    
    /**
     * Display a popup window if the latest session row is not available.
     */
    private void showSessionErrorDialog() {
        // The dialog is cancelable. Its positive button creates the default sessions through
        // NLV.database, and its negative button only closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle(info.quavifen.bvs.R.string.errorSession1000S01);
        alert.setMessage(info.quavifen.bvs.R.string.errorSession1000S02);
        
        alert.setPositiveButton(info.quavifen.bvs.R.string.errorSession1000S03, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                NLV.database.createDefaultSessions();
            }
        });
        alert.setNegativeButton(info.quavifen.bvs.R.string.errorSession1000S04, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }// ENDOF onClick()
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }// ENDOF showSessionErrorDialog()
    
    /**
     * Look at every stage tracker for the session to understand what is the next screen to navigate based on this.
     * Then navigate to this screen.
     */
    @SuppressLint("StringFormatMatches")
    public void constructMainScreen() {
        try {
            // The shared database object is created and pointed at the latest session when it is
            // missing, since every step below reads its session id.
            if (NLV.database == null) {
                Log.d("NLV", "NLVDrawer_ActivityGeneric > sessionReview is NULL");
                NLV.initDatabase();
                NLV.database.loadLatestSessionId();
            }
            Log.d("NLV", "NLVDrawer_ActivityGeneric > constructMainScreenForToday is starting dbSessionID:" + NLV.database.getSessionId());
            
            // show() does not block. When the id is below NLV.maxItems the dialog appears while
            // construction continues with the same id.
            if (NLV.database.getSessionId() < NLV.maxItems) {
                showSessionErrorDialog();
            }
            
            // Begin looking at the last session record in the database to find out what is the latest known session information
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Getting all the information about the last session in order to understand what is the latest session stage
            Cursor cursor = db.query("session", new String[]{"_id, reviewIDs, reviewDate, missedDate, newDate"}, "_id=?", new String[]{Long.toString(NLV.database.getSessionId())}, null, null, "_id DESC", "1");
            // Getting the unfinished practice session
            Cursor cursorPractice = db.query("practice", new String[]{"_id"}, "_id_session=? AND practiceDate IS NULL", new String[]{Long.toString(NLV.database.getSessionId())}, null, null, null, null);
            
            Bundle extras = new Bundle();
            // This flag keeps extras non-empty, so navigateToScreen builds
            // FragmentContentGenericMain instead of calling constructMainScreen again.
            extras.putBoolean("constructedMain", true);
            if (cursor != null && cursor.moveToFirst()) {
                // The session record was found
                // First checking if the reviewIDs is populated at all
                if (cursor.getString(cursor.getColumnIndex("reviewIDs")) == null) {
                    // The session data is still not generated
                    Log.v("NLV", "NLVDrawer_ActivityGeneric > Still loading");
                } else {
                    // reviewIDs is populated, reviewDate is not, analyze check the user responses
                    if (cursor.getString(cursor.getColumnIndex("reviewDate")) == null) {
                        // Review is not finished here
                        Log.v("NLV", "NLVDrawer_ActivityGeneric > reviewDate is still NULL");
                        Bundle bundle = NLV.database.buildReviewBundle(cursor.getString(cursor.getColumnIndex("reviewIDs")));
                        // buildReviewBundle supplies the answered count and the review total; both
                        // default to 0 when absent.
                        int answeredTodayCount = bundle.getInt("session_countToday", 0); // Number of responses received
                        int reviewTodayCount = bundle.getInt("session_reviewToday", 0);
                        
                        // For example, 0 answered of 20 shows the welcome text, and 0 of 0 does
                        // too. 5 of 20 reports 5 answered and 15 remaining. 20 of 20 concludes the
                        // review and moves on.
                        if (answeredTodayCount == 0) {
                            // Did not start
                            // Display initial welcome text
                            int minutesSpan = NLV.database.getMinutesSinceLastSession();
                            bundle.putString("strScreenInfo", getResources().getString(R.string.startReview01c, getWelcomeTimingString(minutesSpan), reviewTodayCount) + getResources().getString(R.string.mainW10a));
                            navigateToScreen(Screen.SCR_REVIEW, bundle);
                        } else if (answeredTodayCount < reviewTodayCount) {
                            // Initialized but not finished
                            bundle.putString("strScreenInfo", getResources().getString(R.string.startReview03c, answeredTodayCount, reviewTodayCount - answeredTodayCount) + getResources().getString(R.string.mainW10b));
                            navigateToScreen(Screen.SCR_REVIEW, bundle);
                        } else {
                            // Finished, conclude and continue with learning
                            NLV.database.concludeReview();
                            if (NLV.database.countMissed() == 0) {
                                navigateToScreen(Screen.SCR_LEARN_NEW, bundle); // Skip missed and go directly to the new words
                            } else {
                                navigateToScreen(Screen.SCR_LEARN_MISSED, bundle);
                            }
                        }
                    } else {
                        // reviewDate is populated
                        if (cursor.getString(cursor.getColumnIndex("missedDate")) == null) {
                            Log.v("NLV", "NLVDrawer_ActivityGeneric > missedDate is still NULL");
                            // With no missed words the missed stage is concluded at once, and the
                            // user goes straight to new words.
                            if (NLV.database.countMissed() == 0) {
                                NLV.database.concludeMissed();
                                navigateToScreen(Screen.SCR_LEARN_NEW, extras);
                            } else {
                                navigateToScreen(Screen.SCR_LEARN_MISSED, extras);
                            }
                        } else if (cursor.getString(cursor.getColumnIndex("newDate")) == null) {
                            // Another unfinished stage is new stage
                            Log.v("NLV", "NLVDrawer_ActivityGeneric > newDate is still NULL");
                            navigateToScreen(Screen.SCR_LEARN_NEW, extras);
                        } else {
                            // All three dates are set at this point. Recap follows when the
                            // practice query returned a cursor with no unfinished rows. A null
                            // cursor or any unfinished row continues new learning.
                            if (cursorPractice != null && cursorPractice.getCount() <= 0) {
                                navigateToScreen(Screen.SCR_RECAP, extras);
                            } else {
                                // An unfinished practice is still available, navigate it to Learn/New
                                Log.v("NLV", "NLVDrawer_ActivityGeneric > unfinishedPractice");
                                navigateToScreen(Screen.SCR_LEARN_NEW, extras);
                            }
                        }// ENDOF isNewDateNULL
                    }// ENDOF isReviewDate
                }// ENDOF isReviewIDsNULL
            }
            // Both cursors are closed here, on the normal path.
            if (cursor != null)// ENDOF if sessionRecord.moveToFirst()
                cursor.close();
            if (cursorPractice != null)
                cursorPractice.close();
        }// ENDOTRY
        catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLVDrawer_ActivityGeneric > Could not create or Open the database", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics)
                ACRA.getErrorReporter().handleException(e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : NLVDrawer_ActivityGeneric > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics)
                ACRA.getErrorReporter().handleException(e);
        } finally {
            // The finally block calls closeDatabase on every exit path, including after a caught
            // exception.
            DatabaseManager.getInstance().closeDatabase(); // close the database, it has stayed open so far
        }
    }// ENDOF constructMainScreenForToday()
    
    /**
     * Called in onCreate() to initialize the navigation drawer.
     */
    public void onNavigationCreate(Screen screenToDisplay, Bundle savedInstanceState) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerOnCreate");
        // The drawer layout is set first, so the view lookups in inflateScreenContent, setupDrawer
        // and updateDrawerSelection find their ids.
        setContentView(R.layout.drawer_layout);
        // Initialize the displayed Screen
        displayedScreen = screenToDisplay;
        // if this is a saved instance update the requested screen type
        if (savedInstanceState != null)
            restoreNavigationState(savedInstanceState);
        inflateScreenContent(displayedScreen); // Inflate the corresponding part of the content layout
        // setupDrawer must come before updateDrawerSelection, which uses drawerList, drawerAdapter
        // and leftDrawer.
        setupDrawer(); // draw all the parts in the drawer
        updateDrawerSelection(displayedScreen); // For the very first time need to initialize the Drawer selection icon
        NLV.reapplyLanguage();
        // User volume buttons will be controlling the Music stream sound output
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Subclass hook, called once layout, drawer, language and volume stream are set up.
        onNavigationReady();
    }// ENDOF onNavigationCreate()
    
    public void onDrawerReady() {
        // Hook for subclasses
    }
    
    public void onNavigationReady() {
        // Hook for subclasses
    }
    
    /**
     * Setting up the SearchView widget variables.
     * It is called by onCreateOptionsMenu() every time a new Activity will be displayed.
     */
    public void setupSearchView(Menu menu) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > setSearchViewVariables #" + displayedScreen);
        this.menu = menu; // Saving the reference to be able to change the title later
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Screens whose menu has no action_search item get no widget set up here, and searchView
        // keeps whatever value it had.
        if (searchItem != null) {
            // only those Activities that contain action_search item in the menu will have the search widget enabled
            ComponentName cn = new ComponentName(this, NLVDrawer_SearchDictionary.class);
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                searchView.setIconifiedByDefault(true);
                searchView.setQueryHint(getResources().getString(R.string.searchHint)); // Set the Search Hint
                // Changing the search glass icon
                int id = getResources().getIdentifier("android:id/search_button", null, null);
                ImageView magImage = (ImageView) searchView.findViewById(id);
                magImage.setImageResource(R.drawable.ic_search_black_24dp);
            }
        }
        
    }// ENDOF setupSearchView()
    
    /**
     * Update the language menu item title
     */
    public void updateLanguageTitle() {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > setActionBarSearchTitleAndHint >");
        // Does nothing before the menu exists. Otherwise the language item shows menu10 formatted
        // with the upper-cased direction for the current NLV.searchViewForeign value.
        if (menu != null) {
            MenuItem languageItem = menu.findItem(R.id.action_language);
            if (languageItem != null)
                languageItem.setTitle(getString(R.string.menu10, NLV.languageDirection(NLV.searchViewForeign).toUpperCase()));
        }
    }// ENDOF updateLanguageTitle()
    
    /**
     * Needs to return true to show the action bar.
     * The menu content depends on the displayed screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > onCreateOptionsMenu navigationDrawerDisplayedScreen #" + displayedScreen);
        this.menu = menu; // Saving the reference separately for SearchView
        MenuInflater inflater = getMenuInflater();
        // Cases are Screen ordinals
        switch (displayedScreen.ordinal()) {
            // Ordinal 6 gets the vocabulary menu, ordinal 4 the lessons menu, and the practice
            // ordinals their practice menus. In the default case code 50 gets the lessons menu and
            // everything else the main menu.
            case 6:
                inflater.inflate(R.menu.menu_nlv_vocabulary, menu);
                break;
            case 4:
                inflater.inflate(R.menu.menu_lessons, menu);
                break;
            case 20:
            case 25:
            case 27:
            case 30:
                inflater.inflate(R.menu.menu_practice_p024review, menu);
                break;
            case 21:
                inflater.inflate(R.menu.menu_practice_p1, menu);
                break;
            case 26:
                inflater.inflate(R.menu.menu_practice_p3, menu);
                break;
            case 28:
            case 29:
                inflater.inflate(R.menu.menu_practice_p56, menu);
                break;
            case 31:
                inflater.inflate(R.menu.menu_nlv_editfc, menu);
                break;
            // For ordinals 32 and 33 no menu resource is inflated; only an already present
            // menuConcludePractice item would be hidden.
            case 32:
            case 33:
                MenuItem item = menu.findItem(R.id.menuConcludePractice);
                if (item != null)
                    item.setVisible(false);
                break;
            case 0:
            case 3:
            case 9:
            case 10:
            case 12:
            case 34:
            case 36:
            case 38:
                inflater.inflate(R.menu.menu_nlv_main, menu);
                break;
            default:
                if (displayedScreen.getCode() == 50)
                    inflater.inflate(R.menu.menu_lessons, menu);
                else
                    inflater.inflate(R.menu.menu_nlv_main, menu);
                break;
        }// ENDOF switch(navigationDrawerDisplayedScreen)//menu
        
        // Enable additional SearchView variables and logic
        setupSearchView(menu);
        updateLanguageTitle();
        return true;
    }// ENDOF onCreateOptionsMenu()
    
    /**
     * Display a popup window with send report button and text input and send an email if the send button is clicked.
     */
    private void showBugReportDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle(R.string.activityReportBug);
        
        final EditText input = new EditText(NLV.getAppContext());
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
        alert.setView(container);
        
        alert.setPositiveButton(R.string.reportBugSend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                
                if (NLV.isPreRelease) {
                    ACRA.init(NLVDrawer_ActivityGeneric.this.getApplication());
                }
                
                // Send the bug report manually from the user
                Exception e = new Exception("NLV_ERROR : Manually reported bug : " + value);
                ACRA.getErrorReporter().handleException(e);
                
                // Launching the e-mail client
                Intent reportIntent = new Intent(Intent.ACTION_SEND);
                reportIntent.setType("message/rfc822");
                reportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@mail.example"});
                reportIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
                reportIntent.putExtra(Intent.EXTRA_TEXT, value);
                
                try {
                    startActivity(Intent.createChooser(reportIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(NLV.getAppContext(), getResources().getString(R.string.noEmailClient), Toast.LENGTH_SHORT).show();
                }
            }// ENDOF onClick Send in the ReportBug popup
        });
        
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        // Create and display the alert Dialog
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        
    }// ENDOF showBugReportDialog()
    
    /**
     * Callbacks for the Actionbar menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("NLV", "NLVDrawer_ActivityGeneric > onOptionsItemSelected item:" + item + " navigationDrawerDisplayedScreen:" + displayedScreen);
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case R.id.action_language:
                // Flips the search direction in NLV and refreshes the language item title to
                // match.
                NLV.toggleSearchViewForeign();
                updateLanguageTitle();
                break;
            case R.id.menuSettingsFilterLessons:
                Bundle bundle = new Bundle();
                // Opens settings directly on the lesson filter screen, passed under
                // screenExtraKey.
                bundle.putSerializable(NLVABar_Settings.screenExtraKey, Screen.SCR_SETTINGS_LESSON);
                Intent intent = new Intent(getBaseContext(), NLVABar_Settings.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.menuHelp:
                Intent helpIntent = new Intent(getBaseContext(), NLVABar_Help.class);
                Bundle args = new Bundle();
                // Help opens on the topic of the current displayedScreen.
                args.putSerializable("help_screentype", displayedScreen);
                args.putBoolean("help_timedscreen", false);
                helpIntent.putExtras(args);
                startActivity(helpIntent);
                break;
            // Code to generate bug reports from the client
            case R.id.menuDebug01:
                showBugReportDialog();
                break;
            case R.id.menuDebug02:
                Intent dmIntent = new Intent(getBaseContext(), NLV_xDownloadManager.class);
                Bundle dmArgs = new Bundle();
                // This debug item starts the download manager with the web backup upload job.
                dmArgs.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_UPLOAD_WEBBACKUP);
                dmIntent.putExtras(dmArgs);
                startActivity(dmIntent);
                break;
            default:
                break;
        }
        
        // Every other path, whether handled above or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }
    
    /*************************************************/
    /******************Lifecycle events***************/
    /*************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", "NLVDrawer_ActivityGeneric > Activity is in the onCreate() event");
    }// ENDOF onCreate()
    
    /**
     * Synchronizes the drawerToggle after the activity has been created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > onPostCreate");
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null when setupDrawer never ran, and the sync is then skipped. Otherwise
        // the toggle icon is matched to the drawer's restored open or closed state.
        if (drawerToggle != null) drawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); // call superclass
        // Relies on setupDrawer having run, since drawerToggle is assigned only there.
        drawerToggle.onConfigurationChanged(newConfig); // pass it to drawerToggle
    }// ENDOTF onConfigurationChanged()//mainDrawer
    
    @Override
    public void onBackPressed() {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > onBackPressed getBackStackEntryCount=" + getSupportFragmentManager().getBackStackEntryCount());
        // An open drawer is closed and the press ends there.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers(); // Closing the drawer if it is opened
            return;
        }
        // With fragments on the back stack the main screen is rebuilt; otherwise the activity
        // finishes. The superclass handler runs after either choice.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED, null);
        else
            finish();
        super.onBackPressed();
    }
    
    /**
     * Stores the navigation state so that it can be restored when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The navigation fields are written before the superclass saves the rest, under the keys
        // that restoreNavigationState reads.
        saveNavigationState(outState);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Handling the action where the user clicks the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > Pressed Key #" + keyCode + " navigationDrawerDisplayedScreen=" + displayedScreen);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v("NLV", "NLVDrawer_ActivityGeneric > onKeyDown KEYCODE_BACK getBackStackEntryCount=" + getSupportFragmentManager().getBackStackEntryCount());
            // Back key presses are sent to onBackPressed here and consumed, so the superclass
            // does not handle the same press again when the key is released.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*************************************************/
    /*******************Generic logic*****************/
    /*************************************************/
    
    /**
     * Context handler for the lexicon short dictionary.
     */
    public void startLexiconActivity(String foreignText, String translationText, int srcID) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > startLexiconActivity source=" + srcID + " > " + foreignText + "(" + translationText + ")");
        Intent intent = new Intent(NLV.getAppContext(), NLVABar_Lexicon.class);
        // Lexicon.createArguments builds the extras from the two texts and the source id.
        Bundle args = Lexicon.createArguments(foreignText, translationText, srcID);
        intent.putExtras(args);
        startActivity(intent);
    }
    
    /**
     * Starts a NLVDrawer_EditFC after receiving a flashcard as a parameter
     * This is a generic context handler that behaves differently based on the user preference 'editFCchecksPOS'
     */
    public void editFlashcard(Flashcard flashcard) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerEditFlashcard Generic");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        if (flashcard != null) {
            // Found the word for edit
            if (sharedPref.getBoolean("editFCchecksPOS", true)) {
                Intent intent = new Intent(getBaseContext(), NLVDrawer_EditFC.class);
                Bundle args = new Bundle();
                args.putLong("session_editCardID", flashcard.cardId);
                args.putString("session_editCardForeignText", flashcard.foreignText);
                args.putSerializable("practiceScreenType", Screen.SCR_PRACTICE_EDIT_FLASHCARD);
                args.putSerializable("learnActivity", Screen.SCR_LEARNACTIVITY_OTHER);
                intent.putExtras(args);
                NLVDrawer_ActivityGeneric.this.startActivity(intent);
            } else {
                editFlashcardById(flashcard.cardId);
            }// ENDOF editFCchecksPOS enabled or disabled?
            
        } else {
            // The word wasn't found for edit
            Toast.makeText(NLVDrawer_ActivityGeneric.this, getResources().getString(R.string.errorGeneric), Toast.LENGTH_SHORT).show();
        }
    }// ENDOF navigationDrawerEditFlashcard()
    
    /**
     * Opens the flashcard editor for the given card id.
     */
    public void editFlashcardById(long cardId) {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > navigationDrawerEditFlashcard #" + cardId);
        // Only the card id and SCR_LEARNACTIVITY_OTHER are passed, without the foreign text and
        // practice screen type that editFlashcard adds.
        Intent intent = new Intent(getBaseContext(), NLVDrawer_EditFC.class);
        Bundle args = new Bundle();
        args.putLong("session_editCardID", cardId);
        args.putSerializable("learnActivity", Screen.SCR_LEARNACTIVITY_OTHER);
        intent.putExtras(args);
        NLVDrawer_ActivityGeneric.this.startActivity(intent);
    }// ENDOF navigationDrawerEditFlashcardById()
    
    /**
     * Prepares the word IDs and creates a new session in the background.
     */
    public void startNewSession() {
        prepareNewSession();
    }// ENDOF startNewSession()
    
    // Starts preparing the new session
    public void prepareNewSession() {
        Log.v("NLV", "NLVDrawer_ActivityGeneric > prepareNewSession is starting:" + sessionTask);
        Log.d("NLV", "NLVDrawer_ActivityGeneric > Launching AsynchTask to Create new session record.");
        // Each call builds a new task on the current NLV.database, because an AsyncTask instance
        // can be executed only once.
        sessionTask = new SessionTask(NLV.database);
        sessionTask.execute();
    }
    
    /**
     * Drawer row adapter. It recycles row views through a ViewHolder and swaps the stage icons of
     * the outer drawerItems list.
     */
    public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        
        Context context;
        int layoutRes;
        List<DrawerItem> items;
        
        
        public DrawerAdapter(Context context, int layoutRes, List<DrawerItem> items) {
            super(context, layoutRes, items);
            
            this.context = context;
            this.items = items;
            this.layoutRes = layoutRes;
        }
        
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            
            // A row is inflated only when no recycled view is given, and the context must be an
            // Activity to supply the inflater. The child views are cached in the tag so recycled
            // rows skip the lookups.
            if (view == null) {
                Activity activity = (Activity) context;
                
                LayoutInflater inflater = activity.getLayoutInflater();
                holder = new ViewHolder();
                
                view = inflater.inflate(R.layout.list_item_drawer, parent, false);
                holder.titleView = (TextView) view.findViewById(R.id.textDrawer);
                holder.iconLeftView = (ImageView) view.findViewById(R.id.imageViewDrawerIconLeft);
                holder.iconRightView = (ImageView) view.findViewById(R.id.imageViewDrawerIconRight);
                
                view.setTag(holder); // Storing the holder to be used with the views
            } else {
                holder = (ViewHolder) view.getTag();
            }
            
            final DrawerItem item = items.get(position);
            
            // Icon and title are set on every call, because a recycled view may still show another
            // item.
            holder.iconLeftView.setImageDrawable(ContextCompat.getDrawable(NLV.getAppContext(), item.getIconRes()));
            holder.titleView.setText(item.getTitle());
            
            // The help icon shows only for items built with helpVisible true, which setupDrawer
            // gives to the first four stage rows. The default help topic below is therefore
            // reached only for other positions.
            holder.iconRightView.setVisibility(item.isHelpVisible() ? View.VISIBLE : View.INVISIBLE);
            
            if (item.isHelpVisible()) {
                holder.iconRightView.setVisibility(item.isHelpVisible() ? View.VISIBLE : View.INVISIBLE);
                // The listener captures position, which selects the help topic for that stage row.
                holder.iconRightView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v("NLV", "NLVDrawer_ActivityGeneric > iconHelp setOnClickListener #" + position);
                        // Start help activity
                        Intent helpIntent = new Intent(getBaseContext(), NLVABar_Help.class);
                        Bundle args = new Bundle();
                        switch (position) {
                            case 0: // Review
                                args.putSerializable("help_screentype", Screen.SCR_REVIEW);
                                break;
                            case 1: // LearnMissed
                                args.putSerializable("help_screentype", Screen.SCR_LEARN_MISSED);
                                break;
                            case 2: // LearnNew
                                args.putSerializable("help_screentype", Screen.SCR_LEARN_NEW);
                                break;
                            case 3: // LearnRecap
                                args.putSerializable("help_screentype", Screen.SCR_RECAP);
                                break;
                            default: // Intro
                                args.putSerializable("help_screentype", Screen.HELP_INTRO);
                                break;
                        }
                        args.putBoolean("help_timedscreen", false);
                        helpIntent.putExtras(args);
                        startActivity(helpIntent);
                    }
                });
            } else {
                holder.iconRightView.setVisibility(View.INVISIBLE);
                
            }
            
            return view;
        }
        
        /**
         * Switches the icons of the first four drawer items between completed and not completed.
         *
         * @param activityCode index of the last completed drawer item
         */
        public void markCompletedDrawerIcons(final int activityCode) {
            Log.v("NLV", "NLVDrawer_ActivityGeneric > setDrawerIconsCompleted #" + activityCode);
            // Codes above 3 change nothing. For 3 or less, each of the four stage rows at or below
            // the code gets a completed icon, and the rest get their not-completed icon. For
            // example, 1 completes rows 0 and 1 and resets rows 2 and 3.
            if (activityCode <= 3) {
                for (int i = 0; i <= 3; i++) {
                    // Works on the outer drawerItems list, the same list setupDrawer passed to
                    // this adapter, so the changes show after the outer drawerAdapter is notified.
                    DrawerItem nextItem = drawerItems.get(i);    // Temporary containers to read Item data
                    
                    if (i <= activityCode) {
                        if (i == 0)
                            nextItem.setIconRes(R.drawable.pa_s01);
                        else if (i == 3)
                            nextItem.setIconRes(R.drawable.pa_s04);
                        else
                            nextItem.setIconRes(R.drawable.pa_s02);
                    } else {
                        switch (i) {
                            case 0:
                                nextItem.setIconRes(R.drawable.pa_u01);
                                break;
                            case 1:
                                nextItem.setIconRes(R.drawable.pa_u02);
                                break;
                            case 2:
                                nextItem.setIconRes(R.drawable.pa_u03);
                                break;
                            case 3:
                                nextItem.setIconRes(R.drawable.pa_u04);
                                break;
                        }
                    }
                    // Writes back the same object that was already changed in place.
                    drawerItems.set(i, nextItem);
                }
                drawerAdapter.notifyDataSetChanged();
            } // ENDOF if activityCode <= 3
        }
        
        /**
         * Caches a row's three child views, stored in the row's tag.
         */
        private class ViewHolder {
            TextView titleView;
            ImageView iconLeftView;
            ImageView iconRightView;
        }
        
    }
    
    /**
     * One drawer row: its title, an icon resource that can change, and whether its help icon
     * shows.
     */
    public class DrawerItem {
        
        int iconRes;
        String title;
        /**
         * Boxed Boolean, unboxed by the visibility checks in getView.
         */
        Boolean helpVisible;
        
        
        public DrawerItem(String title, int iconRes, Boolean helpVisible) {
            
            this.title = title;
            this.iconRes = iconRes;
            this.helpVisible = helpVisible;
            
        }
        
        public String getTitle() {
            return title;
        }
        
        
        public int getIconRes() {
            return iconRes;
        }
        
        /**
         * Lets markCompletedDrawerIcons switch drawables. getView shows the new one after
         * notifyDataSetChanged.
         */
        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }
        
        public Boolean isHelpVisible() {
            return helpVisible;
        }
        
    }
    
    /**
     * Async task that creates a new session in the background
     */
    class SessionTask extends AsyncTask<Integer, Integer, Integer> {
        
        /**
         * The session object passed in by prepareNewSession, which is NLV.database at that moment.
         */
        PracticeSession2 session;
        
        
        SessionTask(PracticeSession2 mainSession) {
            session = mainSession;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Integer doInBackground(Integer... parameters) {
            // Runs off the UI thread; prepareNewSession passes no parameters.
            return prepareSessionWords(parameters);
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread and only forwards to the superclass implementation.
            reportProgress(progress);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread once the background work has returned.
            onSessionPrepared(result);
        }
        
        /**
         * Do the SQL work and collect words into a session.
         *
         * @return Integer
         */
        protected Integer prepareSessionWords(Integer... parameters) {
            Log.d("NLV", "NLVDrawer_ActivityGeneric > After checking upgrade, preparing the word ID's for this session in the background.");
            // Creates the session record, then prepares new ids with 100 as the argument. The
            // returned 1 reaches onSessionPrepared, which does not read it.
            session.createSession();
            session.prepareAnyNewIds(100);
            return 1;
        }
        
        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }// ENDOF onProgressUpdate()
        
        /**
         * Rebuilds the main screen once the session is prepared.
         */
        protected void onSessionPrepared(Integer result) {
            super.onPostExecute(result);
            Log.d("NLV", "NLVDrawer_ActivityGeneric > Post Execute task");
            // A cancelled task skips rebuilding. Otherwise constructMainScreen reads the newly
            // created session and navigates to its first stage.
            if (!isCancelled()) {
                NLVDrawer_ActivityGeneric.this.constructMainScreen();
            }
        }// ENDOF onSessionPrepared()
        
    }// ENDOF class SessionTask()
    
    /**
     * Main screen content: a message and a button leading to the next stage.
     */
    public static class FragmentContentGenericMain extends Fragment {
        
        private View rootView;
        private Button nextButton;
        /**
         * Arguments from navigateToScreen. They are changed in place and passed on as the extras
         * of the launch intent.
         */
        private Bundle screenArgs = null;
        /**
         * Stays null for screens without a next activity; the button then only disables itself.
         */
        private Intent launchIntent = null;
        
        public FragmentContentGenericMain(){
            // Every time an instance is created, NLV's database is initialized.
            NLV.initDatabase();
        };
        
        private void bindScreenContent() {
            screenArgs = getArguments();
            
            Screen screenDisplayed;
            // Without arguments the review screen is assumed.
            if(screenArgs==null){
                screenDisplayed = Screen.SCR_REVIEW;
            }
            else {
                screenDisplayed = (Screen) getArguments().get("screenType");
            }
            
            String nextMessage = "";
            String nextButtonText = "BUTTON";
            String nextButtonHint = "Hint goes here";
            
            Log.d("NLV", "NLVDrawer_ActivityGeneric > setScreenIntentAndBundle " + screenDisplayed);
            // Cases are Screen ordinals
            switch (screenDisplayed.ordinal()) {
                // Ordinals 11, 13 and 16 keep the placeholder button texts and an empty message,
                // and set no launch intent.
                case 11:
                case 13:
                case 16:
                    break;
                // Ordinal 12 leads to the install wizard, flagged as a first install.
                case 12:
                    nextMessage = getResources().getString(R.string.mainFirstWelcome);
                    nextButtonText =  getResources().getString(R.string.btn11a);
                    nextButtonHint = getResources().getString(R.string.btn11b);
                    launchIntent = new Intent(getActivity(), NLV_SettingsInstallWizard.class);
                    screenArgs.putBoolean("wizard_first_install", true);
                    break;
                case 0: // Review
                    // The review text comes from strScreenInfo set by constructMainScreen. The
                    // screen type is switched to the practice review for the practice activity.
                    nextMessage = screenArgs.getString("strScreenInfo");
                    nextButtonText = getResources().getString(R.string.btn01a);
                    nextButtonHint = getResources().getString(R.string.btn01b);
                    screenArgs.putSerializable("screenType", Screen.SCR_PRACTICE_REVIEW);
                    launchIntent = new Intent(getActivity(), NLVDrawer_Practice.class);
                    break;
                case 1: // LearnMissed
                    nextMessage = getResources().getString(R.string.mainW11)
                            + getResources().getString(R.string.practiceS01);
                    nextButtonText = getResources().getString(R.string.btn14a);
                    nextButtonHint = getResources().getString(R.string.btn14b);
                    screenArgs.putSerializable("screenType", Screen.SCR_LEARNACTIVITY_MISSED);
                    screenArgs.putString("test", "test");
                    launchIntent = new Intent(getActivity(), NLVDrawer_Practice.class);
                    break;
                case 2: // LearnNew
                    nextMessage = getResources().getString(R.string.mainW12)
                            + getResources().getString(R.string.practiceS02);
                    nextButtonText = getResources().getString(R.string.btn12a);
                    nextButtonHint = getResources().getString(R.string.btn12b);
                    launchIntent = new Intent(getActivity(), NLVDrawer_Practice.class);
                    screenArgs.putSerializable("screenType", Screen.SCR_LEARNACTIVITY_NEW);
                    break;
                case 3: // Recap
                    nextButtonText = getResources().getString(R.string.btn19a);
                    nextButtonHint = getResources().getString(R.string.btn19b);
                    String oneDayWarning = getResources().getString(R.string.mainW13);
                    int minutesSpan;
                    // With no database loaded, the time since the last session counts as 0
                    // minutes.
                    if (NLV.database == null)
                        minutesSpan = 0;
                    else
                        minutesSpan = NLV.database.getMinutesSinceLastSession();
                    // The time left is reminderHours minus the whole hours since the last session,
                    // and at one hour or less it is shown in minutes. For example, with
                    // reminderHours 24, 1400 minutes gives 23 hours, a difference of 1, and so
                    // 1440 - 1400 = 40 minutes. 600 minutes gives 10 hours, shown as 14 hours.
                    int hoursDiff = minutesSpan / 60;
                    if (NLV.reminderHours - hoursDiff <= 1) { // show the remaining time in minutes
                        nextMessage = oneDayWarning + (NLV.reminderHours * 60 - minutesSpan) + getResources().getString(R.string.mainW14minutes);
                    } else
                        nextMessage = oneDayWarning + (NLV.reminderHours - hoursDiff) + getResources().getString(R.string.mainW15hours);
                    screenArgs.putSerializable("screenType", Screen.SCR_RECAP);
                    launchIntent = new Intent(getActivity(), NLVDrawer_Practice.class);
                    break;
                default:
                    // Any other screen shows strScreenInfo when arguments exist, with no launch
                    // target.
                    nextMessage = screenArgs == null ? "" : screenArgs.getString("strScreenInfo");
                    nextButtonText = "BUTTON";
                    break;
        
            }// ENDOF switch (navigationDrawerDisplayedScreen)
            // Bind the nextButton and the text
            nextButton = (Button) rootView.findViewById(R.id.buttonMainNext);
            nextButton.setText(nextButtonText);
            nextButton.setHint(nextButtonHint);
            
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("NLV", "NLVDrawer_ActivityGeneric > Generic button in the Drawer screen clicked");
                    // Disabling the button
                    nextButton.setEnabled(false);
                    
                    // The button stays disabled after a tap, so a second tap cannot launch twice.
                    // With no launch intent it simply stays disabled.
                    if (launchIntent != null) {
                        // screenArgs becomes the intent's extras, and CLEAR_TOP clears any
                        // activities above an existing instance of the target.
                        launchIntent.putExtras(screenArgs);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchIntent);
                    }
                }
            });
            TextView mainTextView = (TextView) rootView.findViewById(R.id.textViewMain);
            mainTextView.setText(nextMessage);
        }
    
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the main layout and get the "Next" button
            rootView = inflater.inflate(R.layout.activity_nlv_main, container, false);
            
            // Content is bound only after rootView is inflated, because every view lookup in
            // bindScreenContent goes through it.
            bindScreenContent();
            
            return rootView;
        }
        
        
    }
    
    /**
     * Loading screen that displays simply Loading...
     */
    public static class FragmentLoading extends Fragment {
        
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            // Inflate the loading layout
            return inflater.inflate(R.layout.activity_nlv_loading, container, false);
        }
    }// ENDOF FragmentLoading()
    
    
}// ENDOF class NLVDrawer_ActivityGeneric()
