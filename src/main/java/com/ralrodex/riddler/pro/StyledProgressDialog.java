/*
 * Shows a full-screen translucent progress dialog with a custom layout whose title and message
 * views use the app font. Its progress bar starts indeterminate, and setProgress writes straight
 * to that bar.
 */
package com.ralrodex.riddler.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StyledProgressDialog extends ProgressDialog 
{
	TextView messageView;

	TextView miniMessageView;
	
	ProgressBar progressBar;


	Context context;

	public StyledProgressDialog(Context context) 
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);		

		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialogprogressdialog);

		Typeface tf = RiddlerHelper.loadTypeface(context, "fonts/cd.ttf");

		TextView tvDialogTitle = (TextView) findViewById(R.id.dialogtitle);
		tvDialogTitle.setTypeface(tf);

		progressBar = (ProgressBar) findViewById(R.id.progressbarpercentage);

		messageView = (TextView) findViewById(R.id.progressmessage);
		messageView.setTypeface(tf);

		miniMessageView = (TextView) findViewById(R.id.progressminimessage);
		miniMessageView.setTypeface(tf);

		// In indeterminate mode the bar ignores the progress value until indeterminate is switched
		// off.
		progressBar.setIndeterminate(true);
		progressBar.setProgress(100);
	}

	@Override
	public void setProgress(int progress)
	{
		// progressBar is only bound in onCreate, so calling this before the dialog is created
		// finds it null and throws.
		progressBar.setProgress(progress);
	}
}
