package info.quavifen.bvs.common.ui;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import info.quavifen.bvs.NLV;
import info.quavifen.bvs.PreferenceDefaults;
import info.quavifen.bvs.R;
import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

/**
 * Suggestions merge exact matches and prefix matches from DatabaseManager; insert, update and
 * delete are unsupported.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider 
{ // SuggestionProvider
	public final static String AUTHORITY = "info.quavifen.bvs.common.ui.SuggestionProvider";

	/**
	 * Order must match the Object[] built in buildRow, because MatrixCursor.addRow maps values by
	 * position.
	 */
	private static final String[] SUGGESTION_COLUMNS =
								{	"_id",						//column for Id in DatabaseManager
									SearchManager.SUGGEST_COLUMN_TEXT_1,		//main text in search result
									SearchManager.SUGGEST_COLUMN_TEXT_2,		//secondary text in search result
									SearchManager.SUGGEST_COLUMN_INTENT_DATA,	//data that will be returned on click
									SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,	//id of Cursor row that will be used in extraData
									SearchManager.SUGGEST_COLUMN_ICON_1,		//id of drawable to display in results
									SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
									SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
								};

	public SuggestionProvider()
	{  //SuggestionProvider
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES); 
	} //SuggestionProvider

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// selectionArgs[0] is read before any check, so a null or empty array throws here.
		Log.v("NLV", "SuggestionProvider > uri:" + uri + " selectionArgs:" +selectionArgs[0]);

		String lastQuery = selectionArgs[0];

		if ((lastQuery == null) || (lastQuery.length() == 0))
			return null;

		// Return suggestions as result for such query
		Cursor cursor = null;
		Cursor qPrefix = null;

		DatabaseManager db = DatabaseManager.getInstance();

		MatrixCursor matrixCursor = new MatrixCursor(SUGGESTION_COLUMNS);

		try
		{
			db.openDatabase();

			// NLV.searchViewForeign picks the language searched, and buildRow uses it to pick
			// which text comes first.
			if (NLV.searchViewForeign)
			{
				cursor = db.queryForeignExact(lastQuery);
				qPrefix = db.queryForeignPrefix(lastQuery);
			} //if
			else
			{
				cursor = db.queryNativeExact(lastQuery);
				qPrefix = db.queryNativePrefix(lastQuery);
			} //else

			if (	(cursor != null)
				 &&	(cursor.moveToFirst())
				)
			{
				do
				{
					matrixCursor.addRow(buildRow
										(
											cursor.getInt(cursor.getColumnIndex("_id")),
											cursor.getString(cursor.getColumnIndex("foreignTXT")),
											cursor.getString(cursor.getColumnIndex("nativePrimaryTXT")).replace(";", ", "),
											"456",
											R.drawable.ic_search_result_exact
										)
									);
				} //do
				while (cursor.moveToNext());
			} //if

			// Prefix results are added only when NLV.defaultEnabled holds, after the exact
			// results.
			if (	(qPrefix != null)
				 && (NLV.defaultEnabled)
				 && (qPrefix.moveToFirst())
				)
			{
				do
				{
					// Column indexes come from the exact cursor, so this works only while both
					// queries return the same column layout.
					matrixCursor.addRow(buildRow
										(
											qPrefix.getInt(cursor.getColumnIndex("_id")),
											qPrefix.getString(cursor.getColumnIndex("foreignTXT")),
											qPrefix.getString(cursor.getColumnIndex("nativePrimaryTXT")).replace(";", ", "),
											"456",
											R.drawable.ic_search_result_like
										)
									);
				} //do
				// The 10-row cap is checked after each row is added, so exact rows alone can go
				// over it and at least one prefix row is always added.
				while (	(qPrefix.moveToNext())
					&&	(matrixCursor.getCount() < 10)
				  );
			} //if
		} //try
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("NLV", "NLV_ERROR : SuggestionProvider > Catch exception. Creating dump.", e);

			// Reports go out only when both flags allow it; the method still returns the rows
			// built so far.
			if (	(PreferenceDefaults.enabledByDefault)
				 && (NLV.anonymousStatistics)
				)
				ACRA.getErrorReporter().handleException(e);
		} //catch
		finally
		{
			if (cursor != null)
				cursor.close();
			if (qPrefix != null)
				qPrefix.close();
			// Closing in finally pairs with openDatabase even when a query throws.
			db.closeDatabase();
		} //finally

		return matrixCursor;
	} //query

	/**
	 * Returns an 8-value row in SUGGESTION_COLUMNS order; the text shown first is the searched
	 * language.
	 */
	private Object[] buildRow
	(
		Integer id,
		String foreignText,
		String nativeText,
		String video, int iconResId
	)
	{ //buildRow
		// builds one suggestion row from the given data
		if (NLV.searchViewForeign)
			return new Object[]
					{
						id,
						foreignText,
						nativeText,
						foreignText,
						id /*what will be available as extraData for searchable activity*/,
						iconResId,
						Intent.ACTION_VIEW,
						SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT
					}; //return
		else
			return new Object[]
					{
						id,
						nativeText,
						foreignText,
						foreignText,
						id /*what will be available as extraData for searchable activity*/,
						iconResId,
						Intent.ACTION_VIEW,
						SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT
					}; //return
	} //buildRow

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	} //delete

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	} //insert

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	} //update
} //SuggestionProvider
