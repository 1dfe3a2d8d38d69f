/*
 * Shows learning statistics in three swipeable tabs, computing each page's numbers on a background
 * task so the database queries stay off the UI thread. When the pager creates a page, the adapter
 * inflates its layout, and showStatistics hides the table and tips, sets a subtitle and starts a
 * StatisticsTask whose mode is the page position. Mode 0 builds a text summary plus tips; modes 1
 * and 2 count words in five proficiency bands for three directions and fill a table, mode 1 only
 * for words with lastReviewSession above 100. The summary's tips pass through the shared
 * statisticsText field, written in the background and shown in onPostExecute.
 */
package info.quavifen.bvs;

import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import info.quavifen.bvs.common.ui.SlidingTabLayout;
import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

public class FragmentStatistics extends Fragment {
	public final String logPrefix = "FragmentStatistics > ";

	/**
	 * Each new page overwrites this, so onDestroy cancels only the task started last.
	 */
	private StatisticsTask statsTask;
	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;

	// stats
	private String statisticsText = "";

	/**
	 * Hides the table and tips until the task's onPostExecute reveals the part its mode uses; a
	 * page number outside 0 to 2 keeps the layout's own subtitle.
	 */
	private void showStatistics(View rootView, int pageNumber) {

		TableLayout table = (TableLayout) rootView.findViewById(R.id.tableLayoutStatistics);
		table.setVisibility(View.INVISIBLE);
		TextView tipsView = (TextView) rootView.findViewById(R.id.textViewTips);
		tipsView.setVisibility(View.INVISIBLE);

		// Load subtitle
		TextView subTitle = (TextView) rootView.findViewById(R.id.TextViewIntro);
		switch (pageNumber) {
		case 0:
			subTitle.setText(R.string.statisticsST1);
			break;
		case 1:
			subTitle.setText(R.string.statisticsST2);
			break;
		case 2:
			subTitle.setText(R.string.statisticsST3);
			break;
		}

		// Load content
		statsTask = new StatisticsTask(rootView, pageNumber);
		statsTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("NLV", logPrefix + "Activity is in the onCreate() event");
		// Makes the hardware volume keys adjust the music stream for the hosting activity.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.common_slidingtabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Find the viewpager and slidingtablayout and set everything up
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setId(R.id.pager);
		StatisticsPagerAdapter adapter = new StatisticsPagerAdapter();
		viewPager.setAdapter(adapter);
		tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		tabLayout.setViewPager(viewPager);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("NLV", logPrefix + "Activity is in the onDestroy() event");
		if (statsTask != null) {
			// With true the background thread may be interrupted, and a task cancelled before it
			// finishes does not run onPostExecute, so it no longer writes into this fragment's
			// views.
			statsTask.cancel(true);
		}
	}

	// Three statistics pages shown as tabs
	class StatisticsPagerAdapter extends PagerAdapter {

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions 0 to 2 map to their own title; any other position falls back to the first.
			switch (position) {
			case 0:
				return NLV.getAppContext().getResources().getString(R.string.statisticsT1);
			case 1:
				return NLV.getAppContext().getResources().getString(R.string.statisticsT2);
			case 2:
				return NLV.getAppContext().getResources().getString(R.string.statisticsT3);
			default:
				return NLV.getAppContext().getResources().getString(R.string.statisticsT1);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("NLV", logPrefix + "instantiateItem() [position: " + position + "]");
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Each page gets its own layout instance, which is returned as the page key;
			// isViewFromObject matches it by identity, and destroyItem removes that same view.
			View layout = inflater.inflate(R.layout.activity_nlv_statistics, container, false);
			container.addView(layout);
			showStatistics(layout, position);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			Log.i("NLV", logPrefix + "destroyItem() [position: " + position + "]");
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}

		/**
		 * Fixed at three, matching the title, subtitle and task mode cases 0 to 2.
		 */
		@Override
		public int getCount() {
			// Three tabs
			return 3;
		}
	}

	// Load the display on a background task
	private class StatisticsTask extends AsyncTask<Void, Void, String> {
		private View rootView;
		/**
		 * Equals the page position and selects both the queries in loadStatistics and the views
		 * filled in showResults.
		 */
		private int mode;
		/**
		 * Each tab's task keeps its own three count arrays, replaced in the background in modes 1
		 * and 2 before onPostExecute reads them. Until then, F2N and N2F are null.
		 */
		private int[] proficiencyA2NCounts = { 0, 0, 0, 0, 0 };

