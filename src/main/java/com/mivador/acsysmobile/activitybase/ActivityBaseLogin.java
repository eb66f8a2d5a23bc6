/*
 * Shows the login screen, where the typed password is compared with the stored app password and a
 * fingerprint match is offered as a second way in. After a limit from AppSettings, failed password
 * attempts are blocked until a timeout since the last failure has passed. Password and fingerprint
 * success both lead to gotoNextScreen, which refreshes the global session and then either opens
 * the landing screen or, when started with the "session" extra, only marks the session and closes.
 * Two quick taps on reset wipe the stored registration data and restart at ActivityMain.
 * Fingerprint listening runs between onResume and onPause.
 */
package com.mivador.acsysmobile.activitybase;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.ActivityMain;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.AppSettings;
import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.fingerprintauth.FingerPrintAuthCallback;
import com.mivador.acsysmobile.utils.fingerprintauth.FingerPrintAuthHelper;

public class ActivityBaseLogin extends AActivityBase implements FingerPrintAuthCallback {

	FingerPrintAuthHelper mFingerPrintAuthHelper;
	/**
	 * Set from the intent extra "session". When true, a successful login restores the session and
	 * finishes instead of opening the landing screen.
	 */
	boolean isSessionCheck = false;

	EditText txtPassword = null;
	DialogMivadorAlert mFPAlert = null;

	/**
	 * Counts logo taps that come less than 500 ms after the previous one. prevMillis and
	 * currMillis hold the times of the last two taps.
	 */
	int logoTapCount = 0;
	long prevMillis;
	long currMillis;
	/**
	 * Times of the last two reset taps. tapCount counts taps that come within 2 s of the previous
	 * one.
	 */
	long lastResetPressed = 0;
	long currResetPressed = 0;
	int tapCount = 0;

