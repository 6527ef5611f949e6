/*
 * Shows a five-star rating dialog that can be closed only through its OK or cancel buttons.
 * Touching a star records the rating and redraws all stars. OK marks the user as rated, saves
 * stats, shows a thank-you toast and, for four or five stars, opens the app's market page. Both
 * buttons dismiss the dialog and then run the optional onDone callback.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RateDialog extends Dialog {

	Activity activity;
	ImageView okButton;
	ImageView cancelButton;
	ImageView [] starViews = new ImageView[5];
	/**
	 * -1 means no star has been touched yet; pressing OK at -1 still marks rated but opens no
	 * market page.
	 */
	int rating = -1;
	Runnable onDone = null;
	
	public RateDialog(Activity activity,Runnable onDone) {
		super(activity);
		this.activity = activity;
		this.onDone = onDone;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);

	}
	
	/**
	 * Needs onCreate to have filled starViews first. Star i+1 is filled when i+1 <= n, so n=3
	 * fills the first three stars and empties the last two.
	 */
	public void setRating(int n){
		rating = n;
		for (int i=0;i<starViews.length;i++){
			if (i+1<=n)
			starViews[i].setImageResource(R.drawable.starf);
			else
			starViews[i].setImageResource(R.drawable.stare);
		
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialograte);

		Typeface  font = Typeface.createFromAsset(activity.getAssets(),
        "fonts/cd.ttf");

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(font);

		TextView message= (TextView) findViewById(R.id.message);
		message.setTypeface(font);
		
		okButton = (ImageView)findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				// Recorded before the rating check, so any tap on OK counts as rated, even with
				// fewer than four stars.
				RiddlerHelper.stats.setRated(true);
				RiddlerHelper.saveStats(activity);
				RiddlerHelper.showToast(activity, activity.getString(R.string.thankyou),Toast.LENGTH_LONG);
				if (rating>=4){
						//Open app page in market 
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(RiddlerHelper.getMarketUrl(activity)));
						activity.startActivity(i);
				}
				
				// Dismissed before onDone, so the callback runs once the dialog is closing.
				dismiss();
				if (onDone!=null){
					onDone.run();
				}

				
			}
		});
		
		cancelButton = (ImageView)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel saves nothing, and the rated flag stays as it was.
				dismiss();
				if (onDone!=null){
					onDone.run();
				}
			}
		});

		starViews[0] = (ImageView) findViewById(R.id.star1);
		// Returning false leaves the touch unconsumed; every touch event, including moves,
		// reapplies the same rating.
		starViews[0].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				setRating(1);
				
				return false;
			}
		});

		starViews[1] = (ImageView) findViewById(R.id.star2);
		starViews[1].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				setRating(2);
				
				return false;
			}
		});

		starViews[2] = (ImageView) findViewById(R.id.star3);
		starViews[2].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				setRating(3);
				
				return false;
			}
		});

		starViews[3] = (ImageView) findViewById(R.id.star4);
		starViews[3].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				setRating(4);
				
				return false;
			}
		});

		starViews[4] = (ImageView) findViewById(R.id.star5);
		starViews[4].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				setRating(5);
				
				return false;
			}
		});

		
		try{
			// Widens the dialog to the full screen width; a failure is only logged, so the dialog
			// still opens.
			this.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
