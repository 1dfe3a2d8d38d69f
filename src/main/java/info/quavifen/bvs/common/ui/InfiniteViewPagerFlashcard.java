/*
 * Shows flashcards from a FlashcardPagerAdapter on three pages tagged 0, 1 and 2, with the current
 * card in the middle and its neighbours on either side. setAdapter must come first: it rejects
 * other adapters, primes the adapter, moves to page 1 and starts forwarding page events to the
 * listener while recording the selected page. centerFlashcard uses that page to have the adapter
 * shift its cards, and each setCurrentItem reapplies every card's layout to its page.
 * setTimerLayout blurs a review page and runs a two-second countdown on the middle one.
 */
package info.quavifen.bvs.common.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import info.quavifen.bvs.Flashcard;
import info.quavifen.bvs.R;

public class InfiniteViewPagerFlashcard extends ViewPager implements View.OnClickListener
{
	private CountDownTimer timer;
	/**
	 * Index of the last selected page, starting at the middle page 1; written by onPageSelected
	 * and read by centerFlashcard.
	 */
	private int currentPage = 1;

	// receives page, audio button and timer events
	private InfinitePageChangeListener listener;

	public InfiniteViewPagerFlashcard(Context context)
	{
		this(context, null);
	} //InfiniteViewPagerFlashcard

	public InfiniteViewPagerFlashcard(Context paramContext, AttributeSet paramAttributeSet)
	{
		super(paramContext, paramAttributeSet);
	} //InfiniteViewPagerFlashcard

	/**
	 * Page 0 asks the adapter to jumpToLastPage, page 2 to jumpToFirstPage, and page 1 changes
	 * nothing. Only when blnAnimate is true does it return to page 1 without smooth scrolling,
	 * which through the overridden setCurrentItem also refreshes all three page layouts.
	 */
	public void centerFlashcard(Boolean blnAnimate)
	{
		Log.v("NLV", "InfiniteViewPagerFlashcard > centerFlashcard");

		FlashcardPagerAdapter infinitePagerAdapterFlashcard = (FlashcardPagerAdapter) this.getAdapter();

		if (infinitePagerAdapterFlashcard == null)
			return;

		//Animation stopping by jumping to first or last page
		if ( this.currentPage == 0)
			infinitePagerAdapterFlashcard.jumpToLastPage();
		else
			if ( this.currentPage == 2)
				infinitePagerAdapterFlashcard.jumpToFirstPage();

		if (blnAnimate)
			this.setCurrentItem(1, false);
	} //centerFlashcard

	private void initInfiniteViewPager()
	{
		Log.d("NLV", "InfiniteViewPagerFlashcard > initInfiniteViewPager > ");

		FlashcardPagerAdapter infinitePagerAdapterFlashcard = (FlashcardPagerAdapter) this.getAdapter();

		if (infinitePagerAdapterFlashcard == null)
			return;

		infinitePagerAdapterFlashcard.initInfinite();
		// Starts on the middle page so the user can swipe either way; the override also refreshes
		// every page layout.
		this.setCurrentItem(1, false);

		// Registered once per setAdapter call, after the adapter is attached, so getAdapter()
		// inside the callbacks refers to it.
		this.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// Scroll and selection events reach the listener only while both a listener and an
				// adapter are set.
				if (listener != null)
					if (getAdapter() != null)
					{
						listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
					} //if
			} //onPageScrolled

			public void onPageSelected(int position)
			{
				// Recorded before the listener check so centerFlashcard sees the position even
				// without a listener.
				currentPage = position;

				if (listener != null)
					if (getAdapter() != null)
					{
						listener.onPageSelected(position);
					} //if
			} //onPageSelected

