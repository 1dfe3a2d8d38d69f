package info.quavifen.bvs;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Read-only card view. It keeps the base onCreateView, so the shared card starts as null.
 */
public class FragmentFlashcardVocabulary extends FragmentFlashcard {

	/**
	 * Events handler
	 */
	FlashcardSelectedListener listener;

	/**
	 * This interface must be implemented by activities that contain this 
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface FlashcardSelectedListener {

		public void onFlashcardSelected(Flashcard flashcard, int screenType);

	}

	/**
	 * Check that parent class implements the callback interface
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		try {
			listener = (FlashcardSelectedListener) context;
		} catch (ClassCastException e) {
			// The parent class does not implement the events interface.
			throw new ClassCastException(context.toString() + " must implement OnFlashcardSelectedInterface");
		}
	}

	@Override
	protected void setScreenEvents() {

		Log.v("NLV", "FFlashcardVocabulary > navigationDrawerSetScreenEvents");

		rootView.findViewById(R.id.rlCardDetails).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateCardDetails();		
			}
		});

		rootView.findViewById(R.id.rlClickDetail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateCardDetails();		

			}
		});

		rootView.findViewById(R.id.rlCardA).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.v("NLV", "FFlashcardVocabulary > onClick Vocabulary Card");
				// Asks the activity to open the shared card with screen type 2. The card is null
				// until showCard has run.
				listener.onFlashcardSelected(FragmentFlashcard.currentCard, 2);
			}
		});

	}

}
