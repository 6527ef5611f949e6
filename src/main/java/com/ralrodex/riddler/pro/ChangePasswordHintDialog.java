/*
 * Shows a modal dialog where the user edits the password hint. On creation it decrypts the stored
 * hint from RiddlerHelper.config into the text field. OK passes the field text to
 * RiddlerHelper.updatePasswordHint and toasts the outcome, while Cancel just closes the dialog.
 * Both buttons always dismiss, and they are the only way out, because back presses and touches
 * outside the dialog are disabled.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePasswordHintDialog extends Dialog 
{
	/**
	 * Supplies the assets for the font and the context for saving and for toasts.
	 */
	Activity activity;
	
	EditText hintField;
	
	ImageView okButton;
	ImageView cancelButton;
	
	public ChangePasswordHintDialog(Activity activity)
	{
		super(activity);
		
		this.activity = activity;
		// A transparent window background lets the layout draw its own shape and edges.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must run before setContentView, because requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogchangepasswordhint);
		
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/cd.ttf");
		
		TextView tvDialogTitle = (TextView) findViewById(R.id.title);
		tvDialogTitle.setTypeface(tf);
		
		TextView tvTextItem = (TextView) findViewById(R.id.tv1);
		tvTextItem.setTypeface(tf);
		
		tvTextItem = (TextView) findViewById(R.id.tv2);
		tvTextItem.setTypeface(tf);
		
		hintField = (EditText) findViewById(R.id.pwdhint);
		
		hintField.setTypeface(tf);
		
		try 
		{
			// The key passed is RiddlerHelper.LOG_TAG, so whatever stores the hint must encrypt it
			// with that same key. Any decryption failure is caught below and leaves the field
			// empty rather than closing the dialog.
			String hint = Crypto.decrypt(RiddlerHelper.LOG_TAG, RiddlerHelper.config.getPwdHint());
	
			if(hint != null && !hint.equals(""))
				hintField.setText(hint);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		okButton = (ImageView) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				try
				{
					RiddlerHelper.updatePasswordHint(activity, hintField.getText().toString() );
					RiddlerHelper.showToast(activity, activity.getString(R.string.datasaved), Toast.LENGTH_LONG);	
				}
				catch(Exception ex)
				{
					RiddlerHelper.showToast(activity, activity.getString(R.string.errorwriting), Toast.LENGTH_LONG);
					ex.printStackTrace();
				}
				
				// Runs after both the success path and the error path, so the dialog closes even
				// when saving failed.
				dismiss();
			}
		});
		
		cancelButton = (ImageView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				dismiss();				
			}
		});
		
  		try
		{  			
  			// Stretches the dialog to full width; this is done after setContentView so the window
  			// already holds its content.
  			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  			
  		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}

}
