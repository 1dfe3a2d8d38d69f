/*
 * Edits the shared current card and saves it. newInstance stores the card in the static field, and
 * onCreateView, which does not call the base version and so does not clear it, shows that card.
 * The save button calls the host's prepareSave, then updates the card's row in the local SQLite
 * dictionary table, then posts the edit to the web service in the background when a network is
 * available, and finally tells the host editing is finished. The host activity must implement
 * FlashcardEditListener, or onAttach throws. FlashcardSaveTask sends the HTTP POST off the UI
 * thread and shows a toast when the response is anything other than 200.
 */
package info.quavifen.bvs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import info.quavifen.bvs.database.DatabaseManager;

import org.acra.ACRA;

public class FragmentFlashcardEditSave extends FragmentFlashcard {

	public static FragmentFlashcardEditSave newInstance(Flashcard flashcard) {

		Log.v("NLV", "FFlashcardEditSave > newInstance");

		FragmentFlashcardEditSave f = new FragmentFlashcardEditSave();

		// The field is static, so the card is available before the fragment is attached;
		// onCreateView reads it back.
		currentCard = flashcard;

		return f;
	}

	/**
	 * Events handler
	 */
	FlashcardEditListener listener;

	/**
	 * This interface must be implemented by activities that contain this 
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface FlashcardEditListener {

		public void finishEditing(boolean cancelled, boolean errors);
		public void prepareSave();		

	}

	/**
	 * Check that parent class implements the callback interface
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		try {
			// The cast ties the host activity to this interface; a host that does not implement it
			// fails here at attach time.
			listener = (FlashcardEditListener) context;
		} catch (ClassCastException e) {
			// The parent class does not implement the events interface.
			throw new ClassCastException(context.toString() + " must implement OnFlashcardEditListener");
		}
	}

	public void saveFlashcard() {

		// With no card there is no row to update, so the user gets a toast, a synthetic exception
		// is reported if statistics are enabled, and the database is not opened.
		if (FragmentFlashcard.currentCard == null) {

			Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.fcEdit09), Toast.LENGTH_SHORT).show();

			Exception ex = new Exception("NLV_ERROR : saveFlashcard nullPointerException");
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(ex);
			}

			return;
		}

		Log.v("NLV", "FFlashcardEditSave > Saving flashcard #" 
				+ FragmentFlashcard.currentCard.cardId + " : " 
				+ FragmentFlashcard.currentCard.foreignText);

		try {

			// cardId is an int, so the where clause is built by concatenation, e.g. "_id=42", and
			// update gets no selection args.
			final String KEY = "_id" + "="
					+ FragmentFlashcard.currentCard.cardId;

			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();                

			ContentValues value = new ContentValues();                
			// Only the native translations and part of speech are written, and the row is flagged
			// as edited by the user; foreignText is left as stored.
			value.put("editedByUser", 1);                
			value.put("nativePrimaryTXT", FragmentFlashcard.currentCard.nativePrimaryText);  
			value.put("nativeOtherTXT", FragmentFlashcard.currentCard.nativeOtherText);   
			value.put("partOfSpeech", FragmentFlashcard.currentCard.partOfSpeech);

			db.update("dictionary", value, KEY, null);                 

		} catch (Exception ex) {
			Log.e("DB Error", ex.toString());
			ex.printStackTrace();
			if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
				ACRA.getErrorReporter().handleException(ex);
			}
		}finally{
			// In finally so the open from DatabaseManager is matched by a close even when update
			// throws.
			DatabaseManager.getInstance().closeDatabase();
		} 

	}

	public void reportChangesOnline() {

		Log.v("NLV", "FFlashcardEditSave > reportChangesOnline.");		

		ConnectivityManager connectivityManager = (ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without a connection the edit is kept only in the local database and nothing is queued.
		if (NLV.isNetworkConnected(connectivityManager)) {			
			// The task runs on a worker thread and reads FragmentFlashcard.currentCard itself when
			// it builds the request.
			new FlashcardSaveTask().execute(FragmentFlashcard.currentCard);
		}

	}

	@Override
	protected void setScreenEvents() {

		Log.v("NLV", "FFlashcardEditSave > navigationDrawerSetScreenEvents");

		rootView.findViewById(R.id.rlCardDetails).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateCardDetails();		
			}
		});

		rootView.findViewById(R.id.rlClickDetail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateCardDetails();		

			}
		});

		Button cancelEdit = (Button) rootView.findViewById(R.id.buttonEditFlashcardCancel);
		cancelEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns to the host without touching the database or the server.
				listener.finishEditing(true, false);
			}
		});

		Button saveEdit = (Button) rootView.findViewById(R.id.buttonEditFlashcardSave);
		saveEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// prepareSave runs first, so anything the host does there happens before the
				// card's fields are written locally and posted. finishEditing is called right
				// away, without waiting for the upload; upload errors surface later only as a
				// toast.
				listener.prepareSave();
				// sync changes to local database
				saveFlashcard();
				// sync changes to webserver
				reportChangesOnline();
				// toggle screen
				listener.finishEditing(false, false);
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {

		Log.v("NLV", "FFlashcardEditSave > Activity is in the onCreateView() event");

		NLV.reapplyLanguage();

		// Inflates the edit layout instead of the base layout. setScreenEvents must run after this
		// assignment, and showCard then fills the views from the static card.
		rootView = layoutInflater.inflate(R.layout.flashcard_editsave, viewGroup, false);

		setScreenEvents();
		showCard(currentCard);

		return rootView ;
	}    

	/**
	 * An inner, non-static class, so each task keeps a reference to the fragment that started it.
	 */
	class FlashcardSaveTask extends AsyncTask<Flashcard, Void, Integer> {

