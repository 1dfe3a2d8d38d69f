/*
 * Shows one flashcard with a detail panel that slides across the card face, and serves as the base
 * for the vocabulary and edit screens. onCreateView inflates the view, clears the shared
 * currentCard and calls the setScreenEvents hook, which subclasses override to attach their click
 * handlers. onStart waits for the first layout pass, then calls layoutCardDetails. That method
 * computes the panel positions from the measured width, and animateCardDetails later moves the
 * panel between those positions. showCard records the card in the static field and fills the views
 * only once rootView exists.
 */
package info.quavifen.bvs;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.acra.ACRA;

public class FragmentFlashcard extends Fragment {

	/**
	 * Static, so every instance of this class and its subclasses shares one card: onCreateView
	 * clears it and showCard sets it.
	 */
	public static Flashcard currentCard;
	public View rootView = null;

	/**
	 * These positions stay 0 until layoutCardDetails runs after the first layout, so
	 * animateCardDetails needs that pass to have happened.
	 */
	private float maxX;
	private float detailsX;
	private float collapsedX;

	protected void animateCardDetails() {

		Log.v("NLV", "FFlashcard > onClick Detail Card");

		RelativeLayout cardFace = (RelativeLayout) rootView.findViewById(R.id.rlCardA);
		RelativeLayout flashcardLayout = (RelativeLayout) rootView.findViewById(R.id.rlFlashcard);
		RelativeLayout detailCard = (RelativeLayout) rootView.findViewById(R.id.rlCardDetails);

		// Each tap advances the panel one step. Wide layout, e.g. detailsX 600 and maxX 1080: the
		// panel starts at 600, then moves to 1080 (600 <= 600 and 600 < 1080), then to 0 (1080 >
		// 600), then back to 600. Narrow layout, where detailsX equals maxX: the second branch
		// cannot match, so the panel only toggles between detailsX and 0. The current x is read at
		// tap time, so a tap during an animation is judged by the position at that moment.
		if (detailCard.getX() <= 0) {
			Log.v("NLV", "FFlashcard > Animate #1");
			detailCard.animate().x(detailsX).setInterpolator(new DecelerateInterpolator());
			cardFace.setLayoutParams(new RelativeLayout.LayoutParams((int)detailsX, flashcardLayout.getMeasuredHeight()));			
		} else if (detailCard.getX() <= detailsX && detailsX < maxX) {
			Log.v("NLV", "FFlashcard > Animate #2");
			detailCard.animate().x(maxX).setInterpolator(new DecelerateInterpolator());
			cardFace.setLayoutParams(new RelativeLayout.LayoutParams((int)maxX, flashcardLayout.getMeasuredHeight()));
		} else {
			Log.v("NLV", "FFlashcard > Animate #3");
			detailCard.animate().x(collapsedX).setInterpolator(new DecelerateInterpolator());
		}
	}

	protected void setScreenEvents() {

		Log.v("NLV", "FFlashcard > fcSetScreenEvents");

	}

	protected void layoutCardDetails() {

		Log.d("NLV", "FFlashcard > navigationDrawerInflateScreenContent");

		RelativeLayout flashcardLayout = (RelativeLayout) rootView.findViewById(R.id.rlFlashcard);
		RelativeLayout cardFace = (RelativeLayout) rootView.findViewById(R.id.rlCardA);
		RelativeLayout detailCard = (RelativeLayout) rootView.findViewById(R.id.rlCardDetails);

		// The panel's widest stop leaves three icon widths of the card face showing on the right.
		maxX = flashcardLayout.getMeasuredWidth() - (getResources().getDimension(R.dimen.fc_prof_icon_width) * 3);
		collapsedX = 0;
		float scale = getResources().getDisplayMetrics().density;

		// 500 * density converts 500 dp to pixels. For example, at density 2 a 1200 px width
		// exceeds 1000, so detailsX is 600; an 800 px width falls back to maxX.
		if ((flashcardLayout.getMeasuredWidth() > (500*scale))) {
			detailsX = flashcardLayout.getMeasuredWidth() / 2;
		}
		else {
			detailsX = maxX;
		}

		detailCard.setX(detailsX);
		// collapsedX is 0, so the panel is as wide as the root view and covers the face entirely
		// when collapsed.
		detailCard.getLayoutParams().width = (int) (rootView.getWidth() - collapsedX);
		cardFace.getLayoutParams().width = (int) detailsX;

		detailCard.setVisibility(View.VISIBLE);

	}

	protected void showCard(Flashcard card) {

		try {

			Log.d("NLV", "FFlashcard > navigationDrawerInflateScreenContent #" + card.foreignText);

			FragmentFlashcard.currentCard = card;

			// Before onCreateView the card is only stored, and the views are filled later by a
			// subclass's onCreateView.
			if (rootView != null) {

				((TextView) rootView.findViewById(R.id.tvCardA)).setText(card.foreignText);
				((TextView) rootView.findViewById(R.id.tvCardB)).setText(card.nativePrimaryText.replace(";", ", "));
				((TextView) rootView.findViewById(R.id.tvPartOfSpeech)).setText(card.partOfSpeechLabel);
				rootView.findViewById(R.id.cvProficiency).setBackgroundColor(card.getCurrentColor());

				card.populateDetailCard(rootView);
			}


		} catch (Exception ex) {
			ex.printStackTrace();
			// Errors are always printed, but they are sent to ACRA only when both flags are true.
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(ex);
			}
		}
	}

	@Override 
	public void onStart() {
		super.onStart();        

		Log.v("NLV", "FFlashcard > Activity is in the onStart() event");

		final RelativeLayout flashcardLayout = (RelativeLayout) rootView.findViewById(R.id.rlFlashcard);

		// Widths are 0 until layout, so layoutCardDetails runs inside a global layout listener.
		// The listener removes itself after its first call. rootView must already be set by
		// onCreateView.
		flashcardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {

				Log.v("NLV", "FFlashcard > Activity is in the onGlobalLayout() event");

				ViewTreeObserver obs = flashcardLayout.getViewTreeObserver();

				layoutCardDetails();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					// The method was renamed in API 16; older devices only have the deprecated
					// name.
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

				Log.v("NLV", "FFlashcard > onWindowFocusChanged");			

			} });

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {

		Log.v("NLV", "FFlashcard > Activity is in the onCreateView() event");

		NLV.reapplyLanguage();

		rootView = layoutInflater.inflate(R.layout.flashcard_vocabulary, viewGroup, false);

		// The hook is called after rootView is assigned because the overrides look up views
		// through it.
		FragmentFlashcard.currentCard = null;
		setScreenEvents();

		return rootView ;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v("NLV", "FFlashcard > Activity is in the onDestroy() event");

	}

}
