/*
 * Practice screen variant that sets flip-style flashcard and practice layouts in onCreate and adds
 * skip, previous and next buttons to the screen built by FragmentPractice. A tap always scrolls
 * card page 1 to its bottom and flips only if that page had already been scrolled away from the
 * top. Scrolling is posted to flashcardPager so it happens after pending layout work.
 */
package info.quavifen.bvs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class FragmentPracticeP0 extends FragmentPractice {
    public final String logPrefix = "FragmentPracticeP0 > ";

    // child overrides
    // =============================================================================================

    @Override
	protected void scrollToForeignCard(final int pageTag) {
        Log.v("NLV", logPrefix + "fcScroll2CardA (ForeignCard) pageTag#" + pageTag);
        // Posting defers fullScroll until the pager's queued work has run, so it scrolls measured
        // content; pageTag must be a valid index into cardScrollViews.
        flashcardPager.post(new Runnable() {
            @Override
            public void run() {
                layoutPointers.cardScrollViews[pageTag].fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void scrollToNativeCard(int pageTag) {
        Log.v("NLV", logPrefix + "fcScroll2CardB (ForeignCard) pageTag#" + pageTag);
        // Delegates to the parent's scrollToForeignCard, not this class's override, so native-card
        // requests get FragmentPractice's own scrolling.
        super.scrollToForeignCard(pageTag);
    }

    @Override
	protected void handleTap() {
        Log.v("NLV", logPrefix + "fcOnClick");
        // scroll to page down to make a flip
        if (layoutPointers.cardScrollViews[1].getScrollY() == 0) {
            scrollToForeignCard(1);
        }
        else  {
            scrollToForeignCard(1);
            animateFlip3D();
        }
    }

    /*
   	 * Initializes the action button layout
   	 */
    @Override
    protected void inflateButtonLayout() {
        Log.v("NLV", logPrefix + "prctsInflateButtonLayout.");
        //Inflate the buttons layout and add it to its container
        RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.incl_actionbuttons_p0, null, false);
        FrameLayout v = (FrameLayout) rootView.findViewById(R.id.flActionButtonsInflated);
        v.removeAllViews();
        v.addView(rl);
    }

    @Override
    protected void setScreenListeners() {
        // The parent's listeners are set first, before the three button handlers of this variant
        // are added.
        super.setScreenListeners();
        Log.v("NLV", logPrefix + "prctsSetScreenListeners.");
        Button bt = (Button) rootView.findViewById(R.id.btnSkip);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                advanceCard();
            }
        });
        bt = (Button) rootView.findViewById(R.id.btnPrevious);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPreviousCard();
            }
        });
        bt = (Button) rootView.findViewById(R.id.btnNext);
        bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextCard();
            }
        });
    }

	/* ============================================================================
	 * Framework event's
	  * =============================================================================
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.v("NLV", logPrefix + "Activity is in the onCreate() event");
        // Set after super.onCreate returns, so the parent's onCreate itself still sees whatever
        // values these fields held before.
        flashcardLayoutRes = R.layout.flashcard_flip_default;
        practiceLayoutRes = R.layout.practice_flip;
	}

	@Override
	public void onStart() {
		super.onStart();
        Log.v("NLV", logPrefix + "Activity is in the onStart() event");
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.v("NLV", logPrefix + "Activity is in the onResume() event.");
	}

	@Override
	public void onStop()
	{
        super.onStop();
        Log.v("NLV", logPrefix + "Activity is in the onStop() event");
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logPrefix + "Activity is In the onDestroy() event.");
	}
}
