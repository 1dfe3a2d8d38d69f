package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferencesSkill extends PreferencesPOS {

    public static int skillFirstIndex=11;
    /**
     * A separate adapter field is kept so the inherited savePreferences, which reads adapter, is
     * not used here. The override below reads skillAdapter instead. The inherited adapter field stays
     * null here, since only this loadPreferences runs.
     */
    public PreferencesPOS.CategoryAdapter skillAdapter;

    @Override
    public void savePreferences() {
        // Save data into our preference file
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        for (int i = 0; i < skillAdapter.items.size(); i++)
        {
            Log.d("NLV", "PreferencesSkill > enabledCategory" + (skillFirstIndex+i) + " = " + skillAdapter.items.get(i).enabled);
            editor.putBoolean("enabledCategory"+(skillFirstIndex+i), skillAdapter.items.get(i).enabled);
        }

        editor.apply();
    }

    @Override
    protected void setupToolbar() {
        // The parent sets its own header text first. This then replaces it with the skill header.
        super.setupToolbar();

        TextView tvPreferencesHeader = (TextView) findViewById(R.id.tvPreferencesHeader);
        if (tvPreferencesHeader != null)
        {
            // Change the def headerText for this activity > PreferencesSkill
            tvPreferencesHeader.setText(R.string.preferencesT01S16b);
        }
    }

    @Override
    public void loadPreferences(){
        // Loop through preference values and create/return multi-line items
        Log.d("NLV", "PreferencesSkill > Loading preferences T02. FIRST_INDEX="+skillFirstIndex);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        List<CategoryItem> data = new ArrayList<>();

        // optionsStudentLevels and optionsStudentLevelsDescription must have the same length.
        for(int i=0; i<getResources().getStringArray(R.array.optionsStudentLevels).length; i++) {
            data.add(new CategoryItem(
                getResources().getStringArray(R.array.optionsStudentLevels)[i],
                getResources().getStringArray(R.array.optionsStudentLevelsDescription)[i],
                sharedPref.getBoolean("enabledCategory" + (skillFirstIndex + i), true)
            ));
        }

        skillAdapter = new CategoryAdapter(data);

        // Connect the adapter to the recyclerview
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        rv.setHasFixedSize(true);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        rv.setItemAnimator(animator);
        rv.setAdapter(skillAdapter);
        rv.setLayoutManager(new LinearLayoutManager(getBaseContext()));
    }
}
