package info.quavifen.bvs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A placeholder fragment containing a simple view.
 */
public class FragmentLexiconPictures extends Fragment {
    private View rootView = null;
    private Lexicon lexicon;

    public FragmentLexiconPictures() {
    }

    /**
     * Creates the fragment for a Flashcard.
     * fc==null means to construct empty (or restore from savedInstanceState)
     */
    static FragmentLexiconPictures newInstance(Flashcard fc, int sourceId) {
        Log.d("NLV", "FragmentLexiconPictures > newInstance from Flashcard");
        FragmentLexiconPictures f = new FragmentLexiconPictures();
        // With fc null no arguments are set, so onCreateView falls back to saved state or an empty
        // lexicon.
        if (fc != null) {
            Bundle args = Lexicon.createArguments(fc.foreignText, fc.posCode, sourceId);
            f.setArguments(args);
        }
        return f;
    }

    /**  Shows a placeholder text with the lexicon's word */
    public void displayLexicon(Lexicon lexicon) {
        // Needs rootView inflated and lexicon non-null, so it can only be called after
        // onCreateView.
        Log.d("NLV", "FragmentLexiconPictures > displayLexicon foreignTXT:" + lexicon.word + " displayedCount:" + lexicon.retryCount + " refreshPage:" + lexicon.needsReload);
        TextView placeholder = (TextView) rootView.findViewById(R.id.tvLexiconPictures);
        placeholder.setText("Picture will be here\n(flashcard: " + lexicon.word +")");
    }

    /**
     * Visualize some transient or loaded screen data
     */
    public void setScreenContent() {
        Log.d("NLV", "FragmentLexiconPictures > setScreenContent");

        if (rootView == null || lexicon == null) {
            Log.e("NLV","FragmentLexiconPictures > Return on null");
            return;
        }
    }

    /**
     * Sets up the screen's events (none yet)
     */
    private void setupScreenEvents() {
        Log.v("NLV","FragmentLexiconPictures > navigationDrawerSetScreenEvents");

    }

    /**
     * Sets the Flashcard to show and redisplays the lexicon
     */
    public void setSourceLexicon(Flashcard fc, int sourceId){
        Log.v("NLV","FragmentLexiconPictures > setSourceLexicon fc:" + fc.foreignText);
        // Until onCreateView has built the lexicon, the call is ignored and the flashcard is not
        // kept.
        if (lexicon == null) {
            Log.e("NLV","FragmentLexiconPictures > Return on null");
            return;
        }
        lexicon.setParams(fc.foreignText, fc.posCode, sourceId);

        displayLexicon(lexicon);
    }

    //----- ----- -----//
    // Overrided Fragment lifecycle movements
    //

    /** Called when the fragment is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** (!) Called for fragment to draw it's UI. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onCreateView() event");

        // Restore from saved state, else from arguments, else create empty
        Bundle args = getArguments();
        // Saved state wins over the arguments. The arguments are read only while this instance has
        // no lexicon, so a lexicon kept from an earlier view stays.
        if (savedInstanceState != null) {
            lexicon      = new Lexicon();
            lexicon.loadFromBundle(savedInstanceState);
        } else if (lexicon == null && args != null) {
            lexicon = new Lexicon();
            lexicon.loadFromBundle(args);
        } else if (lexicon == null) {
            // Recreated by Android
            lexicon      = new Lexicon(); lexicon.setParams(null, null, 97);
        }

        rootView = inflater.inflate(R.layout.lexicon_pictures, container, false);
        setupScreenEvents();
        return rootView;
    }

    /** Called after the view has been created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already set the lexicon by this point, so displayLexicon gets a
        // non-null one.
        setScreenContent();
        this.displayLexicon(lexicon);
    }

    /** (!) Called when the fragment is started */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onStart() event");
    }

    /** (!) Called when activity resumes */
    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onResume() event");
    }

    /** Called when the fragment is paused */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onPause() event");
    }

    /** (!) Called when activity stopped */
    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onStop() event");
    }

    /** (!) Called when activity finally destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV","FragmentLexiconPictures > Activity is in the onDestroy() event");
    }

    /**
     * Saves the lexicon into the state Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The lexicon's keys are added at the top level of the state Bundle, beside the fragment's
        // own keys. onCreateView reads them back with loadFromBundle.
        if (lexicon != null) savedInstanceState.putAll(lexicon.toBundle());
    }
}