			public void onPageScrollStateChanged(int state)
			{
				// Scroll state changes are forwarded even when no adapter is attached.
				if (listener != null)
					listener.onPageScrollStateChanged(state);
			} //onPageScrollStateChanged
		});
	} //initInfiniteViewPager

	public void updateLayoutPropertiesAllPages()
	{
		Log.v("NLV", "InfiniteViewPagerFlashcard > updateLayoutPropertiesAllPages");

		FlashcardPagerAdapter infinitePagerAdapterFlashcard = (FlashcardPagerAdapter) this.getAdapter();

		if ((infinitePagerAdapterFlashcard == null) || ((infinitePagerAdapterFlashcard != null) && (infinitePagerAdapterFlashcard.cardCount() == 0)))
		{
			Log.e("NLV", "InfiniteViewPagerFlashcard > updateLayoutPropertiesAllPages infinitePagerAdapterFlashcard is NULL ori getSize==0");;
			return;
		} //if

		// Tag 1 gets the current card, tag 0 the left one and tag 2 the right one.
		updateLayoutPropertiesSinglePage(1, infinitePagerAdapterFlashcard.getCurrentFlashcard());
		updateLayoutPropertiesSinglePage(0, infinitePagerAdapterFlashcard.getLeftFlashcard());
		updateLayoutPropertiesSinglePage(2, infinitePagerAdapterFlashcard.getRightFlashcard());
	} //updateLayoutPropertiesAllPages

	private void updateLayoutPropertiesSinglePage(int pageTag, Flashcard flashcard)
	{
		Log.v("NLV", "InfiniteViewPagerFlashcard > updateLayoutPropertiesSinglePage pageTag:" + pageTag);

		// The int is boxed, so only a view whose tag equals an Integer of the same value matches;
		// an untagged or not yet created page yields null.
		RelativeLayout rlPage = (RelativeLayout) this.findViewWithTag(pageTag);

		if (rlPage == null)
		{
			Log.e("NLV", "InfiniteViewPagerFlashcard > updateLayoutPropertiesSinglePage rlPage is NULL");;
			return;
		} //if

		flashcard.applyLayoutProperties(rlPage);

		ImageView ivAudioOnlyBtn = (ImageView)rlPage.findViewById (R.id.ivAudioOnlyBtn);

		// Reset on each refresh so audio button clicks on every page reach onClick.
		if(ivAudioOnlyBtn!=null)
			ivAudioOnlyBtn.setOnClickListener(this);
	} //updateLayoutPropertiesSinglePage

	/**
	 * Looks up the tagged page and its card and returns silently if the page view, adapter or card
	 * is missing. Only a page whose root id is flashcardScrollReview is changed.
	 */
	public void setTimerLayout(final int pageTag, int iVisibility)
	{
		Log.v("NLV", "InfiniteViewPagerFlashcard > setTimerLayout pageTag#" + pageTag + " visibility:" + iVisibility);

		FlashcardPagerAdapter infinitePagerAdapterFlashcard = (FlashcardPagerAdapter) this.getAdapter();

		final RelativeLayout rlPage = (RelativeLayout) this.findViewWithTag(pageTag);

		final Flashcard flashcard = infinitePagerAdapterFlashcard == null ? null : infinitePagerAdapterFlashcard.flashcardForPage(pageTag);

		if ((rlPage == null) || (infinitePagerAdapterFlashcard == null) || (flashcard == null))
			return;

		if (rlPage.getId() == R.id.flashcardScrollReview)
		{
			if ((flashcard.counterLayout == null) || (flashcard.counterText == null) || (flashcard.counterProgress == null))
			{
				Log.e("NLV", "InfiniteViewPagerFlashcard > Flashcard layouts are NULL");
				return;
			} //if

			// VISIBLE blurs the page and resets the bar to 0 of 2000 with a full secondary bar.
			// INVISIBLE and GONE both remove the blur. Any other value leaves the blur unchanged.
			switch (iVisibility)
			{
				case View.VISIBLE	: flashcard.applyBlurFilter(rlPage, View.VISIBLE);
									  flashcard.counterProgress.setMax(2000);
									  flashcard.counterProgress.setProgress(0);
									  flashcard.counterProgress.setSecondaryProgress(2000);
			break;

			case View.INVISIBLE:
			case View.GONE		:
								  flashcard.applyBlurFilter(rlPage, View.GONE);
			break;
			} //end of switch

			// Only the middle page runs a countdown; any running timer is cancelled first so at
			// most one is active.
			if (	(pageTag == 1)
				 &&	(iVisibility == View.VISIBLE)
				)
			{
				if(timer != null)
					timer.cancel();

				// Counts down 2000 ms in 50 ms ticks, matching the progress bar's maximum of 2000.
				timer = new CountDownTimer(2000, 50)
				{ //CountDownTimer
					public void onTick(long millisUntilFinished)
					{
						Log.v("NLV", "InfiniteViewPagerFlashcard > " + "CountDownTimer seconds remaining: " + millisUntilFinished + " > " + flashcard.foreignText);
						// The blur is reapplied on every tick.
						flashcard.applyBlurFilter(rlPage, View.VISIBLE);
						// Rounds the remaining time up to whole seconds: 1950 ms gives (1950 +
						// 1000) / 1000 = 2, and 950 ms gives 1.
						flashcard.counterText.setText(Integer.toString((int) ((millisUntilFinished + 1000) / 1000)));
						// Progress is the elapsed time; 1950 ms remaining gives 2000 - 1950 = 50.
						flashcard.counterProgress.setProgress((int) (2000 - millisUntilFinished));
					} //onTick

					public void onFinish()
					{
						Log.v("NLV", "InfiniteViewPagerFlashcard > " + "CountDownTimer done!");
						flashcard.applyBlurFilter(rlPage, View.GONE);
						// Needs a listener to be set by the time the countdown ends, since it is
						// called without a null check.
						listener.onTimerFinished();
					} //onFinish
				}; //CountDownTimer

				timer.start();
			} //if
		} //if
	} //setTimerLayout

	// also refreshes the layouts of all pages
	@Override
	public void setCurrentItem(int position)
	{
		Log.d("NLV", "InfiniteViewPagerFlashcard > setCurrentItem position:" + position);
		super.setCurrentItem(position);
		// Runs after the page change so the layouts match the new position.
		updateLayoutPropertiesAllPages();
	} //setCurrentItem

	@Override
	public void setCurrentItem(int position, boolean smoothScroll)
	{
		Log.d("NLV", "InfiniteViewPagerFlashcard > setCurrentItem position:" + position);
		super.setCurrentItem(position, smoothScroll);
		updateLayoutPropertiesAllPages();
	} //setCurrentItem

	/**
	 * 
	 * @param limit How many pages will be kept offscreen in an idle state.
	 */
	@Override
	public final void setOffscreenPageLimit(int limit)
	{
		super.setOffscreenPageLimit(limit);
	} //setOffscreenPageLimit

	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		Log.d("NLV", "InfiniteViewPagerFlashcard > setAdapter");

		// Other adapter types are rejected because every other method casts getAdapter() to
		// FlashcardPagerAdapter.
		if (!(adapter instanceof FlashcardPagerAdapter))
			throw new IllegalArgumentException("Adapter should be an instance of InfinitePagerAdapterFlashcard.");

		super.setAdapter(adapter);
		initInfiniteViewPager();
	} //setAdapter

	public void setOnInfinitePageChangeListenerFC(InfinitePageChangeListener listener)
	{
		// Replaces any earlier listener. onClick and the timer's onFinish call it without a null
		// check.
		this.listener = listener;
	} //setOnInfinitePageChangeListenerFC

	/**
	 * Receives forwarded page events plus audio button clicks and the end of the review countdown.
	 */
	public static interface InfinitePageChangeListener
	{
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		public void onPageSelected(int position);

		public void onPageScrollStateChanged(int state);

		public void onAudioButtonClick();

		public void onTimerFinished();
	} //InfinitePageChangeListener

	@Override
	public void onClick(View v)
	{
		Log.d("NLV", "InfiniteViewPagerFlashcard > ivAudioOnlyBtn onClick");
		// Audio buttons on all pages share this handler, so the listener is not told which page
		// was clicked.
		listener.onAudioButtonClick();
	} //onClick
} //InfiniteViewPagerFlashcard
