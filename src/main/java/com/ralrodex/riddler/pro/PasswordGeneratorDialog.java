/*
 * Shows a dialog that builds random passwords for a ShowEditItem screen. The user picks character
 * classes with check boxes and a length from a spinner. Refresh fills the text field through
 * generatePassword, and OK hands a non-empty field back through owner.setPassword. Both buttons
 * dismiss, and back presses and touches outside the dialog are ignored.
 */
package com.ralrodex.riddler.pro;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class PasswordGeneratorDialog extends Dialog {
    ImageView okButton;
    ImageView cancelButton;
    ImageView refreshButton;

    EditText passwordField;

    CheckBox lowerCheckBox;
    CheckBox upperCheckBox;
    CheckBox digitsCheckBox;
    CheckBox symbolsCheckBox;

    Spinner lengthSpinner;

    /**
     * Receives the chosen password and supplies the assets and context for the font and the
     * spinner adapter.
     */
    ShowEditItem owner;


    /**
     * These are the bounds of the length spinner. The refresh handler relies on the entries
     * starting at minLength and rising by one.
     */
    int minLength = 8;
    int maxLength = 16;

    String lowerChars = "abcdefghijklmnopqrstuvwxyz";
    String upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String digitChars = "0123456789";
    /**
     * The 25 symbols give a pool of 26 + 26 + 10 + 25 = 87 characters when all four classes are
     * chosen.
     */
    String symbolChars = "!@#$%^&*()-_+=:{}[];.,<>?";

    public PasswordGeneratorDialog(ShowEditItem owner){
        super(owner);

        this.owner = owner;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }
    /**
     * Returns an empty string when no class is chosen or when size is zero or negative. Each
     * position is drawn independently from the joined pool, so a chosen class need not appear in
     * the result.
     */
    String generatePassword(boolean useLowerChars, boolean useUpperChars, boolean useDigits, boolean useSymbols, int size){
        String retval = "";

        if(useLowerChars == false && useUpperChars == false && useDigits == false && useSymbols == false)
            return retval;

        if(size <= 0)
            return retval;

        // The pool is built in the order lower, upper, digits, symbols; choosing lower and digits
        // gives a pool of 36 characters.
        String chars = "";

        if(useLowerChars)
            chars = chars + lowerChars;
        if(useUpperChars)
            chars = chars + upperChars;
        if(useDigits)
            chars = chars + digitChars;
        if(useSymbols)
            chars = chars + symbolChars;

        for(int i=0; i < size; i++){
            // The pool length is passed as the bound, so the drawn index must fall within the
            // range charAt accepts.
            retval = retval + chars.charAt(RiddlerHelper.randomInt(chars.length()));
        }

        return retval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogpasswordgenerator);


        Typeface tf = Typeface.createFromAsset(owner.getAssets(), "fonts/cd.ttf");

        TextView tvDialogTitle = (TextView) findViewById(R.id.title);
        tvDialogTitle.setTypeface(tf);

        TextView tvTextItem = (TextView) findViewById(R.id.tv1);
        tvTextItem.setTypeface(tf);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(tf);

        lowerCheckBox = (CheckBox) findViewById(R.id.lowerletters);
        lowerCheckBox.setTypeface(tf);

        upperCheckBox = (CheckBox) findViewById(R.id.upperletters);
        upperCheckBox.setTypeface(tf);

        digitsCheckBox = (CheckBox) findViewById(R.id.digits);
        digitsCheckBox.setTypeface(tf);

        symbolsCheckBox = (CheckBox) findViewById(R.id.symbols);
        symbolsCheckBox.setTypeface(tf);


        // Setup the list of password lengths
        lengthSpinner = (Spinner) findViewById(R.id.passwordlength);

        ArrayList<String> passwordLength = new ArrayList<String>();

        // Produces nine entries, so position 0 is "8 Chars" and position 8 is "16 Chars".
        for(int i = minLength; i <= maxLength; i++)
        {
            passwordLength.add(i + " Chars");
        }

        TextListAdapter passwordLengthAdapter = new TextListAdapter(owner, R.layout.textlist, passwordLength, false);
        lengthSpinner.setAdapter(passwordLengthAdapter);

        refreshButton = (ImageView) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Converts the spinner position back to a length: position 4 gives 12 characters.
                int passLength = lengthSpinner.getSelectedItemPosition() + minLength;
                String password = generatePassword(lowerCheckBox.isChecked(), upperCheckBox.isChecked(), digitsCheckBox.isChecked(), symbolsCheckBox.isChecked(), passLength);
                passwordField.setText(password);
            }
        });

        okButton = (ImageView) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // An empty field, such as before Refresh is pressed or when no class is checked,
                // leaves the owner's password unchanged.
                if(!passwordField.getText().toString().equals("")){
                    owner.setPassword(passwordField.getText().toString());
                }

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
            // Stretches the dialog to full width once its content is set.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
