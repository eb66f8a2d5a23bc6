/*
 * Shows the text from the key@msg extra over a transparent background and closes when the back
 * button is tapped.
 */
package com.mivador.acsysmobile.blelck;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.ViewUtils;

public class ActivityBleLckMessage extends AActivityBase {
	
	String resultText1;
	boolean exitOnDismiss = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMessageView();
	}
	
	void initMessageView() {
		
		try {
			setContentView(R.layout.layout_blelck_msg);
			findViewById(android.R.id.content).setBackgroundColor(Color.TRANSPARENT);
			
			resultText1 = null;
			exitOnDismiss = false;
			
			// A missing extra leaves the message null, and then the layout's own text stays as it
			// is.
			try {
				resultText1 = getIntent().getStringExtra("key@msg");
				exitOnDismiss = getIntent().getBooleanExtra("key@exit", false);
			} catch (Exception e) {
			}
			
			if (resultText1 != null && findViewById(R.id.txtMessage) != null) {
				((TextView) findViewById(R.id.txtMessage)).setText(resultText1);
			}
	
			findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			// If building the screen throws, the message falls back to a long toast and the
			// activity closes, copying key@exit into the inherited finishOnResume flag; on the
			// normal path key@exit has no effect.
			ViewUtils.showLongToastMessage(this, resultText1);
			finish();
			finishOnResume = exitOnDismiss;
		}

	}
}
