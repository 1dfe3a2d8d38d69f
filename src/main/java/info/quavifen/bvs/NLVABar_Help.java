/*
 * Hosts FragmentHelp as the activity's whole content with the launching extras, and closes the
 * activity when the fragment signals that its splash has ended.
 */
package info.quavifen.bvs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Help screen: shows FragmentHelp with the intent extras (help_chapter, help_screentype, help_timedscreen).
 */
public class NLVABar_Help extends AppCompatActivity implements FragmentHelp.SplashScreenListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, where the fragment manager already restores the earlier fragment
        // and its state.
        if (savedInstanceState == null) {
            FragmentHelp helpFragment = new FragmentHelp();
            helpFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, helpFragment).commit();
        }
    }

    @Override
    public void onSplashConcluded() {
        finish();
    }
}
