/*
 * Collects a site ID and PIN, then asks the web service for the site's access state. Unless that
 * state is OPERATION_OPEN, it hands the raw response on to ActivityBleLckManageLocks. The
 * key@activity intent extra picks register or deregister mode once in onCreate, and that mode is
 * passed on unchanged. Control runs from the button through isValidInput, which saves both inputs
 * as app data, to requestSiteStatus, whose handler calls onResponseStatus when the reply arrives;
 * mWebJsonStatus links the request to its response.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import org.json.JSONArray;

public class ActivityBleLckManageSite extends AActivityBase {

	public static final int ACTIVTY_FOR_REGISTERLCK = 100;
	public static final int ACTIVTY_FOR_DELETELCK = 200;
	/**
	 * Defaults to register mode when the caller passes no key@activity extra.
	 */
	int currentActivity = ACTIVTY_FOR_REGISTERLCK;

	ImageView imageView = null;

	boolean isCrictical = false;
	
	String mLockId = null;
	String lockPasswordFromServer = null;
	
	EditText editSiteId = null;
	EditText editPin = null;
	View btManageLock = null;
	
	String mSiteId = null;
	String mPinCode = null;
	
	WebServiceUtilsBleLck mWebJsonStatus = null;
	
	int assetOpenCount = 0;
	
	JSONArray jAssetList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentActivity = getIntent().getIntExtra("key@activity", ACTIVTY_FOR_REGISTERLCK);

		setContentView(R.layout.layout_managelock_site_new);
		setTitle("Manage Locks");

		imageView = findViewById(R.id.imgSmartLockManager);
		
		btManageLock = findView(R.id.btManageLock);
		// The request is sent only after validation passes, so an empty or malformed entry just
		// marks the field with an error.
		btManageLock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isValidInput()) {
					requestSiteStatus();
				}
			}
		});
		
		// Label and icon follow the mode; any value other than ACTIVTY_FOR_REGISTERLCK shows the
		// deregister texts.
		if (currentActivity == ACTIVTY_FOR_REGISTERLCK) {
			findTextView(R.id.txtManageLock).setText(R.string.registerlck);
			imageView.setImageResource(R.drawable.mivador_add_plus_new);
		} else {
			findTextView(R.id.txtManageLock).setText(R.string.deregisterlck);
			imageView.setImageResource(R.drawable.mivador_remove_minus_new);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so both fields are empty again when the user comes back from the
		// next screen.
		initWidgets();
		isCrictical = false;
	}
	
	public void initiateBleCommunicationForDeleteLock() {
		if (lockPasswordFromServer != null) {
			ViewUtils.dismissDialog();

			setAppIntData("key@activity@lock", ACTIVTY_FOR_DELETELCK);
			setAppData("key@lockid", mLockId);
			setAppData("key@password", lockPasswordFromServer);
			startActivity(new Intent(this, ActivityBleLckConnect.class));
		}
	}
	
	public void initWidgets() {

		editSiteId= findEditText(R.id.etsiteid);
		if (editSiteId != null) {
			editSiteId.setText("");
		}
		
		editPin = findEditText(R.id.etpincode);
		
		if (editPin != null) {
			editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
			editPin.setText("");
		}
		
	}
	
	/**
	 * Checks the site ID, then that a PIN is present, then the PIN format, and stops at the first
	 * failure with an error on that field. Both values are stored under com.mivador.SiteId and
	 * com.mivador.Pin only when all checks pass. If the site field is absent, its check is skipped
	 * and mSiteId keeps its earlier value.
	 */
	public boolean isValidInput() {
		
		if (editSiteId != null) {
			mSiteId = getValueFromEditText(editSiteId);
			
			if (isNullCheck(mSiteId)) {
				editSiteId.setError(getString(R.string.hint_input_siteid));
				editSiteId.requestFocus();
				return false; 
			}
		}
		
		mPinCode = getValueFromEditText(editPin);
		
		if(isNullCheck(mPinCode)) {
			editPin.setError(getString(R.string.hint_input_pincode));
			editPin.requestFocus();
			return false;
		}
		
		if (!ValidationUtils.isPincodeFormat(mPinCode)) {
			editPin.setError(getString(R.string.error_invalid_pincode));
			editPin.requestFocus();
			return false;
		}
		
		setAppData("com.mivador.SiteId", mSiteId);
		setAppData("com.mivador.Pin", mPinCode);

		return true;
	}
	
	public void requestSiteStatus() {
		ViewUtils.createProcessingDialog(this, "Loading...");

		// The handler ignores the message content and reads the reply text from mWebJsonStatus, so
		// that field must still refer to this request when the message arrives.
		mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler(){
	        @Override
	        public void handleMessage(Message msg){
	        	onResponseStatus(mWebJsonStatus.requestResponseString().toString());
	        }
		});
		
		setAppData("com.mivador.Operation", "");
		mWebJsonStatus.requestWinService("GetSiteAccess");
	}
	
	public void onResponseStatus(String data) {
		ViewUtils.dismissDialog();
		
		// Only closes the dialog unless isSuccess returns 1. Operation defaults to 1 when absent,
		// and a site reporting OPERATION_OPEN blocks lock management. Otherwise the whole response
		// is saved as key@assetList and the next screen opens in the same mode.
		if (mWebJsonStatus != null && mWebJsonStatus.isSuccess(data, true) == 1) {
			int siteOperation = (Integer) mWebJsonStatus.getJSONParam("Operation", 1);

			if (siteOperation == OPERATION_OPEN) {
				showMessageActivity(getString(R.string.error_cant_managelocks));
				
			} else {
				setAppData("key@assetList", data);
				
				Intent intent = new Intent(ActivityBleLckManageSite.this, ActivityBleLckManageLocks.class);
				intent.putExtra("key@activity", currentActivity);
				startActivity(intent);
				
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		if (isCrictical == false) {
			finish();
		}
	}
}