		private int[] proficiencyF2NCounts;

		private int[] proficiencyN2FCounts;

		StatisticsTask(View rootView, int mode) {
			this.rootView = rootView;
			this.mode = mode;
		}

		// count rows by direction
		private int[] countByProficiency(String queryDirection, String queryFilter) {
			// Buckets one direction's proficiency column: up to 5 is band 0, below 30 band 1,
			// below 70 band 2, below 99 band 3 and above 99 band 4. Traced: 5 gives 0, 29 gives 1,
			// 70 gives 3, while exactly 99 and NULL match no branch and get 9. Both arguments are
			// pasted into the SQL text, so callers pass fixed column names and clauses.
			int[] counts = { 0, 0, 0, 0, 0};
			String sqlCC = "SELECT COUNT(_id) AS pocet, CASE WHEN " + queryDirection + "<=5 THEN 0 "
					+ "WHEN " + queryDirection + "<30 THEN 1 " + "WHEN " + queryDirection + "<70  THEN 2 "
					+ "WHEN " + queryDirection + "<99  THEN 3 " + "WHEN " + queryDirection + ">99 THEN 4 "
					+ "ELSE 9 END AS uroven FROM dictionary " + queryFilter + " GROUP BY uroven;";

			Log.d("NLV", logPrefix + "> Statistics sqlCC:" + sqlCC);
			try {
				Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sqlCC, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// Only bands 0 to 4 are stored, so the 9 group is dropped and the
							// index stays inside the array; bands with no rows stay 0.
							switch (cursor.getInt(1)) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
								counts[cursor.getInt(1)] = cursor.getInt(0);
								break;
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : FragmentStatistics > Catch exception. Creating dump.", e);
				// A report is sent only when both flags are true; either way the method goes on
				// and returns whatever it had counted.
				if (PreferenceDefaults.enabledByDefault) {
					if (NLV.anonymousStatistics == true) {
						// Send the error report
						ACRA.getErrorReporter().handleException(e);
					}
				}
			} finally {
				// Runs on success and failure alike, pairing each openDatabase with one
				// closeDatabase.
				DatabaseManager.getInstance().closeDatabase();
			}
			return counts;
		}

		private void setCountText(TextView cnt, int value) {
			cnt.setText(Integer.toString(value));
		}

		/**
		 * Storage paths, added to the summary only in pre-release builds.
		 */
		private String buildDeviceInfo() {
			String s = "";
			s += "\nAudio directory: " + NLV.getAudioDirectory();
			s += "\nFiles directory: " + getActivity().getFilesDir();
			s += "\nSD card directory: " + Environment.getExternalStorageDirectory();
			s += "\nExternal Files directory: " + getActivity().getExternalFilesDir(null);
			s += "\nExternal Storage State: " + Environment.getExternalStorageState();
			s += "\nDatabase Path: " + getActivity().getDatabasePath("NLV");
			return s;
		}

		/**
		 * Picks at most one tip: 0 gives C1A, 1 to 5 gives C1B, above 50 gives C1C, and 6 to 50
		 * gives nothing.
		 */
		private String getTip1(int countC1) {
			String s = "";
			if (countC1 == 0) {
				s = getResources().getString(R.string.statsC1A);
			} else if (countC1 < 6) {
				s = getResources().getString(R.string.statsC1B);
			} else if (countC1 > 50) {
				s = getResources().getString(R.string.statsC1C);
			}
			return s;
		}

		/**
		 * The above-800 test comes before the above-300 test, so large counts get C2B. The number
		 * passed is twice the whole hundreds: 950 gives x = 9, then 18. Counts from 50 to 300 give
		 * no tip.
		 */
		private String getTip2(int countC2) {
			String s = "";
			if (countC2 < 50) {
				s = getResources().getString(R.string.statsC2A);
			} else if (countC2 > 800) {
				int x = countC2 / 100;
				s = getResources().getString(R.string.statsC2B, x * 2);
			} else if (countC2 > 300) {
				s = getResources().getString(R.string.statsC2C);
			}
			return s;
		}

		/**
		 * Same pattern as getTip2 but with four times the whole hundreds: 620 gives x = 6, then
		 * 24. Counts 201 to 500 give C3C, and 50 to 200 give no tip.
		 */
		private String getTip3(int countC3) {
			String s = "";
			if (countC3 < 50) {
				s = getResources().getString(R.string.statsC3A);
			} else if (countC3 > 500) {
				int x = countC3 / 100;
				s = getResources().getString(R.string.statsC3B, x * 4);
			} else if (countC3 > 200) {
				s = getResources().getString(R.string.statsC3C);
			}
			return s;
		}

