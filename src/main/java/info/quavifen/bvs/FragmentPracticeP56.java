/*
 * Runs a mix-and-match flashcard practice. Up to ten rows each hold a foreign card on the left and
 * a native card on the right, the native labels are shuffled, and the learner pairs cards by
 * dragging one onto a row of the other column or by tapping one and then a card opposite.
 * initFlashcards fills the buttons from the database; after the first layout pass,
 * readButtonLocations measures positions and how many rows fit, shuffleCards mixes the native
 * column and redrawCards animates every row to its state. Touches go through onCardTouch, whose
 * hit tests (matchForeignCard, matchNativeCard) and attemptMatch share the row-index fields, the
 * order arrays and alignedStatus. When every visible row holds a correct pair, signalTurnComplete
 * marks the turn, and the next touch calls concludeTurn to record those cards and load more or end
 * the practice.
 */
package info.quavifen.bvs;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Random;

import org.acra.ACRA;

import info.quavifen.bvs.database.DatabaseManager;

/**
 * Card state lives in parallel per-row arrays indexed 0 to 9 by row, and -1 is used throughout for
 * "no row".
 */
public class FragmentPracticeP56 extends FragmentPractice {

    public final String logPrefix = "FragmentPracticeP56 > ";

    /**
     * Requested-orientation constant from detectOrientation, applied again on every configuration
     * change.
     */
    private int orientation;
    /**
     * Slide distance in pixels for paired cards and the spacing used when snapping a dragged card;
     * recomputed by readButtonLocations and, being static, shared by all instances.
     */
    private static int gap=40;
    /**
     * Number of rows that fit on screen; hit tests, shuffling and the all-matched check stop at
     * this count.
     */
    private static int CARDS_VISIBLE_COUNT=10;
    /**
     * Number of cards loaded for the current turn, set by initFlashcards.
     */
    private static int CARDS_COUNT=10;

    /**
     * Ids of the loaded cards in row order; concludeTurn takes the prefix that belongs to the
     * visible rows.
     */
    private String cardIds="";
    private Boolean turnComplete=false; // true once the turn is complete; the next touch starts a new turn.
    /**
     * Decides in concludeTurn whether another batch is loaded; set when the query returned more
     * than ten rows or when some loaded rows do not fit on screen.
     */
    private Boolean moreCardsToReview=false;
    private Boolean dragging=false;

    /**
     * Top of the root view on screen, subtracted from raw touch y to place the drag image inside
     * the layout; starts at 108 until readButtonLocations measures it.
     */
    private int actionBarHeight=108;
    /**
     * Row targeted by the card being dragged, or -1; compared before and after each hit test so
     * the animations run only when the target changes.
     */
    private int tmpMatchedCard=-1;
    /**
     * Row of the selected or dragged card in each column, or the target row a hit test found in
     * the opposite column; -1 means none.
     */
    private int matchedForeignIndex=-1;
    private int matchedNativeIndex=-1;
    // 0 while a foreign card is touched, 1 while a native card is touched.
    private int matchSide=-1;

    /**
     * For each row, the index at which that row's label was loaded; a row is correct when both
     * arrays hold the same value there.
     */
    private int[] foreignOrder=new int[]{0,1,2,3,4,5,6,7,8,9};
    private int[] nativeOrder=new int[]{0,1,2,3,4,5,6,7,8,9};
    /**
     * Buttons of each row, bound by initRowCards.
     */
    private Button[] foreignButtons=new Button[10];
    private Button[] nativeButtons=new Button[10];
    // 0 = not aligned, 1 = aligned, 2 = aligned correctly, 3 = outside the display area.
    private int[] alignedStatus=new int[10];
    /**
     * Card positions as x,y pairs, filled by readButtonLocations and read by the drag hit tests.
     */
    private int[][] foreignPositions=new int[10][2];
    private int[][] nativePositions=new int[10][2];
    /**
     * Display size used to judge which rows fit and to clamp the drag image.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Wrap-content parameters shared by every drag image added to cardLayout.
     */
    private FrameLayout.LayoutParams layoutParams;
    private RelativeLayout cardLayout;
    /**
     * Bitmap copy of the pressed card that follows the finger; added on ACTION_DOWN and removed on
     * ACTION_UP.
     */
    private ImageView dragImage;
    /**
     * Touch point inside the dragged card, so the image keeps the same grip while it moves.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Raw screen coordinates of the finger, which the hit tests may snap onto a target row.
     */
    private int dragX;
    private int dragY;

    public FragmentPracticeP56() {
        super();
    }




    /**
     * Ends a finished turn: with more cards to review it records the visible cards as completed,
     * reloads and re-measures the rows and reshuffles; otherwise it ends the practice.
     */
    private void concludeTurn() {
        Log.d("NLV", logPrefix + "concludeTurn moreCards2Review="+moreCardsToReview+" CARDS_COUNT=" + CARDS_COUNT);

        // find out if there are any cards left from this lexicon to complete/restudy...
        turnComplete = false;
        if (moreCardsToReview) {
            // Each id in cardIds takes 8 characters, so the visible count times 8 takes the ids of
            // the rows shown: with 6 visible rows, substring(0, 48) takes the first six ids. An
            // empty cardIds adds nothing.
            practiceSession.completedIds=practiceSession.completedIds+ (cardIds.length() > 0 ? cardIds.substring(0, CARDS_VISIBLE_COUNT * 8) : "");
            practiceSession.saveCompletedPractice();

            // Foreign labels are cleared first because initFlashcards skips any card whose foreign
            // text is still on a foreign button.
            for(int i = 0; i < 10; i++){
                foreignButtons[i].setText("");
            }

            // Same order as the onStart layout listener: load texts, measure rows, shuffle the
            // native column, then animate.
            initFlashcards();
            readButtonLocations();
            shuffleCards( nativeOrder );
            redrawCards();

        } else {
            concludePractice();
        }

    }


