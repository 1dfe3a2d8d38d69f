/*
 * Shows the free edition's lessons screen as an upgrade prompt instead of lesson content. When the
 * order button is pressed, it opens the store page for the paid package. onCreate reapplies the
 * language, sets the drawer layout and sets up the drawer before it fills the scroll view.
 */
package info.quavifen.bvsfree;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import info.quavifen.bvs.NLV;
import info.quavifen.bvs.NLVDrawer_ActivityGeneric;
import info.quavifen.bvs.R;

public class NLVDrawer_Lessons extends NLVDrawer_ActivityGeneric {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NLV.reapplyLanguage();
		
		// Set the main content view
		setContentView(R.layout.drawer_layout);
		
		setupDrawer();
		
		// Must follow setContentView, because the views it looks up belong to the drawer layout.
		showSessionErrorDialog();
		
	}

	private void showSessionErrorDialog()
	{
		Log.d("NLV", "NLVDrawer_Lessons FREE > showActivationScreen");
		
		View mContent = LayoutInflater.from(NLV.getAppContext()).inflate(R.layout.lessons_preorder, null);
		ScrollView mScrollView = (ScrollView) findViewById(R.id.content_scrollview);
		// The inflated preorder view becomes the scroll view's content.
		mScrollView.addView(mContent);
		
		findViewById(R.id.LinearLayoutFREE).setVisibility(View.VISIBLE);
		// GONE hides the paid panel and also frees its space, which INVISIBLE would keep.
		findViewById(R.id.LinearLayoutPAID).setVisibility(View.GONE);
				
		Button okButton = (Button) findViewById(R.id.btnOrderApp);
		okButton.setOnClickListener(new View.OnClickListener() {
		    
		    @Override
		    public void onClick(View v)
		    {
		    	// The market scheme opens the store's details page for the paid package.
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=info.quavifen.bvspaid"));
		        startActivity(browserIntent);
		    }
		});
	}
}
