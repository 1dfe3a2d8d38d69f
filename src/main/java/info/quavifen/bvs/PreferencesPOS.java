/*
 * Shows a list of checkable categories and stores each checkbox in the default shared preferences
 * under enabledCategoryN keys. onCreate runs setupToolbar to put the list layout into the content
 * frame. loadPreferences then builds one CategoryItem per PartOfSpeechDB entry, reading the flag
 * for key firstIndex + i with true as default. The adapter's items list holds the live flags;
 * checkbox clicks change them but refuse to leave every item unchecked. onPause calls
 * savePreferences, which writes the flags back. PreferencesSkill overrides the three methods to
 * reuse this screen for another key range.
 */
package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferencesPOS extends AppCompatActivity {

    /**
     * Offset added to the list position to form the key: with 1, position 0 maps to
     * enabledCategory1. It is static, so a change affects every instance.
     */
    public static int firstIndex=1;
    /**
     * Set by loadPreferences and read by savePreferences. A subclass that builds its own adapter
     * leaves it unset.
     */
    public PreferencesPOS.CategoryAdapter adapter;

    /**
     * Has no stored index; only its position in the list decides its preference key.
     */
    public class CategoryItem {
        String title;
        String description;
        boolean enabled;

        public CategoryItem(String _title, String _description, boolean _enabled) {
            title = _title;
            description = _description;
            enabled = _enabled;
        }
    }

    /**
     * =======================
     * ADAPTER DECLARATION
     * =======================
     */

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> implements ItemTouchAdapter
    {
        // the currently displayed data (passed to the adapter)
        public final List<CategoryItem> items = new ArrayList<>();

        public CategoryAdapter(List<CategoryItem> data) {
            // Copies the references into the adapter's own list.
            items.addAll(data);
        }

        /**
         * The two-line checkbox row has no drag handle, and this class attaches no
         * ItemTouchHelper.
         */
        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_preferences_2line_chkbx, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder, int position) {
            Log.v("NLV", "RecyclerListAdapterPreferencesLearnSequence > onBindViewHolder #" + position);
            // Binds by position; the click listener looks up the current position when it fires.
            holder.titleView.setText(items.get(position).title);
            holder.descriptionView.setText(items.get(position).description);

            holder.checkBox.setChecked(items.get(position).enabled);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV", "RecyclerListAdapterPreferencesLearnSequence > onClick CheckBox ["+holder.getAdapterPosition()+"] = "+holder.checkBox.isChecked());

                    // When the user click a checkbox, update preferences
                    items.get(holder.getAdapterPosition()).enabled = holder.checkBox.isChecked();

                    // Becomes true at the first enabled item and stays true, so it ends false only
                    // when every flag is false. [false, true, false] gives false, true, true. An
                    // empty list leaves it false.
                    boolean anyEnabled=false;
                    for (int i=0; i<items.size(); i++)
                        if(items.get(i).enabled==false && anyEnabled==false)
                            anyEnabled=false;
                        else
                            anyEnabled=true;

                    // Every box unchecked means this click cleared the last one. It is undone, and
                    // the toast explains why.
                    if(anyEnabled==false)
                    {
                        Toast.makeText(v.getContext(),
                                NLV.getAppContext().getResources().getString(R.string.lessonsToastS02),
                                Toast.LENGTH_SHORT).show();
                        // Both the checkbox and the model flag are reset, so view and data agree.
                        holder.checkBox.setChecked(true);
                        items.get(holder.getAdapterPosition()).enabled = true;
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition)
        {
            // Kept to satisfy ItemTouchAdapter; with no touch helper attached here, nothing in
            // this class triggers it.
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position)
        {
            // Removal shifts later items up, so at save time they would take lower key numbers.
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Caches the row's views. The ItemTouchViewHolder methods toggle a highlight background.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            public final TextView titleView;
            public final TextView descriptionView;
            public final CheckBox checkBox;
            public final View rootView;

            public CategoryViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.textHeaderPrefT02);
                descriptionView = (TextView) view.findViewById(R.id.textDetailPrefT02);
                checkBox = (CheckBox) view.findViewById(R.id.chkboxLineItem2Line);
                rootView = view;
            }

            @Override
            public void onItemSelected() {
                // Highlight shown while the row is selected; onItemClear removes it.
                rootView.setBackgroundColor(ContextCompat
                        .getColor(NLV.getAppContext(), R.color.superLightGrey));
            }

            @Override
            public void onItemClear() {
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * List position i is written to key enabledCategory(firstIndex + i), the same key
     * loadPreferences read it from.
     */
    public void savePreferences() {
        // Save data into our preference file
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        for (int i = 0; i < adapter.items.size(); i++)
        {
            Log.d("NLV", "PreferencesPOS > enabledCategory" + (firstIndex+i) + " = " + adapter.items.get(i).enabled);
            // The key number is the sum firstIndex + i: with firstIndex 1 the parts of speech are
            // enabledCategory1 to 8, and with skillFirstIndex 11 the levels are enabledCategory11 to
            // 16 (PracticeSession2 reads 1 to 8 and 12 to 16).
            editor.putBoolean("enabledCategory"+(firstIndex+i), adapter.items.get(i).enabled);
        }
        // apply writes asynchronously, so onPause does not wait for disk.
        editor.apply();
    }

    /**
     * Protected so a subclass can call this and then change the header text.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ViewGroup content = (ViewGroup) findViewById(R.id.frame2inflate);

        // Inflate a new view hierarchy from the specified xml resource
        LayoutInflater li = LayoutInflater.from(getBaseContext());
        View rootView = li.inflate(R.layout.common_recyclerview_textheader, content, false);

        // Introduction of the new hierarchy into the view system
        content.removeAllViews();
        content.addView(rootView);

        View progressBarLoadingFC = findViewById(R.id.progressBarLoadingFC);
        // Hidden at once, because the list is built synchronously in onCreate.
        progressBarLoadingFC.setVisibility(View.GONE);

        TextView tvPreferencesHeader = (TextView) findViewById(R.id.tvPreferencesHeader);
        // The header is optional; without it the layout's default text stays.
        if (tvPreferencesHeader != null)
        {
            // Change the def headerText for this activity > PreferencesPOS
            tvPreferencesHeader.setText(R.string.preferencesT01S15b);
        }
    }

    /**
     * The PartOfSpeechDB array length sets the item count. PartOfSpeechNative is read at the same
     * index, so it must be at least as long. With firstIndex 1, item 2 reads enabledCategory3; a
     * missing key counts as enabled.
     */
    public void loadPreferences(){
        // Loop through preference values and create/return multi-line items
        Log.d("NLV", "PreferencesPOS > Loading preferences T02. FIRST_INDEX="+firstIndex);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        List<CategoryItem> data = new ArrayList<>();

        for(int i=0; i<getResources().getStringArray(R.array.PartOfSpeechDB).length; i++) {
            data.add(new CategoryItem(
                getResources().getStringArray(R.array.PartOfSpeechDB)[i],
                getResources().getStringArray(R.array.PartOfSpeechNative)[i],
                sharedPref.getBoolean("enabledCategory" + (firstIndex + i), true)
            ));
        }

        // Assigned before the list is wired, so savePreferences can read it once onPause runs.
        adapter = new CategoryAdapter(data);

        // Connect the adapter to the recyclerview
        RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
        // Item changes never resize the RecyclerView itself.
        rv.setHasFixedSize(true);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        rv.setItemAnimator(animator);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getBaseContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", "PreferencesPOS > Activity is in the onCreate() event");
        // The layout must be set before setupToolbar looks up its views. setupToolbar must run
        // before loadPreferences, which looks up recycler_view.
        setContentView(R.layout.drawer_layout);
        setupToolbar();
        loadPreferences();
        NLV.reapplyLanguage();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", "PreferencesPOS > Activity is in the onStart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "PreferencesPOS > Activity is in the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", "PreferencesPOS > Activity is in the onPause() event - SAVING PREFERENCES");
        // Dispatches to the subclass override when there is one, so each screen saves its own
        // adapter.
        savePreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", "PreferencesPOS > Activity is in the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "PreferencesPOS > Activity is in the onDestroy() event");
    }
}