		/**
		 * Below 20 gives C4A, above 200 gives C4B, and 20 to 200 gives nothing.
		 */
		private String getTip4(int countC4) {
			String s = "";
			if (countC4 < 20) {
				s = getResources().getString(R.string.statsC4A);
			} else if (countC4 > 200) {
				s = getResources().getString(R.string.statsC4B);
			}
			return s;
		}

		// Counts C1 to C7; only C1 to C4 produce tips
		private void buildTipText(int countC1, int countC2, int countC3, int countC4, int countC5, int countC6,
				int countC7) {
			// Reset on each run so tips never pile up; only mode 0 reaches here, and showResults
			// of the same task reads the field after the background work ends.
			statisticsText = getResources().getString(R.string.statistics02);

			statisticsText += getTip1(countC1);
			statisticsText += getTip2(countC2);
			statisticsText += getTip3(countC3);
			statisticsText += getTip4(countC4);
		}

		// Runs a count query and returns the first column of the first row
		private int countRows(String sqlGenericCount) {
			Log.v("NLV", logPrefix + "sqlGenericCount:" + sqlGenericCount);
			// Stays 0 when the query returns no row or throws.
			int value = 0;
			try {
				Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sqlGenericCount, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						value = cursor.getInt(0);
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("NLV", "NLV_ERROR : FragmentStatistics > Catch exception. Creating dump.", e);
				if (PreferenceDefaults.enabledByDefault) {
					if (NLV.anonymousStatistics == true) {
						// Send the error report
						ACRA.getErrorReporter().handleException(e);
					}
				}
			} finally {
				DatabaseManager.getInstance().closeDatabase();
			}
			return value;
		}

		private String buildStatsSummary() {
			int A, B, C, D, E, F, G;
			String result = "";

			// Counts words with at least one non-null proficiency in any direction.
			String sqlGenericCount = "SELECT COUNT(_id) AS reviewCount FROM  dictionary WHERE proficiencyA2N IS NOT  NULL OR proficiencyF2N IS NOT  NULL OR proficiencyN2F IS NOT NULL";
			result += "Your statistics\n";
			result += countRows(sqlGenericCount) + " active words.\n";

			// The first four filters follow FROM dictionary, while the last three are appended
			// straight after the SELECT list and so must bring their own FROM clause.
			A = countRows("SELECT count(_id) FROM dictionary " + PracticeSession2.whereLowRange);
			B = countRows("SELECT count(_id) FROM dictionary " + PracticeSession2.whereMasteredRange);
			C = countRows("SELECT count(_id) FROM dictionary " + PracticeSession2.whereMidRange);
			D = countRows("SELECT count(_id) FROM dictionary " + PracticeSession2.whereReviewRange);
			E = countRows("SELECT count(dictionary._id) " + PracticeSession2.missedFilterSql);
			F = countRows("SELECT count(dictionary._id) " + PracticeSession2.shortIntervalFilterSql);
			G = countRows("SELECT count(dictionary._id) " + PracticeSession2.mediumIntervalFilterSql);
			// Raw counts are listed only in pre-release builds, but the tips below are built from
			// them in every build.
			if (NLV.isPreRelease) {
				result += A + " enabled words (C1)\n";
				result += B + " enabled words (C2)\n";
				result += C + " enabled words (C3)\n";
				result += D + " enabled words (C4)\n";
				result += E + " enabled words (C5)\n";
				result += F + " enabled words (C6)\n";
				result += G + " enabled words (C7)\n";
			}

			// Build tips
			buildTipText(A, B, C, D, E, F, G);

			if (NLV.isPreRelease) {
				result += buildDeviceInfo() + "\n";
			}
			return result;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs on the background thread; the returned string becomes the argument of
			// onPostExecute.
			return loadStatistics(params);
		}

