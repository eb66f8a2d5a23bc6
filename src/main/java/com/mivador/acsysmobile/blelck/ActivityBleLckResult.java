/*
 * Shows the outcome of app registration. Only the two registration codes in the MSG_TITLE extra
 * lead to showRegisterResult; any other code, including the RESULT_INVALID default, sets no
 * layout. Success or failure is then decided by the stored user_registered flag, which
 * ActivityBleLckSetPassword writes as true, and not by which of the two codes arrived.
 */
package com.mivador.acsysmobile.blelck;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;

public class ActivityBleLckResult extends AActivityBase {
	
	String resultText1;
	String resultText2;
	int resultImage;
	int result;
	
	/**
	 * Intent extra keys; MSG_TITLE carries the integer result code rather than a title.
	 */
	public static final String MSG_TITLE = "key@blelck@message@title";
	public static final String MSG_TITLE_TEXT_1 = "key@blelck@message1";
	public static final String MSG_TITLE_TEXT_2 = "key@blelck@message2";
	public static final String MSG_IMAGE = "key@blelck@message@img";
	
	public static int RESULT_INVALID = -1;
	public static int RESULT_MESSAGE = 200;
	public static int RESULT_REGISTRATION_SUCCESS = 100;
	public static int RESULT_REGISTRATION_FAILED = -100;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadResult();
	}
	
	void loadResult() {
		
		resultText1 = null;
		resultText2 = null;
		resultImage = -1;
		
		result = getIntent().getIntExtra(MSG_TITLE, RESULT_INVALID);
		
		if (result == RESULT_REGISTRATION_SUCCESS || result == RESULT_REGISTRATION_FAILED) {
			showRegisterResult();
		} 
	}
	
	/**
	 * Texts and image come from the fields set just before this call. A null text hides its view,
	 * and when resultImage is -1 the layout's image is left in place.
	 */
	public void loadText() {
		if (resultText1 != null && findViewById(R.id.txtMessage) != null) {
			((TextView) findViewById(R.id.txtMessage)).setText(resultText1);
		} else {
			findViewById(R.id.txtMessage).setVisibility(View.INVISIBLE);
		}
		
		if (resultText2 != null && findViewById(R.id.txtSubMessage) != null) {
			((TextView) findViewById(R.id.txtSubMessage)).setText(resultText2);
		} else {
			findViewById(R.id.txtSubMessage).setVisibility(View.INVISIBLE);
		}
		
		if (resultImage != -1 && findViewById(R.id.imgMessage) != null) {
			((ImageView) findViewById(R.id.imgMessage)).setImageResource(resultImage);
		}
	}
	
	public void showRegisterResult() {
		
		// Anything other than the exact string true, including a missing entry, takes the failure
		// branch.
		String registered = getAppData("user_registered", "false");
		setContentView(R.layout.layout_register_msg_blelck);
		
		if (registered.equals("true")) {
			
			setTitle(getString(R.string.register));
			resultText1 = getString(R.string.title_regist_successfully);
			resultText2 = getString(R.string.hint_regist_successfully);
			resultImage = R.drawable.ic_register_success;
			
			loadText();
			
			findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setAppData("key@session", "true");
					openLandingActivityLoginSuccess(ActivityBleLckResult.this);
				}
			});
		}
		else  {
			setTitle(getString(R.string.register));
			resultText1 = getString(R.string.app_register_failed);
			// The failure detail is whatever the caller sent under MSG_TITLE_TEXT_1 and is shown
			// in red; if nothing was sent, the sub-message is hidden.
			resultText2 = getIntent().getStringExtra(MSG_TITLE_TEXT_1);
			resultImage = R.drawable.ic_register_failed;
			
			loadText();
			
			((TextView) findViewById(R.id.txtSubMessage)).setTextColor(Color.RED);
			
			findViewById(R.id.btNext).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeActivity();
				}
			});
		}
	}
}
