/*
 * Searches the dictionary and shows the results as flashcards in a RecyclerView. A search runs
 * either by text or by one dictionary row id. A text search loads three lists from DatabaseManager
 * queries (queryForeignExact, queryNativeExact and a prefix query) and reports their sizes to
 * practiceListener. The adapter draws only displayedWords, which is refilled in place from
 * primaryResults or secondaryResults according to NLV.searchViewForeign. onViewCreated must build
 * the adapter before any search runs, because both search paths notify it. The instance is
 * retained across recreation, and only searchText goes into the saved bundle.
 */
package info.quavifen.bvs;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import info.quavifen.bvs.Flashcard.WordStatus;
import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchHelperCallback;
import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

/**
 * Uses rootView, flashcardLayoutRes and practiceListener, which it does not declare, so
 * onCreateView must assign rootView before setScreenContent or any search looks up views in it.
 */
public class FragmentPracticeP7 extends FragmentPractice{
	
	
	public static String showingNewDictionaryItemKey="SHOWING_NEWDICTIONARYITEM";
    

	/**
	 * The adapter holds this exact list, so it is only cleared and refilled and never reassigned;
	 * otherwise the adapter would keep drawing a stale list.
	 */
	ArrayList<Flashcard> displayedWords = new ArrayList<Flashcard>();
	/**
	 * Cards from queryForeignExact in mode 1, shown when NLV.searchViewForeign is true; each text
	 * search replaces this field with a new list.
	 */
	ArrayList<Flashcard> primaryResults = new ArrayList<Flashcard>();
	/**
	 * Cards from queryNativeExact in mode 2, shown when NLV.searchViewForeign is false.
	 */
	ArrayList<Flashcard> secondaryResults = new ArrayList<Flashcard>();
	/**
	 * Prefix-query cards in mode 9; only their count is reported, and fillDisplayedWords never
	 * copies them into displayedWords.
	 */
	ArrayList<Flashcard> extraResults = new ArrayList<Flashcard>();

	private WordAdapter adapter;
	private String searchText;
	/**
	 * An id other than 0 makes onViewCreated look up that single dictionary row instead of
	 * searching by text.
	 */
	private int searchDbId;

	/**
	 * The checks run in a fixed order and the first match wins. A type-3 card without a sound file
	 * is kaput whatever its scores, and a proficiency sum of exactly 300 over indices 1 to 3 (for
	 * example 100+100+100) marks it completed. Any recorded answer makes it in progress before
	 * wordEnabled is read, and a wordEnabled other than null, "0", "1" or "2" leaves wordStatus
	 * unchanged.
	 */
	protected void setWordStatus(Flashcard card) {
		if(card.cardType==3 && card.soundFile==null){
			card.wordStatus = WordStatus.WORD_KAPUT;
		}else if (card.proficiencies[1]+card.proficiencies[2]+card.proficiencies[3]==300){
			card.wordStatus = WordStatus.WORD_COMPLETED;
		}else if (card.countKnown+card.countUnsure+card.countUnknown>0){
			card.wordStatus = WordStatus.WORD_INPROGRESS;
		}else if (card.wordEnabled==null){
			// With no enabled flag, a zero sum means unset and any other sum, for example 50+0+0,
			// means pending.
			if (card.proficiencies[1]+card.proficiencies[2]+card.proficiencies[3]==0){
				card.wordStatus = WordStatus.WORD_UNSET;
			}else{
				card.wordStatus = WordStatus.WORD_PENDING;			
			}
		}else if (card.wordEnabled.equals("0")){
			card.wordStatus = WordStatus.WORD_DISABLED;
		}else if (card.wordEnabled.equals("2")){
			card.wordStatus = WordStatus.WORD_DELETED;
		}else if (card.wordEnabled.equals("1")){
			card.wordStatus = WordStatus.WORD_ENABLED;
		}		
	}
	
