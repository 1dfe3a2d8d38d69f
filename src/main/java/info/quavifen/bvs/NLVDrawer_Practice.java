/*
 * Runs a practice sequence: it reads up to seven configured practice types from shared
 * preferences, checks the session's rows in the practice table to see which are already done, and
 * then either shows checkboxes so the user can pick or launches the first pending practice
 * directly. onPracticeNavigate is the central dispatcher. Learn-activity screens load the groups
 * and call launchNextPractice, which opens the help activity and calls onPracticeNavigate again
 * with a practice screen; that call creates the fragment and commits it to content_frame. When no
 * group is pending, launchNextPractice concludes the current stage through NLV.database and moves
 * on. The recap screen counts matching words per filter and turns the checked filters into the SQL
 * handed to saveRecapIds. State shared between these steps lives in displayedScreen,
 * displayedActivity, practiceGroups and recapOptions.
 */
package info.quavifen.bvs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

public class NLVDrawer_Practice extends NLVDrawer_ActivityGeneric implements FragmentPractice.OnPracticeListener {
	/**
	 * Words still below 100 in at least one of the three proficiency columns; this is ANDed into
	 * every recap count and every recap selection query.
	 */
	private final String proficiencyCondition 	= "(proficiencyF2N<100 OR proficiencyN2F<100 OR proficiencyA2N<100)";
	/**
	 * Filled by initRecapOptions. Index order matters, because countRecapWords derives defaults
	 * from lower indexes and the recap click handler reads the slots by fixed index.
	 */
	private RecapOption[] recapOptions 		= new RecapOption[]{null,null,null,null};
	/**
	 * Replaced wholesale by loadPracticeGroups, which returns seven entries. The Next-button
	 * listeners read this field when clicked, so they see the checkboxes that displayCheckBoxes
	 * bound to the current array.
	 */
	private PracticeGroup[] practiceGroups 	= new PracticeGroup[]{null,null,null,null,null,null,null,null};
	/**
	 * Indexed by the Screen code of the practice screen; holds the fragment most recently created
	 * for each code.
	 */
	private FragmentPractice[] practiceFragments	= new FragmentPractice[]{null,null,null,null,null,null,null,null};
	/**
	 * Matched by position to practice groups 0 to 6 in displayCheckBoxes.
	 */
	private int[] checkBoxIds = new int[]{R.id.CheckBoxA,R.id.CheckBoxB,R.id.CheckBoxC,R.id.CheckBoxD,R.id.CheckBoxE,R.id.CheckBoxF,R.id.CheckBoxG};
	/**
	 * Indexed by Screen code, both when a fragment is added and when onOptionsItemSelected looks
	 * it up; codes 5 and 6 share one tag.
	 */
	private final String[] fragmentTags	= new String[]{"prctsP0","prctsP1","prctsP2","prctsP3","prctsP4","prctsP56","prctsP56","prctsReview"};
	/**
	 * Created lazily by setLexiconFragment and handed to each new practice fragment.
	 */
	FragmentLexiconSwipe lexiconFragment;
	private static String lexiconFragmentTag = "fragmentLS:detail";
	
	/**
	 * One recap filter: its SQL fragment, checkbox, label, matching word count, and the default
	 * check state computed in countRecapWords.
	 */
	class RecapOption {
		CheckBox checkBox;
		String label = "";
		String condition = "";
		int wordCount = 0;
		Boolean defaultChecked = false;
	}
	/**
	 * One slot of the configured practice sequence. available turns false once the session has a
	 * stored date for that practice type, unless the date is "skipped" and skipped rows are
	 * allowed.
	 */
	class PracticeGroup {
		CheckBox checkBox;
		int practiceType;
		String title;
		String practiceDate;
		Boolean practiceEnabled;
		Boolean recapEnabled;
		Boolean available = true;
	}
	
	// *********************** Inherited Event handling and callbacks
	@Override
	public void onPracticeDone() {
	}
	// ---------------------------------------------------------------- Saving score of individual cards
	@Override
	public void onPracticeSaved(String searchText, boolean listEmpty, int reverseMatchCount, int prefixMatchCount) {
	}
	