		protected String loadStatistics(Void... params) {
			String result = "";
			Log.d("NLV", logPrefix + "Calculating statistics.");
			NLV.initDatabase();
			NLV.database.buildFilterClauses();

			// mode:
			// 0 = summary
			// 1 = words with lastReviewSession > 100
			// 2 = all words
			switch (mode) {
			// Only mode 0 returns text; modes 1 and 2 return an empty string and leave their
			// results in the three arrays.
			case 0:
				result = buildStatsSummary();
				break;
			case 1:
				proficiencyN2FCounts = countByProficiency("proficiencyN2F", "WHERE lastReviewSession>100");
				proficiencyF2NCounts = countByProficiency("proficiencyF2N", "WHERE lastReviewSession>100");
				proficiencyA2NCounts = countByProficiency("proficiencyA2N", "WHERE lastReviewSession>100");
				break;
			case 2:
				proficiencyN2FCounts = countByProficiency("proficiencyN2F", "");
				proficiencyF2NCounts = countByProficiency("proficiencyF2N", "");
				proficiencyA2NCounts = countByProficiency("proficiencyA2N", "");
				break;
			}
			Log.d("NLV", logPrefix + "Finished the word ID's for this session.");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, which is why all view updates are done
			// from here.
			showResults(result);
		}

		protected void showResults(String result) {
			Log.d("NLV", logPrefix + "Post Execute task");
			TextView tipsView = (TextView) rootView.findViewById(R.id.textViewTips);
			TextView statusNote = (TextView) rootView.findViewById(R.id.textViewCalculatingStats);
			// Mode 0 shows the summary here; for modes 1 and 2 the text is empty and the note is
			// hidden just below.
			statusNote.setText(result);
			switch (mode) {
			case 0:
				tipsView.setText(statisticsText);
				tipsView.setVisibility(View.VISIBLE);
				// GONE rather than INVISIBLE, so the unused table takes no room below the tips.
				rootView.findViewById(R.id.tableLayoutStatistics).setVisibility(View.GONE);
				break;
			case 1:
			case 2:
				statusNote.setVisibility(View.GONE);
				tipsView.setVisibility(View.GONE);
				// All three arrays are set by now, since modes 1 and 2 assign them in
				// doInBackground and countByProficiency never returns null. Rows A to E are bands
				// 0 to 4; column 1 is F2N, 2 is N2F, 3 is A2N and T their sum, so band 0 counts of
				// 4, 3 and 2 show 9 in TextViewAT.
				setCountText((TextView) rootView.findViewById(R.id.TextViewA1), proficiencyF2NCounts[0]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewA2), proficiencyN2FCounts[0]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewA3), proficiencyA2NCounts[0]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewAT), proficiencyN2FCounts[0]
						+ proficiencyF2NCounts[0] + proficiencyA2NCounts[0]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewB1), proficiencyF2NCounts[1]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewB2), proficiencyN2FCounts[1]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewB3), proficiencyA2NCounts[1]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewBT), proficiencyN2FCounts[1]
						+ proficiencyF2NCounts[1] + proficiencyA2NCounts[1]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewC1), proficiencyF2NCounts[2]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewC2), proficiencyN2FCounts[2]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewC3), proficiencyA2NCounts[2]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewCT), proficiencyN2FCounts[2]
						+ proficiencyF2NCounts[2] + proficiencyA2NCounts[2]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewD1), proficiencyF2NCounts[3]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewD2), proficiencyN2FCounts[3]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewD3), proficiencyA2NCounts[3]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewDT), proficiencyN2FCounts[3]
						+ proficiencyF2NCounts[3] + proficiencyA2NCounts[3]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewE1), proficiencyF2NCounts[4]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewE2), proficiencyN2FCounts[4]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewE3), proficiencyA2NCounts[4]);
				setCountText((TextView) rootView.findViewById(R.id.TextViewET), proficiencyN2FCounts[4]
						+ proficiencyF2NCounts[4] + proficiencyA2NCounts[4]);

				// Row S sums each direction over the five bands; words in band 9 are not counted,
				// so a total can be lower than that direction's word count.
				setCountText((TextView) rootView.findViewById(R.id.TextViewS1), proficiencyF2NCounts[0]
						+ proficiencyF2NCounts[1] + proficiencyF2NCounts[2] + proficiencyF2NCounts[3]
						+ proficiencyF2NCounts[4]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewS2), proficiencyN2FCounts[0]
						+ proficiencyN2FCounts[1] + proficiencyN2FCounts[2] + proficiencyN2FCounts[3]
						+ proficiencyN2FCounts[4]);

				setCountText((TextView) rootView.findViewById(R.id.TextViewS3), proficiencyA2NCounts[0]
						+ proficiencyA2NCounts[1] + proficiencyA2NCounts[2] + proficiencyA2NCounts[3]
						+ proficiencyA2NCounts[4]);

				TableLayout table = (TableLayout) rootView.findViewById(R.id.tableLayoutStatistics);
				// Revealed only after every cell has been filled.
				table.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
