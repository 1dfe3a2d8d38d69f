/*
 * Shows FragmentStatistics as the activity's content, with the intent extras as its arguments.
 */
package info.quavifen.bvs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Statistics screen
 */
public class NLVABar_Statistics extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the statistics fragment with the intent extras
        Fragment baseFragment = new FragmentStatistics();
        baseFragment.setArguments(getIntent().getExtras());
        // Runs on every onCreate, including after recreation, so a restored fragment is replaced
        // by a new one built from the same extras.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, baseFragment).commit();
    }
}
