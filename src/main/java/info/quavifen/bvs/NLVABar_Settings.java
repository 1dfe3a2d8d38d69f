package info.quavifen.bvs;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings host: shows the main, hidden or lessons preferences chosen by the Screen extra.
 */
public class NLVABar_Settings extends AppCompatActivity {
    /**
     * Key under which the intent extras carry a Screen value.
     */
    public static final String screenExtraKey = "settings_screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference screens are framework fragments, so the framework manager hosts them
        Fragment baseFragment;
        Bundle theStates = getIntent().getExtras();
        // With no extras, or no Screen under the key, the main settings are shown.
        Screen screen = theStates == null ? null : (Screen) theStates.getSerializable(screenExtraKey);

        if (screen == Screen.SCR_SETTINGS_HIDDEN) {
            baseFragment = new FragmentSettingsHidden();
        } else if (screen == Screen.SCR_SETTINGS_LESSON) {
            baseFragment = new FragmentSettingsLessons();
        } else {
            baseFragment = new FragmentSettings();
        }
        // The whole extras bundle, Screen key included, becomes the arguments. It is null when the
        // activity is started without extras.
        baseFragment.setArguments(theStates);
        getFragmentManager().beginTransaction().replace(android.R.id.content, baseFragment).commit();
    }
}