	/**
	 * Builds one Flashcard per cursor row, tagged with wordType as both displayMode and cardType,
	 * then closes the cursor; a null or empty cursor yields an empty list.
	 */
	private ArrayList<Flashcard> loadWordsFromCursor(Cursor cursor, int wordType) {
		
		Log.v("NLV","PracticeVocabulary > loadDatabaseCursor");
		
		PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		
        ArrayList<Flashcard> cardArray = new ArrayList<Flashcard>();
		
		if(cursor!=null && cursor.moveToFirst()){
			do {
				Flashcard card = new Flashcard(getContext());
				// Each card is given rootView and flashcardLayoutRes, so both must be set before
				// loading, as onCreateView, onCreate and searchFromDbId ensure.
				card.inflateLayout((ViewGroup)rootView,flashcardLayoutRes);
				card.loadFromCursor(cursor);
				// Puts multi-line native text on one line, for example "house\nhome" becomes
				// "house, home".
				card.nativeTextMultiline = card.nativePrimaryText.replace("\n", ", ");
				card.displayMode = wordType;
				card.cardType = wordType;

				// Runs after cardType is assigned, because the first status check reads it.
				setWordStatus(card);
				cardArray.add(card);
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return cardArray;
	}
	
	@Override
	protected void setScreenContent(){
		Log.v("NLV", "PracticeVocabulary > prctsSetScreenContent");
		
		// The adapter stores displayedWords itself rather than a copy, which is why every later
		// update refills that list and then calls notifyDataSetChanged.
		adapter = new WordAdapter(displayedWords);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // set up the RecyclerView
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Drag and swipe gestures are routed to the adapter's onItemMove and onItemDismiss.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
	}


	
	@Override
	protected void initFlashcards() {
		
        // Query all the flashcards
        Cursor cursor = null;
        SQLiteDatabase database = null;
		
		Log.d("NLV","PracticeVocabulary > prctsLoadFlashcards searchString="+searchText);
		// Single quotes are doubled for SQL string literals, e.g. "it's " becomes "it's" with the
		// quote doubled, and surrounding spaces are trimmed after escaping. The DatabaseManager
		// queries bind their term as a parameter, so they get the trimmed text as typed.
		String searchNL=searchText.replace("'", "''").trim();
	
		DatabaseManager dbManager = DatabaseManager.getInstance();
		
		try {

	        rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.VISIBLE);

	        database = dbManager.openDatabase();
	        // These clears empty the previous lists; the assignments below then replace the fields
	        // with fresh lists from loadWordsFromCursor.
	        secondaryResults.clear();
	        primaryResults.clear();
	        extraResults.clear();
	
			secondaryResults=loadWordsFromCursor(dbManager.queryNativeExact(searchText.trim()), 2);
			primaryResults=loadWordsFromCursor(dbManager.queryForeignExact(searchText.trim()), 1);
			cursor=database.rawQuery("SELECT *, 0 AS cardType FROM dictionary WHERE foreignTXT NOT LIKE '" +searchNL+ "%' AND wordEnabled IS 2 LIMIT 250", null);
			// Runs before the prefix query, so displayedWords receives only primaryResults or
			// secondaryResults.
			fillDisplayedWords();
			// The prefix query uses the same language side as the displayed list.
			if (NLV.searchViewForeign){
				extraResults=loadWordsFromCursor(dbManager.queryForeignPrefix(searchText.trim()), 9);
			}else{
				extraResults=loadWordsFromCursor(dbManager.queryNativePrefix(searchText.trim()), 9);
			}

			// The flag tells the listener whether nothing is shown, and the count is for the list
			// not on screen. For example, with searchViewForeign true, 3 foreign and 2 native
			// matches, the listener gets false and 2.
			if(displayedWords.size()==0){
				practiceListener.onPracticeSaved(searchText,true,NLV.searchViewForeign ? secondaryResults.size() : primaryResults.size(),extraResults.size());
			}else{
				practiceListener.onPracticeSaved(searchText,false,NLV.searchViewForeign ? secondaryResults.size() : primaryResults.size(),extraResults.size());
			}
				
		} catch (SQLiteException se) {
			// Errors are always logged but go to ACRA only when
			// PreferenceDefaults.enabledByDefault and NLV.anonymousStatistics are both true.
			Log.e("NLV", "NLV_ERROR : PracticeVocabulary > prctsLoadFlashcards error");
			if (PreferenceDefaults.enabledByDefault&& NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(se);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Catch exception. Creating dump.", e);
			if (PreferenceDefaults.enabledByDefault&& NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(e);
			}
		} finally {
			Log.v("NLV","PracticeVocabulary > finally prctsLoadFlashcards");
	        rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
	        if (cursor != null) {
				cursor.close();
			}
			dbManager.closeDatabase();
		}
	}
	
	/**
	 * Reads either the fragment arguments or saved state, and the bundle must not be null. A
	 * missing searchText falls back to "test", and a missing searchDbId reads as 0, which selects
	 * a text search.
	 */
	public void readSearchState(final Bundle savedInstanceState){
		searchText = savedInstanceState.getString("searchText");
		searchDbId = savedInstanceState.getInt("searchDbId");
		if(searchText==null){
			searchText="test";
		}
	}
	
	/**
	 * Clears the display first. An empty searchText ends the practice through onPracticeDone
	 * without querying, and in both cases the adapter refresh removes stale rows.
	 */
	public void searchFromString(){

		Log.v("NLV","PracticeVocabulary > searchFromString LANG_SEARCHVIEW_FOREIGN="+NLV.searchViewForeign+" > searchFromString for :"+searchText);

		displayedWords.clear();
    	if(searchText.isEmpty()){
			practiceListener.onPracticeDone();
    	}else{
			initFlashcards();
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Loads the one dictionary row whose _id equals searchDbId and shows it in mode 1.
	 */
	public void searchFromDbId(int searchDbId){

		Log.v("NLV","PracticeVocabulary > searchFromDbID LANG_SEARCHVIEW_FOREIGN="+NLV.searchViewForeign+" > searchFromDbID #"+searchDbId);

        Cursor cursor = null;
        SQLiteDatabase database = null;

		try {
		
			DatabaseManager dbManager = DatabaseManager.getInstance();

			database = dbManager.openDatabase();

			rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.VISIBLE);
			secondaryResults.clear();
			primaryResults.clear();
			extraResults.clear();
			displayedWords.clear();
			cursor = database.rawQuery("SELECT *, 0 AS cardType FROM dictionary WHERE _id=" + searchDbId, null);
			// Set before loading because each card is built with this layout.
			flashcardLayoutRes = R.layout.flashcard_vocabulary;
			primaryResults=loadWordsFromCursor(cursor, 1);
			// Both fields now point at one list, so fillDisplayedWords shows the row whichever
			// language side is active.
			secondaryResults=primaryResults;

		} catch (SQLiteException se) {
			Log.e("NLV", "NLV_ERROR : PracticeVocabulary > searchFromDbID error");
			if (PreferenceDefaults.enabledByDefault&& NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(se);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NLV", "NLV_ERROR : PracticeVocabulary > Catch exception. Creating dump.", e);
			if (PreferenceDefaults.enabledByDefault&& NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(e);
			}
		} finally {
			Log.v("NLV", "PracticeVocabulary > finally searchFromDbID");
			// Runs in finally, so after a failed query the cleared lists give an empty display and
			// the adapter is still refreshed.
			fillDisplayedWords();
			adapter.notifyDataSetChanged();
			rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
			if (cursor != null) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase(); 
		}
	}

	
	
	
	
	
	/**
	 * Fills displayedWords with clear and addAll so that the list object held by the adapter stays
	 * the same.
	 */
	private void fillDisplayedWords(){

		Log.v("NLV","PracticeVocabulary > addArrayListFromSql");
		
		displayedWords.clear();
		if (NLV.searchViewForeign){
			displayedWords.addAll(primaryResults);
		}else{
			displayedWords.addAll(secondaryResults);
		}
	}
	
	
	
	

	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {	 	
		 super.onCreate(savedInstanceState);
		 Log.v("NLV","PracticeVocabulary > Activity is in the onCreate() event.");
		 // The retained instance keeps displayedWords across configuration changes, which lets
		 // onViewCreated skip a new query.
		 setRetainInstance(true);
		setHasOptionsMenu(true);
		 flashcardLayoutRes = R.layout.flashcard_vocabulary;
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v("NLV","PracticeVocabulary > Activity is in the onCreateView() event savedInstanceState="+savedInstanceState);

		// rootView must exist before setScreenContent and the searches, because they all look up
		// views in it.
		rootView = inflater.inflate(R.layout.common_recyclerview, container, false);
		this.restoreInstanceState(savedInstanceState);

		return rootView;
	 }	 

	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState){
		 super.onViewCreated(view, savedInstanceState);
		 Log.d("NLV","PracticeVocabulary > onViewCreated savedInstanceState:"+ savedInstanceState+" size="+displayedWords.size());
		 // Builds the adapter before any search, since both search paths call
		 // adapter.notifyDataSetChanged.
		 setScreenContent();
		 
		 // process input fields
		 if (savedInstanceState==null){
			Bundle arguments = getArguments();
			readSearchState(arguments);
			// Only a searchDbId of 0 leads to a text search.
			if (searchDbId!=0) {
				searchFromDbId(searchDbId);
			}else{
	     		searchFromString();			
	     	}		
		 }else{
			// The retained lists survive recreation, so the query reruns only when nothing was
			// loaded, and it goes through searchFromString, a text search.
			if(displayedWords.size()==0){
				readSearchState(savedInstanceState);
				searchFromString();
			}
			// Hidden here because no search ran when the retained list already had rows.
			rootView.findViewById(R.id.progressBarLoadingFC).setVisibility(View.GONE);
        }	        				 
	        
	 }

	 @Override
	 public void onStart() {
		 super.onStart();
		 Log.v("NLV","PracticeVocabulary > Activity is in the onStart() event");
	 }

	 @Override
	 public void onResume() {
		 super.onResume();
		 Log.v("NLV","PracticeVocabulary > Activity is in the onResume() event");
	 }

	 @Override
	 public void onStop() {
		 super.onStop();
		 Log.v("NLV","PracticeVocabulary > Activity is in the onStop() event");
	 }

	 @Override
	 public void onDestroy() {
		 super.onDestroy();
		 Log.v("NLV","PracticeVocabulary > Activity is in the onDestroy() event");
	 }

	@Override
	protected void restoreInstanceState(final Bundle savedInstanceState) {
		Log.v("NLV","PracticeVocabulary > prtcsRestoreInstanceState");
		if (savedInstanceState != null) {
			Log.v("NLV","PracticeVocabulary > prtcsRestoreInstanceState SHOWMORE_EXPANDED:"+savedInstanceState.getBoolean("SHOWMORE_EXPANDED"));
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		Log.v("NLV","PracticeVocabulary > prtcsSaveInstanceState");
		// Save the state of the fragment arguments
		savedInstanceState.putString("searchText", searchText);
	}

	@Override
	public Flashcard currentCard(){
    	return new Flashcard(getContext());
	}      

  	/**
  	 * Draws the fragment's displayedWords and receives the drag moves from the ItemTouchHelper
  	 * attached in setScreenContent.
  	 */
  	public class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {

		public ArrayList<Flashcard> words;

		/**
		 * The row turns light grey while selected and returns to transparent when cleared.
		 */
		public class WordViewHolder extends RecyclerView.ViewHolder implements info.quavifen.bvs.common.ui.ItemTouchViewHolder {
			public final View itemView;
			public final View foregroundView;

			public WordViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				this.foregroundView = itemView.findViewById(R.id.frameLayoutItemForeground);
			}

			@Override
			public void onItemSelected() {
				Log.v("NLV","PracticeVocabulary > onItemSelected #"+this.getAdapterPosition());
				itemView.setBackgroundColor(Color.LTGRAY);
			}

			@Override
			public void onItemClear() {
				itemView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		public WordAdapter(ArrayList<Flashcard> words){
			this.words = words;
		}

		@Override
		public int getItemViewType(int i) {
			return words.get(i).displayMode;
		}

  	    @Override
  	     public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
  			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_myvocabulary, viewGroup, false);
  			return new WordViewHolder(v);
  	   }

  	    @Override
  	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,  int index) {

			Log.v("NLV", "PracticeVocabulary > onBindViewHolder #" + index);

  	         // - replace the contents of the view with that view.
		    	Flashcard card;
		    	card = words.get(index);

				Log.v("NLV","PracticeVocabulary > onBindViewHolder #"+index+" (type "+card.displayMode+") "+card.foreignText+">"+card.nativePrimaryText);

		    		
		    	// Only modes 1, 2 and 9 are bound; any other mode leaves the inflated row as it
		    	// is.
		    	switch (card.displayMode) {
				case 1:
				case 2:
				case 9:
					final WordViewHolder holder = (WordViewHolder) viewHolder;
					// cardAText card
			        TextView contentA = (TextView) holder.itemView.findViewById(R.id.cardAText);
		        	contentA.setText(card.foreignText);
			        
			        // cardBText card
			        TextView contentB = (TextView) holder.itemView.findViewById(R.id.cardBText);
			        // Semicolons in the native text are shown as commas, for example "a;b" as "a,
			        // b".
			        contentB.setText(card.nativePrimaryText.replace(";", ", "));
			        
			        // Selection takes priority over the mode-9 grey. A mode 1 or 2 card with any
			        // other status keeps the handle colour the view already has.
			        if (card.cardStatus==WordStatus.FLASHCARD_SELECTED) {
			        	holder.itemView.findViewById(R.id.cvHandle).setBackgroundColor(Color.GRAY);
					}else if (viewHolder.getItemViewType()==9) {
						holder.itemView.findViewById(R.id.cvHandle).setBackgroundColor(Color.LTGRAY);
					}else if (card.cardStatus==WordStatus.FLASHCARD_NOSTATUS) {
			        	holder.itemView.findViewById(R.id.cvHandle).setBackgroundColor(Color.TRANSPARENT);
			        }
			        
			        ImageView wordStatusImage = (ImageView)holder.itemView.findViewById(R.id.imageViewWordStatus);

	        		if(wordStatusImage!=null){
					  @SuppressWarnings("deprecation")
					  TypedArray drawables = FragmentPracticeP7.this.getResources().obtainTypedArray(R.array.wordStatusResources);
					  // The enum ordinal indexes wordStatusResources, so that array must list its
					  // drawables in WordStatus declaration order.
					  Drawable myImageDrawable = drawables.getDrawable(card.wordStatus.ordinal());
					  wordStatusImage.setImageDrawable(myImageDrawable);
					}
	        		
			        // A recycled row may have been shifted or hidden, so the foreground is made
			        // visible and put back at x 0.
			        holder.foregroundView.setVisibility(View.VISIBLE);
			        holder.foregroundView.setX(0);
					holder.foregroundView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							Log.v("NLV","PracticeVocabulary > onTouch #"+holder.getAdapterPosition());
							int position = holder.getAdapterPosition();
							if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN){
								Log.v("NLV","PracticeVocabulary > ACTION_DOWN #"+position);
							}else if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_UP){
								Log.v("NLV","PracticeVocabulary > ACTION_UP #"+position);
							}
							// Returning false leaves the touch unconsumed, so other touch handling
							// on the row still gets it; this listener only logs.
							return false;
						}
					});

			        
			    	break;
			}
  	    }
  	    
  	  @Override
      public int getItemCount() {
          return words.size();
      }

		@Override
		public void onItemDismiss(int position) {
			Log.v("NLV","PracticeVocabulary > onSwiped #"+position);
		}

		@Override
		public void onItemMove(int fromPosition, int toPosition) {
			// For example, with A,B,C,D, fromPosition 1 and toPosition 3, removing B leaves A,C,D
			// and inserting at 3 gives A,C,D,B.
			final Flashcard prev = words.remove(fromPosition);

			// after the removal, toPosition is already the right index
			words.add(toPosition, prev);
			// words is the fragment's displayedWords, so the new order holds until the next
			// fillDisplayedWords refill.
			notifyItemMoved(fromPosition, toPosition);
		}
  	  
  	  
    }
}
