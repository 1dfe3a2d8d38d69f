/*
 * Holds one vocabulary flashcard and renders it into several card layouts. loadFromCursor fills
 * the card from a database row: its texts, part of speech, level, per-direction proficiency
 * scores, audio state and counters. applyLayoutProperties chooses what to show from the target
 * view's id and from displayMode, then hands off to populateDetailCard. For the review layout it
 * also picks a counter and stores it in counterLayout, counterText and counterProgress, which
 * applyBlurFilter reads later. Colors come from getProficiency and getProficiencyColor, detail
 * rows follow the direction order saved by loadSequence, and every resource lookup uses the
 * context given to the constructor.
 */
package info.quavifen.bvs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BlurMaskFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.acra.ACRA;

public class Flashcard {

	public int phoneticStyle = 0;

	public String foreignText = "";
	public String nativePrimaryText = "";
	public String nativeOtherText = "";
	/**
	 * Primary translation with each semicolon turned into a line break; loadFromCursor sets it and
	 * the layouts show it on the native face.
	 */
	public String nativeTextMultiline = "";
	public String hint = "";

	public String partOfSpeech = ""; // Only raw text
	public String partOfSpeechLabel = "";
	public int level=1;
	public int lastReviewSession; // Last SESSION when this flashcard was scheduled/displayed for review
	public int lastLearnSession;  // Last SESSION when this flashcard was scheduled/displayed for learning

	public int cardType = 0;
	/**
	 * Score per direction, indexed by direction id: index 1 comes from proficiencyF2N, 2 from
	 * proficiencyN2F and 3 from proficiencyA2N. loadFromCursor never writes index 0, so a slot set
	 * to 0 by loadSequence reads it as 0. A negative score means next review, above 100 means
	 * completed, and 0 means new.
	 */
	public int[] proficiencies = {0, 0, 0, 0};
	public int correctAnswerIndex = 3;

	/**
	 * Becomes null when the row's sound file is null or empty; getAudioIcons treats null as having
	 * no sound file.
	 */
	public String soundFile = "abc";
	public Boolean audioDownloaded = false;
	public String wordEnabled = "1";

	public int cardId;
	/**
	 * Copied from cardType by loadFromCursor; it decides which face is blurred, shown or replaced
	 * by the audio-only button.
	 */
	public int displayMode = 0;

	/**
	 * Indexed by WordStatus.ordinal(), so its eight entries cover only the first eight constants;
	 * populateDetailCard needs wordStatus to be one of those.
	 */
	public static Integer[] statusLabelIds = {R.string.wordStatusWORD_DISABLED, R.string.wordStatusWORD_ENABLED, R.string.wordStatusWORD_DELETED, R.string.wordStatusWORD_UNSET, R.string.wordStatusWORD_PENDING, R.string.wordStatusWORD_INPROGRESS, R.string.wordStatusWORD_COMPLETED, R.string.wordStatusWORD_KAPUT};

	private Context context;
	private View inflatedLayout =null;
	/**
	 * Assigned by applyLayoutProperties for the review layout and read by applyBlurFilter; they
	 * stay null until then.
	 */
	public ProgressBar counterProgress = null;
	public TextView counterText = null;
	public RelativeLayout counterLayout = null; 

    /**
     * Constant order matters, because the ordinals index statusLabelIds and the
     * wordStatusResources array.
     */
    public enum WordStatus {
        WORD_DISABLED, WORD_ENABLED, WORD_DELETED, WORD_UNSET, WORD_PENDING, WORD_INPROGRESS, WORD_COMPLETED, WORD_KAPUT, FLASHCARD_SELECTED, FLASHCARD_NOSTATUS
    }
    public WordStatus wordStatus = WordStatus.WORD_ENABLED;
    public WordStatus cardStatus = WordStatus.FLASHCARD_NOSTATUS;

