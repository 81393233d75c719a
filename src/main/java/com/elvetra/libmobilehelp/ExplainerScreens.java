package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

/**
 * Four full-width explainer pages in a horizontal scroller; any activate/exit button returns
 * RESULT_OK and closes it.
 */
public class ExplainerScreens extends Activity {


	/**
	 * Page order here is the scroll order; activePage indexes into this array, so its length sets
	 * the last reachable page.
	 */
	final int[] screens = new int[]{R.id.screen1, R.id.screen2, R.id.screen3, R.id.screen4};
	final int[] activateButtons = new int[]{R.id.btnActivate1,R.id.btnActivate2,R.id.btnActivate3,R.id.btnActivate4};
	private HorizontalScrollView scrollview;
	GestureDetector flingDetector;

	/**
	 * Minimum horizontal travel in pixels for a fling to count as a page change.
	 */
	final int SWIPE_THRESHOLD = 5;
	/**
	 * Minimum horizontal speed, in pixels per second as GestureDetector reports it, below which a
	 * fling is ignored.
	 */
	final int SWIPE_VELOCITY_THRESHOLD = 300;

	/**
	 * Zero-based page index, kept by fling handling and by the snap on release.
	 */
	int activePage = 0;
	private Activity currentActivity;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explainer_screens);
		
		currentActivity = this;
		
		boolean showinghelp = false;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//read incoming parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// Defaults to false when the extra is absent, so the buttons keep their activate image
			// unless the caller asks for help mode.
			showinghelp = extras.getBoolean("showinghelp",false);
			
		}

		//set all the screen images to the screen width
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT);

		// Every page gets the same display-wide params, so page N starts at scroll offset N times
		// the display width.
		for(int screenId : screens)
		{
			RelativeLayout screen = (RelativeLayout)findViewById(screenId);
			screen.setLayoutParams(params);
		}

		//add OnClick Listener to the "activate" buttons
		for(int buttonId : activateButtons)
		{
			ImageButton button = (ImageButton)findViewById(buttonId);
			
			if(showinghelp)
				button.setImageResource(R.drawable.explainer_exitbtn);

			//highlight the buttons when they're pressed
			button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
			
			//close the view when an activate or exit button is pressed
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentActivity.setResult(Activity.RESULT_OK);
					currentActivity.finish();
				}
			});
		}

		//initialize the views
		ImageView explainer_a = (ImageView)findViewById(R.id.imageView1);
		ImageView explainer_b = (ImageView)findViewById(R.id.imageView2);
		ImageView explainer_c = (ImageView)findViewById(R.id.imageView3);
		ImageView explainer_d = (ImageView)findViewById(R.id.imageView4);

		RelativeLayout explainer1 = (RelativeLayout)findViewById(R.id.screen1);
		RelativeLayout explainer2 = (RelativeLayout)findViewById(R.id.screen2);
		RelativeLayout explainer3 = (RelativeLayout)findViewById(R.id.screen3);
		RelativeLayout explainer4 = (RelativeLayout)findViewById(R.id.screen4);

		ImageView obscuringView = (ImageView)findViewById(R.id.imageview_icon_mask);

		Drawable bg = getResources().getDrawable(R.drawable.explainer_screens_background);
		explainer1.setBackgroundDrawable(bg);
		explainer2.setBackgroundDrawable(bg);
		explainer3.setBackgroundDrawable(bg);
		explainer4.setBackgroundDrawable(bg);

		//check for the device vendor and set the images accordingly
		if(Toolbox.isBlackBerry()){
			explainer_a.setImageResource(R.drawable.explainer_screen_a_bb);
			explainer_b.setImageResource(R.drawable.explainer_screen_b_bb);
			explainer_c.setImageResource(R.drawable.explainer_screen_c_bb);
			explainer_d.setImageResource(R.drawable.explainer_screen_d_bb);

			obscuringView.setImageResource(R.drawable.explainer_screen_d_mask);   
		}
		else{
			//hide the obscuringView for the non-BB version
			obscuringView.setVisibility(View.GONE);

			Bitmap bitmapA=null;
			Bitmap bitmapB=null;
			Bitmap bitmapC=null;
			Bitmap bitmapD=null;
			
			//Load the explainer images into bitmaps and show them in the explainer views
			try
			{
				bitmapA = BitmapFactory.decodeResource(getResources(), R.drawable.explainer_screen_a);
				explainer_a.setImageBitmap(bitmapA);
	
				bitmapB = BitmapFactory.decodeResource(getResources(), R.drawable.explainer_screen_b);
				explainer_b.setImageBitmap(bitmapB);
	
				bitmapC = BitmapFactory.decodeResource(getResources(), R.drawable.explainer_screen_c);
				explainer_c.setImageBitmap(bitmapC);
	
				bitmapD = BitmapFactory.decodeResource(getResources(), R.drawable.explainer_screen_d);
				explainer_d.setImageBitmap(bitmapD);
			}
			catch(Throwable tr)
			{
				// Only C and D are recycled and their pages hidden; if A or B failed, those pages
				// stay visible with whatever they last had.
				if(bitmapC!=null)
					bitmapC.recycle();
				if(bitmapD!=null)
					bitmapD.recycle();
				// Hiding pages 3 and 4 shortens the scroll range, but a fling can still step
				// activePage up to 3.
				explainer3.setVisibility(View.GONE);
				explainer4.setVisibility(View.GONE);
				Log.w("MobileHelp", "WARNING: an error happened while loading explainer screens.");
			}
		}

		//Create an on touch listener that forces the scrollview to slide to the next/previous screen
		scrollview = (HorizontalScrollView)findViewById(R.id.explainer_main);
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				// flingDetector is assigned at the end of onCreate; touches cannot arrive earlier,
				// so it is set before first use.
				if (flingDetector.onTouchEvent(event)) {
					handled = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP 
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {

					//find the zero-based index of the visible view
					int screenIdClosestToCenter = ( (v.getScrollX() + (v.getMeasuredWidth()/2)) / v.getMeasuredWidth() );

					//scroll to the appropriate view
					activePage = screenIdClosestToCenter;
					scrollview.smoothScrollTo(screenIdClosestToCenter * v.getMeasuredWidth(), 0);

					// Consuming the up/cancel event stops the scroll view's own fling, so only the
					// snap moves the page.
					handled = true;
				}
				return handled;
			}
		});

		flingDetector = new GestureDetector(this, new MyFlingDetector());
	}

	//Nested class used to fling between screens
	class MyFlingDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffX = e2.getX() - e1.getX();
				// Both thresholds must be passed; a slow long drag or a fast tiny flick falls
				// through to the snap-on-release path.
				if(Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD){
					// Positive diffX is a rightward swipe, which moves back one page.
					if (diffX > 0) {

						int screenWidth = scrollview.getMeasuredWidth();

						//if we're at the first screen, stay there
						activePage = (activePage==0) ? 0 : activePage - 1;

						//scroll to the appropriate view
						scrollview.smoothScrollTo(activePage * screenWidth, 0);

					} else {

						int screenWidth = scrollview.getMeasuredWidth();

						//if we're at the last screen, stay there
						activePage = (activePage==screens.length-1) ? screens.length-1 : activePage + 1;

						//scroll to the appropriate view
						scrollview.smoothScrollTo(activePage * screenWidth, 0);

					}
					result = true;
				}
			} catch (Exception e) {
				// Guards against errors such as a null e1, which GestureDetector can pass when the
				// down event was not seen.
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return result;
		}
	}
}
