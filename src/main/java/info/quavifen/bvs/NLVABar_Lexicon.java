package info.quavifen.bvs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Lexicon screen for one word: the extras from Lexicon.createArguments (word, POS, source) become
 * the arguments of the FragmentLexiconWebs it shows.
 */
public class NLVABar_Lexicon extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, so after recreation a new fragment replaces the one that was
        // restored.
        Fragment baseFragment = new FragmentLexiconWebs();
        baseFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, baseFragment).commit();
    }
}
