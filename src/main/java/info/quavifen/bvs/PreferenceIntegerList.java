/*
 * Keeps a list preference's selection as an int in shared preferences, parsing each chosen entry
 * value on save and turning it back into text on read.
 */
package info.quavifen.bvs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Allows insert the integer values as preference
 */
public class PreferenceIntegerList extends ListPreference {

    public PreferenceIntegerList(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PreferenceIntegerList(Context context){
        super(context);
    }

    @Override
    protected boolean persistString(String value){
        if (value == null) return false;
        return persistInt(Integer.valueOf(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue){
        // An unset key yields the caller's default rather than "0".
        if (getSharedPreferences().contains(getKey()))
            return String.valueOf(getPersistedInt(0));
        else
            return defaultReturnValue;
    }
}
