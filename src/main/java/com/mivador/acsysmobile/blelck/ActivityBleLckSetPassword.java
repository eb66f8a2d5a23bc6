/*
 * Lets the user choose the app password during registration. When inputValid passes, the next
 * button stores user_registered as true and the trimmed password as app_password, opens
 * ActivityBleLckResult with the success code and closes this screen. A collapsible panel lists the
 * password rules from a string array and fades them in one after another. The back key does
 * nothing here.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.AppSettings;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.ValidationUtils;

public class ActivityBleLckSetPassword extends AActivityBase
		implements
			View.OnClickListener {

	private View nextBtn;
	private boolean isClick = false;
	RelativeLayout passwordPolicy;
	ImageView imgPasswordPolicy;

	/**
	 * Counts resumes so that initView binds the fields and button only on the first one.
	 */
	int resumeCount = 0;
	String password = null;
	String repassword = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_password_new);
		
		setTitle(getString(R.string.register));
		
		passwordPolicy = findViewById(R.id.passwordPolicy);

		imgPasswordPolicy = findViewById(R.id.password_policy);
		imgPasswordPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPasswordPolicy();
			}
		});

		passwordPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPasswordPolicy();
			}
		});

		passwordPolicy.setVisibility(View.GONE);
	}

	/**
	 * Toggles the rules panel and rebuilds its rows each time it opens.
	 */
	void showPasswordPolicy() {
		if (passwordPolicy.getVisibility() == View.VISIBLE) {
			passwordPolicy.setVisibility(View.GONE);
		} else {
			loadPasswordRules();
			passwordPolicy.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadPasswordRules() {
		LinearLayout passwordRules  = null;
		if (findViewById(R.id.layoutPasswordRules) != null) {
			passwordRules = findViewById(R.id.layoutPasswordRules);
		}

		if (passwordRules != null) {
			// Old rows are removed first so that reopening the panel does not duplicate the list.
			passwordRules.removeAllViews();
			String[] rules = getResources().getStringArray(R.array.app_password_rules);
			
			for (int i = 0; i < rules.length; i++) {
				
				View view = View.inflate(ActivityBleLckSetPassword.this, R.layout.view_password_hint_new,null);
				TextView message = view.findViewById(R.id.txtHelpText); 
				
				message.setText("\u25BA" + " "+ rules[i]);
				passwordRules.addView(view);
					
				// Each row fades in over 350 ms after a delay of (i+1)*350 ms. With three rules,
				// the last one starts at 1050 ms and is fully shown at 1400 ms; fill-after keeps
				// each row visible once it has faded in.
				Animation ani = new AlphaAnimation(0,1);
				ani.setDuration(350);
				ani.setStartOffset((i+1) * 350);
				ani.setFillAfter(true);
				
				view.startAnimation(ani);
				
			}
		}
	}

	private EditText passwordEt;
	private EditText passwordAgainEt;

	@Override
	public void onResume() {
		super.onResume();
		
		if (resumeCount == 0) {
			initView();
		}

		resumeCount++;

	}

	private void initView() {
		passwordEt = findViewById(R.id.sp_et_password);
		passwordAgainEt = findViewById(R.id.sp_et_password_again);
		nextBtn = findViewById(R.id.sp_tv_next);

		nextBtn.setVisibility(View.VISIBLE);
		nextBtn.setOnClickListener(this);

		// In the BLE lock app type, the button caption reads register instead of the layout
		// default.
		if(currentAppType == MIVADOR_MOBILE_BLELCK) {
			TextView nextText = nextBtn.findViewById(R.id.l_tv_login);
			nextText.setText(R.string.register);
		}
		
		setTitle(getString(R.string.register));
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.sp_tv_next) {
			if (!inputValid()) {
				return;
			}

			if (password == null) {
				return;
			}

			setAppData("user_registered", "true");
			setAppData("app_password", password);
			
			Intent intent = new Intent(this, ActivityBleLckResult.class);
			intent.putExtra(ActivityBleLckResult.MSG_TITLE, ActivityBleLckResult.RESULT_REGISTRATION_SUCCESS);
			startActivity(intent);
			
			finish();
		}

	}

	/**
	 * Checks in order: a non-empty password, a non-empty repeat, the rule check when
	 * AppSettings.isValidPassword is on, then that both trimmed entries are equal. Spaces at
	 * either end are ignored, so " abc " and "abc" match. A rule or match failure clears both
	 * fields, and a rule failure also toggles the rules panel, which closes it if it is already
	 * open.
	 */
	private boolean inputValid() {
		password = passwordEt.getText().toString();
		repassword = passwordAgainEt.getText().toString();

		password = password.trim();
		repassword = repassword.trim();

		if (password == null || "".equals(password)) {
			passwordEt.setError(getString(R.string.hint_input_app_password));
			passwordEt.requestFocus();
			return false;
		}

		if (repassword == null || "".equals(repassword)) {
			passwordAgainEt.setError(getString(R.string.hint_input_app_password_again));
			passwordAgainEt.requestFocus();
			return false;
		}
		
		if (AppSettings.isValidPassword() == true && ValidationUtils.isPasswordMeetRule(password) == false) {
			passwordEt.setError(getString(R.string.password_format_hint));
			passwordEt.requestFocus();
			passwordEt.setText("");
			passwordAgainEt.setText("");
			
			showPasswordPolicy();
			return false;
		}

		if(password.equals(repassword) == false) {
			passwordEt.setError(getString(R.string.hint_password_different));
			passwordEt.requestFocus();
			passwordEt.setText("");
			passwordAgainEt.setText("");
			
			return false;
		}
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
