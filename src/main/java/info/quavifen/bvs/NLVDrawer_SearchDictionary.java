package info.quavifen.bvs;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

/**
 * Search and Dictionary Screen
 */
public class NLVDrawer_SearchDictionary extends NLVDrawer_ActivityGeneric implements FragmentFlashcardVocabulary.FlashcardSelectedListener, FragmentPractice.OnPracticeListener, FragmentPracticeVocabulary.PracticeVocabularyListener {
    // tag Strings to manage Fragments
    public static String listFragmentTag = "fragmentV:list";
    /**
     * Tags must stay stable across recreation, since restoreNavigationState looks the fragments up
     * again by these strings.
     */
    public static String flashcardFragmentTag = "fragmentV:flashcard";
    public static String lexiconFragmentTag = "fragmentV:tns";

    // custom fragments declared as Global
    private FragmentFlashcardVocabulary fragmentFlashcard;
    private FragmentPracticeVocabulary fragmentPractice;
    private FragmentLexiconSwipe fragmentLexicon;

    /*
     * Shows the 3-pane navigation Lexicon, re-adding if eventually destroyed.
     */
    private void replaceFragmentLexicon(){
        Log.v("NLV", "NLVDrawer_Search > replaceFragmentLexicon");

        //
        // 1. ADD DETAIL LEXICON FRAGMENT
        //
        if (findViewById(R.id.content_frame_ts) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentLexicon = new FragmentLexiconSwipe();
            fragmentManager.beginTransaction().replace(R.id.content_frame_ts, fragmentLexicon, lexiconFragmentTag).commit();
        }
    }


