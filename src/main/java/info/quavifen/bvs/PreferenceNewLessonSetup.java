package info.quavifen.bvs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Dialog showing the preferences for choosing cards for daily new lessons.
 */
public class PreferenceNewLessonSetup extends DialogPreference {
    /** Default value of the setting */
    private int defaultSetting = 0;
    int defaultIndex;
    /** Selected setting */
    int selectedIndex;
    /** Not read: onDialogClosed persists selectedIndex **/
    int pendingIndex;
    /** Radio group checked when the instance state is restored **/
    RadioGroup optionGroup;

    public PreferenceNewLessonSetup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // the default preference value from the android namespace
        defaultSetting = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // alternative syntax for default preference value
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceSeekBar);
        // Index 0 of the styleable overrides the android:defaultValue read above, and falls back
        // to 0 when it is absent.
        defaultSetting = a.getInt(0, 0);

        setDialogLayoutResource(R.layout.dialog_new_lesson_setup);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * Initialises the dialog's title and radio options, and listens for option changes.
     */
    @Override
    protected void onBindDialogView(View view) {
        final TextView textViewTitle = (TextView) view.findViewById(R.id.textViewDTitle);
        final TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDDescription);
        textViewTitle.setText(R.string.preferencesT01S05b);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioNewLessonSetup);
        optionGroup = radioGroup;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.v("NLV", "PreferenceNewLesson > onCheckedChanged #" + checkedId);

                // Each radio id maps to a fixed index 0 to 2, and that index decides which option
                // is re-checked on the next bind.
                if (checkedId == R.id.RadioButtonDD00) {
                    textViewDescription.setText(R.string.dialogNewLessonSetupD00);
                    selectedIndex = 0;

                } else if (checkedId == R.id.RadioButtonDD01) {
                    textViewDescription.setText(R.string.dialogNewLessonSetupD01);
                    selectedIndex = 1;

                } else if (checkedId == R.id.RadioButtonDD02) {
                    textViewDescription.setText(R.string.dialogNewLessonSetupD02);
                    selectedIndex = 2;
                }
            }
        });

        // pick the correct radio option after each bind (also orientation change)
        switch(selectedIndex){
            case 1:
                radioGroup.check(R.id.RadioButtonDD01);
                break;
            case 2:
                radioGroup.check(R.id.RadioButtonDD02);
                break;
            // An unknown index falls back to the first option.
            case 0:
            default:
                radioGroup.check(R.id.RadioButtonDD00);
                break;
        }

        // handle default
        super.onBindDialogView(view); // continue with the default behaviour
    }

    /**
     * Set this preference's starting value. If restoreValue is true, the persisted value should
     * be restored by calling one of the getPersisted*() methods.
     *
     * @param restorePersistedValue Indicating whether the persisted value should be restored.
     * @param defaultValue The default value for this preference.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Restore existing state
            selectedIndex = this.getPersistedInt(defaultSetting);
        } else {
            // Set default state from the XML attribute
            selectedIndex = (Integer) defaultValue;
            persistInt(selectedIndex);
        }
    }


    /**
     * Reads the default value from the TypedArray.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultSetting);
    }


    @Override
    public void setDefaultValue(Object v) {
        defaultIndex = (Integer) v;
    }

    /**
     * Persists the selected index when the user confirms the dialog.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistInt(selectedIndex);
        }
    }


    /**
     * Save value of the selector when layout changes.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When the preference is persistent, the stored value stands in for instance state, so no
        // extra state is saved.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.savedIndex = selectedIndex;
        return myState;
    }

    /**
     * Method that is called when the 'Activity' orientation state changes.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match makes sure only this preference's own state is unpacked.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // not our own saved state
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        switch(myState.savedIndex){
            case 1:
                optionGroup.check(R.id.RadioButtonDD01);
                break;
            case 2:
                optionGroup.check(R.id.RadioButtonDD02);
                break;
            case 0:
            default:
                optionGroup.check(R.id.RadioButtonDD00);
                break;
        }
    }

    /*
     * The 'state' that will be restored whenever your activity is killed or restarted
     */
    private static class SavedState extends Preference.BaseSavedState {
        int savedIndex;

        /**
         * Use to create the default state ...
         */
        public SavedState(Parcelable parcel) {
            super(parcel);
        }

        /**
         * Use to restore state.
         */
        public SavedState(Parcel parcel) {
            super(parcel);
            // Read order must match writeToParcel: super state first, then the index.
            savedIndex = parcel.readInt();
        }

        /**
         * Writes the saved index after the super state.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedIndex);
        }

        public static final Parcelable.Creator<SavedState>  CREATOR =new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
