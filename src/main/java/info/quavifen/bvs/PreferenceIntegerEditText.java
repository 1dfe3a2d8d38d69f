package info.quavifen.bvs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditText allowing insert integer values as preference
 */
public class PreferenceIntegerEditText extends EditTextPreference {

    public PreferenceIntegerEditText(Context context){
        super(context);
    }

    public PreferenceIntegerEditText(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PreferenceIntegerEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue){
        // Values are stored as int; -1 is returned when nothing has been saved yet, and the passed
        // default is not used.
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value){
        // An entry that is not a number (empty, "abc", "3000000000") leaves the stored value as it was.
        try {
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