    /**
     * Display the search Results (or dictionary items) in a scrollable Fragment.
     */
    private void setFragmentsOnScreen(final String strSearch, int dbID) {
        Log.d("NLV", "NLVDrawer_Search > setFragmentsOnScreen strSearch:" + strSearch + " dbID=" +  dbID);

        FloatingActionButton fabPlay = (FloatingActionButton) findViewById(R.id.fab);
        if (fabPlay != null) {
            fabPlay.setVisibility(View.VISIBLE);
        }
        // Reuses the existing list fragment only when it and the flashcard fragment both exist and
        // isVisible() holds; otherwise both are rebuilt together.
        if ((fragmentPractice != null) && fragmentPractice.isVisible() && (fragmentFlashcard != null)) {
            Log.v("NLV", "NLVDrawer_Search > Reusing fragmentListVocabulary");
            // A nonzero dbID comes from a suggestion and scrolls to that card; zero means a plain
            // text search with no card to target.
            if (dbID != 0) {
                fragmentPractice.setSearchText(strSearch);
                fragmentPractice.searchFromDbId(dbID);
            } else {
                fragmentPractice.setSearchText(strSearch);
                fragmentPractice.searchFromText();
            }
        } else {
            //
            // 1. ADD MAIN FRAGMENT HERE FIRST
            //
            Bundle arguments = getIntent().getExtras(); // check for arguments in bundles {"searchText","searchDbId"}
            // getExtras() returns null when the launching intent carried no extras, so an empty
            // bundle is made to hold the search arguments.
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putString("searchText", strSearch);
            arguments.putInt("searchDbId", dbID);

            fragmentPractice = new FragmentPracticeVocabulary(); // created in tandem with the flashcard fragment
            fragmentFlashcard = new FragmentFlashcardVocabulary();

            fragmentPractice.setArguments(arguments);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Each replace is committed separately onto the back stack, so Back undoes the list
            // and the flashcard panes one step at a time.
            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.content_frame_flashcard, fragmentFlashcard, flashcardFragmentTag).commit();
            fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragmentPractice, listFragmentTag).commit();
            //
            // 2. ADD DETAIL LEXICON FRAGMENT
            //
            replaceFragmentLexicon();
        }
    }


    /*
     * Add a new Flashcard in database for given query.
     */
    private void createNewFlashcard(String strQuery){
        Log.v("NLV", "NLVDrawer_Search > createNewFlashcard " + strQuery);

        try {
            // The database is opened through the shared manager, and the finally block always
            // closes it, even when the insert throws.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("foreignTXT", strQuery); // word in foreign language
            values.put("nativePrimaryTXT", ""); // word in user's native tongue
            values.putNull("nativeOtherTXT"); // alt. native tongue translation
            values.put("partOfSpeech", "TBC"); // part of speech
            values.put("pronunciationTXT", ""); // pronunciation
            values.put("frequency", 10000);
            values.put("fcLevel", 10);
            values.put("wordEnabled", 1);
            values.put("editedByUser", 1);
            // All three proficiency scores start at the same negative value for a word the user
            // created.
            values.put("proficiencyN2F", -30);
            values.put("proficiencyF2N", -30);
            values.put("proficiencyA2N", -30);
            // The preset id is tried first; if that row already exists, CONFLICT_IGNORE makes the
            // insert return -1 instead of throwing.
            values.put("_id", NLV.NEW_FLASHCARD_ID);

            // attempt inserting with the preset ID, ignoring a conflict
            long insertID = db.insertWithOnConflict(
                    "dictionary", // table
                    null, // nullColumnHack
                    values, // ContentValues
                    SQLiteDatabase.CONFLICT_IGNORE); // conflict resolution

            // check for insert error
            if (insertID == -1 || insertID == 0) { // Insert failed (Primary Key)
                // Without the preset id, SQLite assigns the next rowid, so the second insert
                // cannot clash on the primary key.
                values.remove("_id");
                insertID = db.insert("dictionary", null, values); // let the database assign the id
            }

            // finally do edit
            editFlashcardById(insertID);

        } catch (Exception e) {
            e.printStackTrace();
            // Errors are reported only when both flags allow it; otherwise the stack trace is the
            // only trace.
            if(PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e); // report relevant log
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Set the Action Bar Title and Hint depending on current active Language pair
     */
    @Override
    public void updateLanguageTitle() {
        Log.v("NLV", "NLVDrawer_Search > setActionBarSearchTitleAndHint");

        MenuItem languageItem = menu.findItem(R.id.action_language);
        if (languageItem != null) {
            languageItem.setTitle(NLV.languageDirection(NLV.searchViewForeign).toUpperCase());
        }

        final MenuItem searchMenu = menu.findItem(R.id.action_search);
        // set instruction hint on top bar
        boolean foreignEnabled = NLV.searchViewForeign;
        int iLang;
        // The hint index depends on the search direction: a foreign search shows the hint at the
        // "en" position, otherwise the "cs" position.
        if (foreignEnabled) {
            iLang = NLV.indexOfLanguage("en");
        } else {
            iLang = NLV.indexOfLanguage("cs");
        }
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu); // use V4 compat library
        if (searchView != null) {
            // set hint according to language
            String[] arrayHints = getResources().getStringArray(R.array.dictionaryHint);
            // The dictionaryHint array must have an entry at every index indexOfLanguage can
            // return, or this throws.
            searchView.setQueryHint(arrayHints[iLang]);
            searchView.clearFocus(); // otherwise the focus remains on the search view

            // listener for searching
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) { // user DID press the SEARCH button (enter)
                    Log.v("NLV", "NLVDrawer_Search > onQueryTextSubmit '" + query + "'");
                    // fragmentPractice is dereferenced without a null check, so this listener
                    // assumes setFragmentsOnScreen has already run.
                    fragmentPractice.setSearchText(query); // set the search text now

                    // return true to avoid that the search intent is handled by the widget
                    fragmentPractice.showMoreExpanded = false;
                    fragmentPractice.searchFromText();
                    searchView.clearFocus();
                    // Collapsing and iconifying after submit closes the search widget, leaving the
                    // results visible.
                    searchMenu.collapseActionView();
                    searchView.onActionViewCollapsed();
                    searchView.setIconified(true);
                    return true;

                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.v("NLV", "NLVDrawer_Search > onQueryTextChange '" + newText + "'");
                    // Each keystroke refreshes the lexicon immediately. Returning false lets the
                    // widget carry on with its default handling.
                    fragmentPractice.setSearchText(newText); // set the search text now
                    return false; // return false to indicate that it has NOT been handled by the application
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus collapses the action view, so an abandoned search does not stay
                    // open.
                    if (!hasFocus) {
                        searchMenu.collapseActionView();
                    }
                }
            });
        }
    }

    /*
     * Implement FAB to play displayed pronunciation.
     */
    @Override
    public void onNavigationReady() {
        Log.v("NLV", "NLVDrawer_Search > navigationDrawerSetScreenEvents");

        FloatingActionButton fabPlay = (FloatingActionButton) findViewById(R.id.fab);
        if (fabPlay != null) {
            fabPlay.setVisibility(View.VISIBLE);
            fabPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v("NLV", "NLVDrawer_Search > fcPlayDisplayedPronunciation");
                    // The click uses whichever practice fragment is current when the button is
                    // pressed, not the one present when the listener was set.
                    fragmentPractice.playCurrentSound();
                }
            });
        } else {
            Log.e("NLV", "NLVDrawer_Search > FAB is NULL");
        }
    }



    /**
    * Sync fragments after orientation changes.
    */
    @Override
    public void restoreNavigationState(Bundle savedInstanceState) {
        super.restoreNavigationState(savedInstanceState);
        Log.d("NLV", "NLVDrawer_Search > navigationDrawerRestoreInstanceState (ie. orientation change)" + savedInstanceState);

        //
        // 1. RE-SYNC THE FRAGMENTS AFTER AN ORIENTATION CHANGE
        //
        fragmentPractice = (FragmentPracticeVocabulary) getSupportFragmentManager().findFragmentByTag(listFragmentTag);
        fragmentFlashcard = (FragmentFlashcardVocabulary) getSupportFragmentManager().findFragmentByTag(flashcardFragmentTag);
        fragmentLexicon = (FragmentLexiconSwipe) getSupportFragmentManager().findFragmentByTag(lexiconFragmentTag);
        //
        // 2. ADD DETAIL LEXICON FRAGMENT
        //
        replaceFragmentLexicon();
    }


    /**
     * Main Activity overrides ...
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NLV", "NLVDrawer_Search > Activity is on onCreate()");
        super.onCreate(savedInstanceState);
        onNavigationCreate(Screen.SCR_SEARCH_DICTIONARY, savedInstanceState);
        NLV.defaultEnabled = true;
    }

    /**
     * Handles the intent the activity was started or resumed with.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("NLV", "NLVDrawer_Search > In the onResume() event. getAction=" + getIntent().getAction());
        // Intents are handled on every resume, not only on create; handleIntent then swaps in a
        // DO_NOTHING intent so a resume does not repeat the search.
        handleIntent(getIntent());
    }

    /**
     * Main Activity overrides ...
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NLV", "NLVDrawer_Search > In the onDestroy() event");
    }


    /**
    * Called when a new ACTION_SEARCH or ACTION_VIEW intent is sent while the activity is running.
    */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("NLV", "NLVDrawer_Search > onNewIntent getAction=" + intent.getAction());
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Handles and sets up intent accepted from Search engine ACTION_SEARCH
     * Also Handles ACTION_VIEW accepted from Search Dictionary
     */
    private void handleIntent(Intent intent) {
        Log.d("NLV", "NLVDrawer_Search > handleIntent");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Log.v("NLV", "NLVDrawer_Search > handleIntent ACTION_SEARCH");

            // A search intent can arrive before the layout exists; without the inflate, the
            // fragment containers would be missing.
            if (findViewById(R.id.content_frame_flashcard) == null) { // screen content not yet inflated
                inflateScreenContent(Screen.SCR_SEARCH_DICTIONARY);
            }

            // The query extra may be null; it is passed on as is.
            String query = intent.getStringExtra(SearchManager.QUERY); // get the query string (one or more words)
            Log.d("NLV", "NLVDrawer_Search > handleIntent DO SEARCH : " + query);
            setFragmentsOnScreen(query, 0);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // handle a click on a search suggestion
            Uri data = intent.getData();
            Log.d("NLV", "NLVDrawer_Search > handleIntent SUGGESTION :" + data);
            // extract the search word and db ID from the results uri
            String[] arrayData = data.getPath().split("/"); // split the path by character /
            setFragmentsOnScreen(arrayData[0], Integer.parseInt(arrayData[1]));

        } else if ("DO_NOTHING".equals(intent.getAction())) {
            Log.v("NLV", "NLVDrawer_Search > handleIntent DO NOTHING");
        } else {
            Log.d("NLV", "NLVDrawer_Search > handleIntent DEFAULT SCREEN");
            inflateScreenContent(Screen.SCR_SEARCH_DICTIONARY);
            //
            // 3. SHOW NEW AND SHOW FRAGMENTS FOR OLD
            //
            setFragmentsOnScreen("", 0);
        }
        //
        // 5. CLEAR THE INTENT, SO THAT IT IS NOT HANDLED AGAIN
        //
        Intent doNothingIntent = new Intent();
        // Replacing the intent makes the next onResume fall into the DO_NOTHING branch instead of
        // re-running the last action.
        doNothingIntent.setAction("DO_NOTHING");
        setIntent(doNothingIntent);
    }

    /*
     * Respond to user selection of a flashcard.
     * Update listing and the relevant flashcard content.
     */
    @Override
    public void onWordChanged(Flashcard flashcard) {
        Log.v("NLV", "NLVDrawer_Search > onCallbackFlashcardSelected ID#" + flashcard.cardId + " > " + flashcard.foreignText);
        findViewById(R.id.content_scrollview).setVisibility(View.GONE); // hide instructions box

        // 1. respond to user selection of a flashcard in custom fragment
        if (fragmentPractice != null) {
            // The check is on fragmentPractice, but fragmentFlashcard is the one used;
            // setFragmentsOnScreen always creates the two together.
            fragmentFlashcard.showCard(flashcard);
        }
        // 2. respond to user selection of a flashcard in the lexicon fragment
        if (findViewById(R.id.content_frame_ts) != null) {
            if (fragmentLexicon != null) { // reuse 3 pane fragment, use position 1
                // Mode 1 is passed when the three-pane fragment already exists; a new fragment is
                // created with mode 2.
                onFlashcardSelected(flashcard, 1);
            } else {
                fragmentLexicon = FragmentLexiconSwipe.newInstance(flashcard, 2);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_ts, fragmentLexicon, lexiconFragmentTag).commit();
                // All three pages start on the same card until neighbours are known.
                fragmentLexicon.setAdapterThreePagesAndRecenter(flashcard, flashcard, flashcard, 2); // init with 3 items
            }
        }
    }

    /*
     * Navigates to requested screen accordingly ...
     */
    @Override
    public void onPracticeNavigate(Screen screen, Bundle inputSettings){
        navigateToScreen(screen, inputSettings);
    }

    /**
     * Displays the detailed lexicon of the selected flashcard.
     */
    @Override
    public void onFlashcardSelected(Flashcard flashcard, int mode) {
        Log.v("NLV", "NLVDrawer_Search > onCallbackLexiconSelected");
        if (flashcard != null) {
            // The lexicon is shown inline only when a lexicon fragment exists and its container is
            // in this layout; otherwise a separate activity is opened.
            if ((fragmentLexicon != null) && (findViewById(R.id.content_frame_ts) != null)) { // reuse 3 pane fragment
                fragmentLexicon.resetAdapterThreePages(flashcard, flashcard, flashcard); // set to this word now
            } else {
                startLexiconActivity(flashcard.foreignText, flashcard.partOfSpeech, mode);
            }
        }
    }

    /*
     * User wants to edit Flashcard, provide word ID.
     */
    @Override
    public void onWordIdSelected(long wordId) {
        Log.v("NLV", "NLVDrawer_Search > cbEditFlascbEditFlashcardIDhcard");
        editFlashcardById(wordId);
    }

    /**
     * Shows a small information instruction section.
     */
    @Override
    public void onPracticeDone() {
        Log.v("NLV", "NLVDrawer_Search > onCallbackShowInstructions");
        if (fragmentPractice != null) {
            fragmentPractice.showingNewDictionaryItem = false;
        }
        findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE); // show results (master screen)

        // > inflate the instructions
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_layout);
        // The content layout is shared with the create-flashcard pane, so it is emptied before the
        // instructions are inflated.
        layout.removeAllViews();
        final View userLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.incl_vocabulary_instructions, (ViewGroup) findViewById(R.id.content_layout), false); // ordinary layout inflater
        layout.addView(userLayout);
        layout.setVisibility(View.VISIBLE);
        final FloatingActionButton fabHide = (FloatingActionButton) findViewById(R.id.fab);
        if (fabHide != null) {
            fabHide.setVisibility(View.GONE); // hide the speaker
        }

        // > button Next
        Button buttonNext = (Button) userLayout.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // searchView is an inherited field, not the local one from updateLanguageTitle.
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
            }
        });
        findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE);
    }

    /**
     * Indicate that a new dictionary item request is available.
     * Initiate the creating a new word procedure inline.
     */
    @Override
    public void onPracticeSaved(final String strQuery, boolean doShow, final int counterReverse, final int counterSimilar) {
        // The same content layout hosts either this pane or the instructions; onPracticeDone swaps
        // them back.
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_layout);
        if (doShow) {
            Log.v("NLV", "NLVDrawer_Search > onCallbackNewDictionaryItemRequest showing " + strQuery);
            fragmentPractice.showingNewDictionaryItem = true;
            layout.removeAllViews();
            findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE);

            // show the create flashcard pane
            final View userLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_create_flashcard, (ViewGroup) findViewById(R.id.rlRecyclerViewWP), false); // ordinary layout inflater
            layout.addView(userLayout);
            layout.setVisibility(View.VISIBLE);

            // Words
            final EditText editText = (EditText) userLayout.findViewById(R.id.editTextNewFC);
            editText.setText(strQuery);

            TextView textView = (TextView) userLayout.findViewById(R.id.textViewNewFC);
            textView.setText(getResources().getString(R.string.MyWordS05a, strQuery, NLV.languageDirection(NLV.searchViewForeign).toUpperCase()));

            // Similar words
            final RelativeLayout rlSimilar = (RelativeLayout) userLayout.findViewById(R.id.rlDictionarySimilar);
            final RelativeLayout rlReverse = (RelativeLayout) userLayout.findViewById(R.id.rlDictionaryReverse);
            final RelativeLayout rlSpecs = (RelativeLayout) userLayout.findViewById(R.id.rlNewDictionaryItemSpecs);
            // At most one panel is shown: similar words come before reverse-language matches, and
            // the create form shows only when both counts are zero.
            if (counterSimilar > 0) {
                textView = (TextView) userLayout.findViewById(R.id.textViewSimilar);
                textView.setText(getResources().getString(R.string.MyWordS05b, counterSimilar));

                rlSpecs.setVisibility(View.GONE);
                rlSimilar.setVisibility(View.VISIBLE);
                rlReverse.setVisibility(View.GONE);

            } else if (counterReverse > 0) {
                textView = (TextView) userLayout.findViewById(R.id.textViewReverse);
                textView.setText(getResources().getString(R.string.MyWordS05aa, NLV.languageDirection(!NLV.searchViewForeign).toUpperCase(), counterReverse));

                rlSpecs.setVisibility(View.GONE);
                rlSimilar.setVisibility(View.GONE);
                rlReverse.setVisibility(View.VISIBLE);
            } else {
                rlSpecs.setVisibility(View.VISIBLE);
                rlSimilar.setVisibility(View.GONE);
                rlReverse.setVisibility(View.GONE);
            }
            findViewById(R.id.fab).setVisibility(View.GONE);

            // Button to create a new word although similar words exist
            Button buttonCreate = (Button) userLayout.findViewById(R.id.buttonCreateCardSimilar);
            buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlSimilar.setVisibility(View.GONE);
                    rlSpecs.setVisibility(View.VISIBLE);
                    if (editText.requestFocus()) { // set edittext in focus right now
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            });
            Button buttonShow = (Button) userLayout.findViewById(R.id.buttonShowMoreSimilar);
            buttonShow.setText(getResources().getString(R.string.MyWordS05d, counterSimilar));
            buttonShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    fragmentPractice.showLikeMatches();
                    layout.setVisibility(View.GONE);
                }
            });
            // Button to create a new word although reverse words exist
            buttonCreate = (Button) userLayout.findViewById(R.id.buttonCreateCardReverse);
            buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rlReverse.setVisibility(View.GONE);
                    rlSpecs.setVisibility(View.VISIBLE);
                    if (editText.requestFocus()) { // set edittext in focus right now
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                }
            });
            buttonShow = (Button) userLayout.findViewById(R.id.buttonShowMoreReverse);
            buttonShow.setText(getResources().getString(R.string.MyWordS05d, counterReverse));
            buttonShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    // Switching the search direction shows the reverse matches; the title is then
                    // refreshed to the new language.
                    NLV.toggleSearchViewForeign(); // switch the search language
                    updateLanguageTitle();
                    fragmentPractice.searchFromText();
                    layout.setVisibility(View.GONE);
                }
            });

            buttonCreate = (Button) userLayout.findViewById(R.id.buttonCreateCard);
            buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layout.setVisibility(View.GONE);
                    createNewFlashcard(editText.getText().toString());
                }
            });

            Button buttonCancel = (Button) userLayout.findViewById(R.id.buttonCancelCreateCard);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.clearFocus();
                    onPracticeDone(); // display the instructions again
                }
            });
        } else {
            Log.v("NLV", "NLVDrawer_Search > onCallbackNewDictionaryItemRequest hiding dialogue.");
            findViewById(R.id.content_scrollview).setVisibility(View.GONE);
        }
    }
}
