/*
 * Runs a four-choice multiple-choice practice over a scrolling deck of flashcards, built on
 * FragmentPractice. Before a card shows, prepareCard fills its answerOptions: distractors are read
 * from cached dictionary cursors at three random, spread-out rows, with one cursor per part of
 * speech plus a fallback slot at index 10, and the right answer is swapped into a random slot
 * recorded in correctAnswerIndex. Tapping an answer colors the choices and may play a sound. It
 * then advances either at once or after a CountDownTimer drawn on the progress bar, depending on
 * the pauseMode preference. The database handle and cursor cache must be set up before the first
 * query, the cursors are closed in onDestroy, and the chosen options survive recreation through
 * onSaveInstanceState and restoreInstanceState.
 */
package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import org.acra.ACRA;

import info.quavifen.bvs.database.DatabaseManager;

public class FragmentPracticeP4 extends FragmentPractice
{
    public final String logTag ="FragmentPracticeP4 > ";
	/**
	 * Pause length in milliseconds after an answer; it is also the progress bar maximum, so tick
	 * progress values use the same millisecond units.
	 */
	private final int timerDuration = 4300;

	private ProgressBar progressBar;
	private RelativeLayout swipeLayout;

	/**
	 * Cursor cache indexed by the position of a part of speech in partOfSpeechNames (0 to 9), with
	 * slot 10 for the any-part-of-speech fallback; a null slot means not yet queried or the query
	 * failed.
	 */
	private Cursor[] cursors = {null,null,null,null,null,null,null,null,null,null,null};
	/**
	 * Row positions in the active cursor for the three distractor choices; setMultipleChoiceValues
	 * sets them and getOneChoice advances them past duplicates.
	 */
	private int[] cursorPositions = {0,1,2};

	private String[] partOfSpeechNames;
	/**
	 * 0 pauses after every answer, 1 pauses only after a wrong one, and any other value advances
	 * at once.
	 */
	private int pauseMode;
	private boolean soundEffectsEnabled = false;
    private MediaPlayer correctSound = null;
    private MediaPlayer wrongSound = null;

	private View.OnClickListener answerClickListener;
	/**
	 * Appended inside the NOT IN list right after the literal 0 in the fallback query.
	 */
	private String excludedIds = "";

	/**
	 * Set in initFlashcardsInThread or restoreInstanceState; initCursor needs it before its first
	 * query.
	 */
	private SQLiteDatabase database;
	
	// FlashcardScrollPractice overrides
    @Override
    protected void setWaitForTapVisibility(int visibility)
    {
        // In the 2FC alignment the answers stay visible, so the wait-for-tap hint is hidden
        // whatever visibility is asked for.
        if(actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC)
        {lexiconFragment.setWait4TapVisibility(View.GONE);}
        else {lexiconFragment.setWait4TapVisibility(visibility);}
    }

    @Override
    protected void onScrollPrepare()
    {
        Log.v("NLV", logTag + " fcHideBtnLayout");
        // Between cards the answers stay on screen in the 2FC alignment; otherwise they are hidden
        // until a tap, and the hidden-buttons hint is shown instead.
        rootView.findViewById(R.id.rlAnswersP4).setVisibility(actionsAlign == FragmentPractice.AlignmentMode.ALIGN_ACTIONS_2FC ? View.VISIBLE : View.INVISIBLE);
        swipeLayout.setVisibility(View.GONE);
        setWaitForTapVisibility(View.VISIBLE);

        if (actionsAlign == FragmentPractice.AlignmentMode.ALIGN_ACTIONS_2FC) {rootView.findViewById(R.id.tvHiddenButtons).setVisibility(View.GONE);}
        else {rootView.findViewById(R.id.tvHiddenButtons).setVisibility(View.VISIBLE);}
    }

