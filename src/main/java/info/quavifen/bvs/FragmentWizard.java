/*
 * A five-page setup wizard in a ViewPager takes the user through language, student level, learning
 * pace, audio download and finish. WizardPagerAdapter inflates one shared layout per page and tags
 * it with its position. showStep fills the header and instructions, then calls the setup method
 * for that page. Each step's button or spinner writes shared preferences and moves the pager
 * forward. The level step runs LevelUpdateTask off the UI thread to rewrite dictionary proficiency
 * columns, after any reset the user picked in resetDictionaryDialog. The storage step launches the
 * audio download, and finishWizard marks the install as finished and opens the main and help
 * screens.
 */
package info.quavifen.bvs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.SlidingTabLayout;
import info.quavifen.bvs.database.DatabaseHelper;
import info.quavifen.bvs.database.DatabaseManager;

import java.io.File;

import org.acra.ACRA;

/**
 * Lifecycle order matters: onCreate loads the strings and prepares storage and the database,
 * onCreateView inflates the tab container, and onViewCreated attaches the pager adapter, which
 * builds the step pages.
 */
public class FragmentWizard extends Fragment {

	ViewPager pager;
	AudioDownloadTask downloadTask;
	/**
	 * Kept in a field so onDestroy can cancel a level update that is still running.
	 */
	LevelUpdateTask levelTask;

	Spinner languageSpinner, levelSpinner, paceSpinner;
	private Button buttonNextT0, buttonApplyT1, buttonApplyT2, buttonApplyT3, buttonApplyT4;
	/**
	 * Read on the LevelUpdateTask background thread before each SQL statement. startLevelUpdate
	 * resets it to false before each run.
	 */
	boolean cancelled = false; // Set when the level update dialog is cancelled
	/**
	 * Comes from the "wizard_first_install" argument. It picks the language page's button handler
	 * and whether the two language descriptions are joined, and it marks the levels as changed
	 * when page 1 is reached.
	 */
	boolean firstInstall = false; // This decides what elements of the wizard will be shown
	/**
	 * Set when the level spinner leaves the saved level, or when page 1 is reached on a first
	 * install. Cleared by the toast on leaving page 1, or by LevelUpdateTask once the levels are
	 * written.
	 */
	boolean levelsChanged = false; // This toggles whether to show a "don't forget to update the levels" message when leaving

	/**
	 * Filled by loadStrings and replaced on every language switch. headers, instructions and
	 * buttonTexts are indexed by page position 0 to 4. The language arrays are parallel and
	 * indexed by language spinner position.
	 */
	private String[] headers, instructions, buttonTexts, languageCodes, languageNames, languageDescriptions, languageDescriptions2;
	private String[] levelNames, levelDescriptions, paceNames, paceDescriptions;

	private ProgressDialog progressDialog;
	/**
	 * Counts the non-empty level statements built during the current update. It is reset at the
	 * start of applyLevelUpdates and shown as the progress dialog's progress.
	 */
	private int progressCount = 0;
	private SharedPreferences prefs;
	
	/**
	 * Indexed by level spinner position; for example, level 2 gives two words per flashcard. The
	 * level list may have at most eight entries for this lookup to stay in range.
	 */
	private int[] wordsPerFlashcardByLevel = {0, 1, 2, 0, 0, 0, 0, 0};
	/**
	 * An empty dictionarySql means no reset. The reset dialog's buttons set it, and
	 * applyLevelUpdates runs it before the level statements. dictionaryMessage is appended to the
	 * level description shown to the user.
	 */
	private String dictionarySql = "", dictionaryMessage = "";
	/**
	 * Already quoted and comma-separated, so it can be pasted directly inside an SQL IN (...)
	 * clause by the level 1 to 3 noun updates.
	 */
	private static String wordList = "'account','act','addition','adjustment','advertisement','agreement','air','amount','amusement','animal','answer','apparatus','approval','argument','art','attack','attempt','attention','attraction','authority','back','balance','base','behavior','belief','birth','bit','bite','blood','blow','body','brass','bread','breath','brother','building','burn','burst','business','butter','canvas','care','cause','chalk','chance','change','cloth','coal','color','comfort','committee','company','comparison','competition','condition','connection','control','cook','copper','copy','cork','cotton','cough','country','cover','crack','credit','crime','crush','cry','current','curve','damage','danger','daughter','day','death','debt','decision','degree','design','desire','destruction','detail','development','digestion','direction','discovery','discussion','disease','disgust','distance','distribution','division','doubt','drink','driving','dust','earth','edge','education','effect','end','error','event','example','exchange','existence','expansion','experience','expert','fact','fall','family','father','fear','feeling','fiction','field','fight','fire','flame','flight','flower','fold','food','force','form','friend','front','fruit','glass','gold','government','grain','grass','grip','group','growth','guide','harbor','harmony','hate','hearing','heat','help','history','hole','hope','hour','humor','ice','idea','impulse','increase','industry','ink','insect','instrument','insurance','interest','invention','iron','jelly','join','journey','judge','jump','kick','kiss','knowledge','land','language','laugh','law','lead','learning','leather','letter','level','lift','light','limit','linen','liquid','list','look','loss','love','machine','man','manager','mark','market','mass','meal','measure','meat','meeting','memory','metal','middle','milk','mind','mine','minute','mist','money','month','morning','mother','motion','mountain','move','music','name','nation','need','news','night','noise','note','number','observation','offer','oil','operation','opinion','order','organization','ornament','owner','page','pain','paint','paper','part','paste','payment','peace','person','place','plant','play','pleasure','point','poison','polish','porter','position','powder','power','price','print','process','produce','profit','property','prose','protest','pull','punishment','purpose','push','quality','question','rain','range','rate','ray','reaction','reading','reason','record','regret','relation','religion','representative','request','respect','rest','reward','rhythm','rice','river','road','roll','room','rub','rule','run','salt','sand','scale','science','sea','seat','secretary','selection','self','sense','servant','sex','shade','shake','shame','shock','side','sign','silk','silver','sister','size','sky','sleep','slip','slope','smash','smell','smile','smoke','sneeze','snow','soap','society','son','song','sort','sound','soup','space','stage','start','statement','steam','steel','step','stitch','stone','stop','story','stretch','structure','substance','sugar','suggestion','summer','support','surprise','swim','system','talk','taste','tax','teaching','tendency','test','theory','thing','thought','thunder','time','tin','top','touch','trade','transport','trick','trouble','turn','twist','unit','use','value','verse','vessel','view','voice','walk','war','wash','waste','water','wave','wax','way','weather','week','weight','wind','wine','winter','woman','wood','wool','word','work','wound','writing','year'";

