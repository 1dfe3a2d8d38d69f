/*
 * Lets the user edit a flashcard's native translations as a reorderable list of rows, each an
 * EditLine whose type marks it enabled (1), other (2), pending deletion (3) or the blank adding
 * row (4). onCreateView inflates the layout, setEditableLines turns the card's strings into rows
 * through loadLines and wires a RecyclerView, LineAdapter and ItemTouchHelper, and
 * setupScreenEvents binds the part-of-speech spinner. Row buttons, drags and keys change the
 * adapter's lines, and most changes end in commitLines, which rebuilds the card's strings and
 * passes the card to the activity's OnFlashcardEditListener. limitEnabledItems caps non-empty
 * enabled rows at three.
 */
package info.quavifen.bvs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import info.quavifen.bvs.common.ui.DragStartListener;
import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchHelperCallback;
import info.quavifen.bvs.common.ui.ItemTouchViewHolder;

import org.acra.ACRA;

public class FragmentEditFC extends Fragment implements DragStartListener {
    // Instance of Flashcard for storing
    private Flashcard flashcard;

    // Drag&Drop
    private LineAdapter adapter;
    /**
     * Created in setEditableLines together with adapter; startDrag relies on it, so no drag can
     * start before the list is wired.
     */
    private ItemTouchHelper touchHelper;

    // Instance of fragment's main view allowing to access UI-elements during onCreateView()
    View rootView;

    //region Newinstance/other Constructor
    public static FragmentEditFC newInstance(Flashcard _flashcard) {
        Log.v("NLV", "FragmentEditFC > newInstance");
        FragmentEditFC fragment = new FragmentEditFC();
        // Each editor keeps its own card; it does not travel with the fragment's saved state.
        fragment.flashcard = _flashcard;
        return fragment;
    } // newInstance
    //endregion

    //region Drag'n'Drop and RecyclerView
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Reached from a row's drag handle through the adapter's dragListener, so the drag is
        // driven by the helper attached to this fragment's RecyclerView.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Owns the rows shown in the list; the fragment's own methods read and change adapter.lines
     * directly, so the list here is the single source that commitLines turns back into the
     * flashcard.
     */
    public class LineAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

        private final List<EditLine> lines = new ArrayList<>();

        private final DragStartListener dragListener;

