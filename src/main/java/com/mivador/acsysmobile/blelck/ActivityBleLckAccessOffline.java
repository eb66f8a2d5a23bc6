/*
 * Lets a user get and use a lock code without a network connection. After the site, lock and
 * pincode fields pass validation, the user picks open or close from a fading list. That choice is
 * stored as "com.mivador.Operation", and a comma-separated request is composed and handed to a
 * send intent addressed to the stored gateway. The user then types the code that comes back. A
 * 10-character code is stripped of spaces and decoded by CGSEncodeDecode, then saved under
 * "key@password". After the user confirms the Bluetooth hint, the connect activity is started.
 * mSiteId, mLockId and mPincode are filled only by isValidInput, so validation must run before a
 * request is composed.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.DialogSelector;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

public class ActivityBleLckAccessOffline extends AActivityBase implements
		BleComInterface {
	EditText etSiteId = null;
	EditText etLockId = null;
	EditText etPincode = null;
	EditText etOTP = null;

	String mSiteId = null;
	String mLockId = null;
	String mPincode = null;
	String mOTP = null;
	String mMacAddress = null;
	Handler mHandler = null;

	String[] mAccessArr = null;
	String[] mAccessCode = null;

	ViewGroup layoutList = null;
	LinearLayout layoutListView = null;
	int animationTime = 200;

	DialogSelector mAccessDialog = null;

	String mLockPassword = null;
	WebServiceUtilsBleLck wbHandlerLck = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blelck_access_offline);
		// The same 300 is passed again when starting the connect activity and when re-storing this
		// key in initiateBleCommunicationForAccess.
		setAppIntData("key@activity@lock", 300);
		setTitle(getString(R.string.offline));

		etSiteId = findViewById(R.id.etSiteId);
		etLockId = findViewById(R.id.etLockId);
		etPincode = findViewById(R.id.etPincode);
		etOTP = findViewById(R.id.etOTP);

		findViewById(R.id.btGetOTP).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showLockAccessDialog();
					};
				});

		findViewById(R.id.btUnlock).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						onSendCGSToBLE();

					}
				});

		// The choice list stays hidden until showLockAccessDialog fades it in.
		findViewById(R.id.layoutList).setVisibility(View.GONE);
		// Resets the stored operation to "O" on every creation, so a choice made in an earlier
		// session does not carry over.
		setOperation("O");
		mHandler = new Handler();
	}

	/**
	 * Validation runs first and fills the fields that onRequestOTPClicked reads. The list rows are
	 * built only once, then faded in on every call.
	 */
	void showLockAccessDialog() {
		if (!isValidInput())
			return;

		if (mAccessArr == null) {
			mAccessArr = new String[] { getString(R.string.open_code),
					getString(R.string.close_code) };

			// Codes pair with the labels by index: the first row maps to "O" and the second to
			// "C".
			mAccessCode = new String[] { "O", "C" };
		}

		// Rows and listeners are created only on the first call; later calls reuse them.
		if (layoutList == null) {
			layoutList = findViewById(R.id.layoutList);
			layoutListView = layoutList
					.findViewById(R.id.layoutListView);
			layoutListView.removeAllViews();
			if (mAccessArr != null) {
				TextView txtListTitle = layoutList
						.findViewById(R.id.txtListTitle);
				txtListTitle.setText(R.string.title_ble_lock_access1);
				for (int i = 0; i < mAccessArr.length; i++) {
					View view = View
							.inflate(this, R.layout.view_listview_item, null);

					TextView txtListItem = view
							.findViewById(R.id.txtListItem);
					txtListItem.setText(mAccessArr[i]);

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (layoutList != null) {
								fadeOutAnimation(layoutList, animationTime,
										animationTime);
							}

							// The row's id is its loop index, set below, so tapping the second row
							// (id 1) stores "C" before the request is composed.
							setOperation(mAccessCode[view.getId()]);
							onRequestOTPClicked();
						}
					});
					// This id must match the index into mAccessCode that the click handler above
					// uses.
					view.setId(i);
					layoutListView.addView(view);
				}
			}

			View.OnClickListener onCancelClicked = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (layoutList != null) {
						fadeOutAnimation(layoutList, animationTime,
								animationTime);
					}
				}
			};

			layoutList.findViewById(R.id.btCancel).setOnClickListener(
					onCancelClicked);
			// Tapping the overlay background dismisses the list, just as Cancel does.
			layoutList.setOnClickListener(onCancelClicked);
		}
		fadeInAnimation(layoutList, animationTime, animationTime);
	}

	/**
	 * Any non-null value other than "O" is stored as "C", so "X" becomes "C". A null value leaves
	 * the stored operation unchanged.
	 */
	void setOperation(String operation) {
		if (operation != null) {
			if (operation.equals("O")) {
				setAppData("com.mivador.Operation", "O");
			} else {
				setAppData("com.mivador.Operation", "C");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Checks the fields in order and stops at the first failure, marking that field with an error
	 * and focusing it. Fields read before the failure stay assigned.
	 */
	boolean isValidInput() {
		mSiteId = getValueFromEditText(etSiteId);
		if (isNullCheck(mSiteId)) {
			etSiteId.setError(getString(R.string.hint_input_siteid));
			etSiteId.requestFocus();
			return false;
		}

		mLockId = getValueFromEditText(etLockId);
		if (isNullCheck(mLockId)) {
			etLockId.setError(getString(R.string.hint_input_lockid));
			etLockId.requestFocus();
			return false;
		}

		mPincode = getValueFromEditText(etPincode);
		if (isNullCheck(mPincode)) {
			etPincode.setError(getString(R.string.hint_input_pincode));
			etPincode.requestFocus();
			return false;
		}

		if (!ValidationUtils.isPincodeFormat(mPincode)) {
			etPincode.setError(getString(R.string.error_invalid_pincode));
			etPincode.requestFocus();
			return false;
		}

		return true;
	}

	public void onRequestOTPClicked() {
		// Send via SMS
		String msgString = getAppData(
				"com.mivador.Operation", "O")
				+ ","
				+ mSiteId
				+ ","
				+ mLockId
				+ ","
				+ mPincode + ",10M,APP";

		// The gateway defaults to an empty string when none is stored.
		String cgsGateway = (String) getAppDataByType("com.mivador.Gateway",
				"");
		Logger.writeToSDFile("To:" + cgsGateway);
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra("address", cgsGateway);
			sendIntent.putExtra(Intent.EXTRA_TEXT, msgString);
			// If no app can handle the send intent, startActivity throws, and the exception
			// message is shown as a toast.
			startActivity(sendIntent);
		} catch (Exception e) {
			ViewUtils.showLongToastMessage(this, e.getMessage());
		}
	}

	public void onSendCGSToBLE() {
		mOTP = getValueFromEditText(etOTP);
		if (isNullCheck(mOTP)) {
			etOTP.setError(getString(R.string.hint_input_otp));
			etOTP.requestFocus();
			return;
		}

		// Trims the code and removes inner spaces, then writes it back to the field. For example,
		// " 12345 67890 " becomes "1234567890", which has length 10.
		mLockPassword = null;
		if (mOTP != null) {
			mLockPassword = mOTP;
			if (mLockPassword != null) {
				mLockPassword = mLockPassword.trim();
				mLockPassword = mLockPassword.replace(" ", "");
			}
			etOTP.setText(mLockPassword);
		}

		// Only codes of exactly 10 characters go on; any other length returns without a message.
		if (mLockPassword != null && mLockPassword.length() == 10) {
			// isValidCGS is a static flag set by the decoder, so it is cleared first so that an
			// earlier success cannot let this code pass.
			CGSEncodeDecode.isValidCGS = false;
			mLockPassword = CGSEncodeDecode.passwordDecoding(this, mLockPassword);
			if (!CGSEncodeDecode.isValidCGS) {
				showMessageActivity(getString(R.string.error_invalidcgs));
				return;
			}

			setAppData("key@password",
					mLockPassword.trim());
			showTurnOnBLEHint(new View.OnClickListener() {
				public void onClick(View view) {
					// The connect activity starts only after the user confirms the hint, with
					// request 300 and -100.
					if (mLockPassword != null) {
						ActivityBleLckConnect.startBLEConnectionActivity(
								ActivityBleLckAccessOffline.this, 300, -100);
					}
				}
			});
		}
	}

	public void onRequestAccessClicked() {
		// mOTP must already be non-null here; a blank value becomes null and leads to the
		// invalid-code message.
		mOTP = decryptOTP(mOTP.trim());
		if (mOTP != null) {
			showTurnOnBLEHint(new View.OnClickListener() {
				public void onClick(View view) {
					initiateBleCommunicationForAccess();
				}
			}, false);
		} else {
			showMessageActivity(getString(R.string.error_invalid_otp));
		}
	}

	public void initiateBleCommunicationForAccess() {

		// Site, lock and code are persisted whenever all three are set, but the connect activity
		// is started only for a 6-character code.
		if (mSiteId != null && mLockId != null && mOTP != null) {
			setAppData("com.mivador.SiteId", mSiteId);
			setAppData("com.mivador.LockId", mLockId);
			setAppData("key@password", mOTP);
			setAppIntData("key@activity@lock", 300);
			if (mOTP.length() == 6) {
				startActivity(new Intent(this, ActivityBleLckConnect.class));
			}
		}
	}

	/**
	 * Returns the input unchanged when it is non-empty, and null for null or "".
	 */
	public String decryptOTP(String sOTP) {
		if (sOTP != null && sOTP.length() > 0) {
			return sOTP;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the base class's onBackClicked.
		onBackClicked();
	}
}
