/*
 * Runs the BLE-lock user registration screen. It collects a server address, a hidden preset pin
 * and, for one app type, an email, then sends a "ValidateUser" request through
 * WebServiceUtilsBleLck. A success stores the returned user, permission and key-system data and
 * opens the password screen. Response code 162 instead opens an in-page OTP box whose entry is
 * sent as "ValidateOTP". The chosen cloud, language and typed server live in app data so they
 * survive the restart a language change causes, and onStop forgets the typed form unless that
 * restart is pending. The static helpers take the activity as a parameter instead of using this
 * instance.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.DialogSelector;
import com.mivador.acsysmobile.DialogSelector.DialogSelectorListener;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.EditViewUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckURegister extends AActivityBase implements OnClickListener {
	/**
	 * Shared by every instance and rebuilt on each updatePermissionMatrix call. The list keeps
	 * keys in arrival order, duplicates included, while the map keeps the last value for each key.
	 */
	static ArrayList<String> mPermissionKeyList;
	static HashMap<String, Object> mPermissionMap;

	/**
	 * Filled from TelephonyManager and then reread from the stored "com.mivador.IMEI". inputValid
	 * refuses to continue while it is null or empty.
	 */
	private String IMEI;
	private String cloudName;
	private String cloudID;
	private String server;
	private String pinCode;

	private TextView imeiTv, cloudTv, languageTv;
	private EditText serverEt, pinEt, emailEt;

	private Locale language;

	private View nextBtn, backLayout;
	private Context mContext;

	private String addressAkble;
	private String errorMsg;

	View btnLockState = null;
	/**
	 * Chooses which cloud arrays onCloudServerClicked loads. It is set only by the logo-tap
	 * sequence.
	 */
	boolean isCloudConfig = false;
	int mCount = 0;
	String languageToLoad = "";
	String languageName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// fetchIMEI runs before initView so the stored id that initView reads back is already
		// fresh. init runs last because it writes into views that initView looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bleuser_register);
		mContext = this;
		fetchIMEI();
		initView();
		init();
	}

	private void initView() {
		setTitle(getString(R.string.register));
		serverEt = findViewById(R.id.rm_et_server);
		EditViewUtils.changePasswordHintStyle(serverEt);
		pinEt = findViewById(R.id.rm_et_pincode);
		// The field is hidden, so the preset value is what inputValid checks and onRegisterClicked
		// stores.
		pinEt.setVisibility(View.GONE);
		// Default pin.
		pinEt.setText("1234");

		emailEt = findViewById(R.id.rm_et_email);

		// Email is only required for this app type.
		if (currentAppType == MIVADOR_MOBILE_IAMS2) {
			emailEt.setVisibility(View.VISIBLE);
		} else {
			emailEt.setVisibility(View.GONE);
		}

		nextBtn = findViewById(R.id.rm_tv_register);
		nextBtn.setOnClickListener(this);

		cloudTv = findViewById(R.id.rm_et_cloud);
		cloudTv.setOnClickListener(this);

		languageTv = findViewById(R.id.rm_et_lang);
		languageTv.setOnClickListener(this);

		imeiTv = findViewById(R.id.txtIMEIVAL);

		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		findViewById(R.id.rm_tv_register).setOnClickListener(this);

		// If the device id was unavailable, this shows a value stored in an earlier run, or null
		// if none was ever stored.
		IMEI = getAppData("com.mivador.IMEI");
		imeiTv.setText(IMEI);

		btnLockState = findViewById(R.id.btLockStatus);
		btnLockState.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLockStateClicked();
			}
		});

		findViewById(R.id.imgMivadorLogo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogoTap();
			}
		});
	}

	long prevMillis;
	long currMillis;

	// Several quick taps on the logo unlock the full cloud list.
	void onLogoTap() {
		prevMillis = currMillis;
		currMillis = System.currentTimeMillis();

		// A tap counts as quick when it comes under 500 ms after the previous one. The first tap
		// after launch sees prevMillis 0 and only starts the timing. With seven taps 300 ms apart,
		// tap 1 sets the count to 0, taps 2 to 7 raise it to 6, and 6 passes the test below.
		if (prevMillis > 0 && currMillis - prevMillis < 500) {
			mCount++;
		} else {
			mCount = 0;
		}
		if (mCount > 5) {
			isCloudConfig = true;
			ViewUtils.showLongToastMessage(this, "Configuration changed");
			// Dropping the cached selector makes the next onCloudServerClicked rebuild it with the
			// full cloud arrays.
			this.mAppCloudSelector = null;
			mCount = 0;
		}
	}

	void onLockStateClicked() {
		this.showTurnOnBLEHint(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initBLECommunicationForLockState();
			}
		});
	}

	void initBLECommunicationForLockState() {
		// Written before startActivity, so the value is already stored when ActivityBleLckConnect
		// starts.
		setAppIntData("key@activity@lock", 400);
		startActivity(new Intent(this, ActivityBleLckConnect.class));
	}

	public void loadCloudInfo(String name, String id) {
		// If either argument is null, both the label and the stored cloud stay unchanged.
		if (name != null && id != null) {
			this.cloudName = name;
			cloudTv.setText(name);
			setAppData("com.mivador.Cloud", id);
			setAppData("com.mivador.CloudName", name);
		}
	}

	/**
	 * Without phone-state permission, the SecurityException is swallowed. Without a device id, IMEI
	 * and any previously stored value are kept.
	 */
	void fetchIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String deviceId = telephonyManager.getDeviceId();
			if (deviceId != null) {
				IMEI = deviceId;
				setAppData("com.mivador.IMEI", IMEI);
			}
		} catch (SecurityException e) {
		}
	}

	private void init() {
		// With no stored code, this falls back to "en". The label changes only when
		// getLanguageName finds the code, so an unknown code leaves the layout's text while
		// languageName stays "English".
		languageToLoad = getAppData("com.mivador.Language");
		languageName = "English";
		if (languageToLoad == null) {
			languageToLoad = "en";
		}

		String tempName = getLanguageName(languageToLoad);

		if (tempName != null) {
			languageName = tempName;
			languageTv.setText(languageName);
		}

		fetchIMEI();
		language = Locale.getDefault();
		loadFilledData();
	}

	////// onclick //////
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rm_tv_register:
			if (hasHardwareRequirement(this, false) == false) {
				return;
			}
			// inputValid also fills server, pinCode and email, which onRegisterClicked stores, so
			// it must run first.
			if (inputValid() == 1) {
				onRegisterClicked();
			}
			break;
		case R.id.rm_et_cloud:
			onCloudServerClicked();
			break;
		case R.id.rm_et_lang:
			onLanguageClicked();
			break;

		case R.id.back_layout:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		}
	}

	/**
	 * Expects the values inputValid just set, including the URL-encoded server. They are written
	 * to app data before the request is sent.
	 */
	public void onRegisterClicked() {

		setAppData("com.mivador.EmailId", email);
		setAppData("com.mivador.ServerId", server);
		setAppData("com.mivador.Pin", pinCode);

		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
			// Runs when the request completes. It forwards the response text only while
			// mWebJsonStatus is still set.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(mWebJsonStatus != null) {
					onRegisterResponse(mWebJsonStatus.requestResponseString().toString());
				}
			}
		});
		mWebJsonStatus.requestWinService("ValidateUser");
	}

	WebServiceUtilsBleLck mWebJsonStatus = null;

	/**
	 * Dismisses the wait dialog first on every path. Code 1 stores the data and opens the password
	 * screen. Code 162 stores the data without leaving and then shows the OTP box. Any other code
	 * opens the failure screen.
	 */
	public void onRegisterResponse(String responseJsonStr) {

		ViewUtils.dismissDialog();
		if (mWebJsonStatus != null) {
			int respCode = mWebJsonStatus.isSuccess(responseJsonStr, false);
			if (respCode == 1 || respCode == 162) {
			    if(respCode == 1)
			    {onRegisterSuccess(this, respCode, 1, mWebJsonStatus.getJSONResponse(), mWebJsonStatus.getMapResponse());
			    }
			    else
			    { // No need to move to Password screen if OTP required.
			    	onRegisterSuccess(this, respCode, 0, mWebJsonStatus.getJSONResponse(), mWebJsonStatus.getMapResponse());
			    }
			} else {
				onRegisterFailed(respCode);
			}
			// Runs after onRegisterSuccess, so the OTP box opens even when that method reported an
			// unreadable response.
			if (respCode == 162) {
				requestOTPScreen();
			}
		}
	}
	View layoutOTP = null;
	TextView tvOTP = null;
	EditText etOTP = null;

	/**
	 * Reuses the same layoutInputBox that requestCustomIPScreen uses. The empty click listener
	 * makes the overlay consume taps so they do not reach the views below it. Input is limited to
	 * six digits, and only btYes stays visible. A missing view throws, and the catch then leaves
	 * the box partly set up.
	 */
	void requestOTPScreen() {
		try {
			layoutOTP = findViewById(R.id.layoutInputBox);
			layoutOTP.setVisibility(View.VISIBLE);
			layoutOTP.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			tvOTP = layoutOTP.findViewById(R.id.txtInputTitle);
			tvOTP.setText("Enter OTP");
			etOTP = layoutOTP.findViewById(R.id.txtInputText);
			etOTP.setText("");
			etOTP.setHint("OTP");
			etOTP.setInputType(InputType.TYPE_CLASS_NUMBER);
			etOTP.requestFocus();
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(6);
			etOTP.setFilters(filterArray);
			((Button) layoutOTP.findViewById(R.id.btYes)).setText(getString(R.string.register));
			layoutOTP.findViewById(R.id.btYes).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					requestOTPWinServ();
				}
			});
			layoutOTP.findViewById(R.id.btOk).setVisibility(View.INVISIBLE);
			layoutOTP.findViewById(R.id.btNo).setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
	}

	String mOTP = null;

	void requestOTPWinServ() {

		setAppData("com.mivador.EmailId", email);
		setAppData("com.mivador.ServerId", server);

		// Validation runs before the box is hidden, so an empty or malformed OTP leaves the box
		// open with an error on the field.
		mOTP = getValueFromEditText(etOTP);
		if(isNullCheck(mOTP)) {
			etOTP.setError(getString(R.string.hint_input_otp));
			etOTP.requestFocus();
			return;
		} else if (!ValidationUtils.isOTP(mOTP)) {
			etOTP.setError(getString(R.string.error_invalid_otp));
			etOTP.requestFocus();
			return;
		}

		if (layoutOTP != null) {
			layoutOTP.setVisibility(View.GONE);
		}

		// Stored before the ValidateOTP request is sent, in the same way onRegisterClicked stores
		// its fields.
		setAppData("com.mivador.OTP", mOTP);

		ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));
		mWinServValidateOTP = new WebServiceUtilsBleLck(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(mWinServValidateOTP != null) {
					onValidateOTPResponse(mWinServValidateOTP.requestResponseString().toString());
				}
			}
		});
		mWinServValidateOTP.requestWinService("ValidateOTP");
	}

	WebServiceUtilsBleLck mWinServValidateOTP = null;

	/**
	 * Reads "Result" from the parsed JSON. A value of 1 opens the password screen and closes this
	 * one, and 0 reports a wrong OTP. Any other value, a missing Result, or no JSON is looked up
	 * as a message. For example, no JSON leaves result at -1, and the message shown is the one for
	 * "-1".
	 */
	void onValidateOTPResponse(String respStr) {
		ViewUtils.dismissDialog();
		int result = -1;
		if (respStr != null && mWinServValidateOTP.jsonResponse != null) {
			result = mWinServValidateOTP.jsonResponse.optInt("Result", -1);
			if (result == 1) {
				startActivity(new Intent(this, ActivityBleLckSetPassword.class));
				finish();
				return;
			} else if (result == 0) {
				showMessageActivity("Incorrect OTP");
				return;
			}
		}
		showMessageActivity(GlobalContext.getResponeString(this.getApplicationContext(), String.valueOf(result)));
	}

	/**
	 * Stores each user field with a default when it is absent, for example UserId -1, CodeType 5
	 * and TimeZone 0.0. Key-system data is handled only when KeySysPassword, KeySysId and Rand2
	 * are all present. The arrays are decrypted with the locally stored Rand1 and the server's
	 * Rand2, then stored as JSON number arrays. A nextScreenId of 1 closes this activity and opens
	 * the password screen.
	 */
	public static void onRegisterSuccess(AActivityBase act, int respCode, int nextScreenId, JSONObject jsonObj, Map<String, Object> map) {
		if (jsonObj != null && act != null) {
			try {
				updatePermissionMatrix(act, jsonObj);
				act.setAppDataByType("com.mivador.UserId", WebServiceUtils.getJson(jsonObj, "UserId", -1));
				act.setAppDataByType("com.mivador.UserType", WebServiceUtils.getJson(jsonObj, "UserType", K_USER_FIELD));
				act.setAppDataByType("com.mivador.UserStatus", WebServiceUtils.getJson(jsonObj, "UserStatus", Integer.valueOf(1)));
				act.setAppDataByType("com.mivador.UseGps", WebServiceUtils.getJson(jsonObj, "CheckGPS", false));
				act.setAppDataByType("com.mivador.CodeType", WebServiceUtils.getJson(jsonObj, "CodeType", 5));
				act.setAppDataByType("com.mivador.TimeZone", WebServiceUtils.getJson(jsonObj, "TimeZone", 0.00f));
				act.setAppDataByType("com.mivador.UserData", jsonObj.toString());
				act.setAppDataByType("com.mivador.Account", WebServiceUtils.getJson(jsonObj, "AccountId", Integer.valueOf(1)));
				act.setAppDataByType("com.mivador.Gateway", WebServiceUtils.getMap(map, "SMSGateway", ""));
				// Both lines write the same key, so the value read under "smsgateway" wins. When
				// that key is absent, the "SMSGateway" value is kept.
				act.setAppDataByType("com.mivador.Gateway", WebServiceUtils.getMap(map, "smsgateway", WebServiceUtils.getMap(map, "SMSGateway", "")));
				act.setAppDataByType("com.mivador.Licenced", WebServiceUtils.getMap(map, "licenced", 0));

				// Password. Rand2. SysPassword. KeySysId
				if (jsonObj.has("KeySysPassword") && jsonObj.has("KeySysId") && jsonObj.has("Rand2")) {

					autoKeyRegisteration(act, jsonObj);

					// The built-in default is used when no Rand1 has been stored.
					int rand1 = act.getAppIntData("com.mivador.Rand1", 2086416814);
					int rand2 = jsonObj.getInt("Rand2");

					JSONArray arrSysId = jsonObj.getJSONArray("KeySysId");
					String jsonArr = null;
					if (arrSysId != null) {
						// Only the first five decrypted bytes are kept, and fewer than five throws
						// into the catch below.
						byte[] sysId = loadKeySysIdFromJson(rand1, rand2, arrSysId);
						jsonArr = convertKeySysToJson(sysId);
					}
					if (jsonArr != null) {
						act.setAppData("com.mivador.KeySysId", jsonArr);
					}

					JSONArray arrKeySysPassword = jsonObj.getJSONArray("KeySysPassword");
					if (arrKeySysPassword != null) {
						byte[] loadKeySysPassword = loadKeySysPasswordFromJson(rand1, rand2, arrKeySysPassword);
						jsonArr = convertKeySysToJson(loadKeySysPassword);
					}
					if (jsonArr != null) {
						act.setAppData("com.mivador.KeySysPassword", jsonArr);
					}

					// Optional field, decrypted in the same way as KeySysPassword.
					if (jsonObj.has("SysPassword")) {
						JSONArray jsonArrSysPassword = jsonObj.getJSONArray("SysPassword");
						if (jsonArrSysPassword != null) {
							byte[] loadSysPassword = loadKeySysPasswordFromJson(rand1, rand2, jsonArrSysPassword);
							jsonArr = convertKeySysToJson(loadSysPassword);
						}
						if (jsonArr != null) {
							act.setAppData("com.mivador.SysPassword", jsonArr);
						}
					}
				}

			} catch (Exception e) {
				// A response that cannot be stored whole is reported and the password screen stays
				// closed.
				act.showMessageActivity(act.getString(R.string.error_invalid_feedback_1));
				return;
			}
		}
		// This runs even when jsonObj is null, so the password screen can open with no fields
		// stored.
		if (nextScreenId == 1) {
			// finish only schedules the close, so startActivity can still use this activity as its
			// context.
			act.finish();
			act.startActivity(new Intent(act, ActivityBleLckSetPassword.class));
		}

	}

	/**
	 * When a key was registered before, its stored type and Bluetooth address are cleared if the
	 * server sends no serial, a blank one, or a different one. The comparison is case-sensitive
	 * against the stored upper-case value. For example, stored "AB12" and new "ab12" count as
	 * different, so the address is cleared, and "AB12" is then stored again.
	 */
	public static void autoKeyRegisteration(AActivityBase act, JSONObject jsonObj) {
		if (act == null || jsonObj == null) {
			return;
		}
		String keyType = null;
		String keySerialNumber = null;

		if (jsonObj.has("KeyType")) {
			try {
				// Any exception from this method reaches the catch in onRegisterSuccess, which
				// then skips every key-system field that follows and reports the response.
				keyType = String.valueOf(jsonObj.get("KeyType"));
			} catch (Exception e) {
			}
		}

		if (jsonObj.has("KeySerialNumber")) {
			try {
				keySerialNumber = EncryptDecrypt.decryptText(jsonObj.getString("KeySerialNumber"));
			} catch (Exception e) {
			}
		}

		// Clean up the Bluetooth address if a key serial number was registered before
		if(act.getAppIntData("com.mivador.KeySerialNumber.Registered", 0) == 1) {
			String lastSerialNumber = act.getAppData("com.mivador.KeySerialNumber", null);
			boolean isRemove = false;
			if(lastSerialNumber != null) {
				isRemove = (keySerialNumber == null || keySerialNumber.trim().length() == 0) ? true:false;
				if(!isRemove && keySerialNumber != null && !keySerialNumber.equals(lastSerialNumber)) {
					isRemove = true;
				}
				if(isRemove) {
					// clean up Bluetooth Address
					act.setAppData("com.mivador.KeyType", null);
					act.setAppData("com.mivador.BluetoothAddress", null);
					act.setAppIntData("com.mivador.KeySerialNumber.Registered", 0);
				}
			}
		}
		// The new key type is stored after the old key's clean-up, which clears the type.
		act.setAppData("com.mivador.KeyType", keyType == null ? null : keyType.trim().toUpperCase());

		// The test uses the raw type before upper-casing. So "ck" is stored as type "CK" but does
		// not set the registered flag.
		if(keyType != null && keyType.equals("CK")) {
			act.setAppData("com.mivador.KeySerialNumber", keySerialNumber == null ? null : keySerialNumber.toUpperCase());
			act.setAppIntData("com.mivador.KeySerialNumber.Registered", 1);
		}
		// Runs for every key type and writes the serial trimmed, replacing the untrimmed value
		// written above for "CK".
		act.setAppData("com.mivador.KeySerialNumber", keySerialNumber == null ? null : keySerialNumber.trim().toUpperCase());
	}

	/**
	 * Appends a BLELock entry with value 0 to an existing Permission array, changing the passed
	 * object in place. An object without that array is returned unchanged.
	 */
	public static JSONObject dummyPermissionMatrix(JSONObject jsonObj) {
	    if(jsonObj != null) {
            if(jsonObj.has("Permission")){
                try {
                    JSONArray JA = jsonObj.getJSONArray("Permission");
                    if (JA != null) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("Key",   "BLELock");
                        map.put("Value", 0);
                        JA.put(new JSONObject(map));
                    }
                } catch (Exception e) {
                }
            }

        }

		return jsonObj;
	}

	/**
	 * Rebuilds the static list and map from "Permission". An entry missing Key or Value throws and
	 * ends the loop, so only the entries read before it are kept. Each of four known keys is
	 * copied into an app object only when present, so absent keys leave earlier app objects as
	 * they are.
	 */
	public static void updatePermissionMatrix(AActivityBase act, JSONObject jsonObj) {
		if(mPermissionMap == null) {
			mPermissionMap = new HashMap<String, Object>();
		}
        mPermissionMap.clear();
		if(mPermissionKeyList == null) {
			mPermissionKeyList = new ArrayList<String>();
		}
		mPermissionKeyList.clear();
		if (jsonObj != null) {
			if (jsonObj.has("Permission")){
				try {

					JSONArray JA = jsonObj.getJSONArray("Permission");

					if (JA != null) {
						for (int i = 0; i < JA.length(); i++) {
							JSONObject jObj = JA.getJSONObject(i);
							String key = jObj.getString("Key");
							Object value = jObj.get("Value");
							if (key != null && value != null) {
								mPermissionKeyList.add(key);
								mPermissionMap.put(key, value);
							}
						}
					}

				} catch (Exception e) {
				}
			}
		}

		if(mPermissionKeyList != null && mPermissionKeyList.size() == 0) {
			Logger.writeToSDFile("No permission param(s)");
		}
		if(mPermissionMap != null && mPermissionKeyList != null) {
			if(mPermissionKeyList.contains("BLELock")) {
				act.setAppObject("key@action@blelock", mPermissionMap.get("BLELock"));
			}
			if(mPermissionKeyList.contains("Offline")) {
				act.setAppObject("key@action@offline@mode", mPermissionMap.get("Offline"));
			}
			if(mPermissionKeyList.contains("ImageProcessing")) {
				act.setAppObject("key@action@imageprocessing", mPermissionMap.get("ImageProcessing"));
			}
			if(mPermissionKeyList.contains("KeyRegistration")) {
				act.setAppObject("key@action@keyregistration", mPermissionMap.get("KeyRegistration"));
			}
		}
	}

	/**
	 * Needs at least five decrypted bytes. With fewer, the copy throws
	 * ArrayIndexOutOfBoundsException, which onRegisterSuccess catches. A null decrypt result is
	 * returned as null.
	 */
	public static byte[] loadKeySysIdFromJson(int key1, int key2, JSONArray jsonArray) {
		byte[] bytes = null;
		if (jsonArray != null) {
			bytes = CommonUtils.decryptData(key1, key2, jsonArray);
		}
		if (bytes != null) {
			// Only the first 5 bytes form the system id.
			byte[] sysIdBytes = new byte[5];
			for (int i = 0; i < sysIdBytes.length; i++) {
				sysIdBytes[i] = bytes[i];
			}
			bytes = sysIdBytes;
		}
		return bytes;
	}

	public static byte[] loadKeySysPasswordFromJson(int key1, int key2, JSONArray jsonArray) {
		byte[] bytes = null;
		if (jsonArray != null) {
			bytes = CommonUtils.decryptData(key1, key2, jsonArray);
		}
		return bytes;
	}

	/**
	 * Bytes stay signed, so {1, -16} becomes "[1,-16]". A null input gives null, which callers
	 * treat as nothing to store.
	 */
	public static String convertKeySysToJson(byte[] bytes) {
		if (bytes != null) {
			try {
				JSONArray JA = new JSONArray();
				for (int i = 0; i < bytes.length; i++) {
					JA.put(bytes[i]);
				}
				return JA.toString();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Logs the signed values, each followed by a comma, so {1, -16} gives "1,-16,". A null array
	 * throws.
	 */
	public static void printBytesInt(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			sb.append(b + ",");
		}
		Logger.writeToSDFile(sb.toString());
	}

	/**
	 * Example: byte -16 gives "fffffff0", which becomes "FFFFFFF0" and then "F0" once the FF
	 * groups are removed. Byte -1 removes to an empty string and is restored as "FF". Small
	 * positives are not padded, so 5 prints as "5".
	 */
	public static void printBytesHex(byte[] data) {
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				byte b = data[i];
				String hexval = Integer.toHexString(b).toUpperCase();
				// Negative bytes are sign-extended; strip the leading FF groups.
				if (hexval.length() > 2) {
					hexval = hexval.replace("FF", "");
					if (hexval.length() == 0) {
						hexval = "FF";
					}
				}
				sb.append(hexval + " ");
			}
			Logger.writeToSDFile(sb.toString());
		}
	}

	/**
	 * When the lookup is empty, errorMsg keeps its previous value. It is reset to "" after each
	 * use, so the result screen then receives "" or the initial null.
	 */
	public void onRegisterFailed(int respCode) {

		String tempMessage = GlobalContext.getResponeString(this.getApplicationContext(), String.valueOf(respCode));
		if (!TextUtils.isEmpty(tempMessage)) {
			errorMsg = tempMessage;
		}

		// go to faillure screen.
		Intent intent = new Intent(mContext,ActivityBleLckResult.class);
		intent.putExtra("key@blelck@message@title", ActivityBleLckResult.RESULT_REGISTRATION_FAILED);
		intent.putExtra("key@blelck@message1", errorMsg);
		startActivity(intent);
		errorMsg = "";
	}

	@Override
	public void onStop() {
		// resetValue drops to 0 only after a new language is picked. Normally leaving the screen
		// forgets the saved form, but the language restart keeps it for refilling.
		if (resetValue == 1) {
			resetFillData(this);
		}

		super.onStop();
	}

	/**
	 * 1 means onStop clears the saved form, and 0 means it keeps the form for the restart after a
	 * language change.
	 */
	int resetValue = 1;

	public static void resetFillData(AActivityBase ac) {
		if (ac != null) {
			ac.setAppData("hasdata@init", null);
		}
	}

	/**
	 * Loads the stored cloud first. When no saved form exists, the resource default cloud replaces
	 * it and the server field stays empty. Otherwise the stored cloud and server text are
	 * restored.
	 */
	public void loadFilledData() {

		loadCloudInfo(getAppData("com.mivador.CloudName"), getAppData("com.mivador.Cloud"));

		try {
			new JSONObject();
			if (getAppData("hasdata@init") != null) {
				loadCloudInfo(getAppData("com.mivador.CloudName"), getAppData("com.mivador.Cloud"));
				serverEt.setText(getAppData("server@init", ""));
			} else {
				loadCloudInfo(getString(R.string.app_default_cloud_name), getString(R.string.app_default_cloud_id));
			}

		} catch (Exception e1) {
			loadCloudInfo(getString(R.string.app_default_cloud_name), getString(R.string.app_default_cloud_id));
		}
	}

	public void saveFilledData() {
		try {
			// Called before the language dialog opens, so the typed server survives the restart
			// that a new language causes.
			setAppData("hasdata@init", "1");
			setAppData("server@init", serverEt.getText().toString());
		} catch (Exception e) {
		}
	}

	DialogSelector mAppLangSelector = null;
	DialogSelector mAppCloudSelector = null;

	/**
	 * The selector is built once. Picking the language already shown does nothing. Any other pick
	 * sets resetValue to 0 so onStop keeps the form, updates the label, and restarts the activity.
	 */
	public void onLanguageClicked() {
		saveFilledData();
		if (mAppLangSelector == null) {
			mAppLangSelector = new DialogSelector(this, new DialogSelectorListener() {
				@Override
				public void onItemClicked(int idx, String name, String code) {
					if (ActivityBleLckURegister.this.languageName.equals(name)) {
						return;
					}
					resetValue = 0;
					ActivityBleLckURegister.this.languageName = name;
					ActivityBleLckURegister.this.languageTv.setText(name);
					onLanguageSelected(idx, code);
				}

			});
			mAppLangSelector.setArrays(R.array.app_languages, R.array.app_languages_code);
		}
		mAppLangSelector.setTitle("Select Language");
		mAppLangSelector.show();
	}

	/**
	 * Restarting with the same intent rebuilds the screen, so init reads the new code. A null code
	 * stores nothing and does not restart, although the label has already changed.
	 */
	public void onLanguageSelected(int index, String code) {
		if (code != null) {
			Logger.writeToSDFile("Language Index : " + index + ", Code : " + code);
			setAppData("com.mivador.LanguageIndex", String.valueOf(index));
			setAppData("com.mivador.Language", code);
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	public void onCustomIPClicked() {

	}

	public void onCustomOkClicked() {
	}

	/**
	 * The arrays are chosen when the selector is first built, so isCloudConfig takes effect only
	 * after onLogoTap clears the cached selector. An id of "0" opens the custom-address box
	 * instead of selecting a cloud.
	 */
	public void onCloudServerClicked() {
		if (mAppCloudSelector == null) {
			mAppCloudSelector = new DialogSelector(this, new DialogSelectorListener() {
				@Override
				public void onItemClicked(int idx, String name, String id) {

					if (id.equals("0")) {
						// Custom address entry.
						requestCustomIPScreen();
						return;
					}

					loadCloudInfo(name, id);
				}

			});

			if(isCloudConfig) {
				mAppCloudSelector.setArrays(R.array.app_cloud_id, R.array.app_cloud_id_path);
			} else {
				mAppCloudSelector.setArrays(R.array.app_cloud_id_publish, R.array.app_cloud_id_path_publish);
			}
		}
		mAppCloudSelector.setTitle("Select Cloud");
		mAppCloudSelector.show();
	}

	/**
	 * Shares layoutInputBox with the OTP box. btOk calls saveCustomIP, which shows the entered
	 * text as a toast.
	 */
	void requestCustomIPScreen() {
		try {
			layoutCustom = findViewById(R.id.layoutInputBox);
			layoutCustom.setVisibility(View.VISIBLE);
			layoutCustom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			tvCustom = layoutCustom.findViewById(R.id.txtInputTitle);
			tvCustom.setText("Enter domain name or IP");
			etCustom = layoutCustom.findViewById(R.id.txtInputText);
			etCustom.setText("");
			etCustom.setHint("IP or Domain");
			btCustomSubmit = layoutCustom.findViewById(R.id.btOk);
			btCustomSubmit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveCustomIP();
				}
			});
		} catch (Exception e) {
		}
	}

	View layoutCustom = null;
	TextView tvCustom = null;
	EditText etCustom = null;
	Button btCustomSubmit = null;

	public void saveCustomIP() {
		ViewUtils.showToastMessage(this, getValueFromEditText(etCustom));
	}

	public void showCloudID(String cloudID) {
		if (cloudID != null) {
			cloudID = cloudID.replace("http://", "");
			cloudTv.setText(cloudID);
		}
	}

	private void setNextButton(boolean ena) {
		nextBtn.setClickable(ena);
	}

	String email = null;

	/**
	 * Returns 1 when the input is usable and 0 otherwise. Checks run in order and stop at the
	 * first failing field. An empty IMEI fails without marking any field.
	 */
	private int inputValid() {
		server = getValueFromEditText(serverEt);
		pinCode = getValueFromEditText(pinEt);

		email = getValueFromEditText(emailEt);

		if (IMEI == null || "".equals(IMEI)) {
			return 0;
		} else if (server == null || "".equals(server)) {
			serverEt.setError(getString(R.string.hint_input_address));
			serverEt.requestFocus();
			return 0;
		} else if (pinCode == null || "".equals(pinCode)) {
			pinEt.setError(getString(R.string.hint_input_pincode));
			pinEt.requestFocus();
			return 0;
		} else if (!ValidationUtils.isPincodeFormat(pinCode)) {
			pinEt.setError(getString(R.string.error_invalid_pincode));
			pinEt.requestFocus();
			return 0;
		}

		// Email is only required for this app type.
		if (currentAppType == MIVADOR_MOBILE_IAMS2) {
			if (email == null || "".equals(email)) {
				emailEt.setError(getString(R.string.hint_input_email));
				emailEt.requestFocus();
				return 0;
			} else if (!ValidationUtils.isEmail(email)) {
				emailEt.setError(getString(R.string.error_invalid_email));
				emailEt.requestFocus();
				return 0;
			}
		}

		// Encoded only after all checks pass, so "my server" is stored and sent as "my+server".
		server = URLEncoder.encode(server);
		return 1;
	}

	/**
	 * A null message hides the box. Both directions fade over 500 ms, and the close button calls
	 * this method with null.
	 */
	public void showCheckMessage(String msg) {
		View msgLayout = findViewById(R.id.layoutMessage);
		if (msg != null) {
			msgLayout.setVisibility(View.VISIBLE);
			((TextView) msgLayout.findViewById(R.id.txtMessage)).setText(msg);
			msgLayout.findViewById(R.id.btCloseMsg).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCheckMessage(null);
				}
			});
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(500);
			msgLayout.startAnimation(alphaAnimation);
		} else {
			msgLayout.setVisibility(View.GONE);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(500);
			msgLayout.startAnimation(alphaAnimation);
		}
	}

	BackPressHandler mBackPressHandler = null;

	/**
	 * Creates the handler on first use and returns whatever its onBackPress reports.
	 */
	public boolean onBackClick() {
		if (mBackPressHandler == null) {
			mBackPressHandler = new BackPressHandler(this);
		}
		return mBackPressHandler.onBackPress();
	}

	/**
	 * The two arrays are matched by index, so a code at index 2 returns the name at index 2. An
	 * unknown or null code gives null.
	 */
	public String getLanguageName(String langCode) {
		if (langCode != null) {
			String[] languageNames = getResources().getStringArray(R.array.app_languages);
			String[] languageCodes = getResources().getStringArray(R.array.app_languages_code);
			for (int i = 0; i < languageCodes.length; i++) {
				if (langCode.equals(languageCodes[i])) {
					return languageNames[i];
				}
			}
		}
		return null;
	}
}
