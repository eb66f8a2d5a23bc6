/*
 * Registers, unregisters or blacklists a key on one screen, with the mode taken from the "action"
 * intent extra. When the main button is tapped, onClick runs inputValid and then the matching
 * operation. Operations that call the server build a WebServiceUtilsBleLck whose Handler passes
 * the response string to an onResponse method; that method dismisses the processing dialog and
 * then either clears the stored key data or shows a message overlay. The stored key data (serial,
 * PIN, Bluetooth address, key type and the registered flag) lives in app data shared with the
 * scanner screen and other screens.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blekey.ActivityBleKeyScanNew;
import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckURegisterKey extends AActivityBase implements
		View.OnClickListener {

	private Context mContext;
	/**
	 * Mode codes read from the "action" extra; REQUEST_AKBLE reuses the value 100 but only as a
	 * startActivityForResult request code, so the two never meet.
	 */
	public static final int REGISTER_KEY = 100;
	public static final int UNREGISTER_KEY = 200;
	public static final int BLACKLIST_KEY = 300;

	int currentActivityAction = 0;

	private EditText etKeySerial, etPin;
	private TextView tvAddress;
	/**
	 * Filled by inputValid; keyAddress is only read in REGISTER_KEY mode and can be empty when the
	 * stored key type is not "BK".
	 */
	private String keySerial, keyAddress, pinCode, errorMsg;
	private View nextBtn;

	private View backLayout;

	public static final int REQUEST_AKBLE = 100;

	View btnLockState = null;

	/**
	 * Holds the request currently in flight; every operation replaces it, and the response
	 * handlers read its parsed JSON, so only one request should be pending at a time.
	 */
	WebServiceUtilsBleLck webServiceUtilsBleLck = null;

	boolean exitActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_registerblekey);
		mContext = this;
		Intent in = getIntent();
		// A missing extra falls back to REGISTER_KEY.
		currentActivityAction = in.getIntExtra("action", REGISTER_KEY);
		initView();
	}

	private void initView() {
		setTitle(getString(R.string.register));

		etKeySerial = findViewById(R.id.etkeyserial);
		etPin = findViewById(R.id.etpincode);
		tvAddress = findViewById(R.id.etkeyaddress);
		nextBtn = findViewById(R.id.rm_tv_register);
		nextBtn.setOnClickListener(this);

		TextView tvLogin = findViewById(R.id.l_tv_login);
		// A stored flag of 1 means a key is already registered, so its serial and address are
		// prefilled and locked; the default -1 leaves both fields editable.
		int keyRegistered = getAppIntData(
				"com.mivador.KeySerialNumber.Registered", -1);
		if (keyRegistered == 1) {
			tvLogin.setText(R.string.unregister_key);
			String keyValue = getAppData("com.mivador.KeySerialNumber", "");
			etKeySerial.setText(keyValue);
			keyValue = getAppData("com.mivador.BluetoothAddress");
			tvAddress.setText(keyValue);
			etKeySerial.setEnabled(false);
			tvAddress.setEnabled(false);
		} else {
			tvLogin.setText(R.string.register_key);
		}

		// Blacklist mode overrides whichever label the registered check chose.
		if (currentActivityAction == BLACKLIST_KEY) {
			tvLogin.setText(R.string.blacklist_key);
		}

		// The Bluetooth address is only needed when registering
		if(currentActivityAction == REGISTER_KEY){
			findViewById(R.id.layoutBLEAddress).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.layoutBLEAddress).setVisibility(View.GONE);
		}


		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		tvAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				openAKBLEScanner();
			}
		});

		findViewById(R.id.rm_tv_register).setOnClickListener(this);
	}

	/**
	 * Any exception from launching the scanner is shown as a toast instead of crashing the screen.
	 */
	public void openAKBLEScanner(){
		try {
			Intent in = new Intent();
			in.setClass(this, ActivityBleKeyScanNew.class);
            startActivityForResult(in, REQUEST_AKBLE);
		} catch (Exception e) {
			ViewUtils.showToastMessage(this, e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode and data are ignored. The scanned address is read back from the stored
		// "com.mivador.BluetoothAddress" value, and an empty value leaves the field as it was.
		if(requestCode == REQUEST_AKBLE){
			// Bluetooth Address
			String keyValue = getAppData("com.mivador.BluetoothAddress");
			if (!TextUtils.isEmpty(keyValue)) {
				tvAddress.setText(keyValue);
			}
		}
	}

	/**
	 * The hint's confirm listener runs the lock-state connection only after the user acknowledges
	 * the Bluetooth prompt.
	 */
	void onLockStateClicked() {
		showTurnOnBLEHint(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initBLECommunicationForLockState();
			}
		});
	}

	void initBLECommunicationForLockState() {
		// Stores 400 under "key@activity@lock" before starting ActivityBleLckConnect, so that
		// screen can read the value from app data.
		setAppIntData("key@activity@lock", 400);
		startActivity(new Intent(this, ActivityBleLckConnect.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rm_tv_register:
			// Only REGISTER_KEY checks hardware before validating; in UNREGISTER_KEY mode the
			// MIVADOR_MOBILE_BLELCK app type clears the key locally without any server call.
			if (currentActivityAction == REGISTER_KEY) {
				if (!hasHardwareRequirement(this, false)) {
					return;
                }



				if (inputValid() == 1) {
					registerKey();
				}
			} else if (currentActivityAction == UNREGISTER_KEY) {
				if (inputValid() == 1) {
					if (currentAppType == MIVADOR_MOBILE_BLELCK) {
						clearKey();
					} else {
						unregisterKey();
					}
				}
			} else if (currentActivityAction == BLACKLIST_KEY) {
				if (inputValid() == 1) {
					blockKey();
				}
			}
			break;
		// Tapping the back area only hides the soft keyboard; it does not leave the screen.
		case R.id.back_layout:
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Reached only from the unregister and blacklist paths, so those two cases are the only ones
	 * that pick a message. If no serial is stored, the "no user key" message is shown instead. In
	 * every case the serial, key type and address are wiped, the registered flag is reset to -1
	 * and the screen closes.
	 */
	void clearKey() {

		String keyserial = getAppData(
				"com.mivador.KeySerialNumber",
				null);

		if (keyserial != null) {
			switch (currentActivityAction) {

			case UNREGISTER_KEY:
				showMessageActivity(getString(R.string.str_unregistered_key));
				break;
			case BLACKLIST_KEY:
				showMessageActivity(getString(R.string.str_blacklist_key));
				break;
			}
		} else {
			showMessageActivity(getString(R.string.str_no_userkey));
		}
		setAppData("com.mivador.KeySerialNumber", null);
		setAppData("com.mivador.KeyType", null);
		setAppData("com.mivador.BluetoothAddress", null);
		setAppIntData("com.mivador.KeySerialNumber.Registered", -1);
		finish();
	}

	/**
	 * The Handler fires when "BlockUserKey" completes; the null check skips the callback if the
	 * field has been cleared.
	 */
	void blockKey() {
		ViewUtils
				.createProcessingDialog(this, getString(R.string.info_please_wait));

		webServiceUtilsBleLck = new WebServiceUtilsBleLck(this,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if (webServiceUtilsBleLck != null) {
							onResponseBlockKey(webServiceUtilsBleLck
									.requestResponseString().toString());
						}
					}

				});
		webServiceUtilsBleLck.requestWinService("BlockUserKey");
	}

	/**
	 * A Result of 1 clears the local key. Any other code is turned into text by GlobalContext,
	 * e.g. Result 5 looks up "5", and a missing Result becomes -1. A null response or unparsed
	 * JSON only dismisses the dialog.
	 */
	public void onResponseBlockKey(String jsonResponse) {
		ViewUtils.dismissDialog();

		if (jsonResponse != null) {
			JSONObject jObj = webServiceUtilsBleLck.getJSONResponse();
			if (jObj != null) {
				int resultValue = jObj.optInt("Result", -1);

				if (resultValue == 1) {
					clearKey();
				} else {
					showCheckMessage(GlobalContext.getResponeString(
							getApplicationContext(),
							String.valueOf(resultValue)), false);
				}
			}
		}
	}

	void unregisterKey() {
		ViewUtils
				.createProcessingDialog(this, getString(R.string.info_please_wait));
		webServiceUtilsBleLck = new WebServiceUtilsBleLck(this,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if (webServiceUtilsBleLck != null) {
							onResponseOfUnregisterKey(webServiceUtilsBleLck
									.requestResponseString().toString());
						}
					}

				});
		webServiceUtilsBleLck.requestWinService("UnregisterUserKey");
	}

	/**
	 * Same handling as the blacklist response, but for "UnregisterUserKey".
	 */
	public void onResponseOfUnregisterKey(String jsonResponse) {
		ViewUtils.dismissDialog();

		if (jsonResponse != null) {
			JSONObject jObj = webServiceUtilsBleLck.getJSONResponse();
			if (jObj != null) {
				int resultValue = jObj.optInt("Result", -1);

				if (resultValue == 1) {
					clearKey();
				} else {
					showCheckMessage(GlobalContext.getResponeString(
							getApplicationContext(),
							String.valueOf(resultValue)), false);
				}
			}
		}
	}

	/**
	 * Writes the values inputValid collected into app data before the request, so they stay stored
	 * even if registration then fails.
	 */
	public void registerKey() {
		// 1. Save the keyserial, pin and address settings first
		setAppData("com.mivador.KeySerialNumber", keySerial);
		setAppData("com.mivador.Pin", pinCode);
		setAppData("com.mivador.BluetoothAddress", keyAddress);

		// 2. Send the registration request
		ViewUtils
				.createProcessingDialog(this, getString(R.string.info_please_wait));
		webServiceUtilsBleLck = new WebServiceUtilsBleLck(this,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if (webServiceUtilsBleLck != null) {
							onKeyRegisterResponse(webServiceUtilsBleLck
									.requestResponseString().toString());
						}
					}

				});

		webServiceUtilsBleLck.requestWinService("RegisterUserKey");
	}

	/**
	 * Parses the raw string itself, so malformed JSON is reported as code -1. On success, the
	 * registered flag is set before the downloaded key data is stored.
	 */
	public void onKeyRegisterResponse(String jsonResponse) {
		ViewUtils.dismissDialog();

		if (jsonResponse != null) {
			try {
				JSONObject jObj = new JSONObject(jsonResponse);
				int resultValue = jObj.optInt("Result", -1);

				if (resultValue == 1) {
					setAppIntData(
							"com.mivador.KeySerialNumber.Registered",
							1);
					updateKeyInformation();
					onRegisterKeyMessage(1);
				} else {
					onRegisterKeyMessage(resultValue);
				}
			} catch (Exception ex) {
				onRegisterKeyMessage(-1);
			}
		}

	}
	/**
	 * Runs only if the response has all four fields. Each array is transformed with the stored
	 * Rand1 and the response's Rand2 through ActivityBleLckURegister and saved as JSON. Any
	 * exception stops the remaining steps silently, keeping whatever was already saved.
	 */
	public void updateKeyInformation() {
		if (webServiceUtilsBleLck != null) {
			JSONObject jObj = webServiceUtilsBleLck.jsonResponse;
			Map<String, Object> mapResponse = webServiceUtilsBleLck.mapResponse;
			if (jObj != null) {
				try {
					if (jObj.has("KeySysPassword")
							&& jObj.has("SysPassword")
							&& jObj.has("KeySysId")
							&& jObj.has("Rand2")) {

						JSONArray keySysIdArray = jObj.getJSONArray("KeySysId");
						int rand1 = getAppIntData("com.mivador.Rand1", 2086416814);
						int rand2 = jObj.getInt("Rand2");

						String jsonConverted = null;

						if (keySysIdArray != null) {
							jsonConverted = ActivityBleLckURegister.convertKeySysToJson(
									ActivityBleLckURegister.loadKeySysIdFromJson(rand1, rand2, keySysIdArray));
						}

						if (jsonConverted != null) {
							setAppData(
									"com.mivador.KeySysId",
									jsonConverted);
						}

						JSONArray keySysPassWord = jObj
								.getJSONArray("KeySysPassword");

						if (keySysPassWord != null) {
							jsonConverted = ActivityBleLckURegister
									.convertKeySysToJson(ActivityBleLckURegister
											.loadKeySysPasswordFromJson(rand1,
													rand2, keySysPassWord));
						}
						if (jsonConverted != null) {
							setAppData(
									"com.mivador.KeySysPassword",
									jsonConverted);
						}

						JSONArray sysPassword = jObj
								.getJSONArray("SysPassword");

						if (sysPassword != null) {
							jsonConverted = ActivityBleLckURegister
									.convertKeySysToJson(ActivityBleLckURegister
											.loadKeySysPasswordFromJson(rand1,
													rand2, sysPassword));
						}
						if (jsonConverted != null) {
							setAppData(
									"com.mivador.SysPassword",
									jsonConverted);
						}
					}
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Only a non-empty text replaces errorMsg. Passing true for success makes the overlay close
	 * the activity when dismissed.
	 */
	public void onRegisterKeyMessage(int resultValue) {

		String registerResponse = null;
		if (resultValue == 1) {
			registerResponse = getString(R.string.hint_regist_successfully);
		} else {
			registerResponse = GlobalContext.getResponeString(
					getApplicationContext(), String.valueOf(resultValue));
		}

		if (!TextUtils.isEmpty(registerResponse)) {
			errorMsg = registerResponse;
		}

		if (resultValue == 1) {
			showCheckMessage(registerResponse, true);
		} else {
			showCheckMessage(registerResponse, false);
		}
	}

	private void setNextButton(boolean isActive) {
		nextBtn.setClickable(isActive);
	}

	/**
	 * Returns 1 when valid and 0 otherwise, setting the error on the first bad field. The serial
	 * is uppercased and written back before the format check, e.g. "ab12" becomes "AB12".
	 */
	private int inputValid() {
		keySerial = getValueFromEditText(etKeySerial);
		if (TextUtils.isEmpty(keySerial)) {
			etKeySerial.setError(getString(R.string.hint_input_keynum));
			etKeySerial.requestFocus();
			return 0;
		} else {
			keySerial = keySerial.toUpperCase();
			etKeySerial.setText(keySerial);
			if (!ValidationUtils.isKeySerialFormat(keySerial)) {
				etKeySerial.requestFocus();
				etKeySerial.setError(getString(R.string.error_invalid_keyserial));
				return 0;
			}

		}

		pinCode = getValueFromEditText(etPin);
		if (pinCode == null || "".equals(pinCode)) {
			etPin.setError(getString(R.string.hint_input_pincode));
			etPin.requestFocus();
			return 0;
		} else if (!ValidationUtils.isPincodeFormat(pinCode)) {
			etPin.setError(getString(R.string.error_invalid_pincode));
			etPin.requestFocus();
			return 0;
		}


		// A BLE key cannot be registered without a scanned Bluetooth address
		if (currentActivityAction ==  REGISTER_KEY) {
			// Bluetooth Address
			keyAddress = getAppData("com.mivador.BluetoothAddress");
			if (TextUtils.isEmpty(keyAddress)
					&& getAppData("com.mivador.KeyType", "").equals("BK")) {
				showCheckMessage(getString(R.string.toast_akble), false);
				return 0;
			}
		}
		// On success the serial and PIN are saved for every mode, not just registration.
		setAppData("com.mivador.KeySerialNumber", keySerial);
		setAppData("com.mivador.Pin", pinCode);

		return 1;
	}
	
	/**
	 * A non-null message fades the overlay in over 500 ms. Its close button calls back with null,
	 * which fades the overlay out and finishes the activity when exit was true.
	 */
	public void showCheckMessage(String message, final boolean exit) {
		exitActivity = exit;
		View view = findViewById(R.id.layoutMessage);
		if (message != null) {
			view.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.txtMessage)).setText(message);

			view.findViewById(R.id.btCloseMsg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCheckMessage(null, exit);
				}
			});

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			view.startAnimation(fadeIn);
		} else {
			view.setVisibility(View.GONE);
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);
			view.startAnimation(fadeOut);
			if (exit) {
				finish();
			}
		}
	}

	BackPressHandler mBackPressHandler = null;
	/**
	 * Creates the BackPressHandler on first use and lets it decide whether the back press is
	 * consumed.
	 */
	public boolean onBackClick() {


		if(mBackPressHandler == null){
			mBackPressHandler = new BackPressHandler(this);
		}
		return mBackPressHandler.onBackPress();
	}
	
}