    public String posCode = "";
	public String nativeText = "";
	public String otherTranslations = "";
	public String pronunciation = "";
	public String transcription = "";
	public int countKnown = 0;
	public int countUnsure = 0;
	public int countUnknown = 0;

	/**
	 * Reads the cursor's current row. Only cardType is checked for absence; every other column is
	 * looked up by name directly. A null cursor leaves the card unchanged.
	 */
	public void loadFromCursor(Cursor itemCursor){
		if (itemCursor==null){
			return;
		}
		Log.d("NLV", "NLV_Flashcard > Create Flashcard DCTNR #"+itemCursor.getInt(itemCursor.getColumnIndex("_id"))+" : "+itemCursor.getString(itemCursor.getColumnIndex("foreignTXT"))+" > "+itemCursor.getString(itemCursor.getColumnIndex("nativePrimaryTXT")));

		foreignText = itemCursor.getString(itemCursor.getColumnIndex("foreignTXT"));
		nativePrimaryText = itemCursor.getString(itemCursor.getColumnIndex("nativePrimaryTXT"));
		// For example "dog;hound" becomes "dog", a line break, then "hound".
		nativeTextMultiline = nativePrimaryText.replace(";","\n");
		nativeOtherText = itemCursor.getString(itemCursor.getColumnIndex("nativeOtherTXT"))==null ? "":itemCursor.getString(itemCursor.getColumnIndex("nativeOtherTXT"));
		partOfSpeech = itemCursor.getString(itemCursor.getColumnIndex("partOfSpeech"));
		// partOfSpeech must be non-null here, because getPartOfSpeechName calls equals on it.
		partOfSpeechLabel = getPartOfSpeechName(partOfSpeech);
		level = itemCursor.getInt(itemCursor.getColumnIndex("fcLevel"));
		lastReviewSession = itemCursor.getInt(itemCursor.getColumnIndex("lastReviewSession"));
		lastLearnSession = itemCursor.getInt(itemCursor.getColumnIndex("lastLearnSession"));

		nativeText = itemCursor.getString(itemCursor.getColumnIndex("nativePrimaryTXT"));
		otherTranslations = nativeOtherText;
		posCode = partOfSpeech;
		pronunciation = itemCursor.isNull(itemCursor.getColumnIndex("pronunciationTXT")) ? "": itemCursor.getString(itemCursor.getColumnIndex("pronunciationTXT"));

		// Filter NULL and empty sound file values
		soundFile = itemCursor.getString(itemCursor.getColumnIndex("soundFile"))==null ? null : itemCursor.getString(itemCursor.getColumnIndex("soundFile")).equals("") ? null : itemCursor.getString(itemCursor.getColumnIndex("soundFile"));
		audioDownloaded = itemCursor.getInt(itemCursor.getColumnIndex("audioDownloaded"))>0 ? true:false;

		cardType = itemCursor.getColumnIndex("cardType")==-1 ? 0 : itemCursor.getInt(itemCursor.getColumnIndex("cardType"));
		wordEnabled = itemCursor.getString(itemCursor.getColumnIndex("wordEnabled"));
		// A missing or zero cardType becomes 1, so after loading displayMode is never 0.
		cardType = cardType==0 ? 1 : cardType;
		displayMode = cardType;
		cardId = itemCursor.getInt(itemCursor.getColumnIndex("_id"));
		correctAnswerIndex = 3;

		// Tally counters
		countKnown = itemCursor.getInt(itemCursor.getColumnIndex("countZNAM"));
		countUnsure = itemCursor.getInt(itemCursor.getColumnIndex("countNEVIM"));
		countUnknown = itemCursor.getInt(itemCursor.getColumnIndex("countNEZNAM"));

		// The column order does not follow the index: index 2 is native-to-foreign, 1 is
		// foreign-to-native and 3 is audio.
		proficiencies[2]=itemCursor.getInt(itemCursor.getColumnIndex("proficiencyN2F"));
		proficiencies[1]=itemCursor.getInt(itemCursor.getColumnIndex("proficiencyF2N"));
		proficiencies[3]=itemCursor.getInt(itemCursor.getColumnIndex("proficiencyA2N"));
	}