    @Override
     protected void showActionButtons()
    {
        Log.v("NLV", logTag + " fcShowBtnLayout");
        animateFabIn();
        rootView.findViewById(R.id.rlAnswersP4).setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.tvHiddenButtons).setVisibility(View.GONE);
        // Goes through the override above, so in the 2FC alignment the hint still ends as GONE.
        setWaitForTapVisibility(View.INVISIBLE);
    }

    @Override
    protected void handleTap()
    {
        Log.v("NLV", logTag + " fcOnClick p4TimerCDT=" + countDownTimer);
        // The base handling runs first; the visibility chosen below then decides what this
        // fragment shows.
        super.handleTap();

        Flashcard fc = flashcardAdapter.getCurrentFlashcard();
        // displayMode 4 is the evaluated state (see onSaveInstanceState()); on such a card, or while the swipe hint
        // shows, a tap shows the swipe hint instead of the answers.
        if(fc != null && fc.displayMode != 4 && swipeLayout.getVisibility() == View.GONE)
        {showActionButtons();}
        else
        {
            rootView.findViewById(R.id.rlAnswersP4).setVisibility(View.INVISIBLE);
            swipeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showScrollCard(Flashcard fc, int position)
    {
        Log.v("NLV", logTag + " fcShowScrollCard");
        super.showScrollCard(fc, position);

        // Only the middle card (position 1) is the one being answered, so only its answer images
        // get the click listener; onAnswerClick also finds that card by tag 1.
        if(position == 1)
        {
            try
            {
                layoutPointers.cardLayouts[position].findViewById(R.id.ivAnswer0).setOnClickListener(answerClickListener);
                layoutPointers.cardLayouts[position].findViewById(R.id.ivAnswer1).setOnClickListener(answerClickListener);
                layoutPointers.cardLayouts[position].findViewById(R.id.ivAnswer2).setOnClickListener(answerClickListener);
                layoutPointers.cardLayouts[position].findViewById(R.id.ivAnswer3).setOnClickListener(answerClickListener);
            }
            catch (Exception e) {Log.v("NLV", logTag + " fcShowScrollCard ERROR");}
        }

        // Every shown card starts with grey letters, black text and normal weight, which clears
        // colors left over from an earlier answer.
        applyAnswerColors(layoutPointers.cardLayouts[position], -1, -1);
    }

    /***
     * applyAnswerColors - executed after answer clicked or card displayed
     *
     * @param selectedInd index of the clicked answer, or -1 for none
     * @param correctInd index of the correct answer, or -1 for none
     */
    private void applyAnswerColors(RelativeLayout holder, int selectedInd, int correctInd)
    {
        ImageView faa = (ImageView) holder.findViewById(R.id.ivAnswer0);
        ImageView fab = (ImageView) holder.findViewById(R.id.ivAnswer1);
        ImageView fac = (ImageView) holder.findViewById(R.id.ivAnswer2);
        ImageView fad = (ImageView) holder.findViewById(R.id.ivAnswer3);
        TextView tva = (TextView) holder.findViewById(R.id.answerTXT0);
        TextView tvb = (TextView) holder.findViewById(R.id.answerTXT1);
        TextView tvc = (TextView) holder.findViewById(R.id.answerTXT2);
        TextView tvd = (TextView) holder.findViewById(R.id.answerTXT3);

        // All four choices are reset first, then the two switches below recolor at most one
        // selected and one correct choice; -1 matches no case.
        faa.setImageResource(R.drawable.ic_practice_answer_grey_a);
        fab.setImageResource(R.drawable.ic_practice_answer_grey_b);
        fac.setImageResource(R.drawable.ic_practice_answer_grey_c);
        fad.setImageResource(R.drawable.ic_practice_answer_grey_d);

        // Once an answer is chosen, the unchosen texts fade to grey.
        if(selectedInd >= 0)
        {
            tva.setTextColor(Color.GRAY); tvb.setTextColor(Color.GRAY); tvc.setTextColor(Color.GRAY); tvd.setTextColor(Color.GRAY);
        }
        else
        {
            tva.setTextColor(Color.BLACK); tvb.setTextColor(Color.BLACK); tvc.setTextColor(Color.BLACK); tvd.setTextColor(Color.BLACK);
        }

        tva.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        tvb.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        tvc.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
        tvd.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);

        switch (selectedInd)
        {
            case 0: { faa.setImageResource(R.drawable.ic_practice_answer_red_a); tva.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.errorColor)); break;}
            case 1: { fab.setImageResource(R.drawable.ic_practice_answer_red_b); tvb.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.errorColor)); break;}
            case 2: { fac.setImageResource(R.drawable.ic_practice_answer_red_c); tvc.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.errorColor)); break;}
            case 3: { fad.setImageResource(R.drawable.ic_practice_answer_red_d); tvd.setTextColor(ContextCompat.getColor(NLV.getAppContext(), R.color.errorColor)); break;}
        }

        // Runs after the selected switch, so a right pick (selectedInd == correctInd) has its red
        // overwritten by green, black and bold; for example, selected 2 with correct 0 leaves C
        // red and A green.
        switch (correctInd)
        {
            case 0: { faa.setImageResource(R.drawable.ic_practice_answer_green_a); tva.setTextColor(Color.BLACK); tva.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD); break;}
            case 1: { fab.setImageResource(R.drawable.ic_practice_answer_green_b); tvb.setTextColor(Color.BLACK); tvb.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD); break;}
            case 2: { fac.setImageResource(R.drawable.ic_practice_answer_green_c); tvc.setTextColor(Color.BLACK); tvc.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD); break;}
            case 3: { fad.setImageResource(R.drawable.ic_practice_answer_green_d); tvd.setTextColor(Color.BLACK); tvd.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD); break;}
        }
    }

	/***
	 * onAnswerClick - interactions with answers
	 */
	
	private void onAnswerClick(View view)
	{
		//if this is the middle card
		Flashcard flashcard = flashcardAdapter.getCurrentFlashcard();
		if(flashcard == null) {Log.e("NLV", logTag + "Flashcard is NULL."); return;}
		// The middle page of the pager carries tag 1, and this is the card the answers belong to.
		RelativeLayout holder = (RelativeLayout) flashcardPager.findViewWithTag(1);

		// Both the action-bar buttons and the on-card images map to the same 0 to 3 index; an
		// unknown id counts as 0.
		int clickedButtonIndex = 0;
		switch (view.getId())
		{
			case R.id.buttonAnswer0: { clickedButtonIndex = 0; break;}
			case R.id.buttonAnswer1: { clickedButtonIndex = 1; break;}
			case R.id.buttonAnswer2: { clickedButtonIndex = 2; break;}
			case R.id.buttonAnswer3: { clickedButtonIndex = 3; break;}
			case R.id.ivAnswer0: { clickedButtonIndex = 0; break;}
			case R.id.ivAnswer1: { clickedButtonIndex = 1; break;}
			case R.id.ivAnswer2: { clickedButtonIndex = 2; break;}
			case R.id.ivAnswer3: { clickedButtonIndex = 3; break;}
			default: { clickedButtonIndex = 0; }								
		}

        // The card's text view is made visible and the audio-only button hidden once an answer is
        // in.
        flashcardAdapter.onAnswerSelected();
        holder.findViewById(R.id.tvCardA_Text).setVisibility(View.VISIBLE);
        holder.findViewById(R.id.ivAudioOnlyBtn).setVisibility(View.INVISIBLE);
		Log.d("NLV", logTag + "Clicked answer " + clickedButtonIndex + "(correct is #" + flashcard.correctAnswerIndex + ")");

		applyAnswerColors(holder, clickedButtonIndex, flashcard.correctAnswerIndex);

		if(soundEffectsEnabled)
        {
            Log.v("NLV", logTag + "Playing soundFX.");
            // Either player may be null if its creation in onResume failed, so each is checked
            // before starting.
            if(clickedButtonIndex == flashcard.correctAnswerIndex && correctSound != null)
            {correctSound.start();}
            else
            {if(wrongSound != null) {wrongSound.start();}}
        }

		// The answers are hidden whether or not a pause follows.
		rootView.findViewById(R.id.rlAnswersP4).setVisibility(View.INVISIBLE);
		// With the default pauseMode 1, a correct answer skips the timer and moves on at once
		// while a wrong one waits; pauseMode 0 always waits.
		if(pauseMode == 0 || (pauseMode == 1 && clickedButtonIndex != flashcard.correctAnswerIndex))
		{
            if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC) {scrollToNativeCard(1);}
            swipeLayout.setVisibility(View.VISIBLE);

			// The timer is kept in countDownTimer so that a tap on the progress bar can cancel it
			// and skip ahead; a second tap on an answer during the pause replaces a running one.
			if(countDownTimer != null) {countDownTimer.cancel();}
			countDownTimer = new CountDownTimer(timerDuration, 50)
			{
				public void onTick(long millisUntilFinished)
				{
					Log.v("NLV", logTag + "Timer onTick");
					// Progress is elapsed milliseconds plus 100; for example, 4000 ms left gives
					// 4300 - 4000 + 100 = 400 of the 4300 maximum.
					progressBar.setProgress((int) (timerDuration - millisUntilFinished + 100));
				}

				public void onFinish()
				{
					// The last tick need not reach the end, so the bar is set full explicitly.
					progressBar.setProgress(timerDuration);

					// At the end of the deck the practice concludes instead of scrolling on.
					if(flashcardAdapter.isLastCard()) {concludePractice();}
					else
					{
						onScrollPrepare();
						showNextCard();
					}
				}
			};

			countDownTimer.start();
		}
		else
		{
			// Same advance as the timer's onFinish, only without the pause.
			if(flashcardAdapter.isLastCard()) {concludePractice();}
			else
			{
				onScrollPrepare();
				showNextCard();
			}
		}
	}

	/***
	 * initCursor - open cursor with words used as multiple choice options
	 * 
	 * @param partOfSpeechInt index into the part of speech names, or 10 for words of any part of speech
	 */
	
	private void initCursor(int partOfSpeechInt)
	{
		String sql;
		
		// Slot 10 takes up to 60 of the most recently reviewed words of any part of speech; the
		// other slots take up to 100 words of one part of speech, ordered newest lastReviewSession
		// first.
		if(partOfSpeechInt == 10)
		{sql = "SELECT _id, foreignTXT, nativePrimaryTXT FROM dictionary WHERE _id NOT IN (0"+excludedIds+") ORDER BY lastReviewSession DESC LIMIT 60";}
		else
		{sql = "SELECT _id, foreignTXT, nativePrimaryTXT FROM dictionary WHERE partOfSpeech='"+partOfSpeechNames[partOfSpeechInt]+"' ORDER BY lastReviewSession DESC LIMIT 100";}

		Log.d("NLV", logTag + "initCursor for PoS[" + partOfSpeechInt + "] SQL = " + sql);

        try
        {
            // The result is cached in its slot; on failure the slot stays null, which
            // setMultipleChoiceValues checks before reading.
            cursors[partOfSpeechInt] = database.rawQuery(sql, null);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not create or Open the database");
            // Reported only when both flags allow it.
            if(PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {ACRA.getErrorReporter().handleException(e);}
        }
	}

	private void closeCursors()
	{
		Log.v("NLV", logTag + "closeCursors");
		// close cursors and prevent memory leaks
		for(int i=0; i<cursors.length; i++)
		{
			if(cursors[i] != null)
			{
				cursors[i].close();
				// Nulling each slot lets initCursor query again if choices are needed later.
				cursors[i] = null;
			}
		}
	}

	/***
	 * getOneChoice - process single line from cursor as array
	 * @param positionIndex index into the cursor positions
	 * @param cursor query
	 * 
	 * @return translation used as a choice, or "end" when the cursor is exhausted
	 */
	
	private String getOneChoice(int positionIndex, Cursor cursor, Flashcard fc)
	{
		String ans = "";
			
		// The card's own native text and its other translations joined, so a candidate contained
		// in either is rejected.
		String allTranslations = fc.nativeText+fc.otherTranslations;
		
		do
		{
			// Past the cursor's last row the choice becomes the word end, which also stops the
			// loop.
			if(cursorPositions[positionIndex]>=cursor.getCount()) {ans = "end";}
			else
			{
				cursor.moveToPosition(cursorPositions[positionIndex]);
	
				// selectOneOf picks from the row's native text, with an empty second argument.
				ans = selectOneOf(cursor.getString(cursor.getColumnIndex("nativePrimaryTXT")), "");
			
				// skip the card itself and its own translations
				int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				if ( rowId == fc.cardId || allTranslations.contains(ans))
				{
					Log.d("NLV", logTag + "getOneChoice DUPLICATE for (" + fc.foreignText +" > "+fc.nativeText+ "/" +fc.partOfSpeech+ ") cursor:" +cursor.getString(cursor.getColumnIndex("foreignTXT"))+ " > " +cursor.getString(cursor.getColumnIndex("nativePrimaryTXT")));
					
					// in case there is a dup set all later choices to blank and go to next line of each cursor
					for(int i=positionIndex; i<3; i++)
					{
						// Bumping this and every later position keeps them in order; for example,
						// at index 1 the positions 5:20:40 become 5:21:41.
						cursorPositions[i]= cursorPositions[i] + 1;
						ans = "";	
					}
				}
			}
		} 
		while( ans.equals(""));
		
		return ans;
	}

	/**
	 * setMultipleChoiceValues - creates the set of answer choices for a card
	 */
	private void setMultipleChoiceValues(int cardId)
	{
		Flashcard fc = flashcardAdapter.flashcardAt(cardId);

		if(fc == null) {Log.e("NLV", logTag + "Return on null"); return;}
		
		Log.v("NLV", logTag + "setMultipleChoiceValues - initOptions for (" + fc.foreignText +") PoS "+fc.partOfSpeech);

		String lookedUpPoS;
		Random generator = new Random();

		// The loop keeps the last matching index; without any match, index 5 is used.
		int chosenPoS = 5; // used when the part of speech is not listed
		for(int i=0; i < partOfSpeechNames.length; i++)
		{
			if(fc.partOfSpeech.equals(partOfSpeechNames[i])) {chosenPoS = i;}
		}
				
		// check for cached version and otherwise query new
		if(cursors[chosenPoS] == null) {initCursor(chosenPoS);}
		
		// Under 10 rows gives too few spread-out choices, so the fallback slot 10 is used; if its
		// query failed, that slot stays null and no options are set below.
		if(cursors[chosenPoS] != null && cursors[chosenPoS].getCount() < 10) // not enough words with matching part of speech
		{
			Log.d("NLV", logTag + "Not enough options, using workaround.");
			if(cursors[10] == null) {initCursor(10);}
			chosenPoS = 10;					
		}		

		lookedUpPoS = "(" + fc.nativePrimaryText + ")";
		Log.v("NLV", logTag + "Query options for ID#" +fc.cardId+" "+lookedUpPoS+" partOfSpeech ID="+chosenPoS);

		if(cursors[chosenPoS] != null)
		{
			// Scales the 0 to 100 position bands to the cursor size; for example, 60 rows give
			// 0.6.
			float normalizer = ((float) cursors[chosenPoS].getCount())/100;

			// generate random number steadily growing by option number
			int p1 = (int) (generator.nextInt(15) * normalizer + 1);
			int p2 = (int) ((generator.nextInt(30) + 15) * normalizer + 2);
			// With 60 rows, p1 is 1 to 9, p2 is 11 to 28 and p3 is 30 to 53, so the three choices
			// come from separate bands of the most recently reviewed words.
			int p3 = (int) ((generator.nextInt(40) + 45) * normalizer + 3);

			// keep the positions inside the cursor so as to avoid crashes
			cursorPositions[0] = Math.min(p1, cursors[chosenPoS].getCount() - 1);
			// With 10 rows (normalizer 0.1), p3 can reach 11 and is clamped to 9.
			cursorPositions[1] = Math.min(p2, cursors[chosenPoS].getCount() - 1);
			cursorPositions[2] = Math.min(p3, cursors[chosenPoS].getCount() - 1);
			
			Log.d("NLV", logTag + "Random line selection at positions " + cursorPositions[0]+":"+cursorPositions[1]+":"+cursorPositions[2] + " max=" + cursors[chosenPoS].getCount() + " multiplier=" + normalizer);
					
			// Card types 1 and 3 fill the choices with native texts through getOneChoice, which
			// skips the card and its translations; card type 2 fills them with foreign texts.
			switch (fc.cardType)
			{
				case 0:
				{
					Log.e("NLV", logTag + "The initialCardType was not correctly initiated.");
                    Exception e = new Exception("NLV_ERROR : The initialCardType was not correctly initiated. ID#"+fc.cardId);
                    ACRA.getErrorReporter().handleException(e);
				} // falls through to 1 and 3
				case 1:
				case 3:
					// Slot 3 holds the right answer until the shuffle below moves it.
					fc.answerOptions[3] = selectOneOf(fc.nativePrimaryText, "");
					fc.answerOptions[0] = getOneChoice(0, cursors[chosenPoS], fc);
					fc.answerOptions[1] = getOneChoice(1, cursors[chosenPoS], fc);
					fc.answerOptions[2] = getOneChoice(2, cursors[chosenPoS], fc);
					break;
				case 2:
				{
					fc.answerOptions[3] = fc.foreignText;
					// Column 1 is foreignTXT in the select list; the three positions are read
					// directly, without getOneChoice's skipping, and fc.foreignText is passed to
					// selectOneOf.
					cursors[chosenPoS].moveToPosition(cursorPositions[0]);
					fc.answerOptions[0] = selectOneOf(cursors[chosenPoS].getString(1), fc.foreignText);
					cursors[chosenPoS].moveToPosition(cursorPositions[1]);
					fc.answerOptions[1] = selectOneOf(cursors[chosenPoS].getString(1), fc.foreignText);
					cursors[chosenPoS].moveToPosition(cursorPositions[2]);
					fc.answerOptions[2] = selectOneOf(cursors[chosenPoS].getString(1), fc.foreignText); break;															
                }
			}

			Log.d("NLV", logTag + "Query results for ID#" +fc.cardId+ " " +fc.foreignText+ "/(" +fc.nativePrimaryText  + ") : " +fc.answerOptions[0]+" / "+fc.answerOptions[1]+" / "+fc.answerOptions[2]+" / " +fc.answerOptions[3]);
		}

		//the main item is always 3 in the array so additional randomization is needed to avoid option bias
		int flip = generator.nextInt(4);
		if(flip!=3)
		{
			// swap 3 and flip
			String tempValue = fc.answerOptions[3];
			fc.answerOptions[3] = fc.answerOptions[flip];
			fc.answerOptions[flip] = tempValue;
		}
		
		// For example, flip 1 turns [a, b, c, X] into [a, X, c, b] and records 1, while flip 3
		// leaves X in place; this also runs when no cursor was available.
		fc.correctAnswerIndex = flip; // 0,1,2,3
		Log.d("NLV", logTag + "Final mix for ID#" +fc.cardId+ " "+fc.foreignText+" : "+fc.answerOptions[0] + " / " + fc.answerOptions[1]+" / "+fc.answerOptions[2]+" / "+fc.answerOptions[3]);
	}

	/** prepareCard
	 * sets the multiple choice options and the pronunciation of the card
	 */
	@Override
	public void prepareCard(int flashcardPosition)
	{
		if(flashcardAdapter.flashcardAt(flashcardPosition) == null) {Log.e("NLV", logTag + "Return on null"); return;}
		
		// Choices are set first, then pronunciation, both for the same position.
		setMultipleChoiceValues(flashcardPosition);
		setCardPronunciation(flashcardPosition);
	}

    @Override
    protected void initFlashcardsInThread()
    {
        Log.d("NLV", logTag + "prctsInitFlashcardsInThread");

        try
        {
            // Opened before delegating so that database is set before the base loading runs; an
            // exception from either call is printed and swallowed.
            database = DatabaseManager.getInstance().openDatabase();
            super.initFlashcardsInThread();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    protected void inflateButtonLayout()
    {
        Log.v("NLV", logTag + "prctsInflateButtonLayout.");
        RelativeLayout content =  (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.ld_incl_actionbuttons_p4, null, false);
        FrameLayout practicePanel = (FrameLayout) rootView.findViewById(R.id.flActionButtonsInflated);
        // Clearing first keeps a repeated inflation from stacking a second button layout.
        practicePanel.removeAllViews();
        practicePanel.addView(content);
    }

    @Override
    protected void setScreenListeners()
    {
        super.setScreenListeners();

        // showScrollCard attaches this same listener to the middle card's answer images, so this
        // method must have run for those images to respond.
        answerClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Log.v("NLV", logTag + "onClick view:" + getResources().getResourceName(view.getId()));
				onAnswerClick(view);
			}
		};

        try
        {
            rootView.findViewById(R.id.buttonAnswer0).setOnClickListener(answerClickListener);
            rootView.findViewById(R.id.buttonAnswer1).setOnClickListener(answerClickListener);
            rootView.findViewById(R.id.buttonAnswer2).setOnClickListener(answerClickListener);
            rootView.findViewById(R.id.buttonAnswer3).setOnClickListener(answerClickListener);
        }
        catch (Exception e) {e.printStackTrace();}

		swipeLayout = (RelativeLayout) rootView.findViewById(R.id.rlSwipe2Next);
        swipeLayout.setVisibility(View.GONE);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarP4);
		// Matches timerDuration so that the millisecond values set in onTick fill the bar.
		progressBar.setMax(timerDuration);
        Drawable customDrawable = ContextCompat.getDrawable(getContext(), R.drawable.customprogressbar);
		progressBar.setProgressDrawable(customDrawable);

		// Tapping the bar skips the rest of the pause and advances at once.
		progressBar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onScrollPrepare();
				showNextCard();
				// The card advances before the cancel; there is no timer to cancel until a paused
				// answer has created one.
				if(countDownTimer != null) {countDownTimer.cancel();}
			}
		});
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("NLV", logTag + "Activity is in the onCreate() event");

        flashcardLayoutRes = R.layout.flashcard_scroll_practice_p4;
        practiceLayoutRes = R.layout.practice_scroll;

		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		partOfSpeechNames = getResources().getStringArray(R.array.PartOfSpeechDB);
        resetSides = false;

		soundEffectsEnabled = settings.getBoolean("soundEffects", false);
		// Defaults to 1, which pauses only after wrong answers.
		pauseMode = settings.getInt("practiceP4Pause", 1);
        lexiconAlign = AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.v("NLV", logTag + "Activity is in the onStart() event");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("NLV", logTag + "Activity is in the onResume() event");

        // Created once and kept across resumes; MediaPlayer.create returns null on failure, and
        // onAnswerClick checks for that.
        if(correctSound == null) {correctSound = MediaPlayer.create(getActivity(), R.raw.answr_correct);}
        if(wrongSound == null) {wrongSound = MediaPlayer.create(getActivity(), R.raw.answr_wrong);}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.v("NLV", logTag + "Activity is in the onStop() event");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v("NLV", logTag + "Activity is in the onDestroy() event");

		// close cursors and prevent memory leaks
		closeCursors();

		// Stops the pending load task if one was started.
		if(loadTask != null)
		{
			loadTask.cancel(true);
		}
	}

	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		Log.v("NLV", logTag + "prctsRestoreInstanceState");

		if(savedInstanceState != null)
		{
			// Finds the card by its database id rather than the saved sequence index; the checks
			// below treat a negative index as not found.
			flashcardAdapter.setCurrentIndex(flashcardAdapter.findIndexByDbId(savedInstanceState.getInt("displayedFCdbId")));
            // Only an unanswered card gets its saved options and correct slot back, so it shows
            // the same shuffle as before.
            if(!savedInstanceState.getBoolean("evaluatedCard") && flashcardAdapter.currentIndex() >= 0)
            {
                Flashcard fc = flashcardAdapter.getCurrentFlashcard();
                fc.answerOptions[0] = savedInstanceState.getString("answerA");
                fc.answerOptions[1] = savedInstanceState.getString("answerB");
                fc.answerOptions[2] = savedInstanceState.getString("answerC");
                fc.answerOptions[3] = savedInstanceState.getString("answerD");
                fc.correctAnswerIndex = savedInstanceState.getInt("correctAnswer");
            }
		}
        else //  onCreate() event
        {
            // On a fresh start the database is opened here because prepareCard will query it
            // through initCursor.
            flashcardAdapter.setCurrentIndex(0);
            database = DatabaseManager.getInstance().openDatabase();
            loadCardWords(flashcardAdapter.currentIndex(), wordsPerCard);
            prepareCard(flashcardAdapter.currentIndex());
        }

        if(flashcardAdapter != null && flashcardAdapter.cardCount() != 0)
        {
            // When the card from the bundle is not found, practice restarts from the first card.
            if(flashcardAdapter.currentIndex() == -1)
            {
                flashcardAdapter.setCurrentIndex(0);
                showNextCard();
            }
            else
            {
                // Restores whether the card was evaluated (displayMode 4) before redrawing the
                // middle card.
                if(savedInstanceState!=null) {flashcardAdapter.getCurrentFlashcard().displayMode = savedInstanceState.getInt("displayedFCcurrentCarType"); }
                updateProgressBarCircle();
                showCard(1);
            }
        }
		else
        {
            // An empty deck ends the practice at once.
            concludePractice();
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		Log.v("NLV", logTag + "onSaveInstanceState");

		Flashcard fc = flashcardAdapter.getCurrentFlashcard();

        // With no current card, nothing is written to the bundle.
        if(fc == null) {Log.e("NLV", logTag + "Return on null"); return;}

        savedInstanceState.putInt("displayedSequenceIndex", flashcardAdapter.currentIndex());

		// These keys pair with restoreInstanceState, which finds the card again by cardId.
		savedInstanceState.putInt("displayedFCdbId", fc.cardId);
		savedInstanceState.putInt("displayedFCcurrentCarType", fc.displayMode);
		savedInstanceState.putString("answerA", fc.answerOptions[0]);
		savedInstanceState.putString("answerB", fc.answerOptions[1]);
		savedInstanceState.putString("answerC", fc.answerOptions[2]);
		savedInstanceState.putString("answerD", fc.answerOptions[3]);
		savedInstanceState.putInt("correctAnswer", fc.correctAnswerIndex);

        // displayMode 4 marks an answered card; restoreInstanceState then skips restoring its
        // options.
        savedInstanceState.putBoolean("evaluatedCard", fc.displayMode == 4);
	}
}