    @Override
    protected void updateResults() {
        Log.d("NLV", logPrefix + "prctsUpdateResults");
    }

    /**
     * signals the user that the turn was complete.
     */
    private void signalTurnComplete() {
        Log.d("NLV", logPrefix + "concludeTurn moreCards2Review=" + moreCardsToReview + " CARDS_COUNT=" + CARDS_COUNT);

        // The next touch on a card or on the layout calls concludeTurn, which loads more
        // cards or ends the practice.
        turnComplete = true;
        Toast.makeText(
                getActivity(),
                getResources().getString(R.string.practiceP56S02),
                Toast.LENGTH_LONG).show();

    }



    /**
     * Slides a native card left by gap and keeps it there through fill-after, painted blue,
     * marking it as paired or targeted.
     */
    private void slideLeftFilled(Button sender){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0.0f,
                -gap,
                0.0f,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);

        sender.setBackgroundResource(R.drawable.flashcard_blue_left);
        sender.startAnimation(translateAnimation);
        sender.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of slideLeftFilled for a foreign card: slides right by gap and stays there, painted
     * blue.
     */
    private void slideRightFilled(Button sender){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0.0f,
                gap,
                0.0f,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);

        sender.setBackgroundResource(R.drawable.flashcard_blue_right);
        sender.startAnimation(translateAnimation);
        sender.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes slideLeftFilled: the card starts gap pixels left and animates back to its layout
     * position without fill-after, taking the given background.
     */
    private void slideLeftReset(Button sender, int newDrawable){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                -gap,
                0.0f,
                0.0f,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);

        sender.setBackgroundResource(newDrawable);
        sender.startAnimation(translateAnimation);
        sender.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes slideRightFilled in the same way from gap pixels to the right.
     */
    private void slideRightReset(Button sender, int newDrawable){
        TranslateAnimation translateAnimation = new TranslateAnimation(
                gap,
                0.0f,
                0.0f,
                0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);

        sender.setBackgroundResource(newDrawable);
        sender.startAnimation(translateAnimation);
        sender.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the card in over 700 ms with a new background; it is made visible as well, so a card
     * hidden during a drag shows again.
     */
    private void fadeIn(Button sender, int newDrawable) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(700);
        fadeIn.setFillAfter(false);

        sender.setBackgroundResource(newDrawable);
        sender.startAnimation(fadeIn);
        sender.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the background and hides the card; the delay argument is the fade length, so
     * redrawCards passes 0 to hide at once.
     */
    private void fadeOut(Button sender, int newDrawable, int delay) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(delay);
        fadeOut.setFillAfter(false);

        sender.setBackgroundResource(newDrawable);
        sender.startAnimation(fadeOut);
        sender.setVisibility(View.INVISIBLE);
    }

    /**
     * Entry animation for a foreign card, moving in from 200 px to the left over 700 ms.
     */
    private void slideInFromLeft(Button sender) {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                -200f,
                0.0f,
                0.0f,
                0.0f);
        translateAnimation.setDuration(700);
        translateAnimation.setFillAfter(false);

