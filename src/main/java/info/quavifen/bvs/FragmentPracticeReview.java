/*
 * Runs a flashcard review session in which each card is answered with one of three buttons worth
 * +20, +5 or -20 proficiency points. initEnvVariables reads the session ID and card limit from the
 * activity's extras, and prepareSqlQueries uses them to build the card queries and to load the
 * progress count. A tap reveals the answer buttons, and each button calls updateCardProficiency,
 * which writes the new score and counters to the dictionary table and then moves to the next card
 * or ends the session. Reaching 100 opens the next card type in the cardSides sequence, a
 * forgotten card reopens the previous one, and initialCardType chooses which type to show next.
 * The shared missedLimit counter falls with each wrong answer and opens a dialog offering to end
 * the session.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

public class FragmentPracticeReview extends FragmentPractice {

    /**
     * Remaining wrong answers before the end-session dialog appears: loaded from preferences in
     * onCreate, lowered by each -20 answer, and raised to 100 if the user chooses to continue.
     */
    private int missedLimit = 0;
    final public String logPrefix = "FragmentReview > ";

    private String enableNextLevel(Flashcard cf){
        //The current card type is completed - enable the next learning level and return its SQL fragment

        int proficiencyToImprove = 0;
        String tmpSQLSetProficiency = "";

        // Advances one step along the cardSides sequence. With cardSides {1,2,3}, a finished type
        // 1 opens type 2 and a finished type 2 opens type 3, while the last type in the sequence
        // leaves proficiencyToImprove at 0.
        if (cardSides[0] == cf.cardType) {
            proficiencyToImprove = cardSides[1];
        }
        if (cardSides[1] == cf.cardType) {
            proficiencyToImprove = cardSides[2];
        }

        // A negative value makes initialCardType choose this type first, and because it is not 0
        // it is not replaced by NLV.newCardType.
        if (cf.proficiencies[proficiencyToImprove] == 0){
            //If there was no learning progress yet, mark this learning mode in the database
            cf.proficiencies[proficiencyToImprove] = -2;
        }

        switch (proficiencyToImprove) {
            case 0: break;///nothing
            case 1: tmpSQLSetProficiency = ", proficiencyF2N=" + cf.proficiencies[proficiencyToImprove];
                break;
            case 2: tmpSQLSetProficiency = ", proficiencyN2F=" + cf.proficiencies[proficiencyToImprove];
                break;
            // With no sound file, the audio level is written as 100 and proficiencyToImprove is
            // cleared, so the "all done" toast is shown instead of the "next level" one.
            case 3: if (cf.soundFile == null) {
                        proficiencyToImprove = 0; //If there is no sound file, we can treat this card as completed
                        tmpSQLSetProficiency = ", proficiencyA2N=100";
                    } else {
                        tmpSQLSetProficiency = ", proficiencyA2N=" + cf.proficiencies[proficiencyToImprove];
                    }
                break;
        }
        // review01 announces a newly opened level; review02 is shown when no further level was
        // opened.
        if (proficiencyToImprove != 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.review01), Toast.LENGTH_SHORT).show();
            Log.d("NLV", logPrefix +
                    "Learning level completed for this word. Enabling the next level. " + tmpSQLSetProficiency);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.review02), Toast.LENGTH_SHORT).show();
        }
        return tmpSQLSetProficiency;
    }

    /**
     * Mirror of enableNextLevel: steps one position back in cardSides and resets that level to 60, so
     * it is reviewed again without starting from scratch.
     */
    private String enablePreviousLevel(Flashcard cf){
        //Returns empty string. If update to be made, populates it with the mark in database

        int proficiencyToMark = 0;
        String tmpSQLSetProficiency = "";

        //Step back to the previous level of the learn sequence
        if (cardSides[1] == cf.cardType) {
            // The first type in the sequence has no earlier level, so proficiencyToMark stays 0
            // and an empty fragment is returned.
            proficiencyToMark = cardSides[0];
        }

        if (cardSides[2] == cf.cardType) {
            proficiencyToMark = cardSides[1];
        }

        switch (proficiencyToMark) {
            case 1: tmpSQLSetProficiency = ", proficiencyF2N=60"; break;
            case 2: tmpSQLSetProficiency = ", proficiencyN2F=60"; break;
            case 3: tmpSQLSetProficiency = ", proficiencyA2N=60"; break;
            case 0: break;
        }

        // The toast and log appear only when a level was actually stepped back.
        if (proficiencyToMark != 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.review03), Toast.LENGTH_SHORT).show();
            Log.d("NLV", logPrefix +
                    "Forgotten this card - need to go back. Enabling the previous level. (SQL:" + tmpSQLSetProficiency + ")");
        }
        return tmpSQLSetProficiency;
    }

    private void showMissedLimitDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.review08b).setTitle(R.string.review08a);

            // Confirming ends the whole session through concludePractice, which saves it and
            // returns to the main screen.
            builder.setPositiveButton(R.string.review08d, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    concludePractice();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(R.string.review08c, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Continuing allows 100 more misses before the dialog appears again.
                    missedLimit = 100;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    private void updateCardProficiency(int addition){

        Flashcard cf = flashcardAdapter.getCurrentFlashcard();
        // Without a current card the method returns before the index is advanced, so the screen
        // stays on the same card.
        if (cf == null) {
            Log.e("NLV", logPrefix + "Return on null");
            return;
        } else {
            Log.d("NLV", logPrefix +
                    "Update card ID#" + cf.cardId + " (" + cf.foreignText + ") Change profficiency " + addition);
        }

        String updDbSQL = "", tmpSQLSetProficiency = "";
        int v = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Example: a card at 90 answered with +20 gives 110, which takes the v >= 100 branch
            // below, opens the next level and is stored as 100.
            v = cf.getProficiency();
            v += addition;//Apply the proficiency increment factor (+20, +5 or -20)

            if (v >= 100) {
                tmpSQLSetProficiency = enableNextLevel(cf);

                v = 100;//The proficiency cannot exceed 100
            } else if (v < 0 && addition < 0) {
                //The flashcard ends in the negative territory, enable the previous level for this card
                tmpSQLSetProficiency = enablePreviousLevel(cf);

                // Example: a card at 10 answered with -20 gives -10, but since it was not yet
                // negative it is stored as 0. A card already at -2 drops to -22 and keeps that
                // value.
                if (cf.getProficiency() >= 0) {
                    v = 0;
                }

                // Example: a card at -20 answered with -20 gives -40, which is stored as -30. A
                // positive answer to a negative card (e.g. -22 + 5 = -17) skips both branches and
                // keeps the negative value.
                if (v < -30) {//The minimum proficiency cannot be lower than -30
                    v = -30;
                }
            }

            // This fragment is appended after whatever enableNextLevel or enablePreviousLevel
            // returned, so the current card type's column is listed last in the SET clause.
            switch (cf.cardType) {
                case 1:
                    tmpSQLSetProficiency += ", proficiencyF2N=" + v;
                    break;
                case 2:
                    tmpSQLSetProficiency += ", proficiencyN2F=" + v;
                    break;
                case 3:
                    tmpSQLSetProficiency += ", proficiencyA2N=" + v;
                    break;
            }

            // Only the three button values are counted. IFNULL lets a row whose counter is still
            // NULL start at 1.
            switch (addition) {
                case 20:
                    tmpSQLSetProficiency += ", countZNAM=IFNULL(countZNAM,0)+1";
                    break;

                case 5:
                    tmpSQLSetProficiency += ", countNEVIM=IFNULL(countNEVIM,0)+1";
                    break;

                case -20:
                    tmpSQLSetProficiency += ", countNEZNAM=IFNULL(countNEZNAM,0)+1";

                    missedLimit--; //This is a missed card so decrease the remaining missed limit
                    break;
            }

            // Example result: "UPDATE dictionary SET lastReviewCardType=1, lastReviewResult=20,
            // lastReviewSession=4, proficiencyN2F=-2, proficiencyF2N=100,
            // countZNAM=IFNULL(countZNAM,0)+1 WHERE _id=12".
            updDbSQL = "UPDATE dictionary SET "
                + "lastReviewCardType=" + cf.cardType + ", lastReviewResult=" + addition
                + ", lastReviewSession=" + practiceSession.getSessionId()
                + tmpSQLSetProficiency + " WHERE _id=" + cf.cardId;
            Log.d("NLV", logPrefix + "SQL: " + updDbSQL);

            db.execSQL(updDbSQL);

        } catch(SQLiteException se) {
            se.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logPrefix + "Could not create or Open the database");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(se);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logPrefix + "Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e);
        } finally {
            // Closes the database opened above, so each openDatabase is matched even when the
            // update throws.
            DatabaseManager.getInstance().closeDatabase();
        }

        // The index advances whether or not the update succeeded.
        flashcardAdapter.advanceIndex();
        if(flashcardAdapter.isFinished()) {
            concludePractice();
        } else {
            onScrollPrepare();
            showNextCard();
        }

        // The missed limit is checked only after the answer is saved and the screen has moved on.
        if (missedLimit <= 0) {
            showMissedLimitDialog();
        }
    }

    @Override
    protected void setWaitForTapVisibility(int visibility) {
        lexiconFragment.setWait4TapVisibility(visibility);
    }

    @Override
    protected void onScrollPrepare(){
        // Returns the card to its question state: the answer buttons are hidden and the tap hints
        // are shown again until the next tap.
        rootView.findViewById(R.id.flActionButtonsInflated).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.tvHiddenButtons).setVisibility(View.VISIBLE);
        setWaitForTapVisibility(View.VISIBLE);
    }

    @Override
    protected void showActionButtons() {
        // The reverse of onScrollPrepare: the buttons appear and the tap hints are hidden.
        rootView.findViewById(R.id.flActionButtonsInflated).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tvHiddenButtons).setVisibility(View.INVISIBLE);
        setWaitForTapVisibility(View.INVISIBLE);
        animateFabIn();
    }

    @Override
    protected void handleTap(){
        Log.v("NLV", logPrefix + "fcOnClick");
        // The base class handles the tap first, and then the answer buttons are shown.
        super.handleTap();
        showActionButtons();
    }

    @Override
    protected void concludePractice() {
        // The review is concluded on the session before navigating, so its state is stored before
        // the main screen is rebuilt.
        practiceSession.concludeReview();
        practiceListener.onPracticeNavigate(Screen.SCR_MAIN_CONSTRUCTED, null);
    }

    @Override
    protected void updateResults() {

    }

    @Override
    protected void setScreenListeners(){
        // The base listeners are set first, and the three answer buttons are then added to the
        // same root view.
        super.setScreenListeners();

        Button btnZnam = (Button) rootView.findViewById(R.id.btnZnam);
        Button btnNevim = (Button) rootView.findViewById(R.id.btnNevim);
        Button btnNeznam = (Button) rootView.findViewById(R.id.btnNeznam);

        // Known counts as +20, the middle button as +5 and Not known as -20. These values match
        // the cases in updateCardProficiency's counter switch.
        btnZnam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("NLV", logPrefix + "Clicked 'Znam' button");
                updateCardProficiency(20);
            }
        });

        btnNevim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("NLV", logPrefix + "Clicked 'Umim' button");
                updateCardProficiency(5);
            }
        });

        btnNeznam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("NLV", logPrefix + "Clicked 'Neznam' button");
                updateCardProficiency(-20);
            }
        });
    }

    @Override
    protected int initialCardType(Flashcard cf) {
        //Selects the card type to review:
        //1=word > meaning
        //2=meaning > word
        //3=audio > meaning

        int whichCard2Review = 0;

        //Without a card, default to the audio card type
        if (cf == null) {
            return 3;//default
        }

        Log.v("NLV", "FragmentPracticeReview > whichCard2Review ID#" + cf.cardId +
                " > fcDefaultLearnSequence[" + cardSides[0] + "," + cardSides[1] + "," + cardSides[2] + "] " +
                "vs. arrProficiency[x," + cf.proficiencies[1] + "," + cf.proficiencies[2] + "," + cf.proficiencies[3] + "]");

        // Because i runs downward and each match overwrites the last, the earliest type in the
        // sequence with a score from 0 to 99 is chosen.
        for (int i = 2; i >= 0; i--) {//if the card type of the learn sequence has a proficiency between 0 and 99 include it
            if (cf.proficiencies[cardSides[i]] >= 0 && cf.proficiencies[cardSides[i]] < 100 && cardSides[i] > 0 && cardSides[i] < 4) {
                whichCard2Review = cardSides[i];
            }
        }

        //Card types with a negative proficiency (forgotten) take precedence
        for (int i = 2; i >= 0; i--) {
            // Example: cardSides {1,2,3} with scores [x,100,-2,0]. The first loop picks type 3
            // (score 0), this loop replaces it with type 2 (score -2), and 2 is returned.
            if (cf.proficiencies[cardSides[i]] < 0 && cardSides[i] > 0 && cardSides[i] < 4) {
                whichCard2Review = cardSides[i];
            }
        }

        // A score of exactly 0 means the chosen type has never been practised, so the globally
        // configured NLV.newCardType is used instead.
        if (cf.proficiencies[whichCard2Review] == 0) {//This is the first time with this card type for this card
            //So we should show a new card type
            whichCard2Review = NLV.newCardType;
        }

        //If no card type was found, fall back to the audio card type
        if (whichCard2Review == 0) {
            whichCard2Review = 3;
        }
        Log.v("NLV", "FragmentPracticeReview > whichCard2Review ID#" + cf.cardId +
                " > fcDefaultLearnSequence[" + cardSides[0] + "," + cardSides[1] + "," + cardSides[2] + "] " +
                "vs. arrProficiency[x," + cf.proficiencies[1] + "," + cf.proficiencies[2] + "," + cf.proficiencies[3] + "] => " + whichCard2Review);
        return whichCard2Review;
    }

    @Override
    protected void initEnvVariables() {
        super.initEnvVariables();

        //Get the ID to read for this session
		Bundle extras = getActivity().getIntent().getExtras();
		// Missing extras are only reported, not thrown, so the fragment continues with the
		// session's existing values.
		if (extras == null) {
			Toast.makeText(NLV.getAppContext(), "Bad activity init", Toast.LENGTH_SHORT).show();
            Exception e = new Exception("NLV_ERROR : Bad activity init");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e);
		} else {
            //The number of the session, for which the review cards are served
            practiceSession.setSessionId(extras.getLong("practiceSessionID", 1));

            // Without this extra the limit is 0, which makes the LIMIT in prepareSqlQueries return
            // no rows.
            practiceSession.defaultCount 	= extras.getInt("session_reviewLimitCount", 0);
        }
    }

    @Override
    protected String[] prepareSqlQueries() {

        //Constructing SQL for the flashcards
        Bundle extras = getActivity().getIntent().getExtras();

        String fcQueryCursor = "", strPLexiconcache = "";

        // Without review IDs (or without extras at all, which initEnvVariables allows), both
        // queries match no row (_id = -1), so the session starts empty instead of failing.
        if (extras == null || extras.getString("session_reviewIDs") == null) {
            fcQueryCursor = "SELECT *,1 AS cardType FROM dictionary WHERE _id= -1;";
            strPLexiconcache = "SELECT dictionary._id AS _id_dictionary, dictionary.foreignTXT, dictionary.partOfSpeech, 1 AS source FROM dictionary LEFT OUTER JOIN lexiconcache ON (dictionary._id=lexiconcache._id_dictionary) WHERE lexiconcache.dateCreated IS NULL AND dictionary._id=-1";
        } else {
            // numericIdList returns entries that each start with a comma, so the leading 0 keeps
            // the IN list valid even when no ID survives. Example: "12, 7,x" becomes "IN
            // (0,12,7)".
            String reviewIds = numericIdList(extras.getString("session_reviewIDs"));
            // IS NOT, unlike !=, also matches rows whose lastReviewSession is NULL, so
            // never-reviewed cards are included while cards already answered in this session are
            // skipped.
            fcQueryCursor = "SELECT *,1 AS cardType FROM dictionary WHERE "
                    +  "_id IN (0" + reviewIds + ")"
                    +  " AND lastReviewSession IS NOT " + practiceSession.getSessionId()
                    +  " ORDER BY _id ASC LIMIT " + practiceSession.defaultCount;

            // Selects the same review cards, limited to those with no lexiconcache entry, with the
            // same session filter, order and limit.
            strPLexiconcache = "SELECT dictionary._id AS _id_dictionary, dictionary.foreignTXT, dictionary.partOfSpeech, 1 AS source FROM dictionary LEFT OUTER JOIN lexiconcache ON (dictionary._id=lexiconcache._id_dictionary) WHERE lexiconcache.dateCreated IS NULL AND dictionary._id IN (0" + reviewIds + ") AND dictionary.lastReviewSession IS NOT " + practiceSession.getSessionId() +
                " ORDER BY dictionary._id ASC LIMIT " + practiceSession.defaultCount;
        }

        //Populate for progressbar, from the number of cards already reviewed in this session
        try {

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            //Add the questions counter for the current session
            Cursor curAllInSession = db.rawQuery("SELECT COUNT(_id) AS countToday FROM dictionary WHERE lastReviewSession=" + practiceSession.getSessionId(), null);
            // Cards already stamped with this session ID set the progress count, so a resumed
            // session continues from where it stopped.
            if (curAllInSession != null && curAllInSession.moveToFirst()) {
                flashcardAdapter.setReviewedCount(curAllInSession.getInt(curAllInSession.getColumnIndex("countToday")));
                curAllInSession.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        Log.d("NLV", logPrefix + "prctsPreparePracticeSQL for session # " + practiceSession.getSessionId() + " : " + fcQueryCursor);
        Log.d("NLV", logPrefix + "prctsPreparePracticeSQL for strPLexiconcache : " + strPLexiconcache);
        // The flashcard query is returned first and the lexicon query second.
        return new String[]{fcQueryCursor, strPLexiconcache};

    }

    /**
     * Splits on commas, trims each piece and skips empty pieces, so an empty input gives an empty
     * string.
     */
    private static String numericIdList(String ids) {
        //Rebuilds the comma separated ID list from its numeric entries, each preceded by a comma
        StringBuilder sb = new StringBuilder();
        for (String part : ids.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            try {
                // Parsing and re-printing keeps only the numeric value, so "007" becomes 7, and
                // any non-numeric piece is dropped with a warning.
                sb.append(',').append(Long.parseLong(token));
            } catch (NumberFormatException e) {
                Log.w("NLV", "FragmentReview > Skipping non-numeric review ID");
            }
        }
        return sb.toString();
    }

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.v("NLV", logPrefix + "Activity is in the onCreate() event");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        // The number of misses allowed comes from the "missedPD" preference, with a default of 50.
        missedLimit = pref.getInt("missedPD", 50);//Prepare member init
        // Uses the review card layout, which contains the three answer buttons looked up in
        // setScreenListeners.
        flashcardLayoutRes = R.layout.flashcard_scroll_review;
	}

    @Override
    public void onStart() {
        // The lifecycle overrides below only pass control to the base class and log the event.
        super.onStart();
        Log.v("NLV", logPrefix + "Activity is in the onStart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", logPrefix + "Activity is in the onResume() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", logPrefix + "Activity is in the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logPrefix + "Activity is in the onDestroy() event");
    }
}
