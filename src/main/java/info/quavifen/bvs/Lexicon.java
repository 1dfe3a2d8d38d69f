/*
 * Describes one dictionary lookup from a word, its part of speech and a source id. setParams turns
 * these into the URL to load, either a remote dictionary page or a bundled help page. Instances
 * are filled from a Flashcard, from a Bundle through loadFromBundle, or by calling setParams
 * directly. toBundle and createArguments write the same three keys that loadFromBundle reads, so
 * arguments survive a round trip. needsReload records that the lookup changed, and errorResId
 * holds the message for the chosen source.
 */
package info.quavifen.bvs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.acra.ACRA;

public class Lexicon {
    /**
     * Indexed by sourceName; out-of-range ids fall back to the first entry.
     */
    private static final String[] sourceNames = {"Lexicon", "Seznam.cz", "Wordnet", "Pictures"};
    private static Random random = new Random();


    public String word;
    public String partOfSpeech;
    public int sourceId;
    public String url;

    public int errorResId = R.string.errorGeneric;
    public int retryCount = 0;
    /**
     * Only setParams sets this; nothing in this class sets it back to false.
     */
    public Boolean needsReload = false;
    public Boolean useCache = true;
    public Boolean isLoading = false;



    public Lexicon(){

    };

    /**
     * Looks up the card's foreign text under its raw part-of-speech code.
     */
    public Lexicon(Flashcard flashcard, int sourceIndex){
        setParams(flashcard.foreignText, flashcard.posCode, sourceIndex);
    }

    /**
     * Records the word and part of speech, replacing null with "test" and "noun", then builds url,
     * sourceId and errorResId for the given source.
     */
    public void setParams(String pWord, String pPOS, int pSourceId){
		Log.v("NLV", "Lexicon > setParamsFromString #"+pWord+"("+pPOS+") sourceID="+pSourceId);
		try {
			// needsReload stays true once set, until something else clears it. On the first call
			// word and partOfSpeech are still null, which counts as a change.
			needsReload = needsReload || (sourceId !=pSourceId || !TextUtils.equals(this.word, pWord) || !TextUtils.equals(this.partOfSpeech, pPOS))?true:needsReload;
            this.word = pWord!=null ? pWord : "test";
            this.partOfSpeech = pPOS!=null ? pPOS : "noun";
			this.sourceId = this.sourceId==0 ? 1 : pSourceId;
            // Source 1 queries the wordnet page on NLV.serverHost and source 2 the Seznam.cz
            // dictionary with an eleven-character random token. Sources 96 and 97 load bundled
            // help pages in the current language. Any other id shows the offline page and records
            // source 98, so for example 5 becomes 98.
            switch (pSourceId) {
                case 1:
                    this.url = "https://" + NLV.serverHost+ "/wordnet/define_html.php?word=" + URLEncoder.encode(word, "UTF-8") + "&pos=" + URLEncoder.encode(partOfSpeech, "UTF-8");
                    this.sourceId = 1;
                    this.errorResId = R.string.dictionaryWS01;
                    break;
                case 2:
                    this.url = "https://slovnik.seznam.cz/en-cz/word/?q=" + URLEncoder.encode(this.word, "UTF-8") + "&&id=" + randomToken(11) + "=";
                    this.sourceId = 2;
                    this.errorResId = R.string.dictionaryWS02;
                    break;
                case 96:
                    this.url = "file:///android_asset/help/" + NLV.languageIso + "/lexicon_nothing2display.html";
                    this.sourceId = 96;
                    this.errorResId = R.string.errorGeneric;
                    break;
                case 97:
                    this.url = "file:///android_asset/help/" + NLV.languageIso + "/client_offline.html";
                    this.sourceId = 97;
                    this.errorResId = R.string.errorGeneric;
                    break;
                default:
                    this.url = "file:///android_asset/help/" + NLV.languageIso + "/client_offline.html";
                    this.sourceId = 98;
                    this.errorResId = R.string.errorGeneric;
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
	}

    public void loadFromBundle(Bundle arguments) {
		// Missing source defaults to 1. A missing word or POS becomes "test" or "noun".
		setParams(arguments.getString("word"), arguments.getString("POS"), arguments.getInt("source", 1));
	}

	/**
	 * Draws each character from 62 letters and digits using the shared Random; a size of 0 gives
	 * an empty string.
	 */
	public static String randomToken(int tokenSize) {
		StringBuilder builder = new StringBuilder(tokenSize);
		for (int i = 0; i < tokenSize; i++) {
			String allowedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
			char c = allowedChars.charAt(random.nextInt(allowedChars.length()));
			builder.append(c);
		}
		return builder.toString();
	}

    public static Bundle createArguments(String pWord, String pPOS, int pSourceId){
		Log.d("NLV", "Lexicon > setArgumentsFromString");
		Bundle result = new Bundle();
		result.putString("word", pWord);
		result.putString("POS", pPOS);
		result.putInt("source", pSourceId);
		return result;
	}

	/**
	 * Stores the resolved sourceId, so an unknown id saved here comes back as 98 and shows the
	 * offline page again.
	 */
	public Bundle toBundle() {
		Bundle result = new Bundle();
		result.putString("word", this.word);
		result.putString("POS", this.partOfSpeech);
		result.putInt("source", this.sourceId);
		return result;
	}

	/**
	 * Ids outside the array, such as 98, return the first name, "Lexicon".
	 */
	public static String sourceName(int id) {
		if (0 <= id && id < sourceNames.length) {
			return sourceNames[id];
		}
		else return sourceNames[0];
	}

}