        sender.startAnimation(translateAnimation);
    }

    /**
     * Entry animation for a native card, moving in from 200 px to the right.
     */
    private void slideInFromRight(Button sender) {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                200f,
                0.0f,
                0.0f,
                0.0f);
        translateAnimation.setDuration(700);
        translateAnimation.setFillAfter(false);

        sender.startAnimation(translateAnimation);
    }



    /**
     * Hit test for a native card dragged toward the foreign column. A row qualifies when it is
     * unaligned, the dragged card's left edge minus gap lies left of that foreign card's right
     * edge, and dragY falls within the card's height plus 6 px on each side. The loop does not
     * stop at a hit, so the last qualifying row wins.
     */
    private void matchNativeCard() {
        int previousCard=tmpMatchedCard;
        tmpMatchedCard= -1;
        Log.v("NLV", logPrefix + "match4NativeCard [" + dragX + ":" + dragY + "] / "+ touchOffsetX+","+ touchOffsetY+" tmpMatchedCard=" + previousCard);
        for(int i=0;i<CARDS_VISIBLE_COUNT;i++){
            if( alignedStatus[i] == 0 &&
                    dragX-touchOffsetX-gap < (foreignPositions[i][0]+foreignButtons[i].getWidth()) &&
                    dragY > (foreignPositions[i][1]-6) && dragY < (foreignPositions[i][1]+foreignButtons[i].getHeight()+6)) {
                Log.v("NLV", logPrefix + "Matched to F " + i+" / " + nativePositions[i][1]+":"+nativeButtons[i].getHeight()+" alignedStatus:"+ alignedStatus[i]);

                // Snaps the finger so the dragged card's left edge sits gap pixels right of the
                // foreign card. Example: foreign card at x=20 and 200 px wide, gap 10,
                // touchOffsetX 30 give dragX 260, so the left edge lands at 230.
                dragX=foreignPositions[i][0]+nativeButtons[i].getWidth()+gap+ touchOffsetX;
                dragY=foreignPositions[i][1]+ touchOffsetY;

                tmpMatchedCard=i;
            }
        }

        // The new target foreign card slides right in blue, and the previous one slides back grey.
        if ( previousCard != tmpMatchedCard ) {
            if (tmpMatchedCard >= 0) {
                slideRightFilled( foreignButtons[ tmpMatchedCard ]);
            }
            if (previousCard >=0 ) {
                slideRightReset( foreignButtons[ previousCard ], R.drawable.flashcard_grey_right);
            }
        }
        // matchedForeignIndex now names the target row, or -1; ACTION_UP passes it to attemptMatch
        // together with the dragged native row.
        matchedForeignIndex =tmpMatchedCard;
    }


    /**
     * The dragged card's right edge plus gap must pass the native card's left edge; the snap below
     * puts that right edge gap pixels left of the native card.
     */
    private void matchForeignCard() {
        int previousCard=tmpMatchedCard;
        tmpMatchedCard= -1;
        Log.v("NLV", logPrefix + "match4ForeignCard [" + dragX + ":" + dragY + "] / " + touchOffsetX+","+ touchOffsetY);
        for(int i=0;i < CARDS_VISIBLE_COUNT;i++){
            // The mirror of matchNativeCard for a dragged foreign card, checked against native
            // row edges.
            if( alignedStatus[i] == 0 &&
                    dragX+foreignButtons[i].getWidth() - touchOffsetX + gap > nativePositions[i][0] &&
                    dragY > (nativePositions[i][1]-6) && dragY < (nativePositions[i][1]+nativeButtons[i].getHeight()+6)) {
                Log.v("NLV", logPrefix + "Matched to N " + i+" / " + nativePositions[i][1]+":"+nativeButtons[i].getHeight()+" alignedStatus:"+ alignedStatus[i]);
                // Example: native card at x=260, foreign width 200, gap 10, offset 30 give dragX
                // 80, so the left edge lands at 50 and the right edge at 250.
                dragX=nativePositions[i][0]-foreignButtons[i].getWidth()-gap+ touchOffsetX;
                dragY=nativePositions[i][1]+ touchOffsetY;

                tmpMatchedCard=i;
            }
        }

        if ( previousCard != tmpMatchedCard ) {
            if (tmpMatchedCard >= 0) {
                slideLeftFilled( nativeButtons[ tmpMatchedCard ]);
            }
            if (previousCard >=0 ) {
                slideLeftReset( nativeButtons[ previousCard ], R.drawable.flashcard_grey_left);
            }
        }
        // matchedNativeIndex now holds the target row; the dragged card's own row stays in
        // matchedForeignIndex.
        matchedNativeIndex =tmpMatchedCard;
    }

    /**
     * once cards match one another, swap their labels.
     */
    private void attemptMatch(int foreignIDX, int nativeIDX) {
        // Both arguments are rows, and matchSide tells which card moves. The moved card's label is
        // swapped into the row of the card it was paired with, so the pair ends up on one row, and
        // that row is then judged.
        Log.d("NLV", logPrefix + "Matching "+foreignIDX+"+"+nativeIDX + " ("+tmpMatchedCard+")");

        // Either index at -1 means no pairing; only the error log below runs.
        if ( foreignIDX >= 0 && nativeIDX >= 0) {
            if ( matchSide==0 ) {
                Log.d("NLV", logPrefix + "FOREIGN_CARD Matched "+foreignIDX + "+" + nativeIDX);
                // matchSide 0: the foreign card of row foreignIDX moves to row nativeIDX, trading
                // label and order number with the foreign card already there.
                CharSequence tmpText=foreignButtons[foreignIDX].getText();
                foreignButtons[foreignIDX].setText( foreignButtons[nativeIDX].getText());
                foreignButtons[nativeIDX].setText( tmpText );

                int tmpIDX=foreignOrder[foreignIDX];
                foreignOrder[foreignIDX]=foreignOrder[nativeIDX];
                foreignOrder[nativeIDX]=tmpIDX;

                // The row the card left now holds the displaced foreign label and shows grey
                // again.
                fadeIn(foreignButtons[foreignIDX], R.drawable.flashcard_grey_right);
                nativeButtons[foreignIDX].setBackgroundResource( R.drawable.flashcard_grey_left);
                if ( alignedStatus[foreignIDX] == 1 ) {
                    fadeIn(nativeButtons[foreignIDX], R.drawable.flashcard_blue_left);
                    alignedStatus[foreignIDX]=0;
                }
                // Swaps the indices so foreignIDX names the row that received the card, because
                // the judging code below reads only foreignIDX.
                tmpIDX=foreignIDX;
                foreignIDX=nativeIDX;
                nativeIDX=tmpIDX;

            } else if ( matchSide==1 ) {
                Log.d("NLV", logPrefix + "NATIVE_CARD Matched "+foreignIDX + "+" + nativeIDX);
                // matchSide 1: the native card of row nativeIDX moves to row foreignIDX, so
                // foreignIDX already names the receiving row.
                CharSequence tmpText=nativeButtons[foreignIDX].getText();
                nativeButtons[foreignIDX].setText( nativeButtons[nativeIDX].getText());
                nativeButtons[nativeIDX].setText( tmpText );

                int tmpIDX=nativeOrder[foreignIDX];
                nativeOrder[foreignIDX]=nativeOrder[nativeIDX];
                nativeOrder[nativeIDX]=tmpIDX;

                fadeIn(nativeButtons[nativeIDX], R.drawable.flashcard_grey_left);
                foreignButtons[nativeIDX].setBackgroundResource( R.drawable.flashcard_grey_right);
                if ( alignedStatus[nativeIDX] == 1 ) {
                    fadeIn(foreignButtons[nativeIDX], R.drawable.flashcard_blue_right);
                    alignedStatus[nativeIDX]=0;
                }
            } else {
                // Without a known side, nothing is judged.
                foreignIDX=-1;
            }

            if ( foreignIDX >= 0 ) {
                // In the plain mix-and-match screen a row is only marked aligned (1, blue) and is
                // judged once every row is aligned. Other screens judge at once: equal order
                // numbers mean both labels came from the same query row, which gives status 2 and
                // green; otherwise the cards slide back grey.
                if ( practiceSession.practiceScreen == Screen.SCR_PRACTICE_MIX_N_MATCH ) {
                            slideRightFilled(foreignButtons[foreignIDX]);
                            slideLeftFilled(nativeButtons[foreignIDX]);
                            alignedStatus[foreignIDX]=1;
                            foreignButtons[foreignIDX].setBackgroundResource(R.drawable.flashcard_blue_right);
                            nativeButtons[foreignIDX].setBackgroundResource(R.drawable.flashcard_blue_left);

                } else if (foreignOrder[foreignIDX] == nativeOrder[foreignIDX]) {
                            slideRightFilled(foreignButtons[foreignIDX]);
                            slideLeftFilled(nativeButtons[foreignIDX]);
                            alignedStatus[foreignIDX]=2;
                            foreignButtons[foreignIDX].setBackgroundResource(R.drawable.flashcard_green_right);
                            nativeButtons[foreignIDX].setBackgroundResource(R.drawable.flashcard_green_left);

                } else {
                            slideRightReset(foreignButtons[foreignIDX], R.drawable.flashcard_grey_right);
                            slideLeftReset( nativeButtons[foreignIDX], R.drawable.flashcard_grey_left);
                }
            }
            // Clears the selection and target so the next press starts fresh.
            matchedForeignIndex =-1;
            matchedNativeIndex =-1;
            tmpMatchedCard= -1;

            // Product of the visible statuses, so any unaligned row (0) makes it zero. Example:
            // statuses 1,2,1 give 2, while 1,0,2 give 0.
            int allMatched=1;
            for(int i = 0; i < CARDS_VISIBLE_COUNT; i++) {
                allMatched=(allMatched* alignedStatus[i]);
            }

            if ( allMatched!=0 && practiceSession.practiceScreen == Screen.SCR_PRACTICE_MIX_N_MATCH_STICKY) {
                signalTurnComplete();
            }
            // Once all rows are aligned in the plain screen, every loaded row is judged. Correct
            // rows turn green and keep status 2; wrong ones slide back red with status 0 and force
            // allMatched to 0, so a toast is shown instead of completing the turn.
            if ( allMatched!=0 && practiceSession.practiceScreen == Screen.SCR_PRACTICE_MIX_N_MATCH) {
                for(int i = 0; i < CARDS_COUNT; i++) {
                    if ( foreignOrder[i] == nativeOrder[i] ) {
                        foreignButtons[i].setBackgroundResource(R.drawable.flashcard_green_right);
                        nativeButtons[i].setBackgroundResource(R.drawable.flashcard_green_left);
                        alignedStatus[i]=2;

                    } else {
                        slideRightReset( foreignButtons[i], R.drawable.flashcard_red_right);
                        slideLeftReset( nativeButtons[i], R.drawable.flashcard_red_left);
                        alignedStatus[i]=0;
                        allMatched=0;
                    }
                }
                if ( allMatched==0 ) {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString( R.string.practiceP56S01 ),
                            Toast.LENGTH_LONG).show();
                } else {
                        signalTurnComplete();
                    }

                // After 3 s the rows still at status 0, the wrong ones, lose their red background
                // and turn grey.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0; i < CARDS_COUNT; i++) {
                            if (alignedStatus[i]==0) {
                                foreignButtons[i].setBackgroundResource(R.drawable.flashcard_grey_right);
                                nativeButtons[i].setBackgroundResource(R.drawable.flashcard_grey_left);
                            }
                        }
                    }
                }, 3000 );
            }

        } else {
            Log.e("NLV", logPrefix + "Return on 0");
        }
    }

    /**
     * Handles every touch on a card. A press completes a tap pairing with a card selected earlier
     * or starts a drag; a move updates the hit test and the drag image; a release pairs with the
     * target found, or leaves the card selected in yellow. The touch listeners set matchSide
     * before each call.
     */
    private void onCardTouch(View thisView, MotionEvent event ) {
        Log.v("NLV", logPrefix + "img onTouch (matchF:"+ matchedForeignIndex +" matchN:"+ matchedNativeIndex +" matchT:"+ tmpMatchedCard+")");

        // A new touch after a finished turn (its press: the release of the touch that finished the turn
        // does not count) first loads the next set of cards, and then the touch is handled as usual.
        if ( turnComplete && event.getAction() == MotionEvent.ACTION_DOWN ) {
            concludeTurn();
        }

        switch ( event.getAction() ) {

            case MotionEvent.ACTION_DOWN:
                Log.v("NLV", logPrefix + "MotionEvent.ACTION_DOWN");
                // A card left selected in yellow by an earlier release is unselected here, but its
                // row is kept so that a press on the opposite column can pair with it.
                int lockedIndexN=-1;
                if ( matchedNativeIndex >= 0 && alignedStatus[matchedNativeIndex]==0 ) {
                    nativeButtons[ matchedNativeIndex ].setBackgroundResource( R.drawable.flashcard_grey_left);
                    lockedIndexN= matchedNativeIndex;
                }
                int lockedIndexF=-1;
                if ( matchedForeignIndex >= 0 && alignedStatus[matchedForeignIndex]==0 ) {
                    foreignButtons[ matchedForeignIndex ].setBackgroundResource( R.drawable.flashcard_grey_right);
                    lockedIndexF= matchedForeignIndex;
                }

                matchedNativeIndex =-1;
                matchedForeignIndex =-1;
                // Finds the pressed button's row. A view is only one of these buttons, so at most
                // one of the two indices becomes non-negative.
                for(int i = 0; i < CARDS_VISIBLE_COUNT; i++) {
                    if (thisView == nativeButtons[i]) {
                        matchedNativeIndex=i; }
                    if (thisView == foreignButtons[i]) {
                        matchedForeignIndex=i; }
                }
                // tappedX is that row: a press on foreign row 3 gives max(3, -1) = 3. It is -1
                // when the pressed card lies outside the visible rows.
                int tappedX = Math.max( matchedForeignIndex, matchedNativeIndex );

                // Tap pairing: a native card was selected and a foreign one is now pressed, so the
                // native card moves to the foreign card's row (matchSide 1). All selection state
                // is cleared either way, so no drag starts.
                if ( lockedIndexN >= 0 && matchedForeignIndex >= 0 ) {
                    Log.v("NLV", logPrefix + "Attempting FOREIGN match.");
                    if ( alignedStatus[matchedForeignIndex]==0 ) {
                        matchSide = 1;
                        attemptMatch(matchedForeignIndex, lockedIndexN);
                    }
                    matchedNativeIndex =-1;
                    matchedForeignIndex =-1;
                    tmpMatchedCard= -1;
                    matchSide =-1;
                } else if ( lockedIndexF >= 0 && matchedNativeIndex >= 0 ) {
                    Log.v("NLV", logPrefix + "Attempting NATIVE match.");
                            if ( alignedStatus[matchedNativeIndex]==0 ) {
                                matchSide = 0;
                                attemptMatch(lockedIndexF, matchedNativeIndex);
                            }
                    matchedNativeIndex =-1;
                    matchedForeignIndex =-1;
                    tmpMatchedCard= -1;
                    matchSide =-1;
                } else if (tappedX >=0 && alignedStatus[tappedX]==0) {
                    dragging = true;
                    dragX = ((int) event.getRawX());
                    dragY = ((int) event.getRawY());
                    touchOffsetX = (int) event.getX();
                    touchOffsetY = (int) event.getY();
                    Log.i("NLV", "img onTouch MotionEvent.ACTION_DOWN // view left:top ["+ thisView.getLeft() +":"+ thisView.getTop() +"]" +
                            "   x:y ["+ thisView.getScrollX() +":"+ thisView.getScrollY() +"]");


                    if ( (matchedNativeIndex >=0 && matchedForeignIndex <0) ) {
                        thisView.setBackgroundResource( R.drawable.flashcard_blue_left);
                    } else {
                        thisView.setBackgroundResource( R.drawable.flashcard_blue_right);
                    }


                    // The drag image copies the card's drawing cache, enabled in initRowCards, and
                    // is placed by padding at the card's spot in the layout, shifted up by
                    // actionBarHeight.
                    dragImage = new ImageView(getActivity());
                    dragImage.setImageBitmap(thisView.getDrawingCache());
                    dragImage.setPadding(
                            dragX - touchOffsetX,
                                dragY - actionBarHeight - touchOffsetY,
                                0, 0
                    );
                    cardLayout.addView(dragImage, layoutParams);
                }
                // An aligned card starts no drag, so it stays shown.
                if ( matchedNativeIndex >=0 && matchedForeignIndex <0 && alignedStatus[matchedNativeIndex]==0 ) {
                    nativeButtons[matchedNativeIndex].setVisibility(View.INVISIBLE);
                }
                if ( matchedForeignIndex >=0 && matchedNativeIndex <0 && alignedStatus[matchedForeignIndex]==0 ) {
                    foreignButtons[matchedForeignIndex].setVisibility(View.INVISIBLE);
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.v("NLV", logPrefix + "MotionEvent.ACTION_UP");
                // The drag image is removed on every release, whether a drag began or not.
                if ( dragImage != null ) {
                    dragImage.invalidate();
                    cardLayout.removeView(dragImage);
                }
                // A target found during the last move completes the pairing between the dragged
                // card's row and the target row.
                if ( tmpMatchedCard!=-1 ) {
                    attemptMatch(matchedForeignIndex, matchedNativeIndex );

                } else {
                    // With no target yet, the hit test runs once more at the release point.
                    if ( dragging ) {
                        switch ( matchSide ) {
                            case 0:
                                matchForeignCard();
                                break;
                            case 1:
                                matchNativeCard();
                                break;
                        }
                    }

                    // Each indexed card that is still unaligned turns yellow and visible, so it
                    // stays selected for a tap pairing on the next press.
                    if ( matchedNativeIndex >=0 && alignedStatus[matchedNativeIndex ]==0) {
                        nativeButtons[ matchedNativeIndex ].setBackgroundResource( R.drawable.flashcard_yellow_left);
                        nativeButtons[matchedNativeIndex].setVisibility(View.VISIBLE);
                    }
                    if ( matchedForeignIndex >=0 && alignedStatus[matchedForeignIndex ]==0) {
                        foreignButtons[ matchedForeignIndex ].setBackgroundResource( R.drawable.flashcard_yellow_right);
                        foreignButtons[matchedForeignIndex].setVisibility(View.VISIBLE);
                    }
                }

                dragging = false;
                Log.v("Drag", "Stopped Dragging");
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v("NLV", logPrefix + "MotionEvent.ACTION_MOVE");
                // Moves only matter during a drag; the hit test may snap dragX and dragY onto a
                // target row before the image is placed.
                if ( dragging ) {
                        dragX = ((int) event.getRawX());
                        dragY = ((int) event.getRawY());
                    switch ( matchSide ) {
                        case 0:
                            matchForeignCard();
                            break;
                        case 1:
                            matchNativeCard();
                            break;
                    }
                    // The padding is clamped so the image stays on screen. x stays between 0 and
                    // the width minus the card width, and y between 0 and the height minus the
                    // card height and actionBarHeight. Example: width 1080, card 400, finger at
                    // 1000 with offset 50 give min(680, 950) = 680.
                    dragImage.setPadding(
                            Math.min( displayMetrics.widthPixels - thisView.getWidth(), Math.max( 0, dragX - touchOffsetX )),
                                Math.min( displayMetrics.heightPixels - thisView.getHeight() - actionBarHeight, Math.max( 0, dragY - actionBarHeight - touchOffsetY )),
                            0, 0
                    );
                        dragImage.invalidate();
                }
                break;

            default:
                Log.v("NLV", logPrefix + "img onTouch MotionEvent: " +  event.getAction() );
        }
        Log.v("NLV", logPrefix + "img onTouch (matchF:"+ matchedForeignIndex +" matchN:"+ matchedNativeIndex +" matchT:"+ tmpMatchedCard +")" +
                "btnOffset ["+ touchOffsetX +":"+ touchOffsetY +"]" +
                "" +
                "  abOffset [0:"+ actionBarHeight +"] " +
                "// button>getXY ["+ (int) event.getX() +":"+ (int) event.getY() +"] // " +
                " // screen>getRawXY ["+ (int) event.getRawX() +":"+ (int) event.getRawY() +"]" +
                "");

    }


    /**
     * True when any of the ten foreign buttons shows exactly this text; initFlashcards uses it to
     * skip duplicates.
     */
    private Boolean isForeignTextShown(String text) {
        for(int i = 0; i < 10; i++) {
            if (foreignButtons[i].getText().equals(text)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fisher-Yates shuffle over the first CARDS_VISIBLE_COUNT entries, where each step swaps entry
     * i with a random index from 0 to i. The native button labels are swapped in step so each
     * label keeps its order number, which holds only when nativeOrder is passed. Rows beyond the
     * visible count keep their place.
     */
    private void shuffleCards(int[] positions) {
        Log.v("NLV", logPrefix + "shuffleArray() event CARDS_VISIBLE_COUNT=" + CARDS_VISIBLE_COUNT);

        Random rnd = new Random();
        for(int i=CARDS_VISIBLE_COUNT-1; i >= 0; i--){
            int index=rnd.nextInt(i+1);

            int tmp=positions[index];
            positions[index]=positions[i];
            positions[i]=tmp;

            CharSequence btnText=nativeButtons[index].getText();
            nativeButtons[index].setText( nativeButtons[i].getText() );
            nativeButtons[i].setText( btnText );
        }
    }



    /**
     * Clears the drag and selection state, then animates all ten rows from alignedStatus: statuses
     * 1 and 2 slide together in blue or green, 3 is hidden, and 0 slides in from the edges in
     * grey.
     */
    private void redrawCards() {
        Log.d("NLV", logPrefix + "redrawCards() event CARDS_COUNT="+CARDS_COUNT);
        dragging = false;
        matchedNativeIndex =-1;
        matchedForeignIndex =-1;
        tmpMatchedCard= -1;
        matchSide =-1;

        for(int i = 0; i < 10; i++) {
            Log.v("NLV", logPrefix +"redrawCards["+i+"]"+ i +" / "+ alignedStatus[i]);

            if ( alignedStatus[i]==1 ) {      // matched cards rendered blue.
                slideRightFilled(foreignButtons[i]);
                slideLeftFilled(nativeButtons[i]);
                foreignButtons[i].setBackgroundResource(R.drawable.flashcard_blue_right);
                nativeButtons[i].setBackgroundResource(R.drawable.flashcard_blue_left);

            } else if ( alignedStatus[i]==2 ) {      // matched cards rendered green.
                slideRightFilled(foreignButtons[i]);
                slideLeftFilled(nativeButtons[i]);
                foreignButtons[i].setBackgroundResource(R.drawable.flashcard_green_right);
                nativeButtons[i].setBackgroundResource(R.drawable.flashcard_green_left);

            } else if ( alignedStatus[i]==3 ) {      // cards exceeding the display area.
                // A zero-length fade hides rows that do not fit on screen immediately.
                fadeOut(foreignButtons[i], R.drawable.flashcard_grey_right, 0 );
                fadeOut(nativeButtons[i], R.drawable.flashcard_grey_left, 0 );
                foreignButtons[i].setBackgroundResource(R.drawable.flashcard_grey_right);
                nativeButtons[i].setBackgroundResource(R.drawable.flashcard_grey_left);

            } else {
                slideInFromLeft(foreignButtons[i]);
                slideInFromRight(nativeButtons[i]);

                foreignButtons[i].setBackgroundResource(R.drawable.flashcard_grey_right);
                nativeButtons[i].setBackgroundResource(R.drawable.flashcard_grey_left);
            }
        }
    }


   /**
    * Binds the two buttons of one row to their layout ids and wires their listeners.
    */
   private void initRowCards(int cardNumber, int foreignId, int nativeId){
       Log.v("NLV", logPrefix + "initRowCards " + cardNumber);
        this.foreignButtons[cardNumber] = (Button) (rootView.findViewById(foreignId));
        this.nativeButtons[cardNumber] = (Button) (rootView.findViewById(nativeId));

        // The drawing cache lets onCardTouch copy the card's image for dragging.
        foreignButtons[cardNumber].setDrawingCacheEnabled(true);
        foreignButtons[cardNumber].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // matchSide must be set before onCardTouch, which reads it to choose the hit test.
                // Returning false leaves the event to the button's own handling, so its press and
                // click still happen.
                matchSide=0;
                onCardTouch( v, motionEvent );
                return false;
            }
        });

        foreignButtons[cardNumber].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("NLV", logPrefix + "Click F " + v.getId());
            }
        });

       nativeButtons[cardNumber].setDrawingCacheEnabled(true);
        nativeButtons[cardNumber].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                matchSide=1;
                onCardTouch( v, motionEvent );
                return false;
            }
        });

        nativeButtons[cardNumber].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("NLV", logPrefix + "Click N " + v.getId());
            }
        });

        // A tap on the layout outside the cards also ends a finished turn; the listener is set
        // again for each row, to the same effect.
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( turnComplete ) {
                    concludeTurn();
                }
            }
        });
    }


    /**
     * Index i of every per-row array refers to the pair of buttons whose ids end in the same
     * number.
     */
    private void initAllRows(){
        initRowCards(0, R.id.btnF00, R.id.btnN00);
        initRowCards(1, R.id.btnF01, R.id.btnN01);
        initRowCards(2, R.id.btnF02, R.id.btnN02);
        initRowCards(3, R.id.btnF03, R.id.btnN03);
        initRowCards(4, R.id.btnF04, R.id.btnN04);
        initRowCards(5, R.id.btnF05, R.id.btnN05);
        initRowCards(6, R.id.btnF06, R.id.btnN06);
        initRowCards(7, R.id.btnF07, R.id.btnN07);
        initRowCards(8, R.id.btnF08, R.id.btnN08);
        initRowCards(9, R.id.btnF09, R.id.btnN09);
    }



    /**
     * Measures the laid-out screen: the root view's top, each card's position, how many rows fit
     * and the slide gap. It has to run after the first layout pass, since positions and widths
     * read as zero before it.
     */
    private void readButtonLocations() {
        Log.v("NLV", logPrefix + "readBtnLocationsAndSetVisibility() event CARDS_COUNT=" + CARDS_COUNT + " CARDS_VISIBLE_COUNT=" + CARDS_VISIBLE_COUNT);

        int actionBarHeight=0;
        // Only the allocation is conditional; getMetrics refreshes the values on every call.
        if ( displayMetrics == null )
            displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight=displayMetrics.heightPixels;
        TypedValue tv = new TypedValue();
        // The local actionBarHeight is only logged. The field takes the root view's top on screen,
        // held briefly in nativePositions[0], which the loop below overwrites.
        if ( getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) ) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            rootView.getLocationOnScreen(nativePositions[0]);
            this.actionBarHeight=nativePositions[0][1];

            Log.v("NLV", logPrefix + "actionBarHeight = " + actionBarHeight + " vs. ["+nativePositions[0][0]+":"+nativePositions[0][1]+"]");
        }

        // detect how many cards visibly fit the display area.
        for(int i = 0; i < 10; i++) {
            // The in-window location is read last, so it is what the arrays keep.
            nativeButtons[i].getLocationOnScreen(nativePositions[i]);
            foreignButtons[i].getLocationOnScreen(foreignPositions[i]);
            nativeButtons[i].getLocationInWindow(nativePositions[i]);
            foreignButtons[i].getLocationInWindow(foreignPositions[i]);


            // A row does not fit when its top plus one row pitch (row 2 top minus row 1 top)
            // passes the screen height. Example: screen 800 and rows at 100 + 80·i: row 8 gives
            // 740 + 80 = 820 > 800, so 8 rows stay visible and, with 10 loaded, more cards remain
            // for another turn.
            if ( foreignPositions[i][1]+(foreignPositions[2][1] - foreignPositions[1][1]) > screenHeight ) {
                Log.v("NLV", logPrefix + "Card is outside screen boundaries "+(screenHeight- actionBarHeight)+": "+i);
                CARDS_VISIBLE_COUNT = Math.min(CARDS_VISIBLE_COUNT, i);
                moreCardsToReview = (CARDS_COUNT > CARDS_VISIBLE_COUNT);
            }

            // Rows past the visible count are hidden and given status 3, while the others are
            // reset to unaligned.
            if ( i >= CARDS_VISIBLE_COUNT ) {
                foreignButtons[i].setVisibility(View.INVISIBLE);
                nativeButtons[i].setVisibility(View.INVISIBLE);
                alignedStatus[i]=3;
            } else {
                foreignButtons[i].setVisibility(View.VISIBLE);
                nativeButtons[i].setVisibility(View.VISIBLE);
                alignedStatus[i]=0;
            }

            Log.v("NLV", logPrefix + "locationsF ["+i+"]  = ["+foreignPositions[i][0]+":"+foreignPositions[i][1]+"]");
        }
        Log.v("NLV", logPrefix +"readBtnLocationsAndSetVisibility() event CARDS_COUNT="+CARDS_COUNT + " CARDS_VISIBLE_COUNT=" +CARDS_VISIBLE_COUNT);

        rootView.findViewById(R.id.tlP56).setVisibility(View.VISIBLE );
        // gap is half the space between a foreign card's right edge and the native card's left
        // edge, plus 2. Example: foreign at x=20 and 200 wide, native at x=260: (260 - 220) / 2 +
        // 2 = 22.
        gap= (( nativePositions[0][0] - ( foreignPositions[0][0]+ foreignButtons[0].getWidth() ) ) / 2)+2;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    ////////// Activity lifecycle methods ///////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////


    public int detectOrientation() {
        // The display size read here is kept in displayMetrics and used later by
        // readButtonLocations and the drag clamp.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // orientation to request: portrait while the display is taller than wide, else landscape
        if ( displayMetrics.widthPixels < displayMetrics.heightPixels ) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }


    @Override
    protected Flashcard currentCard() { return null; }

    @Override
    protected void initFlashcardsInThread() {
        Log.d("NLV", logPrefix + "prctsInitFlashcardsInThread");
    }

    @Override
    protected void initFlashcards() {
        // Loads up to ten cards from the first prepared query in query order, skipping cards whose
        // foreign text is already shown. Each row's order numbers start equal to its index, so a
        // row is correct when both its labels come from the same query row.
        int cardIDX = 0;
        Log.d("NLV", logPrefix + "Starting Learning practiceType 05/06 for session " + practiceSession.getSessionId() );
        try {
            // The database is opened here on the calling thread and closed in the finally block.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(prepareSqlQueries()[0], null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cardIds = "";

                    do {

                        String foreignText = cursor.getString(cursor.getColumnIndex("foreignTXT"));

                        // A repeated foreign text would give two identical foreign cards, so such
                        // a result row is skipped without using up a row index.
                        if ( isForeignTextShown(foreignText ) ) {
                            Log.d("NLV", logPrefix + "Skipping card " + foreignText);
                        } else {
                            String nativeText = cursor.getString(cursor.getColumnIndex("nativePrimaryTXT"));
                            nativeText = selectOneOf(nativeText, cursor.getString(cursor.getColumnIndex("foreignTXT")));

                            // Pre-release builds prefix each label with its order number, such as
                            // F3 and N3, which makes matching numbers visible on the cards.
                            if (NLV.isPreRelease ) {
                                foreignButtons[cardIDX].setText("F" + foreignOrder[cardIDX] + " (" + foreignText + ")");
                                nativeButtons[cardIDX].setText("N" + nativeOrder[cardIDX] + " (" + nativeText + ")");
                            } else {
                                foreignButtons[cardIDX].setText(foreignText);
                                nativeButtons[cardIDX].setText(nativeText);
                            }
                            // Removing the transformation method shows the labels exactly as
                            // stored, for example without an all-caps transformation.
                            foreignButtons[cardIDX].setTransformationMethod(null);
                            nativeButtons[cardIDX].setTransformationMethod(null);

                            // A new card starts unaligned, and its two order numbers equal its
                            // row, which makes the unshuffled row correct.
                            this.alignedStatus[cardIDX]=0;
                            this.foreignOrder[cardIDX]=cardIDX;
                            this.nativeOrder[cardIDX]=cardIDX;

                            // Each id is written as a comma plus 7 zero-padded digits, for example
                            // ",0000042". concludeTurn relies on this 8-character width.
                            cardIds = cardIds + "," + String.format("%07d", cursor.getInt(cursor.getColumnIndex("_id")));

                            Log.d("NLV", logPrefix + "Read database and initCard(" + cursor.getString(cursor.getColumnIndex("_id")) + ")");

                            cardIDX++;
                        }
                    } while ( cursor.moveToNext() && cardIDX < 10 );
                    // More than ten result rows means another turn is needed; readButtonLocations
                    // may also set this flag when rows do not fit.
                    moreCardsToReview = (cursor.getCount() > 10 );
                }

                cursor.close();
            }
        } catch ( SQLiteException e ) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentPracticeP56 > Could not create or Open the database");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics ) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentPracticeP56 > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics ) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // The finally block runs after errors too. Fewer than two loaded cards, including none
            // after a failed query, ends the practice; otherwise both counts become the number
            // loaded, and readButtonLocations may lower the visible count.
            if ( cardIDX <= 1 ) {
                Log.e("NLV", logPrefix + "No cards for Practice Activity.");
                Toast.makeText(
                        getActivity().getBaseContext(),
                        "PracticeP5 was completed.",
                        Toast.LENGTH_SHORT
                ).show();

                concludePractice();
            } else {
                CARDS_COUNT = cardIDX;
                CARDS_VISIBLE_COUNT = cardIDX;
            }

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Inflates the layout and loads the card texts. Positions cannot be measured yet, so
     * measuring, shuffling and drawing wait for the layout listener registered in onStart.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", logPrefix + "Activity is in the onCreateView() event");

        rootView = inflater.inflate(R.layout.practice_p56, container, false);
        cardLayout = (RelativeLayout) rootView.findViewById(R.id.RelativeLayoutP56);
        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // turnComplete starts false so the first press is not taken as the end of a turn.
        turnComplete=false;
        orientation = detectOrientation();

        // The rows must be bound before initFlashcards writes their labels.
        initAllRows();
        initFlashcards();
        return rootView;
    }

    @Override
    protected void setScreenListeners() {
    }

    /**
     * Registers a one-shot global layout listener: on the first layout pass it measures, shuffles
     * and draws the cards, then removes itself so later layout passes do not reshuffle.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.v("NLV", logPrefix + "Activity is in the onStart() event");


        final RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.RelativeLayoutP56);
        ViewTreeObserver vto = layout.getViewTreeObserver();

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                Log.v("NLV", logPrefix + "Activity is in the onGlobalLayout() event");

                readButtonLocations();
                shuffleCards(nativeOrder);
                redrawCards();


                ViewTreeObserver obs = layout.getViewTreeObserver();

                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older versions
                // only have removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    obs.removeOnGlobalLayoutListener(this);
                }else{
                    obs.removeGlobalOnLayoutListener(this);
                }

                Log.v("NLV", logPrefix + "onWindowFocusChanged - measured gap = "+gap);
            }
        };
        vto.addOnGlobalLayoutListener(listener);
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
        Log.v("NLV", logPrefix + "Activity is in the onDestroy() event.:");
    }

    /**
     * Requests again the orientation found at view creation, keeping the screen in that
     * orientation after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v("NLV", logPrefix + "Activity is in the onConfigurationChanged() event" + orientation);
        super.onConfigurationChanged(newConfig);
        getActivity().setRequestedOrientation(orientation);
    }

}
