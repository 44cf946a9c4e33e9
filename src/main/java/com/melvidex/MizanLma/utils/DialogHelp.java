/*
 * Shows a help dialog with no title, a transparent window background and no cancel on Back. An
 * optional "do not show" checkbox is hidden when not requested. When the checkbox is shown,
 * pressing OK saves its state in preferences under DO_NOT_SHOW_TAG and then dismisses.
 */
package com.melvidex.MizanLma.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.melvidex.MizanLma.R;
import com.rennenia.applib.logic.Settings;

public class DialogHelp extends Dialog {

	/**	Tag for SharedPrefs.	*/
	public static final String DO_NOT_SHOW_TAG = "NOT_SHOW_AGAIN";
	boolean showCheckbox = false;
	
	public DialogHelp(Context context, boolean showCheckbox) {
		super(context);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(R.layout.dialog_help);
        this.showCheckbox = showCheckbox;
        if(!showCheckbox){
        	findViewById(R.id.not_show_check).setVisibility(View.GONE);
        }
            
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// Writes the preference only when the checkbox was shown, so a dialog opened
            	// without it never overwrites a stored choice.
            	if(DialogHelp.this.showCheckbox){
            		//save SharedPrefs
            		Settings.getPrefs(getContext()).edit().putBoolean(DO_NOT_SHOW_TAG, 
            				((CheckBox)findViewById(R.id.not_show_check)).isChecked()
            				).commit();
            	}
            	dismiss();
            }
        });

	}

}
