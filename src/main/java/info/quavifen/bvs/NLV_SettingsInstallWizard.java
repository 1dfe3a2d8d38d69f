/*
 * Shows the installation wizard as a single FragmentWizard filling the activity's content view,
 * with the launching intent's extras passed to it as arguments.
 */
package info.quavifen.bvs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Installation Wizard
 */
public class NLV_SettingsInstallWizard extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the wizard fragment with the intent extras
        Fragment baseFragment;
        Bundle extras = getIntent().getExtras();

        baseFragment = new FragmentWizard();
        // If the intent carries no extras, the fragment's arguments are null.
        baseFragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, baseFragment).commit();
    }
}