	/**
	 * onCreate loads the strings first because initInstall and the later steps rely on them.
	 * initInstall then runs before NLV.initDatabase, so on a first install the database created
	 * through DatabaseHelper is in place before that call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("NLV", "NLV_Wizard > Activity is in the onCreate() event");

		// Make sure changing the volume will adjust sounds (press-n-hold)
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

        Bundle args = getArguments();
		loadStrings();
		// Missing arguments or a missing key both give false.
		firstInstall = args != null && args.getBoolean("wizard_first_install"); // This decides what elements of the wizard will be shown

		// Initialize directories, preferences and database
		initInstall(firstInstall);
		NLV.initDatabase();
		// Session 0 is set for the whole wizard before any step writes dictionary data.
		NLV.database.setSessionId(0L);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); // Required to display the menu items

		return inflater.inflate(R.layout.common_slidingtabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pager = (ViewPager) view.findViewById(R.id.viewpager);
		// The listener is added before the adapter is set, so it covers every page change after
		// the pages exist.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int currentPage) {
				Log.v("NLV", "NLV_Wizard > onPageSelected #" + currentPage);
				
				// Rebuilding the options menu on each page change lets onCreateOptionsMenu inflate
				// the menu for the new page. invalidateOptionsMenu is only called from Honeycomb
				// on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					getActivity().invalidateOptionsMenu();
				}
				// On a first install, simply reaching the level page arms the reminder, so leaving
				// without applying shows it.
				if(currentPage==1 && firstInstall) levelsChanged=true; // On first install the levels always count as changed
				// Fires on the first page other than 1 while the flag is set, then clears it, so
				// each change triggers the toast once.
				if(currentPage!=1 && levelsChanged) {Toast.makeText(NLV.getAppContext(), getResources().getString(R.string.preferencesT04S02), Toast.LENGTH_SHORT).show(); levelsChanged=false;} // If the user fiddled with dropdowns, tell him so
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		// Setting the adapter makes it instantiate the visible page and its neighbours, and each
		// one runs showStep.
		pager.setAdapter(new WizardPagerAdapter());

		SlidingTabLayout tabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		// Tab titles come from WizardPagerAdapter.getPageTitle.
		tabs.setViewPager(pager);
	}


	/**
	 * Fills the language spinner from languageNames and preselects the current language. It then
	 * shows that language's description, sets up the Next button for the install mode, and
	 * attaches the selection listener last.
	 */
	private void setupLanguageStep(final View view){
		ArrayAdapter<CharSequence> langAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, languageNames);
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner = (Spinner) view.findViewById(R.id.spinnerWiz);
		languageSpinner.setAdapter(langAdapter);
		// The index comes from NLV.indexOfLanguage for the current ISO code.
		languageSpinner.setSelection(NLV.indexOfLanguage(NLV.languageIso),false); // Select current Language

		// Display the description of the selected language
		setLanguageDescription(view);

