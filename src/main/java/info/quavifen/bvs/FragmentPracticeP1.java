package info.quavifen.bvs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import org.acra.ACRA;

/**
 * Practice screen with three modes chosen by practiceType: 0 Hangman (masked word, letters
 * revealed in any order), 1 Spell out (letters must come in order), 2 Type (like Hangman but
 * dashes are hidden from view).
 */
public class FragmentPracticeP1 extends
        FragmentPractice {

    public final String logPrefix = "FragmentPracticeP1 > ";
    /**
     * hangmanUnderscore is the same length as hangmanText in modes 0 and 2, but in mode 1 it is
     * the typed prefix and grows by one char per correct key; the card counts as solved when both
     * strings are equal.
     */
    public String hangmanText = "", hangmanUnderscore = "";
    /**
     * Upper-cased letters not yet guessed; each guess removes every occurrence of that letter, so
     * it is empty once all letters are revealed.
     */
    private String remainingTextUpper = "";
    private int practiceType = 1;
    /**
     * Indexed by practiceType, so it must keep exactly three entries in the order 0, 1, 2.
     */
    private static final String[] practiceTypeNames = new String[] {"Hangman", "Spell out", "Type"};
    private TextView hangmanView;
    private EditText hangmanInput;


    /**
     * Builds a string of dashes as long as the given text
     */
    private String generateUnderscore(String sourceText) {
        // One dash per char of sourceText, including spaces and punctuation; an empty text gives
        // an empty mask, which already equals the text.
        Log.v("NLV", "FragmentPracticeP1 > generateUnderscore");
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < sourceText.length(); i++){
            sb.append("-");
        }
        return sb.toString();
    }


    /**
     * Reveals every position of the word that matches the typed letter
     *
     * @param userInput upper case letter typed by the user
     */
    private void updateHangmanWord(final char userInput) {
        // Does nothing for displayMode 4 or when there is no current card.
        Log.v("NLV", "FragmentPracticeP1 > updateMystWord");
        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
        if (currentFlashcard != null && currentFlashcard.displayMode != 4) {
            String updatedWord = "";
            try {
                // Take the letter from the word where it matches, else keep the current character
                for (int i = 0; i < hangmanText.length(); i++) {
                    // Matching is case-insensitive but the char kept comes from hangmanText, so
                    // original case is shown; for "Abba" and 'A', "----" becomes "A--a".
                    if (userInput == Character.toUpperCase(hangmanText.charAt(i))) {
                        updatedWord += hangmanText.charAt(i);
                    } else {
                        // charAt throws if hangmanUnderscore is shorter than hangmanText; the
                        // catch below handles that case.
                        updatedWord += hangmanUnderscore.charAt(i);
                    }
                }
            } catch (Exception e){
                // Report the state that led to the failure and reset the card
                ACRA.getErrorReporter().putCustomData("p1HangmanText", hangmanText);
                ACRA.getErrorReporter().putCustomData("p1HangmanRemainingTextUpper", remainingTextUpper);
                ACRA.getErrorReporter().putCustomData("p1HangmanTextUnderscore", hangmanUnderscore);
                ACRA.getErrorReporter().putCustomData("updatedWord", updatedWord);
                ACRA.getErrorReporter().putCustomData("sideA", currentFlashcard.foreignText);
                ACRA.getErrorReporter().putCustomData("sideB", currentFlashcard.nativePrimaryText);
                ACRA.getErrorReporter().handleException(e);
                e.printStackTrace();

                // The reset state stands: the partial updatedWord and the letter are not applied.
                Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.resetFlashcard), Toast.LENGTH_SHORT).show();
                initHangman(hangmanText);
                return;
            }
            hangmanUnderscore = updatedWord;
            // Removes all occurrences of the letter, so a letter repeated in the word costs only
            // one hint or key.
            remainingTextUpper = remainingTextUpper.replace(Character.toString(userInput), "");
        }
    }


    /**
     * Hint: reveals one char by simulating a key press with it; does nothing once no letters
     * remain.
     */
    private void useHint() {
        Log.v("NLV", "FragmentPracticeP1 > useHint " +
                "/// p1HangmanText:'" + hangmanText + "' " +
                "p1HangmanTextUnderscore:'" + hangmanUnderscore + "' " +
                "p1HangmanRemainingTextUpper:" + remainingTextUpper);
        // If that side is not solved yet, use that hint
        if(remainingTextUpper.length()>0) {
            // Choose a char to reveal
            int randomChar;
            // Spell out mode reveals the next char in order
            if(practiceType==1){
                // In Spell out the typed prefix length is the index of the next char; this reads
                // remainingTextUpper at that index, and in this mode remainingTextUpper is only
                // shortened by hints and keys routed through updateHangmanWord, which Spell out
                // never calls.
                randomChar = hangmanUnderscore.length();
            } else {
                // Nothing revealed yet, start with the first char
                if(remainingTextUpper.length()==hangmanText.length()){
                    randomChar = 0;
                } else {
                    // Picks among letters still unguessed; any of them reveals at least one dash,
                    // since remainingTextUpper holds only unguessed letters.
                    randomChar = new Random().nextInt(remainingTextUpper.length());
                }
            }

            Log.v("NLV", "FragmentPracticeP1 > Hint for char # " + randomChar + " from " + remainingTextUpper);
            onKeyPressed(Character.toUpperCase(remainingTextUpper.charAt(randomChar)));
        }
    }


    /**
     * Finishes a solved card
     */
    private void concludeCard() {
        // Called only after a match, so a current card is expected here; a null would throw on the
        // next line.
        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();

        Log.v("NLV", "FragmentPracticeP1 > concludeCard ID#" + currentFlashcard.cardId + " currentCardType=" + currentFlashcard.displayMode);

        // Clear the state of the solved card
        remainingTextUpper = "";
        hangmanText = "";
        hangmanUnderscore = "";

        // State is cleared before concluding so a follow-up tap or text change sees hangmanText
        // equal to hangmanUnderscore ("" == "") and treats the card as solved.
        flashcardAdapter.concludeCurrentCard();
        handleTap();
        // Sound feedback
        playCurrentSound();

        // Blur the page tagged 1
        currentFlashcard.applyBlurFilter(
                flashcardPager.findViewWithTag(1)
                , View.GONE);
    }


    /**
     * Currently called on every key pressed
     */
    private void onKeyPressed(char userInput) {
        // Comparison is always in upper case; updateHangmanWord expects that, as it compares
        // against upper-cased word chars.
        char userInputUp = Character.toUpperCase(userInput);
        switch(practiceType){
            case 0:
                updateHangmanWord(userInputUp);
                // Display an updated string
                hangmanView.setText(hangmanUnderscore);
                break;
            case 1:
                int nextChar = hangmanUnderscore.length();
                // Accept the key only if it matches the next char of the word
                if (nextChar < remainingTextUpper.length() && userInputUp == Character.toUpperCase(hangmanText.charAt(nextChar))){
                    hangmanUnderscore += hangmanText.charAt(nextChar);
                }
                // Display an updated string
                hangmanView.setText(hangmanUnderscore);
                break;
            case 2:
                updateHangmanWord(userInputUp);
                // Display an updated string
                hangmanView.setText(hangmanUnderscore.replaceAll("-", ""));
                break;
        }

        Log.v("NLV", "FragmentPracticeP1 > Pressed key " + userInputUp + " for p1HangmanText:'" + hangmanText + "' p1HangmanTextUnderscore:'" + hangmanUnderscore + "' p1HangmanRemainingTextUpper:" + remainingTextUpper);

        // Both empty also counts as solved, so an empty word concludes on the first key.
        if(hangmanText.equals(hangmanUnderscore)){
            concludeCard();
        }
    }


    /**
     * Initialize hangman procedure for the new card
     *
     * @param newText
     */
    private void initHangman(String newText){
        Log.d("NLV", "FragmentPracticeP1 > initHangman " + newText);
        hangmanText = newText;
        // Locale.ENGLISH keeps upper-casing independent of the device locale, where for example
        // the Turkish locale would map 'i' to a dotted capital I.
        remainingTextUpper = hangmanText.toUpperCase(Locale.ENGLISH);
        switch(practiceType){
            // Hangman
            case 0:
                // Initialize underscore version of the word
                hangmanUnderscore = generateUnderscore(hangmanText);
                hangmanView.setText(hangmanUnderscore);
                break;
            // Spell out
            case 1:
                hangmanUnderscore = "";
                hangmanView.setText("");
                break;
            // Type
            case 2:
                // Initialize underscore version of the word
                hangmanUnderscore = generateUnderscore(hangmanText);
                hangmanView.setText("");
                break;
        }
    }


    /**
     * Moves focus to the input field, whose focus listener shows the soft keyboard.
     */
    public void showSoftKeyboard() {
        Log.v("NLV", "FragmentPracticeP1 > showSoftKeyboard");
        try {
            Window currentWindow = getActivity().getWindow();
            View focusedView = null;
            if(currentWindow == null){
                focusedView = null;
            } else {
                focusedView = currentWindow.getCurrentFocus();
            }
            // The finally block still runs on this early return, so focus moves to the input even
            // without a window or focused view.
            if (focusedView != null && currentWindow != null) {
                focusedView.clearFocus();
            } else {
                Log.e("NLV", "FragmentPracticeP1 > Return on null");
                return;
            }
        } finally {
            // Move focus to the input field
            hangmanView.clearFocus();
            hangmanInput.setFocusable(true);
            hangmanInput.setFocusableInTouchMode(true);
            hangmanInput.requestFocus();
        }
    }


    public void toggleSoftKeyboard() {
        Log.v("NLV", "FragmentPracticeP1 > toggleSoftKeyboard");

        // Moving focus away from the input makes its focus listener hide the keyboard.
        if (hangmanInput.hasFocus()) {
            hangmanInput.clearFocus();

            // Move focus to the hangman display
            hangmanView.setFocusable(true);
            hangmanView.setFocusableInTouchMode(true);
            hangmanView.requestFocus();
        } else {
            // Show soft keyboard
            showSoftKeyboard();
        }
    }


    private void resizeViewPager() {
        // Resize view pager
        Log.v("NLV", "FragmentPracticeP1 > resizeViewPager");
        ViewGroup.LayoutParams cardContPagerParams = flashcardPager.getLayoutParams();
        cardContPagerParams.height = getResources().getDimensionPixelSize(R.dimen.ld_flashcardHeightP1);
        flashcardPager.setLayoutParams(cardContPagerParams);
    }


    /**
     * Show the image of the current practice type on the bookmark button
     */
    private void setPracticeTypeImage() {
        Log.d("NLV", "FragmentPracticeP1 > Setting bookmark image for practice type " + practiceType);
        ImageView bookmarkButton = (ImageView) rootView.findViewById(R.id.imageBMPractice);
        switch(practiceType){
            case 0:
                bookmarkButton.setImageResource(R.drawable.ic_p1_hangman);
                break;
            case 1:
                bookmarkButton.setImageResource(R.drawable.ic_p1_spell);
                break;
            case 2:
                bookmarkButton.setImageResource(R.drawable.ic_p1_type);
                break;
        }
    }


    /**
     * Change P1 practice type and notify user
     */
    private void changePracticeType(){
        Log.v("NLV", "FragmentPracticeP1 > changePracticeType");

        // Cycles 2 → 1 → 0 → 2; any out-of-range stored value of 0 or less lands on 2.
        practiceType = practiceType<=0?2:practiceType-1;

        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
        setPracticeTypeImage();

        // A card in displayMode 4 has no hangman to restart, so the next card is shown instead.
        if(currentFlashcard!=null && currentFlashcard.displayMode==4) {
            showNextCard();
        } else {
            // Restarts the current word under the new mode, dropping any progress.
            initHangman(hangmanText);
        }


        // Save practice type into preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("P1practiceType", practiceType);
        // apply() writes asynchronously; the value is read back in onCreate().
        editor.apply();

        // practiceType is always 0..2 here after the cycle above, so the array index is in range.
        Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.practiceP1S01) + " (" + practiceTypeNames[practiceType] + ")", Toast.LENGTH_LONG).show();
    }


    @Override
    protected void scrollToForeignCard(int pageTag) {
        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();

        // Modes 4 and 0 use the base behaviour; all others show the native side.
        if (currentFlashcard.displayMode == 4 || currentFlashcard.displayMode == 0) {
            super.scrollToForeignCard(1);
        } else {
            scrollToNativeCard(1);
        }
    }


    @Override
    protected void handleTap() {
        Log.v("NLV", "FragmentPracticeP1 > fcOnClick");
        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
        // Card may not exist, if there are no cards in this package yet
        if (currentFlashcard != null) {
            if (currentFlashcard.displayMode == 4 || currentFlashcard.displayMode == 0) {
                super.handleTap();
            } else if (currentFlashcard.displayMode == 2) {
                Toast.makeText(getActivity(), R.string.practiceP1S02, Toast.LENGTH_SHORT).show();
            } else {
                scrollToNativeCard(1);
            }
        }
    }


    /**
     *  Scrolls the card on the given page to its top
     */
    protected void scrollCardToTop(final int pageTag){
        Log.v("NLV", "FragmentPracticeP1 > fcShowCardB (NativeCard) pageTag#" + pageTag);
        // Posted so the scroll runs after the pager has laid out the page.
        flashcardPager.post(new Runnable() {
            @Override
            public void run() {
                layoutPointers.cardScrollViews[pageTag].setSmoothScrollingEnabled(false);
                // Scroll to the top within sideA
                layoutPointers.cardScrollViews[pageTag].scrollTo(0, (int) layoutPointers.nativeScrollY);
                layoutPointers.cardScrollViews[pageTag].setSmoothScrollingEnabled(true);
            }
        });
    }


    @Override
    protected void showCard(int pageTag) {
        Log.v("NLV", "FragmentPracticeP1 > fcShowCard pageTag=" + pageTag);
        Flashcard currentFlashcard = flashcardAdapter.flashcardForPage(pageTag);
        if(currentFlashcard == null){
            Log.e("NLV", "FragmentPracticeP1 > fcShowScrollCard : Return on null");
            return;
        }
        showScrollCard(currentFlashcard, pageTag);
    }


    @Override
    protected void setWaitForTapVisibility(int visibility) {
        lexiconFragment.setWait4TapVisibility(visibility);
    }


    @Override
    protected void switchGame() {
        // Advances the practice type one step, the same as a tap on the type button.
        changePracticeType();
    }


    /**
     * Prepare the card on the given page for the user
     *
     * @param newPageTag Index for the new card in cardFlipper
     */
    @Override
    public void prepareCard(int newPageTag) {
        Log.v("NLV", "FragmentPracticeP1 > fcSetCardInitialValues");

        // Make sure we can get the flashcard to change
        Flashcard flashcard = flashcardAdapter.flashcardAt(newPageTag);
        if (flashcard == null) {
            Log.e("NLV", "FragmentPracticeP1 > Return on null");
            return;
        }

        setCardPronunciation(newPageTag);
        // New pages start in displayMode 6, which is not 0, 2 or 4, so taps go to the native side
        // and idle scroll starts a hangman.
        flashcard.displayMode = 6;
    }


    @Override
    protected void setScreenListeners() {
        super.setScreenListeners();

        Log.v("NLV", "FragmentPracticeP1 > prctsSetScreenListeners.");


        // On hint image, reveal a char
        ImageView hintButton = (ImageView) rootView.findViewById(R.id.imageHintP1);
        hintButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                useHint();
            }
        });

        // On Hangman textView, toggle keyboard
        TextView hangmanTextView = (TextView) rootView.findViewById(R.id.textViewHangman);
        hangmanTextView.setOnClickListener(new TextView.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleSoftKeyboard();
            }
        });


        // On change practice type
        ImageView practiceTypeButton = (ImageView) rootView.findViewById(R.id.imageBMPractice);
        practiceTypeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                changePracticeType();
            }
        });

        // On input listener
        if (hangmanInput.getTag() == null) {
            hangmanInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Deletions bring no new char
                    if (count == 0) {
                        return;
                    }
                    Log.v("NLV", "FragmentPracticeP1 > onTextChanged. >" + s.charAt(start));
                    // A solved hangman handles keys as a tap
                    if (hangmanText.equals(hangmanUnderscore)) {
                        handleTap();
                    } else {
                        onKeyPressed(s.charAt(start));
                    }
                }
            });
        }
        hangmanInput.setTag("FragmentPracticeP1 > ");

        // Show or hide the soft keyboard with the focus of the input field
        hangmanInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                Log.v("NLV", "FragmentPracticeP1 > onFocusChange hasFocus=" + hasFocus);
                InputMethodManager imm = (InputMethodManager) NLV.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hangmanInput != null) {
                    if (hasFocus) {
                        imm.showSoftInput(hangmanInput, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        imm.hideSoftInputFromWindow(hangmanInput.getWindowToken(), 0);
                    }
                }
            }
        });


        // On Enter press listener
        hangmanInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.v("NLV", "FragmentPracticeP1 > onEditorAction");
                if ((actionId == EditorInfo.IME_ACTION_NEXT) ||  // Next action
                        ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN))) { // Enter pressed
                    showNextCard();
                }

                // Always consumes the action so the IME does not run its default.
                return true;
            }
        });
    }


    @Override
    protected void setScreenLayout() {
        Log.v("NLV", "FragmentPracticeP1 > prctsSetScreenLayout.");
        super.setScreenLayout();

        // Make sure layout pointers are up-to-date
        layoutPointers.resetAlignTop();

        // Scroll to the top of the flashcard
        scrollCardToTop(1);


        // Show the soft keyboard after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showSoftKeyboard();
            }
        }, 300);
    }


    @Override
    protected void inflateButtonLayout(){
        Log.v("NLV", "FragmentPracticeP1 > prctsInflateButtonLayout.");
        RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.incl_actionbuttons_p1, null, false);
        FrameLayout buttonLayoutDock = (FrameLayout) rootView.findViewById(R.id.flActionButtonsInflated);
        // Remove all inflated action buttons if any
        buttonLayoutDock.removeAllViews();
        // Now add the requested layout
        buttonLayoutDock.addView(rl);

        // Initialize references for the new action buttons
        layoutPointers.resetAlignTop();
    }


    @Override
    protected void handleScrollFlashcardIdle(){
        super.handleScrollFlashcardIdle();
        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
        // Modes 4 and 0 keep no hangman; every other card starts a fresh word from its foreign
        // text when scrolling stops.
        if (currentFlashcard.displayMode != 4 && currentFlashcard.displayMode != 0) {
            // Start a new card
            initHangman(currentFlashcard.foreignText);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", "FragmentPracticeP1 > Activity is in the onCreate() event");

        // Pan the window when the soft keyboard pops up
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        flashcardLayoutRes = R.layout.ld_flashcard_scroll_practice_p1;
        practiceLayoutRes = R.layout.practice_scroll;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        // Use stored value, or set the default '0' (Hangman)
        practiceType = sharedPref.getInt("P1practiceType", 0);

        // Leaves out cards last reviewed with card type 3.
        sqlFilter = "AND lastReviewCardType IS NOT 3";

        resetSides = false;
        lexiconAlign = AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        Log.v("NLV", "FragmentPracticeP1 > prtcsRestoreInstanceState");

        // With no saved state, fields keep their defaults and a fresh hangman is started below.
        if (savedInstanceState != null) {
            // Restore P1 attributes
            flashcardAdapter.setCurrentIndex(flashcardAdapter.findIndexByDbId(savedInstanceState.getInt("displayedFCdbId")));
            if (!savedInstanceState.getBoolean("evaluatedCard")) {
                // Restored only for an unsolved card; a solved one gets a new word below.
                hangmanText = savedInstanceState.getString("p1HangmanText");
                hangmanUnderscore = savedInstanceState.getString("p1HangmanTextUnderscore");
                remainingTextUpper = savedInstanceState.getString("remainingTextUpper");

                // Initialize views so we can update them when state is restored
                hangmanView = (TextView) rootView.findViewById(R.id.textViewHangman);
                hangmanView.setText(hangmanUnderscore);

                Log.v("NLV", "FragmentPracticeP1 > Activity is in the onRestoreInstanceState() event" +
                        "- Restored card p1HangmanText:'" + hangmanText + "' p1HangmanTextUnderscore:'" + hangmanUnderscore + "' p1HangmanRemainingTextUpper:" + remainingTextUpper);
            }

            Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
            if (currentFlashcard != null) {
                currentFlashcard.displayMode = savedInstanceState.getInt("displayedFCcurrentCarType");
            }
        }

        // Initialize namespace variables first
        hangmanView = (TextView) rootView.findViewById(R.id.textViewHangman);
        hangmanInput = (EditText) rootView.findViewById(R.id.editTextHangman);

        Flashcard currentFlashcard = flashcardAdapter.getCurrentFlashcard();
        if(currentFlashcard == null){
            Log.e("NLV", "FragmentPracticeP1 > Return on null");
            return;

        }
        if (currentFlashcard.displayMode != 4) {
            // An empty mask means no progress to restore.
            if (hangmanUnderscore.equals("")) {
                initHangman(currentFlashcard.foreignText);
            } else {
                Log.d("NLV", "FragmentPracticeP1 > onStart() reset to sideA");
                hangmanText = currentFlashcard.foreignText;
                // Refresh the display of the restored state
                onKeyPressed('1');
            }
        }

        Log.d("NLV", "FragmentPracticeP1 > Completed init for p1HangmanText:'" + hangmanText + "' p1HangmanTextUnderscore:'" + hangmanUnderscore + "' p1HangmanRemainingTextUpper:" + remainingTextUpper);


        // Re-align the view pager and the practice type image
        resizeViewPager();
        setPracticeTypeImage();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current game p1HangmanText
        super.onSaveInstanceState(savedInstanceState);
        Log.v("NLV", "FragmentPracticeP1 > onSaveInstanceState");
        // Save P1 attributes
        savedInstanceState.putString("p1HangmanText", hangmanText);
        savedInstanceState.putString("p1HangmanTextUnderscore", hangmanUnderscore);
        savedInstanceState.putString("remainingTextUpper", remainingTextUpper);
        // Lets the restore step skip the saved strings of a card that was already solved.
        savedInstanceState.putBoolean("evaluatedCard", hangmanText.equals(hangmanUnderscore));
    }
}