	/**
	 * Maps 1 to "EN>CS", 2 to "CS>EN" and 3 to "audio". Any other id gets an empty label,
	 * including the 0 that loadSequence gives a disabled slot.
	 */
	public String getDirectionLabel(int proficiencyId){
		switch (proficiencyId){
			case 1: return "en".toUpperCase()+">"+"cs".toUpperCase();
			case 2: return "cs".toUpperCase()+">"+"en".toUpperCase();
			case 3: return "audio";
		default: return "";
		}
	}

	/**
	 * Example: a score of 40 gives the cardStatus string formatted with 40, 101 gives completed,
	 * -1 gives next review and 0 gives new. The context must be the one passed to the constructor.
	 */
	public String getProficiencyText(int proficiencyId){
		if (proficiencies[proficiencyId]<0){
			return context.getResources().getString(R.string.cardStatusNextReview);
		}else if(proficiencies[proficiencyId]>0){
			if (proficiencies[proficiencyId]>100){
				return context.getResources().getString(R.string.cardStatusCompleted);
			}else{
				return context.getResources().getString(R.string.cardStatus, proficiencies[proficiencyId]);
			}
		}else{
			return context.getResources().getString(R.string.cardStatusNew);
		}
	}

    /**
     * Returns the score for the direction of the current cardType. Type 4 gives -10, which
     * getProficiencyColor turns into the negative color. Any other type logs an error, switches
     * cardType to 2 and returns -50; this includes the 18 set by the constructor before
     * loadFromCursor runs.
     */
    @SuppressWarnings("deprecation")
	public int getProficiency(){
		switch (cardType){
            case 0:
            case 1:
            case 2:
            case 3: return proficiencies[cardType];
            case 4: return -10;
            default:
                String error = "loadDefaultFlashcard switch error // fCard="+this +" initialCardType="+cardType;
                cardType = 2;
                Log.e("NLV", "NLV_ERROR : NLV_Flashcard > "+error);
                return -50;
		}
	}

	/**
	 * Integer division picks one of eleven colors by tens: 47 gives index 4, 150 is capped at 10,
	 * and -10 gives -1 and the negative color. Scores from -1 to -9 divide to 0, so they get the
	 * index-0 color rather than the negative one. A disabled, unset or deleted word is blank
	 * whatever its score.
	 */
	public int getProficiencyColor(int proficiency){
		if ((wordStatus == WordStatus.WORD_DISABLED || wordStatus == WordStatus.WORD_UNSET || wordStatus == WordStatus.WORD_DELETED) ){
			return ContextCompat.getColor(NLV.getAppContext(), R.color.profBlank);
		}else{
            int profLevel = (proficiency / 10);
            profLevel = (profLevel > 10 ? 10 : profLevel); //Colors hardcoded from 0-10

            if (profLevel<0){
                return ContextCompat.getColor(NLV.getAppContext(), R.color.profNegative);
            }else{
                return context.getResources().getIntArray(R.array.profColorArray)[profLevel]; //Colors hardcoded from 0-10
            }
        }
	}

	public int getCurrentColor(){
		return getProficiencyColor(getProficiency());
	}

	/**
	 * Reads the three direction slots shown in the details card, defaulting to 1, 2, 3; a disabled
	 * slot becomes 0, which indexes proficiencies[0].
	 */
	public static int[] loadSequence(SharedPreferences prefs){
		int[] result ={1, 2, 3};
		result[0] = prefs.getBoolean("fcSequence00Enabled", true) ? prefs.getInt("fcSequence00", 1) : 0;
		result[1] = prefs.getBoolean("fcSequence01Enabled", true) ? prefs.getInt("fcSequence01", 2) : 0;
		result[2] = prefs.getBoolean("fcSequence02Enabled", true) ? prefs.getInt("fcSequence02", 3) : 0;
		return result;
	}


