/*
 * Shows an alert for a push notification whose code and description are kept in app data. On every
 * resume the view is rebuilt and dispatched on "key@pnotification@code". An authentication request
 * shows Authorise/Deny, which sends "CodeAuthoriseResponse" with the chosen status. Code, declined
 * and not-authorised notices show the stored details with a button that calls
 * "GetLockAccessRequest". Setting the code to -1 marks the notification as handled.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import org.json.JSONObject;

public class ActivityBleLckAlertMessage extends AActivityBase {

	/**
	 * Indexed by the numeric Operation field, so valid values run from 0 to 3.
	 */
	public static final String[] accessType = { "Open", "Close", "Check-In",
			"Check-Out" };

	/**
	 * The first back press shows a hint and schedules a reset after 750 ms; a second press inside
	 * that window finishes. For example, presses at 0 and 500 ms close the screen, while a press
	 * at 1000 ms starts counting again.
	 */
	int backPressed = 0;
	WebServiceUtilsBleLck mWebJsonStatus = null;
	int requestedUsingReferenceId = ActivityBleLckAssetList.REQUEST_NORMAL;
	int authoriseStatus = 0;
	WebServiceUtilsBleLck wbCodeAuthorisation = null;
	int isJSONResponse = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}

	@Override
	public void onBackPressed() {
		if (backPressed == 0) {
			ViewUtils.showMessageInSnackBar(this,
					getString(R.string.hint_tap_to_confirm));
			// Without a base handler no reset is scheduled, so any later second press finishes.
			if (mBaseHandler != null) {
				mBaseHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						backPressed = 0;
					}
				}, 750);
			}
		}
		backPressed++;
		if (backPressed > 1) {
			// Clearing the code keeps this notification from being shown again.
			setAppIntData("key@pnotification@code", -1);
			if (mBaseHandler != null) {
				mBaseHandler.removeCallbacksAndMessages(null);
			}
			finish();
		}
	}

	void initViews() {
		// The content view is set on every resume so the dialog reflects the currently stored
		// notification.
		setContentView(R.layout.view_alertyesno);
		checkAuthorisation();
	}

	public void checkAuthorisation() {
		// finish() only requests closing; the statements below still run.
		int notifyCode = getAppIntData("key@pnotification@code");
		if (notifyCode == -1)
			finish();

		// Defaults to "[]" when no description is stored.
		String notifyDesc = getAppData(
				"key@pnotification@desc", "[]");
		if (null != notifyDesc) {
			setData(notifyDesc);
		}

		if (notifyCode == NCODE_AUTHENTICATION_REQ) {
			showCodeAuthorisationDialog();
		} else if (notifyCode == NCODE_AUTHENTICATION_CODE
				|| notifyCode == NCODE_AUTHENTICATION_DECLINED
				|| notifyCode == NCODE_AUTHENTICATION_NOTAUTH) {
			showCodeAuthorisationResponseDialog();
		}
	}

	void showCodeAuthorisationResponseDialog() {
		// Reads stored authorisation JSON keyed by the notification id, replacing the data loaded
		// from the description.
		JSONObject response = getAuthoriseJson(String.valueOf(getAppIntData("key@pnotification@id")));
		setData(response);
		String SiteId = getData("SiteId");
		String AssetName = getData("AssetName");
		String LockId = getData("LockId");

		String labelsString = "";
		labelsString += "";
		labelsString += "Site";
		labelsString += "\n" + "AssetName";
		labelsString += "\n" + "LockId";

		String valuesString = "";
		valuesString += SiteId + "\n";
		valuesString += AssetName + "\n";
		valuesString += LockId;
		showAlertMessage("Code authorisation !", labelsString.toUpperCase(),
				valuesString, null, null, "Request Code",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestLockAccess(1, 0);
					}
				}, "Cancel", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showMessageActivity("Cancelled successfully !", true);
					}
				});
	}

	/**
	 * resetRequest 1 clears the stored reference id and returns to a normal request;
	 * showBusyDialog 1 shows a processing dialog. The stored code is cleared before the request,
	 * and the handler ignores its messages.
	 */
	public void requestLockAccess(int resetRequest, int showBusyDialog) {
		if (resetRequest == 1) {
			requestedUsingReferenceId = ActivityBleLckAssetList.REQUEST_NORMAL;
			setAppData("key@referenceid", "");
		}
		if (showBusyDialog == 1) {
			ViewUtils.createProcessingDialog(this, "Loading...");
		}

		mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
			public void handleMessage(Message msg) {
			}
		});
		setAppData(getString(R.string.wp_cgscode), null);
		mWebJsonStatus.requestWinService("GetLockAccessRequest");
	}

	void showCodeAuthorisationDialog() {
		String userName = getData("User");
		String SiteId = getData("SiteId");
		String AssetName = getData("AssetName");
		String LockId = getData("LockId");
		String operationText = getData("Operation");
		// Stays -1 when Operation is missing or not a number.
		int operation = -1;
		if (null != operationText) {
			try {
				operation = Integer.parseInt(operationText);
			} catch (Exception e) {
			}
		}
		String labelsString = "";
		labelsString += "User";
		labelsString += "\n" + "Site";
		labelsString += "\n" + "AssetName";
		labelsString += "\n" + "LockId";
		// The Access row is added to labels and values under the same test, so lines stay paired.
		// For example, "2" adds "Check-In", while "7" adds nothing.
		if (operation != -1 && operation < accessType.length)
			labelsString += "\n" + "Access";

		String valuesString = "";
		valuesString += userName + "\n";
		// Site, asset and lock are decrypted here; the user name is shown as stored.
		valuesString += EncryptDecrypt.decryptText(SiteId) + "\n";
		valuesString += EncryptDecrypt.decryptText(AssetName) + "\n";
		valuesString += EncryptDecrypt.decryptText(LockId);
		if (operation != -1 && operation < accessType.length)
			valuesString += "\n" + accessType[operation];

		showAlertMessage("Code authorisation !", labelsString.toUpperCase(),
				valuesString, null, null, "Authorise",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onCodeAuthorisedRequest(1);
					}
				}, "Deny", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onCodeAuthorisedRequest(0);
					}
				});
	}

	void onCodeAuthorisedRequest(int authorised) {
		ViewUtils.createProcessingDialog(this, "Loading...");
		// Clears the notification code before sending so that it is not shown again. The chosen
		// status goes under "com.mivador.Status", and the handler passes the response text on.
		setAppIntData("key@pnotification@code", -1);
		authoriseStatus = authorised;
		wbCodeAuthorisation = new WebServiceUtilsBleLck(this, new Handler() {
			public void handleMessage(Message msg) {
				onCodeAuthorisationResponse(wbCodeAuthorisation
						.requestResponseString().toString());
			}
		});
		setAppIntData("com.mivador.Status", authorised);
		wbCodeAuthorisation
				.requestWinService("CodeAuthoriseResponse");
	}

	/**
	 * A Result of 1 shows authorised or denied, according to authoriseStatus, and 207 shows
	 * expired. Any other result shows text looked up for that number, and a missing response shows
	 * the text for "0". Every path then closes the activity.
	 */
	void onCodeAuthorisationResponse(String jsonResponse) {
		ViewUtils.dismissDialog();
		// Because this is set to 0 here, the check in the else branch below always passes.
		isJSONResponse = 0;
		if (null != jsonResponse && null != wbCodeAuthorisation
				&& wbCodeAuthorisation.jsonResponse != null) {
			int result = wbCodeAuthorisation.jsonResponse.optInt("Result", -1);
			if (result == 1) {
				isJSONResponse = 1;
				if (authoriseStatus == 1) {
					showMessageActivity(
							getString(R.string.str_code_authorised), true);
					closeActivity();
				} else {
					showMessageActivity(getString(R.string.str_code_denied),
							true);
					closeActivity();
				}
			} else {
				if (result == 207) {
					showMessageActivity(getString(R.string.str_code_expired),
							true);
					closeActivity();
				} else {
					isJSONResponse = 1;
					showMessageActivity(
							GlobalContext.getResponeString(
									getApplicationContext(), "" + result),
							true);
					closeActivity();
				}
			}
		} else {
			if (isJSONResponse == 0) {
				showMessageActivity(GlobalContext.getResponeString(
						getApplicationContext(), "" + 0), true);
				closeActivity();
			}
		}
	}

}
