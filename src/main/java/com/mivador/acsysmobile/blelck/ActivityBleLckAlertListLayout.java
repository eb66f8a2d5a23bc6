/*
 * Rebuilds a list of code-authorisation requests from a shared-preferences table on every resume.
 * Each stored row is a JSON array of Key/Value records whose values are decrypted into notifyData.
 * The row is then formatted as a sentence naming the user, operation, lock and site. Each row's
 * Yes and No buttons carry the row index as their view id, which the click handlers use to look up
 * the request key in mReferKeyList.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.MyFirebaseMessagingService;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.SharedPrefDB;
import com.mivador.acsysmobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists pending code-authorisation requests, one row per key in the
 * "com.mivador.dbTable.codeAuthorisation" store.
 */
public class ActivityBleLckAlertListLayout extends AActivityBase {

	/**
	 * Reused for every row: it holds only the record currently being formatted.
	 */
	HashMap<String, String> notifyData = null;
	ArrayList<String> mReferKeyList = null;
	HashMap<Integer, Object> mReferMapObject = null;
	LinearLayout layoutCodeAuthList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_codeauth);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCodeAuthorisationRequest();
	}

	/**
	 * Expects an array of objects with "Key" and "Value" fields, and each Value is decrypted. A
	 * record that fails is skipped, and malformed JSON leaves the map empty after the clear. Null
	 * input leaves the map untouched.
	 */
	void setKeyValueData(String jsonString) {
		if (jsonString != null) {
			try {
				if (notifyData == null) {
					notifyData = new HashMap<String, String>();
				}
				notifyData.clear();
				JSONArray jArr = new JSONArray(jsonString);
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jRecords = jArr.getJSONObject(i);
					try {
						String key = jRecords.getString("Key");
						String value = EncryptDecrypt.decryptText(jRecords
								.getString("Value"));
						notifyData.put(key, value);
					} catch (Exception ee) {
					}
				}
			} catch (Exception e) {
			}
		}
	}

	
	void loadCodeAuthorisationRequest() {

		mReferMapObject = new HashMap<Integer, Object>();
		mReferMapObject.clear();

		layoutCodeAuthList = findViewById(R.id.layoutCodeAuthList);
		// Clearing first stops repeated resumes from adding the same rows twice.
		layoutCodeAuthList.removeAllViews();
		SharedPrefDB sharedPref = new SharedPrefDB(this,
				"com.mivador.dbTable.codeAuthorisation");
		mReferKeyList = sharedPref.getRowKeys();
		int referCount = 0;
		if (null != mReferKeyList) {
			referCount = mReferKeyList.size();
		}

		View.OnClickListener onAuthoriseListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCodeAuthorisedClicked(v.getId());
			}
		};

		View.OnClickListener onDenyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCodeDeniedClicked(v.getId());
			}
		};

		if (referCount > 0) {
			for (int i = 0; i < referCount; i++) {
				View cview = View.inflate(this, R.layout.view_codeauth, null);

				View btnYes = cview.findViewById(R.id.btYes);
				// Both buttons get the row index as their id, which links a click back to
				// mReferKeyList.get(i).
				btnYes.setId(i);
				btnYes.setOnClickListener(onAuthoriseListener);

				View btnNo = cview.findViewById(R.id.btNo);
				btnNo.setId(i);
				btnNo.setOnClickListener(onDenyListener);

				TextView txtMessage = cview
						.findViewById(R.id.txtMessage);
				String messageString = "";
				String data = sharedPref
						.getRow(mReferKeyList.get(i));
				try {
					setKeyValueData(data);
					// Operation must parse to a valid index into accessType; for example, "1"
					// selects index 1. A missing or non-numeric value, or one out of range,
					// throws, and the row keeps an empty message.
					int idx = Integer.valueOf(notifyData.get("Operation"));
					messageString = notifyData.get("User")
							+ " has request to "
							+ MyFirebaseMessagingService.accessType[idx]
							+ " the access point "
							+ notifyData.get("LockId") + " at the asset point "
							+ notifyData.get("SiteId");

				} catch (Exception e) {
				}

				txtMessage.setText(messageString);
				layoutCodeAuthList.addView(cview);
			}
		}
	}

	/**
	 * Shows the row index and its stored key; for example, id 0 shows the first key from
	 * getRowKeys.
	 */
	void onCodeAuthorisedClicked(int id) {
		ViewUtils.showToastMessage(this, "onCodeAuthorisedClicked::" + id + ":"
				+ mReferKeyList.get(id));
	}

	void onCodeDeniedClicked(int id) {
		ViewUtils.showToastMessage(this, "onCodeDeniedClicked::" + id + ":"
				+ mReferKeyList.get(id));
	}
}