	// ---------------------------------------------------------------- Preparing variables
		private PracticeGroup[] loadPracticeGroups(Long sessionID, boolean allowSkipped) {
			// Builds seven groups from the keys practiceSequence0i, practiceSequence0iEnabled and
			// recapSequence0iEnabled. When a type key is absent, the type falls back to
			// PracticeSession2.practiceScreens[i].getCode(). The type also indexes the
			// PracticeTitles array, so it must be a valid index there.
			Log.d("NLV","NLVDrawer_Practice > initPracticeGroups for sessionID#"+sessionID);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
			PracticeGroup[] result = new PracticeGroup[]{null,null,null,null,null,null,null};
			for (int i=0;i<=6;i++) {
				result[i] = new PracticeGroup();
				int practiceTypeInt = sharedPref.getInt("practiceSequence0"+i,PracticeSession2.practiceScreens[i].getCode());
				result[i].practiceType = practiceTypeInt;
				result[i].practiceEnabled = sharedPref.getBoolean("practiceSequence0"+i+"Enabled", true);
				result[i].recapEnabled = sharedPref.getBoolean("recapSequence0"+i+"Enabled", false);
				result[i].title = getResources().getStringArray(R.array.PracticeTitles)[practiceTypeInt];
				result[i].practiceDate = "";
			}
			
			try {
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	    		// Each row is one practice type this session already has a row for; the loop below
	    		// applies its date to the first group of that type.
	    		Cursor cursor = db.query("practice",new String[]{"practiceType","practiceDate"},"_id_session=?", new String[]{ Long.toString(sessionID) }, null, null, null, null); 
	    		if (cursor != null) {
	    			if (cursor.moveToFirst()) {
		    			do {
		    				int practiceType = cursor.getInt(0);
		    				
		    				for (int i=0; i<=6; i++) {
		    					if (result[i].practiceType == practiceType) {
		    						// A group is selectable only if this session has no row for
		    						// its type yet (null date), or, when allowSkipped is
		    						// set, its row is marked "skipped"; any other stored date
		    						// makes it unavailable.
		    						result[i].available = (cursor.getString(1)==null || ( cursor.getString(1).equals("skipped") && allowSkipped) ) ;
		    						// The stored date, including "skipped", ends up in
		    						// practiceDate. launchNextPractice only launches groups whose
		    						// date is null or empty.
		    						result[i].practiceDate = cursor.getString(1);
		    						// Setting i to 6 ends the inner loop after the first match, so
		    						// if two slots share a type, only the first one takes this
		    						// row's values.
		    						i=6;
		    					}
		    				} 
		    			} while (cursor.moveToNext()); 
	    			}
	    			cursor.close();
	    		} 
	            
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		// Reported to ACRA only when both flags are set. Either way, the groups built from
	    		// preferences are still returned, with available left true.
	    		if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e);
	    	} finally {
				// Pairs with openDatabase above; the finally block runs on success and on
				// exception alike.
				DatabaseManager.getInstance().closeDatabase();
			}
			return result;
		}
		/**
		 * Must run after a layout containing the CheckBoxA to CheckBoxG ids is inflated.
		 * Unavailable groups end up disabled and unchecked; available ones are checked from
		 * recapEnabled or practiceEnabled depending on the screen.
		 */
		private void displayCheckBoxes(PracticeGroup[] pgr) {
			Log.d("NLV","NLVDrawer_Practice > displayCheckBoxes navigationDrawerDisplayedScreen="+displayedScreen);
			for(int i=0;i<=6;i++) {
				pgr[i].checkBox = (CheckBox) findViewById(checkBoxIds[i]);
				pgr[i].checkBox.setText(pgr[i].title);
				// A null available is treated as unavailable, so setEnabled never unboxes null.
				pgr[i].checkBox.setEnabled(pgr[i].available==null?false:pgr[i].available);
				
				// Reads displayedScreen, which onPracticeNavigate assigns before it calls this
				// method.
				if (displayedScreen==Screen.SCR_LEARNACTIVITY_RECAP || displayedScreen==Screen.SCR_LEARNACTIVITY_LESSON)
					pgr[i].checkBox.setChecked( (pgr[i].available && pgr[i].recapEnabled));
				else
					pgr[i].checkBox.setChecked( (pgr[i].available && pgr[i].practiceEnabled));
			}
		}
		
		// ---------------------------------------------------------------- Managing sequences
		private void savePreferencesRecap(PracticeGroup[] practiceGroupsArray) {
			// Writes each group's checkbox state to recapSequence0iEnabled, which
			// loadPracticeGroups reads back as recapEnabled. Every group needs a bound checkBox,
			// so displayCheckBoxes must have run on this array first.
			Log.d("NLV","NLVDrawer_Practice > Saving preferences");
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
			SharedPreferences.Editor editor = sharedPref.edit();
			Log.i("NLV","NLVDrawer_Practice > savePreferencesRecap");
			for (int i=0; i<practiceGroupsArray.length; i++) {
				editor.putBoolean("recapSequence0"+i+"Enabled", practiceGroupsArray[i].checkBox.isChecked());
			}
			// apply commits the edits to memory at once and writes them to disk in the background.
			editor.apply();
		}
		/**
		 * Requires initRecapOptions to have filled all four slots. It returns false and shows a
		 * toast when nothing is checked, which keeps the recap handler from building a selection.
		 */
		private boolean isAnyRecapOptionChecked() {
			if (recapOptions[0].checkBox.isChecked() || recapOptions[1].checkBox.isChecked() || recapOptions[2].checkBox.isChecked() || recapOptions[3].checkBox.isChecked() ) {
				return true;
			} else {
				Toast.makeText(getBaseContext(), 
						getResources().getString(R.string.practiceRecap01), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		/**
		 * Counts words that match both proficiencyCondition and this option's condition, shows the
		 * count in the label, and disables the option when the count is zero. Defaults, for counts
		 * 3,0,7,0: option 0 is checked, 1 is not (zero), 2 is not (0 is checked), and 3 is not.
		 * For counts 0,0,0,0, option 3 is set checked even though it is disabled.
		 */
		private void countRecapWords(int index) {
			try {
				RecapOption recapOption = recapOptions[index];
				Log.v("NLV","NLVDrawer_Practice > SQL countWords:"+recapOption.condition);
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		    	// The condition embeds only the numeric session id from initRecapOptions.
		    	Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM dictionary WHERE "+proficiencyCondition+" AND "+recapOption.condition,null);
		    	// COUNT always yields exactly one row, so moveToFirst is not checked.
		    	cursor.moveToFirst();
		    	recapOption.wordCount    = cursor.getInt(0); 
				recapOption.checkBox.setText(recapOption.label+" ("+recapOption.wordCount+")");
				recapOption.checkBox.setEnabled(recapOption.wordCount>0);
				// The defaults depend on earlier indexes, so countRecapWords must be called
				// in order 0 to 3.
				switch (index) {
				case 0:
				case 1:
					recapOptions[index].defaultChecked = recapOptions[index].wordCount>0;
					break;
				case 2:
					recapOptions[index].defaultChecked = recapOptions[index].wordCount >0 && !recapOptions[0].defaultChecked && !recapOptions[1].defaultChecked;
					break;
				case 3:
					recapOptions[index].defaultChecked = !recapOptions[0].defaultChecked && !recapOptions[1].defaultChecked && !recapOptions[2].defaultChecked;
					break;
	    		}
	    		recapOption.checkBox.setChecked( recapOption.defaultChecked );
				cursor.close();
				
			} catch (Exception e) {e.printStackTrace();		
			} finally {
				DatabaseManager.getInstance().closeDatabase(); 
			}
		}
		/**
		 * Must run after activity_nlv_recap is inflated, since it looks up the four checkboxes.
		 * Three conditions select words last reviewed in this session with a given
		 * lastReviewResult value; the fourth selects words learned in this session and never
		 * reviewed.
		 */
		private void initRecapOptions(long sessionID) {
			
			recapOptions[0] = new RecapOption();
			recapOptions[1] = new RecapOption();
			recapOptions[2] = new RecapOption();
			recapOptions[3] = new RecapOption();
			
			recapOptions[0].condition = "(lastReviewSession="+sessionID+" AND lastReviewResult=-20)";
			recapOptions[1].condition = "(lastReviewSession="+sessionID+" AND lastReviewResult=5)";
			recapOptions[2].condition = "(lastReviewSession="+sessionID+" AND lastReviewResult=20)";
			recapOptions[3].condition = "(lastLearnSession="+sessionID+" AND lastReviewSession IS NULL)";
			
			recapOptions[0].checkBox = (CheckBox) this.findViewById(R.id.checkBoxNEZNAM);
			recapOptions[1].checkBox = (CheckBox) this.findViewById(R.id.checkBoxNEVIM);
			recapOptions[2].checkBox = (CheckBox) this.findViewById(R.id.checkBoxZNAM);
			recapOptions[3].checkBox = (CheckBox) this.findViewById(R.id.checkBoxNEW);
			
			recapOptions[0].label=getResources().getString(R.string.practiceRecap03);
			recapOptions[1].label=getResources().getString(R.string.practiceRecap04);
			recapOptions[2].label=getResources().getString(R.string.practiceRecap05);
			recapOptions[3].label=getResources().getString(R.string.practiceRecap06);
			
			countRecapWords(0);
			countRecapWords(1);
			countRecapWords(2);
			countRecapWords(3);
		}
	
	// ---------------------------------------------------------------- Launching practice screens
	private void launchNextPractice(Screen screen, PracticeGroup[] practiceGroups) {
		// Scans the groups in sequence order and launches the first one that has no date and is
		// selected. On lesson and recap screens, selected means its checkbox is checked, or, when
		// no checkbox is bound, its saved recapEnabled. Elsewhere it means practiceEnabled and
		// available. Example on recap with A dated, B undated and unchecked, C undated and
		// checked: C is launched.
		Log.d("NLV","NLVDrawer_Practice > launchNextPractice learnActivity="+ screen);
		
		for (PracticeGroup pgr : practiceGroups) {
			// Depends only on the screen argument, so it is the same for every group in the loop.
			Boolean workingRecap 	= 	( screen==Screen.SCR_LEARNACTIVITY_LESSON || screen==Screen.SCR_LEARNACTIVITY_RECAP );
			Boolean recapChecked = ( workingRecap && pgr.checkBox!=null && pgr.checkBox.isChecked()	);// buttons manually turned on/off
			Boolean recapSaved = ( workingRecap && pgr.checkBox ==null && pgr.recapEnabled			);// checkboxes turned on/off after loading data
			Boolean practiceSelected = ( !workingRecap && pgr.practiceEnabled && pgr.available		);
			if ((pgr.practiceDate==null || pgr.practiceDate.isEmpty()) && (recapChecked || recapSaved || practiceSelected )) {
				Log.d("NLV","NLVDrawer_Practice > launchNextPractice launching practiceType#"+ pgr.practiceType + " > "+ pgr.title+" > "+recapChecked+":"+recapSaved+":"+practiceSelected);
				Screen nextScreen = Screen.fromPracticeIndex(pgr.practiceType);
				// Hides the selection layout and starts the help activity with the timed flag. It
				// then switches this activity to the practice screen right away, so the fragment
				// is already in place underneath.
				findViewById(R.id.content_layout).setVisibility(View.GONE);
				Intent intent = new Intent(this.getBaseContext(), NLVABar_Help.class); 
				Bundle bundle = new Bundle();
				bundle.putSerializable("help_screentype",nextScreen);
				bundle.putBoolean("help_timedscreen",true);
				intent.putExtras(bundle);
				startActivity(intent);
				this.onPracticeNavigate(nextScreen,null);
				// Only one practice starts per call; the next one is found on a later call, once
				// this group has its date.
				return;
			}					
		}
		
		// Nothing is pending, so the stage is concluded according to displayedScreen, which
		// onPracticeNavigate has just set.
		Log.d("NLV","NLVDrawer_Practice > launchNextPractice > Nothing to launch > switch #"+ displayedScreen); 
		
		switch (displayedScreen) {
		// After navigating to missed, execution continues into the next case, so concludeMissed
		// and the jump to SCR_LEARN_NEW also run.
		case SCR_REVIEW:
				Log.e("NLV","NLV_ERROR : NLVDrawer_Practice > SCR_AUTOSTART_REVIEW --> "+
						"LEARNACTIVITY_MISSED");
				NLV.database.concludeReview(); 
				
				Toast.makeText(getBaseContext(),R.string.practiceS05,Toast.LENGTH_LONG).show();
				Exception novyExc = new Exception("NLV_ERROR : Nothing executed in "+
					"SCR_AUTOSTART_REVIEW.");
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) 
					ACRA.getErrorReporter().handleException(novyExc);
				
				navigateToScreen(Screen.SCR_LEARN_MISSED,null);
				// falls through
		case SCR_LEARNACTIVITY_MISSED:
				Log.d("NLV","NLVDrawer_Practice > SCR_LEARNACTIVITY_MISSED --> SCR_LEARN_NEW");
				NLV.database.concludeMissed();
				
				Toast.makeText(getBaseContext(),R.string.practiceS05,Toast.LENGTH_LONG).show();
				
				navigateToScreen(Screen.SCR_LEARN_NEW,null);
				break;
		// Finishing new words concludes them and opens the recap filter screen.
		case SCR_LEARNACTIVITY_NEW:
				Log.d("NLV","NLVDrawer_Practice > SCR_LEARNACTIVITY_NEW --> SCR_RECAP");
				NLV.database.concludeNew();

				
				Toast.makeText(getBaseContext(),R.string.practiceS05,Toast.LENGTH_LONG).show();
				
				navigateToScreen(Screen.SCR_RECAP,null);
				break;
		// Autostart recap with nothing pending falls back to the recap checkbox screen.
		case SCR_AUTOSTART_RECAP:
				onPracticeNavigate(Screen.SCR_LEARNACTIVITY_RECAP,null);
				break;
		case SCR_LEARNACTIVITY_RECAP:	
				Toast.makeText(getBaseContext(),R.string.practiceS05,Toast.LENGTH_LONG).show();
				navigateToScreen(Screen.SCR_RECAP,null);
				break;
		default:
				Toast.makeText(getBaseContext(),R.string.practiceS05,Toast.LENGTH_LONG).show();
				navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED,null);
				break;
		
		}
		
	}
	
	// ---------------------------------------------------------------- Screen/Fragment management
	private RelativeLayout inflateContentLayout(final int whichLayout) {
		// Swaps the contents of content_layout for the given layout and makes the scroll view
		// visible. The old views are removed first so that repeated calls don't stack screens.
		Log.v("NLV","NLVDrawer_Practice > inflateContentLayout");
		LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
		findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content_layout);
		layout.removeAllViews();
		// Inflated with attachToRoot false and then added explicitly, which keeps the parent's
		// layout params while leaving control of insertion here.
		layout.addView(layoutInflater.inflate(whichLayout, (ViewGroup) findViewById(R.id.content_layout), false));
		layout.setVisibility(View.VISIBLE);
		return layout;
	}

	@Override
	public void onPracticeNavigate(Screen whichScreen, Bundle handleIt) {
		// Sets displayedScreen before any branch, because displayCheckBoxes and launchNextPractice
		// read it. Learn activities set displayedActivity, which later decides both the session id
		// given to fragments and the drawer selection.
		Log.d("NLV","NLVDrawer_Practice > onCallbackSwitchScreens whichScreen="+ whichScreen);
		NLV.prepareScreenSwitch();
		displayedScreen = whichScreen;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The session id comes from the intent's practiceSessionID extra; without extras, or
		// without that key, it falls back to the lesson screen's code.
		long sessionIDLong = 0;
		if (this.getIntent().getExtras()==null) 	sessionIDLong =(long) Screen.SCR_LEARNACTIVITY_LESSON.getCode();
		else 										sessionIDLong =this.getIntent().getExtras().getLong("practiceSessionID",Screen.SCR_LEARNACTIVITY_LESSON.getCode());
		if (this.findViewById(R.id.content_lexicon)!=null) { this.findViewById(R.id.content_lexicon).setVisibility(View.VISIBLE); }
		// A session id of -1 means none is loaded; only the missed and new flows reload the latest
		// one, since they depend on it.
		if (NLV.database.getSessionId()==-1) {
			Log.e("NLV","NLVDrawer_Practice > onCallbackSwitchScreens sessionReview.getSessionID() - BAD INIT");
			if (whichScreen==Screen.SCR_LEARNACTIVITY_MISSED || whichScreen==Screen.SCR_LEARNACTIVITY_NEW )		
				NLV.database.loadLatestSessionId();
		}
		switch (whichScreen) {
			// Missed words use the missed screen's code as the session key, and skipped rows count
			// as done here (allowSkipped false).
			case SCR_LEARNACTIVITY_MISSED:
				displayedActivity = Screen.SCR_LEARNACTIVITY_MISSED;
				setContentVisibility(View.GONE);
				NLV.database.prepareMissedIds();
				practiceGroups = loadPracticeGroups((long)Screen.SCR_LEARNACTIVITY_MISSED.getCode(), false);
				launchNextPractice(Screen.SCR_LEARNACTIVITY_MISSED, practiceGroups);	
				break;
			case SCR_LEARNACTIVITY_NEW:
				displayedActivity = Screen.SCR_LEARNACTIVITY_NEW;
				setContentVisibility(View.GONE);
				NLV.database.prepareNewIds();
				// New words use the real current session id, and "skipped" groups can run again.
				practiceGroups = loadPracticeGroups(NLV.database.getSessionId(), true);
				launchNextPractice(Screen.SCR_LEARNACTIVITY_NEW, practiceGroups);	
				break;
			// Launches straight away without showing checkboxes. The groups have no checkBox
			// bound, so launchNextPractice falls back to the saved recapEnabled values.
			// displayedActivity is left as it was.
			case SCR_AUTOSTART_RECAP:
				setContentVisibility(View.GONE);
				practiceGroups = loadPracticeGroups((long)Screen.SCR_LEARNACTIVITY_RECAP.getCode(), true);
				launchNextPractice(Screen.SCR_LEARNACTIVITY_RECAP, practiceGroups);
				break;	
			// Shows the checkbox list. Next saves the choices, so that a later autostart reuses
			// them, and then launches the first checked pending practice.
			case SCR_LEARNACTIVITY_RECAP:{	
				displayedActivity = Screen.SCR_LEARNACTIVITY_RECAP;
				setContentVisibility(View.GONE);
				practiceGroups = loadPracticeGroups((long)Screen.SCR_LEARNACTIVITY_RECAP.getCode(), true);
				RelativeLayout layout = inflateContentLayout(R.layout.activity_nlv_practice);
				TextView textView01 = (TextView) layout.findViewById(R.id.welcomeLearn);
				textView01.setText(R.string.practiceS03);
				displayCheckBoxes(practiceGroups);
				Button btnNext = (Button) this.findViewById(R.id.buttonPracticeNext); 
				btnNext.setText(R.string.btn19a); 
				btnNext.setHint(R.string.btn19b);
				btnNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { savePreferencesRecap( practiceGroups ); launchNextPractice(Screen.SCR_LEARNACTIVITY_RECAP,practiceGroups); }
				});
				// Rebuilds the options menu for this screen when it has already been created.
				if (menu!=null) {menu.clear(); onCreateOptionsMenu(menu);}
				break;
			}
			// Each entry creates a new fragment for the screen's code, fills its arguments, and
			// replaces whatever occupies content_frame.
			case SCR_PRACTICE_SCROLL_N_PEEK:
			case SCR_PRACTICE_MULTIPLE_CHOICE:
			case SCR_PRACTICE_REVIEW:
			case SCR_PRACTICE_PROGRESSIVE:
			case SCR_PRACTICE_SPELL_3G:
			case SCR_PRACTICE_SPELL_HANGMAN:
			case SCR_PRACTICE_SPELL_SPELLOUT:
			case SCR_PRACTICE_SPELL_SPELLRANDOM:
			case SCR_PRACTICE_BROWSE_ONLY: 
			case SCR_PRACTICE_MIX_N_MATCH:
			case SCR_PRACTICE_MIX_N_MATCH_STICKY:
			{
				setContentVisibility(View.VISIBLE); 
				this.findViewById(R.id.content_scrollview).setVisibility(View.GONE);
				// The code is taken before the spelling remap below, so the fragment slot and tag
				// follow the requested screen, not the chosen variant.
				int whichCode = whichScreen.getCode();
				switch (whichScreen) {
					case SCR_PRACTICE_BROWSE_ONLY:				practiceFragments[whichCode] = new FragmentPracticeP0();break;
					case SCR_PRACTICE_SPELL_3G:
					case SCR_PRACTICE_SPELL_HANGMAN:
					case SCR_PRACTICE_SPELL_SPELLRANDOM:
					case SCR_PRACTICE_SPELL_SPELLOUT:			
					{
						practiceFragments[whichCode] = new FragmentPracticeP1();
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
						// P1practiceType picks the spelling variant: 1 gives spell-out, 2 gives
						// spell-random, any other value gives hangman. Only the screen type passed
						// in the arguments changes.
						switch (sharedPref.getInt("P1practiceType",0)) {
							case 1:
								whichScreen = Screen.SCR_PRACTICE_SPELL_SPELLOUT;
								break;
							case 2:
								whichScreen = Screen.SCR_PRACTICE_SPELL_SPELLRANDOM;
								break;
							default:
								whichScreen = Screen.SCR_PRACTICE_SPELL_HANGMAN;
								break;
						}
						break;
					}
					case SCR_PRACTICE_PROGRESSIVE:				practiceFragments[whichCode] = new FragmentPracticeP2();break;
					case SCR_PRACTICE_SCROLL_N_PEEK:			practiceFragments[whichCode] = new FragmentPracticeP3();break;
					case SCR_PRACTICE_MULTIPLE_CHOICE:			practiceFragments[whichCode] = new FragmentPracticeP4();break;
					case SCR_PRACTICE_MIX_N_MATCH:				practiceFragments[whichCode] = new FragmentPracticeP56();break;
					case SCR_PRACTICE_MIX_N_MATCH_STICKY:		practiceFragments[whichCode] = new FragmentPracticeP56();break;
					case SCR_PRACTICE_REVIEW:					practiceFragments[whichCode] = new FragmentPracticeReview();break;
					default:break;
				}
				// On first creation handleIt is the intent extras, so the practiceSessionID
				// written below overrides any value the extras carried.
				if (handleIt==null) { handleIt = new Bundle(); }
				// The fragment's session id depends on the activity: new words get the live
				// session id, a lesson gets the intent's id, and anything else gets the activity's
				// Screen code.
				switch (displayedActivity) {
					case SCR_LEARNACTIVITY_NEW:		handleIt.putLong("practiceSessionID", NLV.database.getSessionId());break;
					case SCR_LEARNACTIVITY_LESSON: 	handleIt.putLong("practiceSessionID", sessionIDLong);				break;
					default: 						handleIt.putLong("practiceSessionID", displayedActivity.getCode());break; 
				}			
				handleIt.putSerializable("practiceScreenType", whichScreen);
				handleIt.putSerializable("learnActivity", displayedActivity);
				practiceFragments[whichCode].setArguments(handleIt);
				practiceFragments[whichCode].setLexiconFragment(lexiconFragment);
				// No back stack entry is added; Back is handled in onKeyDown instead.
				ft.replace(R.id.content_frame, practiceFragments[whichCode], fragmentTags[whichCode] );
				ft.commit();
				break;
			}
			case SCR_AUTOSTART_LESSON:	
				setContentVisibility(View.GONE);
				// Same lesson session id as the lesson screen, but the practice starts without
				// showing the checkbox list.
				practiceGroups = loadPracticeGroups(sessionIDLong, true);
				launchNextPractice(Screen.SCR_LEARNACTIVITY_LESSON,practiceGroups);
				break;
			case SCR_LEARNACTIVITY_LESSON:{
				displayedActivity = Screen.SCR_LEARNACTIVITY_LESSON;
				setContentVisibility(View.GONE);
				// Runs before loadPracticeGroups, so the groups read this session's practice rows
				// as they stand after the reset.
				NLV.database.resetPracticeDetails(sessionIDLong);
				practiceGroups = loadPracticeGroups(sessionIDLong, true);
				RelativeLayout layout = inflateContentLayout(R.layout.activity_nlv_practice);
				TextView textView02 = (TextView) layout.findViewById(R.id.welcomeLearn);
				textView02.setText(R.string.practiceS04);
				displayCheckBoxes(practiceGroups);
				if (this.findViewById(R.id.content_lexicon)!=null) { this.findViewById(R.id.content_lexicon).setVisibility(View.GONE); }
				Button btnNext = (Button) this.findViewById(R.id.buttonPracticeNext); 
				btnNext.setText(R.string.btn13a); 
				btnNext.setHint(R.string.btn13b);
				btnNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { savePreferencesRecap( practiceGroups ); launchNextPractice(Screen.SCR_LEARNACTIVITY_LESSON,practiceGroups); }
				});
				break;
			}
			// Each click ORs together the checked filters, in order 3, 2, 1, 0, stores the
			// resulting word selection and opens the recap checkbox screen.
			case SCR_RECAP: {
				setContentVisibility(View.GONE); 
				RelativeLayout layout = inflateContentLayout(R.layout.activity_nlv_recap);
				initRecapOptions(NLV.database.getSessionId());
				Button buttonRecapNext = (Button) layout.findViewById(R.id.buttonRecapNext);
				buttonRecapNext.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { // Starting practice
						if (isAnyRecapOptionChecked()) {
			
							String condition = "";
							if (recapOptions[3].checkBox.isChecked()) condition = condition + recapOptions[3].condition +" OR ";
							if (recapOptions[2].checkBox.isChecked()) condition = condition + recapOptions[2].condition +" OR ";
							if (recapOptions[1].checkBox.isChecked()) condition = condition + recapOptions[1].condition +" OR ";
							if (recapOptions[0].checkBox.isChecked()) condition = condition + recapOptions[0].condition +" OR ";
			
							// The substring drops the trailing " OR " (four characters). Example:
							// with options 3 and 0 checked, "(c3) OR (c0) OR " becomes "(c3) OR
							// (c0)". The words come back in random order.
							String sqlStatement = (condition.length()==0)?"SELECT _id FROM dictionary WHERE (1=0)":"SELECT _id FROM dictionary WHERE "+proficiencyCondition+" AND ("+condition.substring(0,condition.length()-4)+") ORDER BY RANDOM()";
			
							NLV.database.saveRecapIds(sqlStatement);
							onPracticeNavigate(Screen.SCR_LEARNACTIVITY_RECAP,null);
			
						}
					}
				});
				break;
			} 
			default: 
					// Screens not handled here go to the base class's navigation along with the
					// same bundle.
					this.navigateToScreen(whichScreen, handleIt);
					break;
				
		}
		// The drawer highlights the current learn activity, not the practice screen shown inside
		// it.
		updateDrawerSelection(displayedActivity);
	}
	
	@Override
	public void restoreNavigationState(Bundle savedInstanceState) {
		Log.v("NLV","NLVDrawer_Practice > navigationDrawerRestoreInstanceState");
		if (savedInstanceState!=null) {
			displayedScreen = (Screen) savedInstanceState.get("navigationDrawerDisplayedScreen");
		}
	}
	

    /**
     * Creates the lexicon fragment once, and only when the layout has a content_lexicon container,
     * then passes it to the fragment in content_frame. When content_frame holds no fragment, the
     * cast yields null and the call throws, which the catch absorbs, so onResume can call this on
     * any screen.
     */
    private void setLexiconFragment() {
		Log.v("NLV","NLVDrawer_Practice > setLexiconFragment");
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (lexiconFragment==null && findViewById(R.id.content_lexicon)!=null) {
				lexiconFragment = new FragmentLexiconSwipe();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.content_lexicon, lexiconFragment, lexiconFragmentTag);
				ft.commit();
			}
			((FragmentPractice) fragmentManager.findFragmentById(R.id.content_frame)).setLexiconFragment(lexiconFragment);
		} catch (Exception novyExc) {
			// failures here are ignored
		}
	}

	private void setContentVisibility(int visibility) {
		// Layouts without a content_lexicon view skip this, so the call is harmless for them.
		if (findViewById(R.id.content_lexicon)!=null) { findViewById(R.id.content_lexicon).setVisibility(visibility); }
	}

	

	@Override
	public void onDrawerReady() {
		// Replaces the drawer's frame2inflate contents with the practice drawer layout and hides
		// the scroll view until a selection screen shows it again.
		Log.d("NLV","NLVDrawer_Practice > navigationDrawerInflateScreenContent");
		LayoutInflater layoutInflater = LayoutInflater.from(NLV.getAppContext());
		ViewGroup vgroup = (ViewGroup) findViewById(R.id.frame2inflate);
		View view = layoutInflater.inflate(R.layout.ld_drawer_content_practice, vgroup, false);
		vgroup.removeAllViews();
		vgroup.addView(view);
		findViewById(R.id.content_scrollview).setVisibility(View.GONE);
	}
	
	
	// *********************** Activity Events/Handlers
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		Log.d("NLV","NLVDrawer_Practice > Activity is on onCreate()");

		// The intent must carry extras, including screenType. Without them, the activity goes back
		// to the main screen and reports the problem.
		Bundle extras = this.getIntent().getExtras();
		if (extras==null) {
			navigateToScreen(Screen.SCR_MAIN_CONSTRUCTED,null);
			Exception novyExc = new Exception("NLV_ERROR : Error extras is NULL");
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(novyExc);
			return;
		} 
		// On a fresh start the intent extras become the bundle for the first screen. After a
		// restore no navigation happens here, because the FragmentManager restores the committed
		// fragments itself.
		if (savedInstanceState==null) {
			onNavigationCreate((Screen)extras.get("screenType"),savedInstanceState);
			onDrawerReady();
			onPracticeNavigate(displayedScreen, extras);
		} else {
			onNavigationCreate((Screen)extras.get("screenType"),savedInstanceState);
			onDrawerReady();
		}
	}
	@Override
	public void onStart() {
		super.onStart(); 
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onStart()");
	}
	@Override
	public void onResume() {
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onResume() event");
		super.onResume();
		// Skipped while loading; otherwise it resyncs the drawer and reattaches the lexicon
		// fragment to the current practice fragment.
		if (this.displayedScreen != Screen.SCR_LOADING) { 
			updateDrawerSelection(displayedScreen);
			setLexiconFragment();
		}
			
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onPause() event");
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onDestroy() event");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onSaveInstanceState() event");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("NLV","NLVDrawer_Practice > Activity is in the onRestoreInstanceState() event");
	}
	
	
	// *********************** [Specific] Event handling and callbacks
	// ---------------------------------------------------------------- Options Menu Handlers (Activity triggered, dispatching to fragments)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finds the visible fragment by the tag for displayedScreen's code. Each action is wrapped
		// in try, so a missing or wrong fragment shows an error toast instead of crashing.
		Log.d("NLV","NLVDrawer_Practice > onOptionsItemSelected item:"+item+" navigationDrawerDisplayedScreen:"+displayedScreen);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentPractice currentFragment = (FragmentPractice) fragmentManager.findFragmentByTag(this.fragmentTags[displayedScreen.getCode()]);
		switch (item.getItemId()) {
		
			case R.id.menuShowHideCardB: 
				try {
					currentFragment.showHideCardB();
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorGeneric,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuReshuffleCards: 
				// A failed reshuffle is silent, unlike the other actions.
				try {
					currentFragment.reshuffleCards();
				} catch (Exception e) {
				}
				break;
			case R.id.menuIKnowIt:
				try {
					currentFragment.iKnowIt();
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorGeneric,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuSwitchGame:
				try {
					currentFragment.switchGame();
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorGeneric,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuWordNet: 
				try {
					Flashcard myFlashcard = currentFragment.currentCard();
					// These two lexicon actions differ only in the last argument passed to
					// startLexiconActivity.
					startLexiconActivity(myFlashcard.foreignText, myFlashcard.posCode, 1);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorDisplayLexicon,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuSeznamCZ: 	
				try {
					Flashcard myFlashcard = currentFragment.currentCard();
					startLexiconActivity(myFlashcard.foreignText, myFlashcard.posCode, 2);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorDisplayLexicon,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuEditFlashcard:	
				try {
					Flashcard myFlashcard = currentFragment.currentCard();
					editFlashcard(myFlashcard);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(),R.string.errorGeneric,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menuConcludePractice:	
				// Only this action checks for null directly instead of relying on a catch.
				if (currentFragment!=null) currentFragment.concludePractice();
				break;

			default:
				break;
 		}
		// Control always passes to the base class as well, so items this class handled still reach
		// the drawer logic there.
		return super.onOptionsItemSelected(item);
	}
	// ---------------------------------------------------------------- KeyBoard Handlers (Activity triggered, dispatching to fragments)
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){ 
		// Back is always consumed. Inside a recap practice it returns to the recap checkbox
		// screen; anywhere else it goes to the main screen. Other keys return false so that the
		// system handles them.
		Log.v("NLV","NLVDrawer_Practice > Pressed Key #"+keyCode);
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK: 
		       Log.v("NLV","NLVDrawer_Practice > onKeyDown KEYCODE_BACK getBackStackEntryCount="+getSupportFragmentManager().getBackStackEntryCount()+" navigationDrawerDisplayedScreen="+displayedScreen);
		       if (displayedActivity == Screen.SCR_LEARNACTIVITY_RECAP && displayedScreen!=Screen.SCR_LEARNACTIVITY_RECAP)
		       	onPracticeNavigate(Screen.SCR_LEARNACTIVITY_RECAP,null);
		       else
		    	onPracticeNavigate(Screen.SCR_MAIN_CONSTRUCTED,null);
		        return true;
		}
		return false;
	}


}