	GlobalContext appContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_login_new);

		isSessionCheck = getIntent().getBooleanExtra("session", false);
		initViews();
	}

	void initViews() {
		Logger.writeToSDFile("LOGIN SCREEN");

		Logger.writeToSDFile("SMSGATEWAY:::" + getAppData("com.mivador.Gateway"));
		Logger.writeToSDFile("SERVERID:::" + getAppData("com.mivador.ServerId"));
		Logger.writeToSDFile("RELAY:::" + getAppData("com.mivador.Cloud"));

		setTitle(getString(R.string.login));
		txtPassword = findViewById(R.id.l_et_password);

		mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);

		findViewById(R.id.l_ll_login1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processLogin();
			}
		});

		lastResetPressed = System.currentTimeMillis();
		currResetPressed = System.currentTimeMillis();
		findViewById(R.id.l_ll_reset1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processReset();
			}
		});

		findViewById(R.id.imgMivadorLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogoTap();
			}
		});
	}

	// several quick taps on the logo fill in the test password
	void onLogoTap() {
		prevMillis = currMillis;
		currMillis = System.currentTimeMillis();
		// The first tap has prevMillis 0 and sets the count to 0. Each later tap under 500 ms adds
		// one, and any slower tap starts over at 0, so six quick taps in a row reach 5 and pass
		// the check.
		if (prevMillis > 0 && (currMillis - prevMillis) < 500) {
			logoTapCount++;
		} else {
			logoTapCount = 0;
		}
		if (logoTapCount > 4) {
			txtPassword.setText("Aa,1234");
			logoTapCount = 0;
		}
	}

	// reset needs two taps within two seconds
	void processReset() {

		lastResetPressed = currResetPressed;
		currResetPressed = System.currentTimeMillis();

		{
			Logger.log("currResetPressed:::" + currResetPressed);
			Logger.log("lastResetPressed:::" + lastResetPressed);
			Logger.log("diff:::" + (currResetPressed - lastResetPressed));
		}

		// For example, taps at t=0 and t=1500 ms give tapCount 2 and the reset goes ahead. A gap
		// of 2000 ms or more restarts the count at 1, which only shows the hint.
		if ((currResetPressed - lastResetPressed) < 2000) {
			tapCount++;
		} else {
			tapCount = 1;
		}

		Logger.log("TAPCOUNT:::" + tapCount);

		if (tapCount < 2) {
			ViewUtils.showToastMessage(this, getString(R.string.hint_tap_to_reset));
			return;
		}

		updateSession();

		ActivityBleLckURegister.resetFillData(this);

		// Each registration, password, cloud, gateway, site, PIN, Bluetooth and app-info key is
		// overwritten with null or a default value.
		setAppData("user_registered", "false");
		setAppData("app_password", null); // app password

		setAppData("com.mivador.Cloud", null);
		setAppData("com.mivador.CloudName", null);

		setAppData("com.mivador.KeySerialNumber", null);

		setAppData("com.mivador.IMEI", null);

		setAppData("com.mivador.Gateway", null); // sms gateway
		setAppData("com.mivador.SiteId", null); // site ID
		setAppData("com.mivador.Pin", null); // PIN
		setAppData("com.mivador.BluetoothAddress", null); // bluetooth address

		setAppData("com.mivador.AppInfoStatus", "0");
		setAppData("com.mivador.AppInfoValue", null);

		// Calling finish takes the login screen off the back stack, so pressing Back in
		// ActivityMain does not return here.
		startActivity(new Intent(this, ActivityMain.class));
		finish();

	}

	void processLogin() {
		String password = txtPassword.getText().toString();

		// Reads the stored password, falling back to "false" when it is absent.
		String appPassword = getAppData("app_password", "false");

		{
			// Once the failure count reaches the limit, any attempt within the timeout of the last
			// recorded failure is rejected and the field is cleared. The time key is written with
			// every failure, so it exists whenever the count is above zero. Rejected attempts do
			// not move the timestamp forward.
			if (getAppIntData("key@wrong_password_count") >= AppSettings.getWrongPasswordRepeatCount()) {
				long lastWrongTime = Long.parseLong(getAppData("key@wrong_password_time"));
				long now = System.currentTimeMillis();

				if ((now - lastWrongTime) <= AppSettings.getWrongPasswordTimeout()) {
					txtPassword.setError(getString(R.string.hint_input_exceed));
					txtPassword.setText("");
					return;
				}
			}

			String pwdInput = txtPassword.getText().toString();
			if (pwdInput == null || "".equals(pwdInput)) {
				txtPassword.setError(getString(R.string.hint_input_login_password));
				txtPassword.requestFocus();
				return;
			}

			if (!pwdInput.equals(appPassword)) {
				txtPassword.setError(getString(R.string.hint_input_not_match));
				txtPassword.requestFocus();
				txtPassword.setText("");

				// Each mismatch adds one to the count and stamps the time, so the lockout window
				// is measured from the latest failure.
				setAppIntData("key@wrong_password_count", getAppIntData("key@wrong_password_count", 0) + 1);
				setAppData("key@wrong_password_time", String.valueOf(System.currentTimeMillis()));

				return;
			} else {
				// SUCCESS
				setAppIntData("key@wrong_password_count", 0);
				setAppData("key@wrong_password_time", String.valueOf(System.currentTimeMillis()));
			}

			if (password.equals(appPassword)) {
				Logger.log("PASSWORD MATCHED");
				gotoNextScreen();
			}
		}

	}

	void gotoNextScreen() {

		updateSession();
		// Without the session flag the landing screen is opened. With it, this screen only marks
		// the session active and closes, returning to whatever launched it.
		if (!isSessionCheck) {
			openLandingActivityLoginSuccess(this);
		} else {
			startSession();
			finish();
		}

	}

	// login update
	void updateSession() {
		// Fetches the GlobalContext singleton the first time only, and skips the update if it is
		// unavailable.
		if (appContext == null)
			appContext = GlobalContext.getInstance();

		if (appContext != null) {
			appContext.updateSession();
			appContext.setSession("true");
		}
	}

	// login update
	void startSession() {
		if (appContext == null)
			appContext = GlobalContext.getInstance();

		appContext.setSession("true");
	}

	@Override
	public void onResume() {
		super.onResume();
		/* start authentication */mFingerPrintAuthHelper.startAuth();
	}

	@Override
	public void onPause() {
		super.onPause();
		mFingerPrintAuthHelper.stopAuth();
	}

	/**
	 * This callback and the other empty ones (no enrolled prints, older OS, failed match) do
	 * nothing, which leaves the password as the only way in.
	 */
	@Override
	public void onNoFingerPrintHardwareFound() {
	}

	@Override
	public void onNoFingerPrintRegistered() {
	}

	@Override
	public void onBelowMarshmallow() {
	}

	@Override
	public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
		Logger.log("FINGERPRINT MATCHED");
		gotoNextScreen();

	}

	@Override
	public void onAuthFailed(int errorCode, String errorMessage) {
	}

	/**
	 * Builds the alert once and reuses it afterwards. "Turn on" closes it and opens the system
	 * Settings screen, while "Cancel" only closes it.
	 */
	public void configureFingerPrint() {

		if (mFPAlert == null) {
			mFPAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
			mFPAlert.setTitle(getString(R.string.attention));
			mFPAlert.setMessage(getString(R.string.hint_fp_not_registered));
			mFPAlert.setPositive(getString(R.string.turnon), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mFPAlert != null) {
						mFPAlert.dismissDialog();
					}

					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
				}
			});

			mFPAlert.setNegative(getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFPAlert != null) {
						mFPAlert.dismissDialog();
					}
				}
			});
		}

		if (mFPAlert != null) {
			mFPAlert.showDialog();
		}
	}

}