        public LineAdapter(DragStartListener _dragListener, List<EditLine> _lines) {
            dragListener = _dragListener;
            // Copies the given rows into this adapter's own list; setEditableLines passes an empty
            // list and fills lines afterwards through loadLines.
            lines.addAll(_lines);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindHolder((LineHolder) holder, position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Each move swaps the two rows and commits at once, so the order of the card's primary
            // and other strings follows the on-screen order after every step of a drag.
            Collections.swap(lines, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            commitLines();
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the row only; nothing is committed here, so the flashcard keeps its previous
            // strings until the next commitLines.
            lines.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }

        public class LineHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            EditText editText;
            TextView deleteLabel;
            ImageButton newButton;
            ImageButton cancelButton;
            ImageButton deleteButton;
            ImageButton applyButton;
            ImageButton undoButton;
            ImageButton disabledLineButton;
            ImageButton statusButton;
            ImageView dragHandle;

            public final View lineView;

            public LineHolder(View _itemView) {
                super(_itemView);
                editText = (EditText) _itemView.findViewById(R.id.etEditFC);
                deleteLabel = (TextView) _itemView.findViewById(R.id.tvDelete);
                newButton = (ImageButton) _itemView.findViewById(R.id.ibNew);
                cancelButton = (ImageButton) _itemView.findViewById(R.id.ibCancel);
                deleteButton = (ImageButton) _itemView.findViewById(R.id.ibDelete);
                applyButton = (ImageButton) _itemView.findViewById(R.id.ibApply);
                undoButton = (ImageButton) _itemView.findViewById(R.id.ibUndo);
                disabledLineButton = (ImageButton) _itemView.findViewById(R.id.ibDisabledLine);
                statusButton = (ImageButton) _itemView.findViewById(R.id.ibStatus);
                dragHandle = (ImageView) _itemView.findViewById(R.id.imageViewDnD);


                lineView = _itemView;
            } // LineHolder

            @Override
            public void onItemSelected() {
                // Grey highlight while the row is being dragged; onItemClear removes it.
                itemView.setBackgroundColor(ContextCompat.getColor(NLV.getAppContext(),
                        R.color.superLightGrey));
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(0);
                // Rebinds every row after a drag ends, so each row's buttons and listeners match
                // its new position and type.
                FragmentEditFC.this.adapter.notifyDataSetChanged();
            } // onItemClear
        } // LineHolder class

        public LineHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_fc_edit, parent, false);
            return new LineHolder(view);
        } // createHolder

        public void bindHolder(final LineHolder holder, final int position) {
            // position is only trusted here, at bind time; every listener below asks
            // holder.getAdapterPosition() when it fires, because drags and inserts move rows after
            // binding.
            holder.editText.setText(lines.get(position).text);
            holder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.editText.setImeActionLabel(FragmentEditFC.this.getResources().getString(R.string.fcEdit04f),
                    EditorInfo.IME_ACTION_DONE);

            // A row pending deletion shows the deleted view, worded by its enabled flag; every
            // other type goes through showViewList.
            if (lines.get(position).type == 3)
                showViewDeleted(holder, lines.get(position).enabled);
            else
                showViewList(holder, lines.get(position).type);

            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.v("NLV","RecyclerListAdapterEditFC > imageViewDnD setOnTouchListener #" + holder.getAdapterPosition());
                    // Starting the drag on ACTION_DOWN lets a press on the handle pick the row up
                    // at once; returning false leaves the event to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                        dragListener.startDrag(holder);

                    return false;
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonCancel #" + holder.getAdapterPosition());
                    // Clearing focus fires the focus listener, which switches the row back to its
                    // list view; the stored text then overwrites whatever was typed.
                    holder.editText.clearFocus();
                    holder.editText.setText((lines.get(holder.getAdapterPosition())).text);
                }
            });
            holder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonApply #" + holder.getAdapterPosition());
                    applyEdit(holder, holder.getAdapterPosition());
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonDelete #" + adapterPosition);
                    EditLine line = lines.get(adapterPosition);

                    // countEnabledItems counts type-1 rows, empty text included, so deleting the
                    // only enabled row is refused with a toast.
                    int enabledItems = FragmentEditFC.this.countEnabledItems();
                    if (enabledItems == 1 && line.type == 1) {
                        Toast.makeText(NLV.getAppContext(),
                                R.string.fcEdit06, Toast.LENGTH_SHORT).show();
                    } else {
                                /* type:3 <=> This item is pending for deletion */
                        line.type = 3;
                        // Store it in the adapter's lines.
                        lines.set(adapterPosition, line);

                        // Do the update on this element.
                        showViewDeleted(holder, lines.get(adapterPosition).enabled);

                        commitLines();
                    }
                }
            }); // button set
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();

                    Log.v("NLV","RecyclerListAdapterEditFC > buttonUndo #" + adapterPosition);
                    EditLine line = lines.get(adapterPosition);
                    // Undo always restores the row as enabled, whatever its type was before
                    // deletion.
                    line.type = 1;

                    // Store it in the adapter's lines.
                    lines.set(adapterPosition, line);

                    // Restoring a line as enabled can push the count past three. A toastThreshold of
                    // 0 makes any resulting demotion show the toast.
                    FragmentEditFC.this.limitEnabledItems(0);
                    // Do the update on this element.
                    showViewList(holder, lines.get(adapterPosition).type);
                    holder.editText.clearFocus();

                    commitLines();
                }
            });
            holder.newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonNew");
                    // Only the blank type-4 row shows this button; taking focus fires the focus
                    // listener, which switches the row to its edit view.
                    holder.editText.setFocusable(true);
                    holder.editText.requestFocus();
                }
            });
            holder.disabledLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonDisabledLine #" + holder.getAdapterPosition());
                    // This button and the status button both flip the row between enabled and
                    // other through toggleStatusAt.
                    FragmentEditFC.this.toggleStatusAt(holder.getAdapterPosition());
                }
            });
            holder.statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("NLV","RecyclerListAdapterEditFC > buttonStatus #" + holder.getAdapterPosition());
                    FragmentEditFC.this.toggleStatusAt(holder.getAdapterPosition());
                }
            });
            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.v("NLV","RecyclerListAdapterEditFC > etNative onFocus #" + holder.getAdapterPosition() + " hasFocus=" + hasFocus);
                    // On gaining focus only cancel and apply are shown; on losing it, the row
                    // returns to its list view for its current type, unless the holder is no
                    // longer bound to a position.
                    if (hasFocus) {
                        showViewEdit(holder);
                    }
                    else if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // finish edit
                        holder.editText.clearFocus();
                        showViewList(holder, lines.get(holder.getAdapterPosition()).type);
                    }
                }
            }); // etNative.setOnFocusChangeListener

            holder.editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.v("NLV", "RecyclerListAdapterEditFC > setOnKeyListener");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Enter on key-down applies the edit and returns true so the key is
                        // consumed; every other key and every key-up is left to the EditText.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            applyEdit(holder, holder.getAdapterPosition());
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                    return false;
                }
            }); // etNative.onkeyListener

            holder.editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.v("NLV","RecyclerListAdapterEditFC > etNative onTouch #" + holder.getAdapterPosition() );
                    // Rows of type 2 are made non-focusable by showViewList, so a touch cannot
                    // edit them; the toast is shown instead, and returning false leaves normal
                    // touch handling in place.
                    if (lines.get(holder.getAdapterPosition()).type == 2) {
                        Toast.makeText(NLV.getAppContext(),
                                R.string.fcEdit13,
                                Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        } // bindHolder

        // View functions
        private void showViewEdit(LineHolder holder) {
            Log.v("NLV","RecyclerListAdapterEditFC > showViewEdit");
            // Editing hides every button except cancel and apply, and hides the drag handle so the
            // row cannot be moved while edited.
            holder.newButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.VISIBLE);
            holder.applyButton.setVisibility(View.VISIBLE);
            holder.undoButton.setVisibility(View.GONE);
            holder.disabledLineButton.setVisibility(View.GONE);
            holder.editText.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.lineView.setBackgroundResource(0);
        } // showViewEdit

        private void showViewList(LineHolder holder, int itemType) {
            Log.v("NLV","RecyclerListAdapterEditFC > showViewList itemType" + itemType);

            holder.newButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.applyButton.setVisibility(View.GONE);
            holder.undoButton.setVisibility(View.GONE);
            holder.disabledLineButton.setVisibility(View.GONE);
            holder.editText.setVisibility(View.VISIBLE);
            holder.deleteLabel.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.VISIBLE);

            // Type 1 gets the delete button and stays focusable; type 4 gets the new button and no
            // drag handle; type 2 and any other value fall to default, which shows the
            // disabled-line button, greys the row and makes the text non-focusable.
            switch (itemType) {
                case 1:
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.lineView.setBackgroundColor(0);
                    holder.editText.setFocusable(true);
                    break;
                case 4:
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.newButton.setVisibility(View.VISIBLE);
                    holder.dragHandle.setVisibility(View.GONE);
                    break;
                default:
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.disabledLineButton.setVisibility(View.VISIBLE);
                    holder.lineView.setBackgroundColor(ContextCompat.getColor(NLV.getAppContext(),
                            R.color.superLightGrey));
                    holder.editText.setFocusable(false);
                    // no break
            }
        } // showViewList

        private void showViewDeleted(LineHolder holder, boolean itemEnabled) {
            Log.v("NLV","RecyclerListAdapterEditFC > showViewDeleted");

            // Only rows created in code as the blank adding row have enabled set; rows from
            // loadLines start with it false, so they take the fcEdit12a label.
            if (itemEnabled) {
                holder.deleteLabel.setText(R.string.fcEdit12b);
            }
            else {
                holder.deleteLabel.setText(R.string.fcEdit12a);
            }

            holder.newButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.applyButton.setVisibility(View.GONE);
            holder.undoButton.setVisibility(View.VISIBLE);
            holder.disabledLineButton.setVisibility(View.GONE);

            holder.deleteLabel.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the text's space in the layout while the deletion
            // label is shown.
            holder.editText.setVisibility(View.INVISIBLE);
            holder.dragHandle.setVisibility(View.GONE);
            holder.lineView.setBackgroundColor(ContextCompat.getColor(NLV.getAppContext(),
                    R.color.superLightGrey));
        } // showViewDeleted

        /**
         * Applies the edited text and makes the line enabled. Empty text leaves the line as it was,
         * and nothing is refreshed or committed.
         */
        private void applyEdit(LineHolder holder, int pos) {
            holder.editText.clearFocus();
            EditLine line = lines.get(pos);
            // check that new text is not empty
            if (!holder.editText.getText().toString().equals("")) {
                line.text = holder.editText.getText().toString();
                line.type = 1;
                // add another empty translation if all are non-empty
                boolean emptyFound = false;
                Iterator<EditLine> iterator = lines.iterator();
                while (iterator.hasNext() && !emptyFound) {
                    EditLine candidate = iterator.next();
                    if (candidate.type == 4) {
                        emptyFound = true;
                    }
                }
                if (!emptyFound) {
                    EditLine newLine = new EditLine("", 4, true);
                    lines.add(newLine);
                }

                // A threshold of 1 keeps a single demotion, such as a fourth enabled row created
                // by this edit, silent; only two or more demotions show the toast.
                FragmentEditFC.this.limitEnabledItems(1);

                lines.set(pos, line);
                // Refreshes every row, since a row may have been appended and others demoted to
                // type 2.
                notifyDataSetChanged();
                commitLines();
            }
        } // applyEdit
    } // LineAdapter class
    //endregion

    //region Transform EditLines[] to FC ; Check that at least 1 "enabled" item remains
    private void commitLines() {
        Log.v("NLV", "FragmentEditFC > callbackEdit");
        // Each text is added with a leading ";" and the first one is cut off below; for rows
        // [a(1), b(2), c(3, not enabled), ""(4)] this yields primary "a", other "b" and hint "c",
        // and an empty string when no row qualifies.
        String primary="";
        String secondary="";
        String hint="";
        // Collect translations from lines to result fields of flashcard
        for (EditLine line: adapter.lines) {
            // Blank type-4 rows are left out of all three strings.
            if ((line.type == 3) && !line.enabled)
                // deleted lines that were not enabled are kept as hints
                hint = hint +";" + line.text;
            else if (line.type == 1)
                primary = primary +";" + line.text;
            else if (line.type != 4) // non-primary lines and deleted enabled lines
                secondary = secondary + ";" + line.text;
        }
        // trim leading ";"
        flashcard.nativePrimaryText = primary.length()>0 ? primary.substring(1) : "";
        flashcard.nativeOtherText = secondary.length()>0 ? secondary.substring(1) : "";
        flashcard.hint = hint.length()>0 ? hint.substring(1) : "";

        // Needs listener, which onAttach sets; every row change, move and spinner selection ends
        // here.
        listener.onEditFinished(flashcard);
    } // commitLines


    // Counts the "enabled" elements of the item list
    private int countEnabledItems() {
        int countEnabled = 0;
        for (EditLine line: adapter.lines) {
            Log.v("NLV","FragmentEditFC > getCountEnabledItems " + line.text + " itemType:" + line.type);
            // Counts rows by type alone, so an enabled row with empty text still counts, unlike in
            // limitEnabledItems.
            if (line.type == 1) {
                countEnabled++;
            }
        }
        return countEnabled;
    } // countEnabledItems

    // Keeps at most three non-empty enabled lines, the rest become type 2
    private void limitEnabledItems(int toastThreshold) {
        // Walks rows in list order and counts non-empty enabled rows; once the count passes three,
        // every later type-1 row becomes type 2, empty text included. With five enabled rows a to
        // e, d and e are demoted and countModified is 2.
        int countEnabled = 0;
        int countModified = 0;
        for (int i = 0; i < adapter.lines.size(); i++) {
            EditLine line = adapter.lines.get(i);
            if ((line.type == 1) && !line.text.equals(""))
                countEnabled++;
            if (countEnabled > 3) {
                if (line.type == 1) {
                    line.type = 2;
                    countModified++;
                }
                adapter.lines.set(i, line);
            }
        }
        Log.v("NLV", "FragmentEditFC > setThreeTranslationsEnabled countModified: " + countModified + " countEnabled: " + countEnabled + " showToastLimit:" + toastThreshold);
        // Nothing is refreshed or committed when no row was demoted, so callers that need a commit
        // make their own.
        if ((countModified > 0) && (adapter != null)) {
            adapter.notifyDataSetChanged();
            commitLines();
            // The threshold sets how many demotions pass silently: 0 shows the toast for any
            // demotion, 1 only for two or more.
            if (countModified > toastThreshold) {
                Toast.makeText(NLV.getAppContext(),
                        R.string.fcEdit05,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    // endregion


    //region Functions for event listener in FC activity / Parent activity listener
    public interface OnFlashcardEditListener {
        // defined in Activity listener and called in this fragment
        void onEditFinished(Flashcard flashcard);
    }

    OnFlashcardEditListener listener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement OnFlashcardEditListener; the cast failure is
            // rethrown with a message naming the context.
            listener = (OnFlashcardEditListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFlashcardEditListener");
        }
    } // onAttach
    //endregion

    //region Prepare data structure for drag&drop RecyclerView with enabled translations
    private class EditLine {
        /**
         * type is 1 for enabled, 2 for other, 3 for pending deletion and 4 for the blank adding
         * row; enabled decides, for a deleted row, whether commitLines files it as a hint (false)
         * or as other text (true).
         */
        public String text;
        public int type = 1;
        public boolean enabled = false;
        public EditLine(String _text, int _itemType, boolean _itemEnabled) {
            text = _text;
            type = _itemType;
            enabled = _itemEnabled;
        }
    }
    //endregion

    //region Ensure view in edit card activity (list items, layout etc.)
    // Loads primary and other native translations to list of @lines
    private void loadLines(String nativeTranslations, String otherTranslations) {
        // Constants for the structure: storing translations in 1 string,
        // using ";" as separator.
        final int MAX_SUPERVISED_TRANSLATIONS = 3;
        // At most the first eight entries are loaded; later entries are dropped from the list.
        final int MAX_NATIVE_TRANSLATIONS_QUEUE = 8;
        final String SEPARATOR = ";";

        Log.d("NLV", "FragmentEditFC > setAllTranslations for " + nativeTranslations + " /other/ " + otherTranslations);

        // Eight " " fields are appended so the split array always has more than eight entries and
        // nativeList[i] stays in range; for "a;b" and "c" the array starts a, b, c, then " "
        // entries, which the loop skips.
        String[] nativeList = (nativeTranslations + SEPARATOR + otherTranslations + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " " + SEPARATOR + " ").split(SEPARATOR);
        String[] supervisedNativeList = nativeTranslations.split(SEPARATOR);

        for (int i = 0; i < MAX_NATIVE_TRANSLATIONS_QUEUE; i++) {
            if (!nativeList[i].isEmpty() && !nativeList[i].equals(" ")) {
                // Only the first three positions can be enabled, and only while they still fall
                // within the primary string's entries; with "a;b" and "c", a and b are type 1 but
                // c at index 2 is type 2 because the primary split has only two entries.
                int itemType = (i < MAX_SUPERVISED_TRANSLATIONS && supervisedNativeList.length > i) ?
                        1 : 2;
                EditLine item = new EditLine(nativeList[i], itemType, false);
                adapter.lines.add(item);
            }
        }
    } // loadLines

    //region Prepare data structure for drag&drop RecyclerView with enabled translations
    public void setEditableLines(Flashcard _flashcard) {
        try {
            Log.d("NLV", "FragmentEditFC > Starting setEditableLinesFromFC " + _flashcard.nativePrimaryText);
            flashcard = _flashcard;

            // Each call builds a fresh adapter, dropping any rows held before.
            adapter = new LineAdapter(this, new ArrayList<EditLine>());
            loadLines(_flashcard.nativePrimaryText, _flashcard.nativeOtherText);

            // With no translation and no foreign text a toast is shown and no blank row is added;
            // onNoCardsAvailable does nothing.
            if ((adapter.getItemCount()==0) && _flashcard.foreignText.isEmpty()) {
                Log.e("NLV", "NLV_ERROR : FragmentEditFC > No cards for Practice Activity.");
                Toast.makeText(getActivity().getBaseContext(),
                        R.string.fcEdit10, Toast.LENGTH_SHORT).show();
                onNoCardsAvailable();
            }
            else {
                EditLine item = new EditLine("", 4, true);
                adapter.lines.add(item);
                // loadLines yields at most three enabled rows, so this demotes nothing; a
                // threshold of 10 would keep any demotion here silent.
                limitEnabledItems(10);
            }

            RecyclerView recyclerView;
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator()); // animation when changing background color

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The callback routes moves and dismissals to the adapter's onItemMove and
            // onItemDismiss.
            ItemTouchHelperCallback callback = new ItemTouchHelperCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
        catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
            // The exception is reported through ACRA only when both flags allow it; otherwise it
            // is only printed.
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(ex);
            }
        }
    } // setEditableLines

    private void onNoCardsAvailable() {
        // Nothing here
    }
    //endregion

    // Changes status of a line and refreshes view (adapter.notifyDataSetChanged())
    private void toggleStatusAt(int position) {
        Log.v("NLV", "FragmentEditFC > onClick setTranslationStatusAtPosition #" + position);
        // A holder no longer bound to the list reports NO_POSITION, which is ignored.
        if (position == RecyclerView.NO_POSITION)
            return;

        EditLine line = adapter.lines.get(position);

        // Disabling the only enabled row is refused with a toast, and pending-deletion rows are
        // left as they are.
        if (countEnabledItems()==1 && line.type == 1) {
            Toast.makeText(NLV.getAppContext(),
                    R.string.fcEdit06,
                    Toast.LENGTH_SHORT).show();
        }
        else if (line.type != 3) {
            // Only types 1 and 2 swap; a type-4 row keeps its type but is still refreshed and
            // committed below.
            switch (line.type) {
                case 1:
                    line.type = 2;
                    break;
                case 2:
                    line.type = 1;
                    break;
            }
            adapter.lines.set(position, line);

            // Enabling a fourth non-empty row demotes the last one in list order, with a toast.
            limitEnabledItems(0);
            adapter.notifyDataSetChanged();
            commitLines();
        }
    }
    //endregion

    //region Setup buttons and lists
    private void setupScreenEvents() {
        Log.v("NLV","FragmentEditFC > prctsSetScreenEvents");

        // Define spinner for Part Of Speech entities
        ArrayAdapter<String> spinnerAdapter= new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.PartOfSpeechNative));
        final Spinner spinner = (Spinner) this.rootView.findViewById(R.id.spinnerPOS);
        spinner.getBackground().setColorFilter(ContextCompat.getColor(NLV.getAppContext(),
                R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        spinner.setAdapter(spinnerAdapter);

        int counter=0;
        String[] myStrings = getResources().getStringArray(R.array.PartOfSpeechDB);
        // Selects the entry whose code equals posCode without animating; with no match the spinner
        // keeps its default selection.
        for (String myString : myStrings) {
            if (myString.equals(flashcard.posCode))
                spinner.setSelection(counter,false);
            counter++;
        }

        // The queued runnable later replaces the listener set below with one that writes the
        // selection and commits every time.
        spinner.post(new Runnable() {
            @Override public void run() {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        Log.v("NLV","FragmentEditFC > Selected #" + pos + " >> " + parent.getItemAtPosition(pos).toString());
                        flashcard.partOfSpeech = getResources().getStringArray(R.array.PartOfSpeechDB)[pos];
                        flashcard.partOfSpeechLabel = getResources().getStringArray(R.array.PartOfSpeechNative)[pos];
                        commitLines();
                    }
                    @Override public void onNothingSelected(AdapterView<?> parent) { }
                });
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.v("NLV", "FragmentEditFC > Selected #" + pos + " >> " + parent.getItemAtPosition(pos).toString());
                // Until the posted listener takes over, a selection commits only when its code
                // differs from posCode, so reporting the preselected entry does not commit.
                if (!flashcard.posCode.equals(getResources().getStringArray(R.array.PartOfSpeechDB)[pos])) {
                    flashcard.partOfSpeech = getResources().getStringArray(R.array.PartOfSpeechDB)[pos];
                    flashcard.partOfSpeechLabel = getResources().getStringArray(R.array.PartOfSpeechNative)[pos];
                    commitLines();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    } // setupScreenEvents
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Log.v("NLV", "FragmentEditFC > Activity is in the onCreate() event.");
        // The fragment instance, with its flashcard field, survives activity recreation such as a
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV","FragmentEditFC > Activity is in the onCreateView() event");
        rootView = inflater.inflate(R.layout.edit_flashcard, container, false);
        // A page the system recreated after the app's process ended has no card: it edits the card
        // its screen has loaded again.
        if (flashcard == null)
            flashcard = ((NLVDrawer_EditFC) getActivity()).flashcard;
        // Both calls look up views in rootView, so the inflation above must come first.
        setEditableLines(flashcard);
        setupScreenEvents();
        return rootView;
    }

    /**
     * This and the following lifecycle callbacks only call the superclass and log.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV","FragmentEditFC > Activity is in the onStart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV","FragmentEditFC > Activity is In the onResume() event");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV","FragmentEditFC > Activity is In the onPause() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV","FragmentEditFC > Activity is In the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV","FragmentEditFC > Activity is In the onDestroy() event. " );
    }
    // endregion

}