	/**
	 * Returns the normal icon followed by the audio-only icon, in one of three pairs: a downloaded
	 * sound file, a sound file not yet downloaded, or no sound file.
	 */
	public int[] getAudioIcons() 	{
		int[] result = {R.drawable.ic_audiotts, R.drawable.ic_audiotts_only};
		if (soundFile != null && audioDownloaded){
			result[0]=R.drawable.ic_audio;
			result[1]=R.drawable.ic_audio_only;
		}else if (soundFile != null){
			result[0]=R.drawable.ic_audio4dwnld;
			result[1]=R.drawable.ic_audio4dwnld_only;
		}else{
			result[0]=R.drawable.ic_audiotts;
			result[1]=R.drawable.ic_audiotts_only;
		}
		return result;
	}

    /**
     * Stores the context that every resource lookup in this class depends on. The placeholder
     * texts and cardType 18 stay until loadFromCursor runs, and all four answer options start as
     * the same initial text.
     */
    public Flashcard(Context context) {
        this.context = context;
        foreignText="test";
        nativePrimaryText = "test";
        posCode = "noun";
        cardType = 18;
        answerOptions = new String[]{context.getResources().getString(R.string.practiceP3optionInitText),context.getResources().getString(R.string.practiceP3optionInitText),context.getResources().getString(R.string.practiceP3optionInitText),context.getResources().getString(R.string.practiceP3optionInitText)};
    }

