/*
 * Hosts a four-tab screen for editing one flashcard. onCreate takes a card id and search text from
 * saved state, from intent extras or from defaults, loads the card from the dictionary table by id
 * or by foreign text, and then builds the tab pager. Edits reported through onEditFinished raise
 * changeCount and refresh the first tab. The menu, the back button and the unsaved changes dialog
 * use that count to save, ask or leave, and they set exitMessage, which onDestroy shows as a
 * toast. Suggestion intents reload the card in handleIntent and refresh the tabs through the page
 * references the adapter records.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.SlidingTabLayout;
import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

public class NLVDrawer_EditFC extends NLVDrawer_ActivityGeneric
        implements FragmentEditFC.OnFlashcardEditListener, FragmentFlashcardEditSave.FlashcardEditListener {

    //    ========================    VARIABLES    ========================
    Flashcard flashcard;
    /**
     * Created in onDrawerReady; its page fields stay null until the pager instantiates that
     * position, so setFragmentTexts checks each one before use.
     */
    FlashcardTabsAdapter adapter;
    /**
     * Edits reported since the last reset; a nonzero value makes back press open the unsaved
     * changes dialog and picks the exit message in finishEditing. It survives rotation through the
     * saved instance state.
     */
    private int changeCount = 0;
    /**
     * Toast text shown by onDestroy, where an empty string means no toast; onCreate starts it at
     * fcEdit01a, so an exit that neither sets nor clears it shows that text.
     */
    private String exitMessage = "";
    /**
     * Foreign text used for the text lookup and prefilled into the search view; saved under
     * strSearch.
     */
    private String  searchText; //var strSearch
    //  ========================    activity FUNCTIONS ==================

    /**
     * Activity lifecycle callback
     * Restore data after screen rotation
     * and specify the layout of the activity (specified by the XML file to inflate)
     *
     * @param savedInstanceState activity saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NLV", "NLVDrawer_EditFC > Activity is on onCreate()");
        super.onCreate(savedInstanceState);
        onNavigationCreate(Screen.SCR_PRACTICE_EDIT_FLASHCARD, savedInstanceState);
        Bundle extras = getIntent().getExtras();
        exitMessage = getResources().getString(R.string.fcEdit01a);
        long fcId;

        // Saved state wins over extras, so after a rotation with two counted edits changeCount is
        // restored as 2 and the same card id is reused.
        if (savedInstanceState != null) {
            changeCount = savedInstanceState.getInt("changes2save");
            fcId = savedInstanceState.getLong("fc_dbId");
            searchText = savedInstanceState.getString("strSearch");
        } else if (extras != null) {
            changeCount = 0;
            fcId = extras.getLong("session_editCardID");
            searchText = extras.getString("session_editCardForeignText");
        } else {
            changeCount = 0;
            fcId = 0;
            searchText = "";
        }
        // The id lookup runs only when extras exist and the id is nonzero; in every other case,
        // including a restored id with no extras, the card is looked up by searchText instead.
        if ((extras != null) && (fcId != 0)) {
            // onDrawerReady must follow the load, because getItem and instantiateItem read
            // flashcard fields.
            flashcard = loadFlashcardById(fcId);
            //      inflate the tabs
            onDrawerReady();
        } else {
            flashcard = loadFlashcardByText(searchText);
            //      inflate the tabs
            onDrawerReady();
        }
    }

    /**
     * Activity lifecycle callback
     * Called when the activity comes to the foreground after a distraction (like an incoming call)
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("NLV", "NLVDrawer_EditFC > In the onResume() event. getAction=" + getIntent().getAction());
//        a separate handleIntent to deal with any incoming search and start its function
        handleIntent(getIntent());
    }

    /**
     * Activity lifecycle callback. It is not guaranteed to be called
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "NLVDrawer_EditFC > Activity is in the onDestroy() event. ");
        // onSaveInstanceState, onBackPressed, prepareSave and the discard button clear the
        // message, so those exits show no toast.
        if (!exitMessage.equals("")) {
            Toast.makeText(NLV.getAppContext(), exitMessage, Toast.LENGTH_LONG).show();
        }
        resetSearchView();
    }

    //    ========================    FUNCTIONS ====================
    private Flashcard loadFlashcardById(long id) {
        Log.v("NLV", "NLVDrawer_EditFC > loadFC for ID:" + id);
        Cursor dataCursor = null;
        SQLiteDatabase db = null;
        Flashcard card = new Flashcard(getBaseContext());

        try {
            db = DatabaseManager.getInstance().openDatabase();
            dataCursor = db.query("dictionary",
                    null, "_id=?",
                    new String[]{Long.toString(id)}, null, null, null, null);
            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    card.loadFromCursor(dataCursor);
                    card.cardType = 16;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // The cursor and the database are closed in finally, so every openDatabase call here
            // is matched by a close, also when the query throws.
            if (dataCursor != null) dataCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return card;
    }

    /**
     * Loads only the first row whose foreignTXT matches. When the query returns more than one row
     * cardType becomes 17, which showSearchSuggestions checks to open the search view once; for
     * example two rows with the same text give a count of 2, so 17.
     */
    private Flashcard loadFlashcardByText(String text) {
//        it only uses foreignTXT field to search
        Log.v("NLV", "NLVDrawer_EditFC > loadFC for TEXT:" + text);
        Cursor dataCursor = null;
        SQLiteDatabase db = null;
        Flashcard card = new Flashcard(getBaseContext());
        try {
            db = DatabaseManager.getInstance().openDatabase();
            dataCursor = db.query("dictionary",
                    null, "foreignTXT=?",
                    new String[]{text}, null, null, null, null);
            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    card.loadFromCursor(dataCursor);
                    if (dataCursor.getCount() > 1) {
                        card.cardType = 17;
                    } else {
                        card.cardType = 16;
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            if (dataCursor != null) dataCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return card;
    }

    /**
     * Populate all of the fragments with their content
     *
     * @param refreshAll Boolean, whether to refresh the edit and lexicon fragments too
     */
    private void setFragmentTexts(Boolean refreshAll) {
        Log.d("NLV", "NLVDrawer_EditFC > setFragmentTexts for "
                + (flashcard != null ? flashcard.foreignText : null));
        // A null card is reported and no tab is touched.
        if (flashcard == null) {
            Log.e("NLV", "NLV_ERROR : NLVDrawer_EditFC > onCallbackEditFC error");
            final Exception e = new Exception("NLV_ERROR : Null value after screen rotation.");
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } else {
            // The first tab always gets the card, but the edit and lexicon tabs only when
            // refreshAll is true; onEditFinished passes false, so the edit tab keeps what the user
            // just entered.
            if (adapter.pageFlashcard != null) {
                adapter.pageFlashcard.showCard(flashcard);
            }
            if ((refreshAll) && (adapter.pageEditFC != null)) {
                adapter.pageEditFC.setEditableLines(flashcard);
            }
            if ((refreshAll) && (adapter.pageLexiconWeb != null)) {
                // The web lexicon gets mode 2 and the alternative one mode 1, the same modes
                // getItem passes to createArguments for positions 2 and 3.
                Lexicon lex = new Lexicon(flashcard, 2);
                adapter.pageLexiconWeb.setLexiconState(lex);
            }
            if ((refreshAll) && (adapter.pageLexiconAlt != null)) {
                Lexicon lex = new Lexicon(flashcard, 1);
                adapter.pageLexiconAlt.setLexiconState(lex);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("NLV", "NLVDrawer_EditFC > onNewIntent getAction=" + intent.getAction());
        super.onNewIntent(intent);
        // The new intent is passed on directly; handleIntent then replaces the stored intent, so
        // the following onResume finds DO_NOTHING.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Log.d("NLV", "NLVDrawer_EditFC > handleIntent");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Log.d("NLV", "NLVDrawer_EditFC > handleIntent DO SEARCH : " + intent.getStringExtra(SearchManager.QUERY));
            // A submitted search only shows the fcEdit14 toast; no lookup runs here.
            Toast.makeText(this, getResources().getString(R.string.fcEdit14), Toast.LENGTH_SHORT).show();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri u = intent.getData();
            Log.d("NLV", "NLVDrawer_EditFC > handleIntent SUGGESTION :" + u);
            // The data path is split on slashes: element 0 becomes searchText and element 1 is
            // parsed as the card id, so a path that yields fewer than two elements or a
            // non-numeric id throws here.
            String urlParts[] = u.getPath().split("/");
            searchView.clearFocus();
            searchText = urlParts[0];
            flashcard = loadFlashcardById(Long.parseLong(urlParts[1]));
            // Passing true refreshes the edit and lexicon tabs as well, since the whole card
            // changed.
            setFragmentTexts(true);
        } else if ("DO_NOTHING".equals(intent.getAction())) {
            // nothing to do
        }
//        remove the intent so all the actions are done only once.
        NLV.defaultEnabled = true;
        // NLV.defaultEnabled is set back to true here after showSearchSuggestions may have cleared
        // it.
        Intent cancel = new Intent();
        cancel.setAction("DO_NOTHING");
        setIntent(cancel);
    }

    //    ========================    MENU FUNCTIONS ====================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in the field so updateLanguageTitle can later pass it to showSearchSuggestions.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_nlv_editfc, menu);
        // setupSearchView assigns searchView, which showSearchSuggestions needs two lines later.
        setupSearchView(menu);
        updateLanguageTitle();
        showSearchSuggestions(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("NLV", "NLVDrawer_EditFC > onOptionsItemSelected item:" + item);
        // The drawer toggle is checked first, so the home button opens the drawer instead of
        // reaching the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_language:
                // updateLanguageTitle also reruns showSearchSuggestions.
                NLV.toggleSearchViewForeign();
                NLV.defaultEnabled = true;
                updateLanguageTitle();
                break;
            case R.id.menuCancel:
                // Cancel passes cancelled as true, so the exit message depends only on whether any
                // change was counted.
                finishEditing(true, false);
                break;
            // The first tab saves and reports the card before the screen closes with cancelled set to
            // false.
            case R.id.menuSave:
                adapter.pageFlashcard.saveFlashcard();
                adapter.pageFlashcard.reportChangesOnline();
                finishEditing(false, false);
                break;
            case R.id.menuDebug01:
                // Initializes ACRA and sends a test report whatever the statistics flags are.
                ACRA.init(this.getApplication());
                final Exception e = new Exception("NLV_ERROR : Debug error");
                ACRA.getErrorReporter().handleException(e);
                Toast.makeText(this, getResources().getString(R.string.reportBugFeedback), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        // Returns false even for items handled above.
        return false;
    }

    /**
     * Override navigation's callback to implement additional logic
     */
    @Override
    public void onBackPressed() {
        Log.d("NLV", "NLVDrawer_EditFC > Pressed Back Button. CONF_changes2save=" + changeCount);
        // Any counted change opens the dialog; otherwise the toast is cleared and the main screen
        // is opened instead of the default back action.
        if (changeCount > 0) {
            showSessionErrorDialog();
        } else {
            exitMessage = "";
            navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clearing the message keeps a destroy that follows saved state, such as on rotation, from
        // showing a toast.
        exitMessage = "";
        outState.putInt("changes2save", changeCount);
        // Reads flashcard.cardId, so flashcard must be non-null here; onCreate reads these keys
        // back.
        outState.putLong("fc_dbId", flashcard.cardId);
        outState.putString("strSearch", searchText);
        super.onSaveInstanceState(outState);
    }

    /**
     * The negative button discards and finishes with no toast; the positive button saves through
     * the first tab, reports the changes and finishes.
     */
    private void showSessionErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fcEdit04a);
        builder.setMessage(R.string.fcEdit04b);
        builder.setNegativeButton(R.string.fcEdit04c, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //User cancelled the dialog
                dialog.cancel();
                exitMessage = "";
                finish();
            }
        });
        builder.setPositiveButton(R.string.fcEdit04d, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //  SAVE FLASHCARD IN ALL CASES
                adapter.pageFlashcard.saveFlashcard();
                exitMessage = getResources().getString(R.string.fcEdit02);
                changeCount = 1;
                adapter.pageFlashcard.reportChangesOnline();

                // After this check the exit toast is fcEdit03, the same text finishEditing uses
                // after a save with changes.
                if (exitMessage.equals(getResources().getString(R.string.fcEdit02))) {
                    exitMessage = getResources().getString(R.string.fcEdit03);
                }
                dialog.cancel();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //  ========================   ActivityExtension CALLBACKS  ====================
    @Override
    //setActionBarSearchTitleAndHint
    public void updateLanguageTitle() {
        Log.v("NLV", "NLVDrawer_EditFC > setActionBarSearchTitleAndHint >");
        // The stored menu is used, so this needs onCreateOptionsMenu to have run.
        super.updateLanguageTitle();
        showSearchSuggestions(menu);
    }

    @Override
    //setSearchViewVariables
    public void setupSearchView(Menu menu) {
// gets the reference to the application manager that provides search info
        Log.v("NLV", "NLVDrawer_EditFC > setSearchViewVariables >");
        this.menu = menu;
        // The searchable info is built for this activity's component, so searches and suggestions
        // from the view are aimed at this activity.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = this.menu.findItem(R.id.action_search);
        if (searchItem != null) {
            ComponentName componentName = new ComponentName(this, NLVDrawer_EditFC.class);

            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if (searchView != null) {
                //call the manager to have the search info
                searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
                searchView.setIconifiedByDefault(true);  //keep the widget iconified until it is opened
                searchView.setQueryHint(getResources().getString(R.string.searchHint));
                // Prefills the current text without submitting it.
                searchView.setQuery(searchText, false);

                // replace the default search icon
                int searchButtonId = getResources().getIdentifier("android:id/search_button", null, null);
                ImageView searchViewIcon = (ImageView) searchView.findViewById(searchButtonId);
                searchViewIcon.setImageResource(R.drawable.ic_search_black_24dp);
                searchView.clearFocus();    //prevent automatic popup of keyboard despite setIconifiedByDefault(true)

                // setting onQueryTextListener for the SearchView
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // on submit
                        Log.v("NLV", "NLVDrawer_EditFC > onQueryTextSubmit '" + query + "'");
                        // Returning true marks the submit as handled, so the SearchView does not
                        // start a search itself.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // on text change
                        Log.v("NLV", "NLVDrawer_EditFC > onQueryTextChange '" + newText + "'");
                        // Returning false leaves the default handling, such as suggestions, in
                        // place.
                        return false;
                    }
                });

                // collapse the search item when the search view loses focus
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean isHasFocus) {
                        if (!isHasFocus) //focus lost, close the search
                        {
                            searchItem.collapseActionView();
                        }
                    }
                });
            }
        }
    }

    private void showSearchSuggestions(Menu menu) {
        Log.v("NLV", "NLVDrawer_EditFC > showSearchSuggestions CONF_strSearch=" + searchText);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        // Runs only for a card that matched several rows by text (cardType 17) and resets it to
        // 16, so later menu rebuilds or language changes do not repeat it.
        if ((searchView != null) && (flashcard.cardType == 17)) {
            flashcard.cardType = 16;
            // When the editFCchecksPOS preference is on (off by default), the search text is
            // submitted, the search view is expanded and focused, and a two-part toast is shown;
            // otherwise only the first part is shown. NLV.defaultEnabled stays false until
            // handleIntent or a language toggle sets it back.
            if (sharedPreferences.getBoolean("editFCchecksPOS", false)) {
                NLV.defaultEnabled = false;
                searchView.setQuery(searchText, true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                searchView.requestFocus();
                menu.findItem(R.id.action_search).expandActionView();
                Toast.makeText(this, getResources().getString(R.string.MyWordS03a) + " " +
                        getResources().getString(R.string.MyWordS03b), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.MyWordS03a, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callback from the Edit EditFC fragment after the flashcard was changed
     *
     * @param card the edited flashcard
     */
    @Override
    public void onEditFinished(Flashcard card) {
        Log.d("NLV", "NLVDrawer_EditFC > Callback onCallbackEditFC. CONF_changes2save:" + changeCount);
        // Each callback counts one edit; after two, back press opens the dialog and a cancel gives
        // fcEdit01b.
        changeCount++;
        this.flashcard = card;
        // Only the first tab is refreshed, with the card the edit tab returned.
        setFragmentTexts(false);
    }

    /**
     * Finish editing and close the screen, or ask about unsaved changes
     *
     * @param cancelled true when called from a cancel button or menu item, false after saving
     * @param errors true to show the unsaved changes dialog instead of finishing
     */
    @Override
    public void finishEditing(boolean cancelled, boolean errors) {
        Log.d("NLV", "NLVDrawer_EditFC > onCallbackFinishEdit");
        // With errors false the four outcomes are: cancelled with 0 changes gives no toast,
        // cancelled with changes gives fcEdit01b, saved with 0 changes gives fcEdit01c, and saved
        // with changes gives fcEdit03. With errors true the dialog decides instead.
        if (errors) {
            showSessionErrorDialog();
        } else {
            if (cancelled) {
                // The message on exit depends on both the cancelled flag and whether any change was
                // counted.
                if (changeCount == 0) {
                    exitMessage = "";   // save when nothing was changed
                } else {
                    exitMessage = getResources().getString(R.string.fcEdit01b); //message on activity exit
                }
            } else {
                if (changeCount == 0) {
                    exitMessage = getResources().getString(R.string.fcEdit01c);
                } else {
                    exitMessage = getResources().getString(R.string.fcEdit03); //message on activity exit
                }
            }
            finish();
        }
    }

    /*
*  Reset the change counter (that otherwise prompts the unsaved changes dialog)
*/
    @Override
    public void prepareSave() {
        Log.v("NLV", "NLVDrawer_EditFC > onCallbackResetCounter");
        // After this reset, back press leaves without the dialog and finishEditing picks the
        // zero-change messages.
        changeCount = 0;
        exitMessage = "";
    }

    @Override
    public void onDrawerReady() {
        Log.d("NLV", "NLVDrawer_EditFC > navigationDrawerInflateScreenContent");
        // The tab layout is inflated without a parent and then added to the frame2inflate
        // container.
        final View frame2inflate = LayoutInflater
                .from(NLV.getAppContext())
                .inflate(R.layout.common_slidingtabs, null);
        ((ViewGroup) findViewById(R.id.frame2inflate)).addView(frame2inflate);

        //Initialize the ViewPager and set an adapter
        adapter = new FlashcardTabsAdapter
                (getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        // With four pages, a limit of 3 keeps every page alive from any position, so the adapter's
        // page references stay attached.
        pager.setOffscreenPageLimit(3);
//        switch to the edit tab without animation
        pager.setCurrentItem(1, false);

        //Bind the tabs to the ViewPager
        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setViewPager(pager);
    }

    @Override
    public void onNavigationReady() {
        // not used
    }

    //    ========================   tabs adapter  ====================
    public class FlashcardTabsAdapter extends FragmentPagerAdapter {
        /**
         * Set in instantiateItem and read by the activity to push card data into each tab.
         */
        public FragmentFlashcardEditSave pageFlashcard;
        public FragmentEditFC pageEditFC;
        public FragmentLexiconWebs pageLexiconWeb;
        public FragmentLexiconWebs pageLexiconAlt;

        public FlashcardTabsAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.v("NLV", "NLVDrawer_EditFC > instantiateItem #" + position
                    + " fc:" + flashcard.cardId + ">" + flashcard.foreignText);
            // The superclass returns a fragment already held by the FragmentManager, for example
            // after recreation, or creates one through getItem, so references are captured here to
            // cover both cases. Positions 0 and 1 keep their first reference, while 2 and 3 are
            // replaced on every call.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            //save the appropriate reference depending on position
            if ((position == 0) && (pageFlashcard == null)) {
                pageFlashcard = (FragmentFlashcardEditSave) fragment;
            } else if ((position == 1) && (pageEditFC == null)) {
                pageEditFC = (FragmentEditFC) fragment;
            } else if (position == 2) {
                pageLexiconWeb = (FragmentLexiconWebs) fragment;
            } else if (position == 3) {
                pageLexiconAlt = (FragmentLexiconWebs) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists yet for the position, and reads the current
            // flashcard at that moment.
            Log.d("NLV", "NLVDrawer_EditFC >  getItem #" + position);
            switch (position) {
                case 0:
                    return (FragmentFlashcardEditSave.newInstance(flashcard));
                case 1:
                    return (FragmentEditFC.newInstance(flashcard));
                case 2:
                    FragmentLexiconWebs fragment2 = new FragmentLexiconWebs();
                    fragment2.setArguments(
                            Lexicon.createArguments(flashcard.foreignText,
                                    flashcard.posCode, 2));
                    return fragment2;
                // Serves position 3, the last of the four counted by getCount.
                default:
                    FragmentLexiconWebs fragment3 = new FragmentLexiconWebs();
                    fragment3.setArguments(
                            Lexicon.createArguments(flashcard.foreignText,
                                    flashcard.posCode, 1));
                    return fragment3;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return NLV.getAppContext().getResources().getString(R.string.fcEditT00);
                case 1:
                    return NLV.getAppContext().getResources().getString(R.string.fcEditT01);
                case 2:
                    return NLV.getAppContext().getResources().getString(R.string.fcEditT02);
                case 3:
                    return NLV.getAppContext().getResources().getString(R.string.fcEditT04);
                default:
                    // Reached only for positions outside the four counted by getCount.
                    return NLV.getAppContext().getResources().getString(R.string.dummyString);
            }
        }
    }


}