		// On first install the default preferences are set before continuing (B1)
		if (firstInstall){
			// On a first install, the Next button writes the default preferences, then calls
			// initInstall(false), which only makes sure the audio folder exists.
			buttonNextT0 = createButton(view, getResources().getString(R.string.installWizardT0S1), true);
			buttonNextT0.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button stays disabled until advanceToLevelStep re-enables it, so a
					// second tap cannot run the init twice at the same time.
					buttonNextT0.setEnabled(false);
					FragmentSettings.setDefaultPreferences(false);
					initInstall(false);
					advanceToLevelStep();
				}
			});
		} // Otherwise the first-time init is run before continuing (B1')
		else {
			// Outside a first install, buttonTexts[0] is used; an empty text hides the button in
			// createButton. The click runs initInstall(true), which sets the defaults and creates
			// the database.
			buttonNextT0 = createButton(view , buttonTexts[0], true);
			buttonNextT0.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					buttonNextT0.setEnabled(false);
					initInstall(true);
					advanceToLevelStep();
				}
			});
		}

		// Assign the listener to the spinner
		AdapterView.OnItemSelectedListener listenerLanguages = new AdapterView.OnItemSelectedListener() {
			// Each selection switches the interface language, reloads the texts and moves straight
			// to the level page, saving the language on the way.
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				setLanguageDescription(view);
				advanceToLevelStep();					
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};
		languageSpinner.setOnItemSelectedListener(listenerLanguages);
	}

	// (T1 Content)
	public void setupLevelsStep(final View view){
		ArrayAdapter<CharSequence> levelsAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, levelNames);
		levelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner = (Spinner) view.findViewById(R.id.spinnerWiz);
		levelSpinner.setAdapter(levelsAdapter);
		levelSpinner.setSelection(prefs.getInt("optionsStudentLevels", 1),false); // Select current Selection

		buttonApplyT1 = createButton(view , buttonTexts[1], true);
		buttonApplyT1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonApplyT1.setEnabled(false);
				startLevelUpdate();
			}
		});

		AdapterView.OnItemSelectedListener listenerLevels = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				setLevelDescription(view);
				// ArrayAdapter ids equal positions, so any choice that differs from the saved
				// level marks the levels as changed.
				if(id != prefs.getInt("optionsStudentLevels", 1)) levelsChanged=true;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};
		levelSpinner.setOnItemSelectedListener(listenerLevels);
	}

	// (T2 content)
	public void setupPaceStep(final View view) {
		Log.d("NLV", "NLV_Wizard > setTabContentT2");

		paceSpinner = (Spinner) view.findViewById(R.id.spinnerWiz);

		// Read saved preference for learnPD, reviewPD, missedPD to calculate selection index (slow,normal,fast)
		int presetLearn = prefs.getInt("learnPD",getResources().getIntArray(R.array.arrLearningNormalPace)[0]);
		int presetReview = prefs.getInt("reviewPD",getResources().getIntArray(R.array.arrLearningNormalPace)[1]);
		int presetMissed = prefs.getInt("missedPD",getResources().getIntArray(R.array.arrLearningNormalPace)[2]);

		// Make an assumption on the Pace based on above values then set setSelection
		final int selectedIndex;
		// A preset matches only when all three stored values equal its learn, review and missed
		// entries. For example, values equal to arrLearningFastPace[0..2] give index 2.
		if(presetLearn==getResources().getIntArray(R.array.arrLearningSlowPace)[0] && presetReview==getResources().getIntArray(R.array.arrLearningSlowPace)[1] && presetMissed==getResources().getIntArray(R.array.arrLearningSlowPace)[2] ) selectedIndex=0;
		else if(presetLearn==getResources().getIntArray(R.array.arrLearningNormalPace)[0] && presetReview==getResources().getIntArray(R.array.arrLearningNormalPace)[1] && presetMissed==getResources().getIntArray(R.array.arrLearningNormalPace)[2] ) selectedIndex=1;
		else if(presetLearn==getResources().getIntArray(R.array.arrLearningFastPace)[0] && presetReview==getResources().getIntArray(R.array.arrLearningFastPace)[1] && presetMissed==getResources().getIntArray(R.array.arrLearningFastPace)[2] ) selectedIndex=2;
		else selectedIndex=paceNames.length-1;
		Log.d("NLV", "NLV_Wizard > Reading preferences Per Day (learn/review/missed) ("+presetLearn+"/"+presetReview+"/"+presetMissed+") > #"+selectedIndex);
		
		// With four pace names and stored values matching no preset, selectedIndex is 3 and all
		// four rows show. With a preset selected, only the first three rows are offered.
		final int visibleCount = selectedIndex==3 ? paceNames.length : 3; // Show last spinner item only when it is the current selection

		ArrayAdapter<CharSequence> paceAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, paceNames) {
			@Override
			public int getCount() {
				return visibleCount; // Hides the last row unless it is selected
			}
		};
		paceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paceSpinner.setAdapter(paceAdapter);
		paceSpinner.setSelection(selectedIndex,false); // Select current Selection
		// The index is passed in explicitly because the listener is not attached yet.
		setPaceDescription(view, selectedIndex);

		buttonApplyT2 = createButton(view, buttonTexts[2], true);
		buttonApplyT2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before applyPace, which moves the pager to page 3.
				buttonApplyT2.setEnabled(false);
				applyPace();
			}
		});

		// Selecting an item in the spinner also applies the Pace; the listener is assigned after the initial selection
		final AdapterView.OnItemSelectedListener listenerDetermination = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				setPaceDescription(view, position);
				applyPace();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};
		// Posting delays attaching the listener until after the queued layout pass, in which the
		// spinner reports its initial selection. Otherwise, just building this page could save the
		// pace and jump the pager.
		paceSpinner.post(new Runnable() {
			@Override
			public void run() {
				paceSpinner.setOnItemSelectedListener(listenerDetermination);
			}
		});

	}

	// (T3 Content)
	public void setupStorageStep(final View view) {
		Spinner tmpSpinner = (Spinner) view.findViewById(R.id.spinnerWiz);
		tmpSpinner.setVisibility(View.GONE);

		buttonApplyT3 = createButton(view, buttonTexts[3], true);
		buttonApplyT3.setOnClickListener(new View.OnClickListener() { // B3
			@Override
			public void onClick(View v) {
				buttonApplyT3.setEnabled(false);
				startDownload();
			}
		});

		double megabytesAvailable = 0;
		// Get available memory coerced to an integer (rounding down)
		try {
			File storageDirectory = new File(NLV.getAudioDirectory());
			// The long division truncates before the conversion to double. For example, 52,428,799
			// bytes gives 49, shown as "49.0 MB", which falls below the 50 MB limit.
			megabytesAvailable = storageDirectory.getUsableSpace() / 1048576L;
			Log.d("NLV", "NLV_Wizard > MB available: " + megabytesAvailable);
		} catch (Exception e) {
			ACRA.getErrorReporter().putCustomData("megaAvailable", Double.toString(megabytesAvailable));
			e.printStackTrace();
		}

		TextView textViewInstructions = (TextView) view.findViewById(R.id.textViewInsructions);
		TextView textViewDescription = (TextView) view.findViewById(R.id.TextViewDescription);

		String desc1 = "", desc2 = "";
		// Chooses between the paid and free texts by comparing NLV.paidPackageName.
		desc1 = NLV.paidPackageName == "info.quavifen.bvspaid" ? getResources().getString(R.string.installWizardD4PAID) : getResources().getString(R.string.installWizardD4FREE);

		if (megabytesAvailable < 50.0) {
			desc2 = getString(R.string.installWizardD4lowmemory) + String.format("%.1f", megabytesAvailable) + " MB\n\n" + getString(R.string.installWizardD4);
			// INVISIBLE rather than GONE, so the layout keeps the button's space.
			buttonApplyT3.setVisibility(View.INVISIBLE);
		}
		else desc2 += getString(R.string.installWizardD4);

		textViewInstructions.setText(desc1);
		textViewDescription.setText(desc2);
	}

	// (T4 content)
	public void setupFinishStep(final View view) {
		Spinner tmpSpinner = (Spinner) view.findViewById(R.id.spinnerWiz);
		tmpSpinner.setVisibility(View.GONE);

		TextView textViewInstructions = (TextView) view.findViewById(R.id.textViewInsructions);
		TextView textViewDescription = (TextView) view.findViewById(R.id.TextViewDescription);
		String desc1 = "";

		// Show if/why advertising is enabled
		if (NLV.paidPackageName == "info.quavifen.bvspaid") {
			desc1 = getString(R.string.installWizardD5);
		} else {
			desc1 = getString(R.string.installWizardD5) + "\n\n" + getString(R.string.installWizardS5FREE);
		}
		textViewDescription.setText(desc1);

		// Show if audio download was successful or not
		if (prefs.getBoolean("audioDownloadSuccess", true)) {
			textViewInstructions.setText(R.string.installWizardD5downloadSuccess);
		} else {
			textViewInstructions.setText(R.string.installWizardD5downloadFailed);
		}

		buttonApplyT4 = createButton(view, buttonTexts[4], true);
		buttonApplyT4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWizard();
			}
		});

		// Verify the storage permissions
		NLV.verifyStoragePermissions(getActivity());
	}

	// Checks the audio directory and, on a first-time init, sets the default preferences and creates the database
	private void initInstall(boolean firstTimeInit) {
		Log.d("NLV", "NLV_Wizard > Starting Installation Wizard.");

		try {
			File audioFolder = new File(NLV.getAudioDirectory());
			if (!audioFolder.isDirectory()) {
				if (!audioFolder.mkdirs()) {
					Exception ex = new Exception("NLV.EXCEPTION_TAG + Error creating folder for audio");
					if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics)
						ACRA.getErrorReporter().handleException(ex);
					return;
				}
			}
			if (firstTimeInit) {
				Log.d("NLV", "NLV_Wizard > Starting Installation Wizard. Performing FIRST TIME init.");

				// Set default preferences, then create the database
				FragmentSettings.setDefaultPreferences(false);
				DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
				dbHelper.createDatabase();
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics)
				ACRA.getErrorReporter().handleException(e);
		}
	}

	// Sets header and instructions, then the content of the step
	private void showStep(final View tabContent, int currentPage) {
		TextView textViewHeader = (TextView) tabContent.findViewById(R.id.textViewHeader);
		TextView textViewInstructions = (TextView) tabContent.findViewById(R.id.textViewInsructions);

		textViewHeader.setText(headers[currentPage]);
		textViewInstructions.setText(instructions[currentPage]);

		switch (currentPage) {
			case 0:
				setupLanguageStep(tabContent);
			break;
			case 1:
				setupLevelsStep(tabContent);
			break;
			case 2:
				setupPaceStep(tabContent);
			break;
			case 3:
				setupStorageStep(tabContent);
			break;
			case 4:
				setupFinishStep(tabContent);
			break;
			default:
				break;
		}
	}

	// Shows the apply button with the given text, or hides it
	private Button createButton(final View view, String text, boolean showButton) {
		Button button = (Button) view.findViewById(R.id.buttonApply);
		if (showButton == false || text.isEmpty()) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
			button.setText(text);
		}

		return button;
	}

	// LanguageStep: shows the description of the selected language
	private void setLanguageDescription(final View view) {
		Log.d("NLV", "NLV_Wizard > setDescription T0: " + languageSpinner.getSelectedItemPosition());

		TextView textViewHeader = (TextView) view.findViewById(R.id.textViewHeader);
		TextView textViewInstructions = (TextView) view.findViewById(R.id.textViewInsructions);
		TextView textViewDescription = (TextView) view.findViewById(R.id.TextViewDescription);

		// Position -1, meaning no selection, is clamped to the first language.
		final int selectedLanguageIndex = Math.max(0, languageSpinner.getSelectedItemPosition());

		// Switch to the selected language and reload the texts
		NLV.setLanguage(languageCodes[selectedLanguageIndex]);
		// loadStrings rereads every array after NLV.setLanguage, so the texts set below come from
		// the resources as they stand after that call.
		loadStrings();
		// On a first install, only the first description is shown. Otherwise, the second
		// description is appended to it.
		String description1 = firstInstall ? languageDescriptions[selectedLanguageIndex] : languageDescriptions[selectedLanguageIndex] + (languageDescriptions2[selectedLanguageIndex]);

		textViewHeader.setText(headers[0]);
		textViewInstructions.setText(instructions[0]);
		textViewDescription.setText(description1);
	}

	// LevelStep: level 0 asks how to reset the dictionary
	private void setLevelDescription(final View view) {
		Log.v("NLV", "NLV_Wizard > setDescription T1: " + levelSpinner.getSelectedItemPosition());

		if(levelSpinner.getSelectedItemPosition()==0)
			resetDictionaryDialog(view);
		else{ // Update ONLY the description TextView
		TextView textViewDescription = (TextView) view.findViewById(R.id.TextViewDescription);			
		textViewDescription.setText(levelDescriptions[levelSpinner.getSelectedItemPosition()]);
		}
	}


	// PaceStep
	private void setPaceDescription(final View view, final int selectedPaceIndex) {
		Log.v("NLV", "NLV_Wizard > setDescription T2: " + selectedPaceIndex);

		TextView textViewDescription = (TextView) view.findViewById(R.id.TextViewDescription);
		textViewDescription.setText(paceDescriptions[selectedPaceIndex]);
	}
	
	/**
	 * Saves the language, then rebuilds page 1 through the position tag set in instantiateItem, so
	 * that page's texts follow the newly chosen language. Finally it re-enables the Next button
	 * and shows page 1.
	 */
	private void advanceToLevelStep(){
		saveLanguagePref();
		// findViewWithTag(1) matches the Integer tag by equals. Page 1 is found because it is the
		// neighbour of page 0.
		showStep(pager.findViewWithTag(1), 1); // Sets header, instructions and buttons
		buttonNextT0.setEnabled(true);
		pager.setCurrentItem(1);
	}

	public void saveLanguagePref() {
		SharedPreferences.Editor editor = prefs.edit();
		// A -1 position is stored as 0, and both the index and the matching ISO code are written.
		editor.putInt("interfaceLanguage", Math.max(0, languageSpinner.getSelectedItemPosition()));
		editor.putString("interfaceLanguageISO", languageCodes[Math.max(0, languageSpinner.getSelectedItemPosition())]);
		editor.apply();
	}

	/**
	 * Static, and it uses only the application context, so it does not need this fragment. The
	 * array must hold at least three entries: learn, review and missed per day.
	 */
	public static void savePace(int[] pace) {
		Log.d("NLV", "NLV_Wizard > Updating preferences Per Day (learn/review/missed) (" + pace[0] + "/" + pace[1] + "/" + pace[2] + ")");

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).edit();
		editor.putInt("learnPD", pace[0]);
		editor.putInt("reviewPD", pace[1]);
		editor.putInt("missedPD", pace[2]);
		editor.apply();

		Toast.makeText(NLV.getAppContext(), NLV.getAppContext().getString(R.string.installWizardT2Update), Toast.LENGTH_SHORT).show();
	}

	// Saves the pace selected in the spinner and advances to the next step
	private void applyPace() {
		Log.d("NLV", "NLV_Wizard > Processing spinner (Update preferences learnPD, reviewPD, missedPD");

		switch (paceSpinner.getSelectedItemPosition()) {
			case 0:
				savePace(getResources().getIntArray(R.array.arrLearningSlowPace));
			break;
			case 1:
				savePace(getResources().getIntArray(R.array.arrLearningNormalPace));
			break;
			case 2:
				savePace(getResources().getIntArray(R.array.arrLearningFastPace));
			break;
			default:
				Toast.makeText(NLV.getAppContext(), R.string.installWizardT2Warning, Toast.LENGTH_LONG).show();
			break;
		}

		pager.setCurrentItem(3); // Advance to next step
	}

	/**
	 * Shows the progress dialog, resets cancellation and saves the level settings synchronously.
	 * It then starts the dictionary update in the background and moves on to the pace page while
	 * the update runs.
	 */
	private void startLevelUpdate() {
		Log.d("NLV", "NLV_Wizard > Starting Installation Wizard.");

		// Launch ProgressDialog
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.installWizardS2DialogTitle);
		progressDialog.setMessage(getResources().getString(R.string.installWizardS2DialogMessage));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The listener is added after show, and it only sets the flag that the background
		// statements check.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});

		// Re-enable the Apply button
		buttonApplyT1.setEnabled(true);
		// Cleared before the task starts, so a cancellation from an earlier run does not skip this
		// one.
		cancelled = false;

		// wordsPerFlashcardByLevel gives the words-per-flashcard value of each student level. Levels
		// 0 to 2 map to 0, 1 and 2, and all others to 0. The index is clamped because -1 means no
		// selection.
		saveSettings(wordsPerFlashcardByLevel[Math.max(0,levelSpinner.getSelectedItemPosition())], levelSpinner.getSelectedItemPosition());

		// Update the dictionary levels in the background
		levelTask = new LevelUpdateTask();
		levelTask.execute();

		pager.setCurrentItem(2); // Advance to next step (Pace)
	}

	/**
	 * doInBackground always returns 1. onPostExecute only closes the progress dialog.
	 */
	class LevelUpdateTask extends AsyncTask<Integer, Integer, Integer> {

		// Initiate what to do "in the background"
		protected Integer doInBackground(Integer... params) {
			Log.d("NLV", "NLV_Wizard > Updating user levels in the background.");

			applyLevelUpdates();

			Log.d("NLV", "NLV_Wizard > Finished Updating user levels .");
			// Cleared from the background thread, so leaving the pace page after an applied update
			// shows no reminder.
			levelsChanged = false; // Avoid warnings on tab view
			return 1; // 1 means success
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("NLV", "NLV_Wizard > Post Execute task. Was cancelled :" + cancelled);

			// Any exception here is ignored, including when progressDialog is already null.
			try {progressDialog.dismiss(); progressDialog = null;} catch (Exception e){}
		}

		/**
		 * Runs the chosen reset SQL first. It then runs the proficiency statements for the
		 * selected level, marks the listed nouns for levels 1 to 3, and saves the enabled
		 * categories. Each openDatabase made before the updates is matched by a closeDatabase at
		 * the end, and each statement in between opens and closes once more.
		 */
		private void applyLevelUpdates() {
			Log.d("NLV", "NLV_Wizard > Processing spinner (Update levels in dictionary database)");

			// Apply the reset chosen in resetDictionaryDialog
			if (!dictionarySql.equals("")) {
				try {
					SQLiteDatabase dbDictionary = DatabaseManager.getInstance().openDatabase();
					dbDictionary.execSQL(dictionarySql);
				}
				catch (SQLException e) { e.printStackTrace(); Log.e("NLV", "NLV_ERROR : NLV_Wizard > execSQL error");
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e); }
				finally { DatabaseManager.getInstance().closeDatabase(); }
			}

			// Open the database twice before the level updates
			DatabaseManager.getInstance().openDatabase();
			DatabaseManager.getInstance().openDatabase();

			String sql ="";
			progressCount = 0;
			if (cancelled == false) {
				// The position is read here on the background thread. Each setLevels call covers
				// fcLevel 0 to 10, and each level adds more passes and reaches higher fcLevels.
				switch (levelSpinner.getSelectedItemPosition()) {
					case 0:
						// Level 0 changes no proficiencies here; only a reset picked in the dialog
						// touches the dictionary. All eight categories are enabled.
						if(progressDialog!=null) progressDialog.setMax(1);
						final Boolean[] ENABLED0 = {true, true, true, true, true, true, true, true};
						saveCategories(ENABLED0);
						break;
					case 1:
						if(progressDialog!=null) progressDialog.setMax(1);
						// For example, level 1 sets proficiencyF2N=40 on fcLevel 0 rows only, and
						// enables just the first two categories.
						setLevels(14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
						sql = "UPDATE dictionary SET lastLearnSession=10,proficiencyF2N=20 WHERE partOfSpeech='noun' AND foreignTXT IN ("+wordList+")";
						final Boolean[] ENABLED1 = {true, true, false, false, false, false, false, false};
						saveCategories(ENABLED1);
						break;
					case 2:
						if(progressDialog!=null) progressDialog.setMax(3);
						// Level 2 sets F2N to 100, 80 and 40 on fcLevels 0, 1 and 2, then N2F to
						// 60 and 40 on fcLevels 0 and 1.
						setLevels(20, 18, 14, 0, 0, 0, 0, 0, 0, 0, 0);
						setLevels(26, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0);
						sql = "UPDATE dictionary SET lastLearnSession=10,proficiencyF2N=100, proficiencyN2F=90 WHERE partOfSpeech='noun' AND foreignTXT IN ("+wordList+")";
						final Boolean[] ENABLED2 = {true, true, false, false, false, false, false, false};
						saveCategories(ENABLED2);
						break;
					case 3:
						if(progressDialog!=null) progressDialog.setMax(12);
						setLevels(20, 20, 20, 18, 14, 0, 0, 0, 0, 0, 0);
						setLevels(30, 30, 28, 24, 0, 0, 0, 0, 0, 0, 0);
						setLevels(40, 38, 34, 0, 0, 0, 0, 0, 0, 0, 0);
						sql = "UPDATE dictionary SET lastLearnSession=10,proficiencyF2N=100, proficiencyN2F=100, proficiencyA2N=60 WHERE partOfSpeech='noun' AND foreignTXT IN ("+wordList+")";
						final Boolean[] ENABLED3 = {true, true, true, true, true, true, true, true};
						saveCategories(ENABLED3);
						break;
					case 4:
						if(progressDialog!=null) progressDialog.setMax(21);
						setLevels(20, 20, 20, 20, 20, 20, 18, 14, 0, 0, 0);
						setLevels(30, 30, 30, 30, 30, 28, 24, 0, 0, 0, 0);
						setLevels(40, 40, 40, 40, 38, 34, 0, 0, 0, 0, 0);
						final Boolean[] ENABLED4 = {true, true, true, true, true, true, true, true};
						saveCategories(ENABLED4);
						break;
					case 5:
						if(progressDialog!=null) progressDialog.setMax(27);
						setLevels(20, 20, 20, 20, 20, 20, 20, 20, 18, 14, 0);
						setLevels(30, 30, 30, 30, 30, 30, 30, 28, 24, 0, 0);
						setLevels(40, 40, 40, 40, 40, 40, 38, 34, 0, 0, 0);
						final Boolean[] ENABLED5 = {true, true, true, true, true, true, true, true};
						saveCategories(ENABLED5);
						break;
					default:
						break;
				}
			}
			// Mark the listed common nouns for levels 1 to 3
			if (cancelled == false && !sql.isEmpty()) {
				Log.d("NLV", "NLV_Wizard > SQL dictionary NOUNS : " + sql);
				try {SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); db.execSQL(sql);}
				
				catch (SQLException e) { e.printStackTrace(); Log.e("NLV", "NLV_ERROR : NLV_Wizard > taskT2_UpdateLevels execSQL error");
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e); }
				finally { DatabaseManager.getInstance().closeDatabase(); }
			}
			// Close the two opens made before the level updates
			DatabaseManager.getInstance().closeDatabase();
			DatabaseManager.getInstance().closeDatabase();
		}
		
		// Builds and runs the update for one lexicon level, then advances the progress
		private String buildLevelSql(final int lexiconLevel, final int percent) {
			String sql = "";
			// ABS(RANDOM())%(30-10)+10 puts lastReviewSession between 10 and 29. Only rows with a
			// sound file that were never learned, or that carry the lastLearnSession=10 marker, at
			// the given fcLevel are updated.
			String common = ",lastReviewSession=ABS(RANDOM())%(30-10)+10,lastLearnSession=10 WHERE soundFile NOT NULL AND (lastLearnSession IS NULL OR lastLearnSession=10) AND fcLevel = "+lexiconLevel+";";
			switch(percent){
			case 14: sql = "UPDATE dictionary SET proficiencyF2N=40"+common; break;
			case 16: sql = "UPDATE dictionary SET proficiencyF2N=60"+common; break;
			case 18: sql = "UPDATE dictionary SET proficiencyF2N=80"+common; break;
			case 20: sql = "UPDATE dictionary SET proficiencyF2N=100"+common; break;
			case 24: sql = "UPDATE dictionary SET proficiencyN2F=40"+common; break;
			case 26: sql = "UPDATE dictionary SET proficiencyN2F=60"+common; break;
			case 28: sql = "UPDATE dictionary SET proficiencyN2F=80"+common; break;
			case 30: sql = "UPDATE dictionary SET proficiencyN2F=100"+common; break;
			case 34: sql = "UPDATE dictionary SET proficiencyA2N=40"+common; break;
			case 36: sql = "UPDATE dictionary SET proficiencyA2N=60"+common; break;
			case 38: sql = "UPDATE dictionary SET proficiencyA2N=80"+common; break;
			case 40: sql = "UPDATE dictionary SET proficiencyA2N=100"+common; break;
			default: break;
			}

			if (!sql.equals("") && cancelled != true) {
				Log.d("NLV", "NLV_Wizard > :SQL dictionary (fcLevel:" + lexiconLevel + ") : " + sql);
				try {SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(); db.execSQL(sql);}
				catch (SQLException e) { e.printStackTrace(); Log.e("NLV", "NLV_ERROR : NLV_Wizard > execSQL error");
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) ACRA.getErrorReporter().handleException(e); }
				finally { DatabaseManager.getInstance().closeDatabase(); }
			}
			// The counter advances for every built statement, even one skipped because of
			// cancellation.
			if (!sql.equals("")) progressCount++;
			if (progressDialog != null) progressDialog.setProgress(progressCount);
			return sql;
		}

		/**
		 * The eleven arguments are the percent codes for fcLevel 0 to 10, in order.
		 */
		private void setLevels(int levelA, int levelB, int levelC, int levelD, int levelE, int levelF, int levelG, int levelH, int levelI, int levelJ, int levelK) {
			buildLevelSql(0, levelA);
			buildLevelSql(1, levelB);
			buildLevelSql(2, levelC);
			buildLevelSql(3, levelD);
			buildLevelSql(4, levelE);
			buildLevelSql(5, levelF);
			buildLevelSql(6, levelG);
			buildLevelSql(7, levelH);
			buildLevelSql(8, levelI);
			buildLevelSql(9, levelJ);
			buildLevelSql(10, levelK);
		}
	}

	/**
	 * In the background, it prepares a PracticeSession2 and starts the download activity. The
	 * result is always 1, and on completion the storage button is re-enabled.
	 */
	class AudioDownloadTask extends AsyncTask<Integer, Integer, Integer> {

		// Initiate what to do "in the background"
		protected Integer doInBackground(Integer... params) {
			return audioDownloader(params); // Start the initial audio download
		}

		protected void onPreExecute() {
			Log.d("NLV", "NLV_Wizard > onPreExecute");
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDownloadFinished(result);
		}

		protected Integer audioDownloader(Integer... params) {
			// Prepare the session, then start the audio download
			PracticeSession2 ps = new PracticeSession2(NLV.getAppContext());
			ps.setSessionId(Screen.SCR_LEARNACTIVITY_OTHER.getCode());
			ps.prepareReviewIds(7L);
			ps.prepareAnyNewIds(100);

			Intent nlvDownloader = new Intent(NLV.getAppContext(), NLV_xDownloadManager.class);
			Bundle b = new Bundle();
			// The download activity reads its job type from the "JobType" serializable extra.
			b.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_DWNLD_AUDIO_PLUS_UNZIP);
			nlvDownloader.putExtras(b);
			startActivity(nlvDownloader);
			return 1; // 1 means success
		}

		protected void onDownloadFinished(Integer result) {
			Log.d("NLV", "NLV_Wizard > Post Execute task.");

			if (buttonApplyT3 != null) buttonApplyT3.setEnabled(true);
		}
	}

	/**
	 * The default sessions are created whether or not the device is online. Online, the download
	 * task starts. Offline, a toast appears and the button is re-enabled. Either way, the pager
	 * moves on to page 4.
	 */
	private void startDownload() {

		final ConnectivityManager conMgr = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Log.d("NLV", "NLV_Wizard > Starting Installation Wizard. Online" + NLV.isNetworkConnected(conMgr));

		NLV.database.createDefaultSessions(); // The reserved session rows, online or not
		if (NLV.isNetworkConnected(conMgr)) { // If we're online run the Downloader as an AsyncTask
			downloadTask = new AudioDownloadTask();
			downloadTask.execute();
		} else {
			Toast.makeText(NLV.getAppContext(), getResources().getString(R.string.noInetConexion), Toast.LENGTH_LONG).show();
			buttonApplyT3.setEnabled(true);
		}

		pager.setCurrentItem(4); // Advance to next step
	}

	/**
	 * Stores installFinished before anything else. It then opens the main screen with NEW_TASK and
	 * CLEAR_TOP, the first-launch help and, when the paid check passes, the paid introduction, in
	 * that order.
	 */
	private void finishWizard() {
		Log.d("NLV", "NLV_Wizard > Starting Installation WizardT4.");

		saveInstallFinished();
		Intent intentMain = new Intent(NLV.getAppContext(), NLVDrawer_Main.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentMain);

		// Show Welcome screen
		Intent intentHelp = new Intent(NLV.getAppContext(), NLVABar_Help.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("help_chapter", Screen.HELP_FIRST_LAUNCH);
		bundle.putBoolean("help_timedscreen", false);
		intentHelp.putExtras(bundle);
		startActivity(intentHelp);

		// If paid, also show the paid introduction screen
		if (NLV.paidPackageName == "info.quavifen.bvspaid") {
			Intent intentHelp2 = new Intent(NLV.getAppContext(), NLVABar_Help.class);
			Bundle bundle2 = new Bundle();
			bundle2.putSerializable("help_chapter", Screen.HELP_INTRO_PAID);
			bundle2.putBoolean("help_timedscreen", false);
			intentHelp2.putExtras(bundle2);
			startActivity(intentHelp2);
		}
	}

	// Lets the user choose the reset applied to the dictionary by the level update
	private void resetDictionaryDialog(final View view) {
		Log.d("NLV", "NLV_Wizard > resetDictionary.");

		dictionarySql = dictionaryMessage = ""; // Erase this in case the user re-selects L0

		// Ask user how to handle the previously "Learned" words
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setTitle(R.string.installWizardS2D1Title);
		builder.setMessage(R.string.installWizardS2D1Message);
		// The negative button clears the learning columns on every dictionary row.
		builder.setNegativeButton(R.string.installWizardS2D1B2, new DialogInterface.OnClickListener() { // Reset every word
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dictionaryMessage = getResources().getString(R.string.installWizardS2D1B2b);
				dictionarySql="UPDATE dictionary SET proficiencyF2N=NULL,proficiencyN2F=NULL,proficiencyA2N=NULL,lastReviewSession=NULL,lastLearnSession=NULL,lastReviewCardType=NULL,lastReviewResult=NULL;";
				((TextView) view.findViewById(R.id.TextViewDescription)).setText(levelDescriptions[levelSpinner.getSelectedItemPosition()] + "\n\n" + dictionaryMessage); // Display changes to user
				dialog.cancel();
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.installWizardS2D1B1, new DialogInterface.OnClickListener() { // Reset only the words with lastLearnSession=10
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dictionaryMessage = getResources().getString(R.string.installWizardS2D1B1b);
				// lastLearnSession=10 is the marker the level updates write, so this clears only
				// the rows those updates changed.
				dictionarySql="UPDATE dictionary SET proficiencyF2N=NULL,proficiencyN2F=NULL,proficiencyA2N=NULL,lastReviewSession=NULL,lastLearnSession=NULL,lastReviewCardType=NULL,lastReviewResult=NULL WHERE (lastLearnSession=10)";
				((TextView) view.findViewById(R.id.TextViewDescription)).setText(levelDescriptions[levelSpinner.getSelectedItemPosition()] + "\n\n" + dictionaryMessage); // Display changes to user
				dialog.cancel();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Category keys are numbered from 1, so an eight-entry array writes enabledCategory1 to
	 * enabledCategory8. The prefs field is refreshed as a side effect.
	 */
	private void saveCategories(Boolean[] categories) {
		Log.d("NLV", "NLV_Wizard > Updating preferences Part of the Speech");
		prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();

		// Categories are numbered from 1
		int i = 0;
		while (i< categories.length) { 
			editor.putBoolean("enabledCategory"+(i+1), categories[i]);
			i++;
		}
		editor.apply();
	}

	/**
	 * Stores the level, the codes of the first seven practice screens and wordsPFC. Only sequences
	 * 00 and 04 are enabled. PracticeSession2.practiceScreens must hold at least seven entries.
	 */
	private void saveSettings(int wordsPerFlashcard, int userLevel) {
		prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		Log.i("NLV", "NLV_Wizard > Saving preferences.");
		
		editor.putInt("optionsStudentLevels", userLevel);
		editor.putInt("practiceSequence00", PracticeSession2.practiceScreens[0].getCode());
		editor.putInt("practiceSequence01", PracticeSession2.practiceScreens[1].getCode());
		editor.putInt("practiceSequence02", PracticeSession2.practiceScreens[2].getCode());
		editor.putInt("practiceSequence03", PracticeSession2.practiceScreens[3].getCode());
		editor.putInt("practiceSequence04", PracticeSession2.practiceScreens[4].getCode());
		editor.putInt("practiceSequence05", PracticeSession2.practiceScreens[5].getCode());
		editor.putInt("practiceSequence06", PracticeSession2.practiceScreens[6].getCode());

		editor.putBoolean("practiceSequence00Enabled", true);
		editor.putBoolean("practiceSequence01Enabled", false);
		editor.putBoolean("practiceSequence02Enabled", false);
		editor.putBoolean("practiceSequence03Enabled", false);
		editor.putBoolean("practiceSequence04Enabled", true);
		editor.putBoolean("practiceSequence05Enabled", false);
		editor.putBoolean("practiceSequence06Enabled", false);
		editor.putInt("wordsPFC", wordsPerFlashcard);
		editor.apply();
	}

	// Mark the installation as finished
	private void saveInstallFinished() {
		prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		Log.i("NLV", "NLV_Wizard > Saving preferences T4.");

		editor.putBoolean("installFinished", true);
		editor.apply();
	}

	 // Load as an item of the ViewPager (Step views)
	class WizardPagerAdapter extends PagerAdapter {

		public WizardPagerAdapter() {
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getStringArray(R.array.wizardScreenNames)[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("NLV", "NLV_Wizard > instantiateItem() [position: " + position + "]");

			// Inflate the step layout, tagged with its position
			View layout = getActivity().getLayoutInflater().inflate(R.layout.wizard_s12345, container, false);
			// The Integer tag lets advanceToLevelStep find page 1 again with findViewWithTag.
			layout.setTag(position);
			container.addView(layout);

			showStep(layout, position);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			Log.i("NLV", "NLV_Wizard > destroyItem() [position: " + position + "]");
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			// Identity works because instantiateItem returns the page view itself as its key
			// object.
			return object == container;
		}

		@Override
		public int getCount() {
			return 5;
		}
	}

	// Loads strings based on language iso (this is used in several places)
	private void loadStrings() {
		headers = getResources().getStringArray(R.array.wizardHeaders);
		instructions = getResources().getStringArray(R.array.wizardInstructions);
		languageCodes = getResources().getStringArray(R.array.optionsLanguageCodesISO);
		buttonTexts = getResources().getStringArray(R.array.wizardTextButtons);

		// languageSpinner content
		languageNames = getResources().getStringArray(R.array.optionsLanguages);

		languageDescriptions = getResources().getStringArray(R.array.wizardLanguagesDescription);
		languageDescriptions2 = getResources().getStringArray(R.array.wizardLanguagesDescription2);

		// levelSpinner content
		levelNames = getResources().getStringArray(R.array.optionsStudentLevels);
		levelDescriptions = getResources().getStringArray(R.array.wizardLevelsDescription);

		// paceSpinner content
		paceNames = getResources().getStringArray(R.array.optionsDetermination);
		paceDescriptions = getResources().getStringArray(R.array.wizardDeterminationDescription);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();

		Log.v("NLV", "NLV_Wizard > Activity is in the onDestroy() event");

		// cancel(true) also marks the task cancelled, so its onPostExecute does not run.
		if (levelTask != null) levelTask.cancel(true);
    }

	// SlidingTabLayout Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v("NLV", "NLV_Wizard > onCreateOptionsMenu vpLexicon#" + pager.getCurrentItem());

		switch (pager.getCurrentItem()) {
			case 1:
				inflater.inflate(R.menu.menu_wizard_t1, menu);
			break;
			case 3:
				inflater.inflate(R.menu.menu_wizard_t3, menu);
			break;
			default:
				inflater.inflate(R.menu.menu_help_only, menu);
			break;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Handle actionbar item clicks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menuHelp) {
			Intent intentHelp = new Intent(NLV.getAppContext(), NLVABar_Help.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("help_chapter", Screen.HELP_WIZARD);
			bundle.putBoolean("help_timedscreen", false);
			intentHelp.putExtras(bundle);
			startActivity(intentHelp);
		} else if (id == R.id.menuApplyT1) {
			startLevelUpdate();
		} else if (id == R.id.menuApplyT3) {
			startDownload();
		} else if (id == R.id.menuApplyT4) {
			finishWizard();
		} else if (id == R.id.menuStats) {
			Intent intentStats = new Intent(NLV.getAppContext(), NLVABar_Statistics.class);
			startActivity(intentStats);
		}

		return super.onOptionsItemSelected(item);
	}
}