	/**
	 * Inflates the layout without attaching it, using the container's own context for the
	 * inflater. With a null container nothing is inflated, inflatedLayout keeps its earlier value,
	 * and an exception is reported through ACRA when both flags are on.
	 */
	public void inflateLayout(ViewGroup container, int resource){
		if (container!=null){
			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflatedLayout =inflater.inflate(resource, container, false);
		}else{
			Exception error = new Exception("NLV_ERROR : Error setInflatedLayout");
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(error);
			}
		}
	}


	/**
	 * Needs a successful inflateLayout first, since inflatedLayout starts as null.
	 */
	public int getLayoutId(){
		return inflatedLayout.getId();
	}


	/**
	 * Fills whichever card layout targetView is and chooses it by view id. The options layout
	 * shows one face plus the four answers, and the other card layouts show both faces. The
	 * display-mode step then sets visibility and blur on all of these layouts. The review layout
	 * also picks and resets its countdown counter, and every layout finally passes through
	 * populateDetailCard.
	 */
	public void applyLayoutProperties(View targetView){

		Log.v("NLV", "NLV_Flashcard > setLayoutPropertiesFlashcard #"+foreignText+" resource :"+targetView.getResources().getResourceEntryName(targetView.getId()));
        TextView textA = (TextView) targetView.findViewById(R.id.tvCardA_Text);
        TextView textB = (TextView) targetView.findViewById(R.id.tvCardB_Text);
        TextView pronunA = (TextView) targetView.findViewById(R.id.tvCardA_Pronunciation);
		TextView POStextA = (TextView) targetView.findViewById(R.id.tvCardA_POS);
		TextView POStextB = (TextView) targetView.findViewById(R.id.tvCardB_POS);

		ImageView AudioOnlyButton = (ImageView) targetView.findViewById(R.id.ivAudioOnlyBtn);

		// In the options layout the front face depends on cardType.
		if (targetView.getId() == R.id.flashcardScrollOptions){

			switch (cardType){
				// Type 3 falls through into type 1, so it too ends with the foreign text and
				// transcription.
				case 3:
					pronunA.setText("");
				case 1:
					textA.setText(foreignText);
					pronunA.setText(transcription);
					pronunA.setVisibility(View.VISIBLE);
					break;
				// Type 2 falls through into default, which only breaks.
				case 2:
					textA.setText(nativeTextMultiline);
					pronunA.setText(transcription);
					pronunA.setVisibility(View.VISIBLE);
					targetView.findViewById(R.id.ivAudioOnlyBtn).setVisibility(View.INVISIBLE);

				default:break;
			}

			targetView.findViewById(R.id.cvProficiencyA).setBackgroundColor(this.getCurrentColor());
			targetView.findViewById(R.id.cvProficiencyB).setBackgroundColor(this.getCurrentColor());

			POStextA.setText(partOfSpeechLabel);

            TextView opt0 = (TextView) targetView.findViewById(R.id.answerTXT0);
			TextView opt1 = (TextView) targetView.findViewById(R.id.answerTXT1);
			TextView opt2 = (TextView) targetView.findViewById(R.id.answerTXT2);
			TextView opt3 = (TextView) targetView.findViewById(R.id.answerTXT3);

            // answerOptions needs four entries; the constructor provides them.
            opt0.setText(answerOptions[0]);
			opt1.setText(answerOptions[1]);
			opt2.setText(answerOptions[2]);
			opt3.setText(answerOptions[3]);

		} else if (targetView.getId() == R.id.flashcardScrollDefault || targetView.getId() == R.id.flashcardScrollReview || targetView.getId() == R.id.flashcardFlip || targetView.getId() ==R.id.flashcardPracticeP3){

			textA.setText(foreignText);
			pronunA.setText(transcription);
			pronunA.setVisibility(View.VISIBLE);
			POStextA.setText(partOfSpeech);
			targetView.findViewById(R.id.cvProficiencyA).setBackgroundColor(this.getCurrentColor());

			textB.setText(nativeTextMultiline);
			POStextB.setText(partOfSpeechLabel);
			targetView.findViewById(R.id.cvProficiencyB).setBackgroundColor(this.getCurrentColor());

		}

		if (targetView.getId() == R.id.flashcardScrollReview ||
                targetView.getId() == R.id.flashcardScrollDefault ||
                targetView.getId() == R.id.flashcardFlip ||
                targetView.getId() == R.id.flashcardScrollOptions ||
                targetView.getId() ==R.id.flashcardPracticeP3){

			int[] audioIcons = getAudioIcons();

			// Modes 1 and 5 show the front text unblurred. Mode 3 hides it and shows the
			// audio-only button with the matching icon from getAudioIcons. Every other mode
			// removes blur from the back text only, which may be absent in some layouts.
			switch (displayMode){
				case 1:
                case 5:
					textA.setVisibility(View.VISIBLE);
					pronunA.setVisibility(View.VISIBLE);
					textA.getPaint().setMaskFilter(null);
					pronunA.getPaint().setMaskFilter(null);
					AudioOnlyButton.setVisibility(View.GONE);
					break;
                case 3:
					// Audio only: hide the text and show the audio button
					textA.setVisibility(View.INVISIBLE);
					pronunA.setVisibility(View.INVISIBLE);
					AudioOnlyButton.setImageResource(audioIcons[1]);
					AudioOnlyButton.setVisibility(View.VISIBLE);
					break;
				default:{
					textA.setVisibility(View.VISIBLE);
					pronunA.setVisibility(View.VISIBLE);
					if (textB!=null) textB.getPaint().setMaskFilter(null); // For listview is null. Maybe some other layouts, too?
					AudioOnlyButton.setVisibility(View.GONE);
					
					break;
				}
			}
		}



		if (targetView.getId() == R.id.flashcardScrollReview){

			switch (displayMode) {
				case 1:
                case 5:
					targetView.findViewById(R.id.rlCounterA).setVisibility(View.GONE);
					targetView.findViewById(R.id.rlCounterB).setVisibility(View.VISIBLE);
					counterLayout = (RelativeLayout) targetView.findViewById(R.id.rlCounterB);
					counterText = (TextView) targetView.findViewById(R.id.tvCounterB);
					counterProgress = (ProgressBar) targetView.findViewById(R.id.pbCounterB);
					break;
				// Both counters are hidden and counterLayout is null, so applyBlurFilter will not
				// toggle counter visibility, although counterText and counterProgress still point
				// to counter A.
				case 3:
					targetView.findViewById(R.id.rlCounterA).setVisibility(View.GONE);
					targetView.findViewById(R.id.rlCounterB).setVisibility(View.GONE);
                    counterLayout = null;
					counterText = (TextView) targetView.findViewById(R.id.tvCounterA);
					counterProgress = (ProgressBar) targetView.findViewById(R.id.pbCounterA);
					break;
				default:
					targetView.findViewById(R.id.rlCounterA).setVisibility(View.VISIBLE);
					targetView.findViewById(R.id.rlCounterB).setVisibility(View.GONE);
					counterLayout = (RelativeLayout) targetView.findViewById(R.id.rlCounterA);
					counterText = (TextView) targetView.findViewById(R.id.tvCounterA);
					counterProgress = (ProgressBar) targetView.findViewById(R.id.pbCounterA);
					break;
			}
			// The counter fields must be assigned before this call because applyBlurFilter reads
			// them. INVISIBLE removes all blur and hides the counter, which is then reset to "3"
			// with empty primary and full secondary progress.
			applyBlurFilter(targetView, View.INVISIBLE);
			counterText.setText("3");
			counterProgress.setMax(100);
			counterProgress.setProgress(0);
			counterProgress.setSecondaryProgress(100);
		}



		populateDetailCard(targetView);
        targetView.invalidate();
	}

	/**
	 * Acts only when the view contains the details block. Each of the three rows uses the
	 * direction order from loadSequence for its label, status text and color stripe, and the rest
	 * shows other translations, level, and word status with its icon.
	 */
	public void populateDetailCard(View targetView) {
		Log.v("NLV", "NLV_Flashcard > setLayoutContentDetailCard #"+foreignText);
        if (targetView.findViewById(R.id.rlCardDetailsInfo) != null){
			int[] sequence = loadSequence(PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()));
			((TextView) targetView.findViewById(R.id.tvProficiency1)).setText(getDirectionLabel(sequence[0])+" : "+getProficiencyText(sequence[0]));
			((TextView) targetView.findViewById(R.id.tvProficiency2)).setText(getDirectionLabel(sequence[1])+" : "+getProficiencyText(sequence[1]));
			((TextView) targetView.findViewById(R.id.tvProficiency3)).setText(getDirectionLabel(sequence[2])+" : "+getProficiencyText(sequence[2]));
			((TextView) targetView.findViewById(R.id.tvTranslations)).setText(nativeOtherText.isEmpty() ? "" : "+ "+nativeOtherText);
			((TextView) targetView.findViewById(R.id.tvLevel)).setText(context.getResources().getString(R.string.cardStatusLevel, level, context.getResources().getStringArray(R.array.optionsStudentLevels)[levelToIndex[level]]));
			((TextView) targetView.findViewById(R.id.tvWordStatus)).setText(context.getResources().getString(statusLabelIds[wordStatus.ordinal()]));
			TypedArray statusIcons = context.getResources().obtainTypedArray(R.array.wordStatusResources);
			((ImageView) targetView.findViewById(R.id.ImageViewWordStatus)).setImageDrawable(statusIcons.getDrawable(wordStatus.ordinal()));
			// A TypedArray must be recycled after use; the drawable has already been read.
			statusIcons.recycle();
			targetView.findViewById(R.id.cvHandle).setBackgroundColor(getProficiencyColor(proficiencies[sequence[0]]));
			targetView.findViewById(R.id.cvProficiency2).setBackgroundColor(getProficiencyColor(proficiencies[sequence[1]]));
			targetView.findViewById(R.id.cvProficiency3).setBackgroundColor(getProficiencyColor(proficiencies[sequence[2]]));
        }
	}
	/**
	 * Maps levels 0 to 10 onto student-level labels: 0 and 1 give 1, 2 to 4 give 2, 5 to 7 give 3,
	 * 8 and 9 give 4, and 10 gives 5.
	 */
	private int[] levelToIndex = {1,1,2,2,2,3,3,3,4,4,5};
	public String[] answerOptions;


	/**
	 * Exact, case-sensitive match on eight English codes; any other text yields the "other"
	 * string, and pos must not be null.
	 */
	public String getPartOfSpeechName(String pos){
        if (pos.equals("noun"))
		{
			return context.getResources().getString(R.string.noun);
		}else if (pos.equals("verb"))
		{
			return context.getResources().getString(R.string.verb);
		}else if (pos.equals("adjective"))
		{
			return context.getResources().getString(R.string.adjective);
		}else if (pos.equals("adverb"))
		{
			return context.getResources().getString(R.string.adverb);
		}else if (pos.equals("pronoun"))
		{
			return context.getResources().getString(R.string.pronoun);
		}else if (pos.equals("interjection"))
		{
			return context.getResources().getString(R.string.interjection);
		}else if (pos.equals("preposition"))
		{
			return context.getResources().getString(R.string.preposition);
		}else if (pos.equals("conjunction"))
		{
			return context.getResources().getString(R.string.conjunction);
		}else
		{
			return context.getResources().getString(R.string.other);
		}
	}

	/**
	 * With VISIBLE it shows the counter and blurs the face the user must recall. With INVISIBLE or
	 * GONE it hides the counter and removes every blur, and any other value changes nothing. The
	 * layout must contain all three text views.
	 */
	public void applyBlurFilter(View targetView, int visibility) {
		Log.v("NLV", "NLV_Flashcard > setBlurFilter visibility:"+visibility);

		TextView tv = (TextView) targetView.findViewById(R.id.tvCardA_Text);
		TextView pronunA = (TextView) targetView.findViewById(R.id.tvCardA_Pronunciation);
        TextView tvB = (TextView) targetView.findViewById(R.id.tvCardB_Text);

		// BlurMaskFilter is not drawn with hardware acceleration, so the views switch to software
		// layers; setLayerType exists only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				tvB.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                pronunA.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Blur radius is a third of the text size
		final float radius = tv.getTextSize()/3.0F;
		// For example, text 48 pixels high gives a blur radius of 16.
		final BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);

		switch(visibility){
			case View.VISIBLE:
				if (counterLayout != null){
					counterLayout.setVisibility(View.VISIBLE);
					counterText.setVisibility(View.VISIBLE);
					counterProgress.setVisibility(View.VISIBLE);
				}
				// Modes 1 and 5 blur the native back face, mode 3 blurs nothing, and every other
				// mode blurs the foreign text and its pronunciation.
				switch (displayMode){
					case 1:
					case 5:
						tv.getPaint().setMaskFilter(null);
                        pronunA.getPaint().setMaskFilter(null);
						tvB.getPaint().setMaskFilter(filter);
						break;
                    case 3:
                        tv.getPaint().setMaskFilter(null);
                        pronunA.getPaint().setMaskFilter(null);
						tvB.getPaint().setMaskFilter(null);
						break;
					default:
                        tv.getPaint().setMaskFilter(filter);
                        pronunA.getPaint().setMaskFilter(filter);
						tvB.getPaint().setMaskFilter(null);
						break;
				}
				break;
			case View.INVISIBLE:
			case View.GONE:
				if (counterLayout != null){
					counterLayout.setVisibility(View.GONE);
					counterText.setVisibility(View.GONE);
					counterProgress.setVisibility(View.GONE);
				}
				tv.getPaint().setMaskFilter(null);
                pronunA.getPaint().setMaskFilter(null);
				tvB.getPaint().setMaskFilter(null);
				break;
			default:
				break;
		}
	}
}
