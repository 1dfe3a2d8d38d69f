package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Practice that walks through levels: at the end of a level it loads the next, up to level 3, then
 * keeps reloading level 3.
 */
public class FragmentPracticeP2 extends
        FragmentPractice {

    public final String logPrefix = "FragmentPracticeP2 > ";
    /**
     * -1 means not set yet; onCreate() then loads the stored level.
     */
    private int practiceLevel = -1;


    // BUTTONS * * * * * * *
    /**
     * Reload the cards of the current level
     */
    @Override
    protected void reshuffleCards(){
        Log.v("NLV", "FragmentPracticeP2 > prctsReshuffleCards");
        flashcardAdapter.setLevel(practiceLevel);
        flashcardAdapter.reloadCards();
        // Runs the idle-scroll handling so the first card of the reloaded set is prepared.
        handleScrollFlashcardIdle();
    }


    /**
     * Activate next card in the cardFlipper
     */
    @Override
    protected void showNextCard() {
        // Not at the end of the cardFlipper yet
        if (!flashcardAdapter.isLastCard()) {
            super.showNextCard();
        } else {
            if (flashcardAdapter.isFinished()) {
                Log.d("NLV", "FragmentPracticeP2 > GAME OVER.");
                concludePractice();
            } else {
                // If there is another level, display it
                if (practiceLevel < 3) {
                    Log.d("NLV", "FragmentPracticeP2 > End of the cardFlipper (allowed level).");
                    practiceLevel = practiceLevel + 1;
                    // Set different card subset
                    flashcardAdapter.setLevel(practiceLevel);
                    flashcardAdapter.reloadCards();
                } else {
                    Log.d("NLV", "FragmentPracticeP2 > End of the cardFlipper (higher level).");
                    // The counter keeps rising past 3 while the adapter stays on level 3, so
                    // practiceLevel can exceed the real level used.
                    practiceLevel = practiceLevel + 1;
                    // Set different card subset
                    flashcardAdapter.setLevel(3);
                    flashcardAdapter.reloadCards();
                }
                // Reset card flipper, so new set of cards is activated
                flashcardPager.setCurrentItem(1, true);

                // Display next card from a new set
                super.showNextCard();
            }
        }
    }


    @Override
    protected void initFlashcards() {
        super.initFlashcards();
        // Start with the subset of the stored level
        flashcardAdapter.setLevel(practiceLevel); flashcardAdapter.reloadCards();
    }


    @Override
    protected void inflateButtonLayout(){
        Log.v("NLV", "FragmentPracticeP2 > prctsInflateButtonLayout.");
        RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.incl_actionbuttons_p0, null, false);
        FrameLayout buttonLayoutDock = (FrameLayout) rootView.findViewById(R.id.flActionButtonsInflated);
        // Remove all inflated action buttons if any
        buttonLayoutDock.removeAllViews();
        // Now add the requested layout
        buttonLayoutDock.addView(rl);
    }


    @Override
    protected void setScreenConfiguration(){
        super.setScreenConfiguration();

        // SKIP on skip button
        Button skipButton = (Button) rootView.findViewById(R.id.btnSkip);
        skipButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                advanceCard();
            }
        });



        // PREVIOUS on previous button
        Button previousButton = (Button) rootView.findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPreviousCard();
            }
        });



        // NEXT on next button
        Button nextButton = (Button) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextCard();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", "FragmentPracticeP2 > Activity is in the onCreate() event");

        flashcardLayoutRes = R.layout.flashcard_scroll_height_default;
        practiceLayoutRes = R.layout.practice_scroll;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        // Load the stored level only if none is set yet
        practiceLevel = practiceLevel == -1 ? sharedPref.getInt("practiceP2Level", 1) : practiceLevel;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", "FragmentPracticeP2 > Activity is in the onStart() event");

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "FragmentPracticeP2 > Activity is in the onResume() event.");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", "FragmentPracticeP2 > Activity is in the onStop() event");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "FragmentPracticeP2 > Activity is In the onDestroy() event.");
    }
}
