/*
 * Shows the practice screens as a reorderable, checkable list and stores their order and enabled
 * flags in the default shared preferences. onCreate runs setupToolbar to put the list layout into
 * the content frame, then loadPracticeItems reads seven slots into a PracticeAdapter and attaches
 * an ItemTouchHelper for dragging. The adapter's items list is the only live state: drags swap its
 * entries and checkbox clicks change their enabled flags. onPause calls savePreferences, which
 * writes each list position back under the same slot keys, so a slot stores which practice now
 * sits there.
 */
package info.quavifen.bvs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.DragStartListener;
import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchHelperCallback;
import info.quavifen.bvs.common.ui.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferencesLearnSequence extends AppCompatActivity implements DragStartListener {

    /**
     * Created in loadPracticeItems and read by savePreferences, so saving depends on loading
     * having run first.
     */
    private PracticeAdapter adapter;
    /**
     * Set in loadPracticeItems; startDrag forwards to it, so drags work only after loading.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * index is the practice code: it selects the title and description from the string arrays and
     * is what gets saved. The item's position in the list is its slot.
     */
    public class PracticeItem {
        int index;
        boolean enabled;
        String title;
        String description;

        public PracticeItem(int _index, String _title, String _description, boolean _enabled) {
            index = _index;
            enabled = _enabled;
            title = _title;
            description = _description;
        }
    }

    /**
     * Implements ItemTouchAdapter so the touch callback can forward moves and dismisses into the
     * items list.
     */
    public class PracticeAdapter extends RecyclerView.Adapter<PracticeAdapter.PracticeViewHolder> implements ItemTouchAdapter
    {
        // the currently displayed data (passed to the adapter)
        private final List<PracticeItem> items = new ArrayList<>();
        private final DragStartListener listener;

        public PracticeAdapter(DragStartListener dragStartListener, List<PracticeItem> data) {
            listener = dragStartListener;
            // Copies the references into the adapter's own list, so later changes to the caller's
            // list do not affect what is shown.
            items.addAll(data);
        }

        @Override
        public PracticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_preferences_3line_dnd, parent, false);
            return new PracticeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PracticeViewHolder holder, int position) {
            // Binds by the position RecyclerView passes in. The listeners below look up the
            // position again when they fire.
            holder.titleView.setText(items.get(position).title);
            holder.descriptionView.setText(items.get(position).description);

            // Start a drag whenever the handle view is touched
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Starts a drag as soon as the handle is pressed, with no long press needed.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        listener.startDrag(holder);
                    }
                    // Returning false leaves the touch unconsumed.
                    return false;
                }
            });

            holder.checkBox.setChecked(items.get(position).enabled);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position. A drag calls notifyItemMoved without rebinding, so the bound
                    // position can be stale.
                    items.get(holder.getAdapterPosition()).enabled =
                            holder.checkBox.isChecked();

                    Log.v("NLV", "RecyclerListAdapterPreferencesLearnSequence > checkBox #"
                            + holder.getAdapterPosition());

                    // At least one practice has to stay enabled
                    if (
                            items.get(0).enabled == false &&
                            items.get(1).enabled == false &&
                            items.get(2).enabled == false &&
                            items.get(3).enabled == false &&
                            items.get(4).enabled == false &&
                            items.get(5).enabled == false &&
                            items.get(6).enabled == false
                            ) {

                        // Positions 0 to 6 are read directly, so the list must hold seven items,
                        // as loadPracticeItems builds it. All seven can only be false right after
                        // the clicked box was unchecked. That click is then undone: a toast is
                        // shown and both the checkbox and the model flag are set back to true, so
                        // view and data agree.
                        Toast.makeText(v.getContext(),
                                NLV.getAppContext().getResources().getString(R.string.lessonsToastS02),
                                Toast.LENGTH_SHORT).show();
                        holder.checkBox.setChecked(true);
                        items.get(holder.getAdapterPosition()).enabled = true;
                    }
                }
            });
        }

        /**
         * Caches the row's views once per holder. Through ItemTouchViewHolder it also highlights
         * the row during a drag.
         */
        public class PracticeViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            public final TextView titleView;
            public final TextView descriptionView;
            public final ImageView handleView;
            public final CheckBox checkBox;
            public final View rootView;

            public PracticeViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.textViewHeaderDND);
                descriptionView = (TextView) view.findViewById(R.id.textViewDetailDND);
                handleView = (ImageView) view.findViewById(R.id.handleDND);
                checkBox = (CheckBox) view.findViewById(R.id.chkboxLineItemDND);
                rootView = view;
            }

            @Override
            public void onItemSelected() {
                // Shown while the row is being dragged. onItemClear removes it again.
                rootView.setBackgroundColor(ContextCompat
                        .getColor(NLV.getAppContext(), R.color.superLightGrey));
            }

            @Override
            public void onItemClear() {
                // Transparent restores the plain row once the drag ends.
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Swapping matches a one-step move. For a jump of several positions it exchanges the
            // two ends: moving 0 to 2 turns [A,B,C] into [C,B,A].
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position) {
            // Later items shift up one position. savePreferences then writes only the remaining
            // count, so keys for the vacated slots keep their old values.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Builds the screen chrome and must run before loadPracticeItems, which looks up views inside
     * the layout placed here.
     */
    public void setupToolbar() {
        Log.v("NLV", "PreferencesLearnSequence > navigationDrawerInflateScreenContent");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the up arrow still passes through onPause, so the list is saved.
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
        // Hidden straight away, because the list is built synchronously in onCreate.
        progressBarLoadingFC.setVisibility(View.GONE);

        TextView tvPreferencesHeader = (TextView) findViewById(R.id.tvPreferencesHeader);
        // The header is optional; a layout without it is left unchanged.
        if (tvPreferencesHeader != null)
        {
            // Change the def headerText for this activity > PreferencesLearnSequence
            tvPreferencesHeader.setText(R.string.preferencesT03b);
        }
    }

    /**
     * For slot i, reads the stored practice code, defaulting to
     * PracticeSession2.practiceScreens[i]'s code. That code indexes the title and description
     * arrays. For example, if practiceSequence00 holds 3, slot 0 shows entry 3. If any read
     * throws, for instance a code outside the arrays, the catch rebuilds the list in default order
     * 0 to 6. Each slot keeps its own saved enabled flag.
     */
    private void loadPracticeItems() {

        /**
         * The SharedPreferences class provides a framework that allows to save and retrieve
         * persistent key-value pairs of primitive data types.
         */
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        // Loop through preference values and create/return multi-line items
        List<PracticeItem> data = new ArrayList<>();
        try {
            // Always seven slots, keys practiceSequence00 to practiceSequence06.
            for(int i=0; i<=6; i++) {
                // The key is built by concatenation, e.g. i=4 gives "practiceSequence04".
                int iSequence = sharedPref.getInt("practiceSequence0"+i, PracticeSession2.practiceScreens[i].getCode());
                data.add(new PracticeItem(
                        iSequence,
                        getResources().getStringArray(R.array.PracticeTitles)[iSequence],
                        getResources().getStringArray(R.array.PracticeDescriptions)[iSequence],
                        sharedPref.getBoolean("practiceSequence0"+i+"Enabled", true)
                ));
            }
        }
        catch (Exception e)
        {
            Log.e("NLV", "PreferencesLearnSequence > Unable to loadPreferenceValues. Applying default.");
            // Clearing drops the items added before the failure, which would otherwise be followed
            // by seven more.
            data.clear();
            for(int i=0; i<=6; i++) {
                data.add(new PracticeItem(
                        i,
                        getResources().getStringArray(R.array.PracticeTitles)[i],
                        getResources().getStringArray(R.array.PracticeDescriptions)[i],
                        sharedPref.getBoolean("practiceSequence0"+i+"Enabled", true)
                ));
            }
        }

        finally {
            // In finally, so the adapter and list are wired up on both the normal and the fallback
            // path.
            adapter = new PracticeAdapter(this, data);

            // Connect the adapter to the recyclerview
            RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_view);
            // Item changes never resize the RecyclerView itself, so it can skip relayout of its
            // own bounds.
            rv.setHasFixedSize(true);

            DefaultItemAnimator animator = new DefaultItemAnimator();
            rv.setItemAnimator(animator);
            rv.setAdapter(adapter);
            rv.setLayoutManager(new LinearLayoutManager(getBaseContext()));

            // Enable drag & drop
            ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(rv);
        }
    }


    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Called from a handle's ACTION_DOWN through the DragStartListener interface.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", "PreferencesLearnSequence > Activity is in the onCreate() event");
        // setContentView must come first, because setupToolbar looks up the toolbar and frame in
        // this layout.
        setContentView(R.layout.drawer_layout);
        setupToolbar();
        loadPracticeItems();
        NLV.reapplyLanguage();
    }

    /**
     * Position i is written to practiceSequence0i with that item's practice code. After dragging
     * practice 5 to the top, practiceSequence00 becomes 5. The enabled flag is also keyed by slot,
     * so it moves with the item.
     */
    public void savePreferences() {
        Log.i("NLV", "PreferencesLearnSequence > Saving preferences ");
        // Save data into our preference file
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
        for (int i=0; i<adapter.items.size(); i++)
        {
            editor.putInt("practiceSequence0"+i, adapter.items.get(i).index);
            editor.putBoolean("practiceSequence0"+i+"Enabled", adapter.items.get(i).enabled);
        }
        // apply writes asynchronously, so pausing is not blocked on disk.
        editor.apply();
    }

    @Override
    public void onStart() {
        // This and the other lifecycle callbacks except onCreate and onPause only log.
        super.onStart();
        Log.v("NLV", "PreferencesLearnSequence > Activity is in the onStart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "PreferencesLearnSequence > Activity is In the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", "PreferencesLearnSequence > Activity is in the onPause() event - SAVING PREFERENCES");
        // Saving in onPause covers every way of leaving: back, the up arrow or switching apps.
        savePreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", "PreferencesLearnSequence > Activity is In the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "PreferencesLearnSequence > Activity is In the onDestroy() event");
    }
}