		@Override
		protected Integer doInBackground(Flashcard... params) {
			// Runs on a background thread; the returned code is handed to onPostExecute on the UI
			// thread.
			return sendEdit(params);
		}

		@Override
		protected void onPostExecute(Integer httpresult) {
			showResult(httpresult);
		}

		protected Integer sendEdit(Flashcard... params) {

			HttpURLConnection urlConnection = null;
			// Starts at 200 and is replaced by the server's response code, or by -1 if anything
			// throws.
			int resultcode = HttpURLConnection.HTTP_OK;

			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

				Flashcard card = FragmentFlashcard.currentCard;
				URL url = new URL("https://" + NLV.serverHost + "/bvsc_webservice.php?act=editfc");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(10000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				// A chunk length of 0 selects the default chunk size, so the body can be streamed
				// without knowing its length first.
				urlConnection.setChunkedStreamingMode(0);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// The fields are encoded as an application/x-www-form-urlencoded body. The old and
				// new values are both sent, locale is always "cs", and email falls back to
				// "unregistered" when the preference is missing.
				Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("_idBVS", Integer.toString(card.cardId))
				.appendQueryParameter("locale", "cs")
				.appendQueryParameter("foreignTXT", card.foreignText)
				.appendQueryParameter("oldNativeCSV", card.nativeText)
				.appendQueryParameter("oldNativeOtherCSV", card.otherTranslations)
				.appendQueryParameter("newNativeCSV", card.nativePrimaryText)
				.appendQueryParameter("newNativeOtherCSV", card.nativeOtherText)
				.appendQueryParameter("newNativeDeletedCSV", card.hint)
				.appendQueryParameter("oldPOS", card.posCode)
				.appendQueryParameter("newPOS", card.partOfSpeech)
				.appendQueryParameter("email", 
						prefs.getString("activation_email", "unregistered"));

				// getEncodedQuery returns the percent-encoded key=value pairs joined by '&',
				// without a leading '?'.
				String query = builder.build().getEncodedQuery();
				OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				urlConnection.connect();

				// getResponseCode waits for the server's status line, so read or connect timeouts
				// surface here as exceptions.
				resultcode = urlConnection.getResponseCode();

			} catch (Exception ex) {
				resultcode = -1; // no answer from the server: shown as an error
				Log.e("NLV", "NLV_ERROR : FFlashcardEditSave > httpPostFlashcardEdit Error" + ex.toString());
				ex.printStackTrace();
				if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics 
						&& !ex.getClass().getName().equals("java.net.SocketTimeoutException")) {
					ACRA.getErrorReporter().handleException(ex);
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return resultcode;

		}

		protected void showResult(Integer httpresult) {

			// The Integer is unboxed for the comparison; a failed request shows "Error :-1".
			if (httpresult != HttpURLConnection.HTTP_OK) {
				Toast.makeText(NLV.getAppContext(), "Error :" + httpresult, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
