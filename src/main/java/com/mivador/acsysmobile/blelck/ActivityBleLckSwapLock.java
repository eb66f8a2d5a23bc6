/*
 * Collects up to two site ids and a PIN for swapping locks and checks them, then stores them in
 * app data. It then calls GetSiteAccess for each site in turn, with siteAccessIndex telling which
 * site a response belongs to. The asset lists are stored in static fields of
 * ActivityBleLckSwapLock2, which is opened once both are set. A site whose operation is reported
 * open, or a failed call, stops the sequence with a message.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import org.json.JSONArray;

public class ActivityBleLckSwapLock extends AActivityBase {

	int resumeCount = 0;
	EditText editSiteId = null;
	EditText editSiteId2 = null;
	EditText editPin = null;
	View btSwapLock = null;
	int currentContent = -1;
	ViewGroup layoutHelp = null;
	 
	String mSiteId = null;
	String mSiteId2 = null;
	String mPinCode = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadWidgets(R.layout.layout_swaplock_site_new);
		setTitle("Swap Locks");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumeCount++;
	}
	
	/**
	 * Clears stored lock ids, asset names and the shared asset list first, so the next screen
	 * cannot see a selection left from an earlier swap.
	 */
	void loadWidgets(int resId) {
		setAppData("com.mivador.LockId1", null);
        setAppData("com.mivador.LockId2", null);
        setAppData("com.mivador.AssetName1", null);
        setAppData("com.mivador.AssetName2", null);
        ActivityBleLckSwapLock2.jAssetList = null;
        
		currentContent = resId;
		setContentView(resId);
		
		editSiteId = findEditText(R.id.etsiteid);
        if (editSiteId != null) {
        	editSiteId.setText("");
        }
        
        editSiteId2 = findEditText(R.id.etsiteid2);
        if (editSiteId2 != null) {
        	editSiteId2.setText("");
        }
        
        editPin = findEditText(R.id.etpincode);
        if (editPin != null) {
        	// Masks the PIN with a bullet character instead of the default dots.
        	editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
        	editPin.setText("");
        }
        
        if (findView(R.id.helpswaplock) != null) {
    		findView(R.id.helpswaplock).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				onHelpShowPressed(R.string.help_swaplock);
    			}
    		});
    	}
        
        btSwapLock = findView(R.id.btSwapLock);
        if (btSwapLock != null) {
        	btSwapLock.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (isValidInput() == true) {
    					// The index is reset so the first request targets the first site and the
    					// response count restarts.
    					siteAccessIndex = 0;
    					siteAccessCount = 2;
    					requestSiteStatus();
    				}
    			}
    		});
        }
	}

	void openSwapLockList() {
		try {
			// Both lists must be present; otherwise the user sees an invalid-list message and
			// stays on this screen.
			if (ActivityBleLckSwapLock2.jAssetList != null && ActivityBleLckSwapLock2.jAssetList2 != null) {
				ViewUtils.dismissDialog();
				startActivity(new Intent(ActivityBleLckSwapLock.this, ActivityBleLckSwapLock2.class));
			} else {
				ViewUtils.dismissDialog();
				showMessageActivity("Invalid AssetList");
			}
		} catch (Exception e) {
			
		}
	}
	
	public boolean isValidInput() {
		if (editSiteId != null) {
			mSiteId = getValueFromEditText(editSiteId);
			// The first site id is required; a blank value marks the field and stops the check.
			if (isNullCheck(mSiteId)) {
				editSiteId.setError(getString(R.string.hint_input_siteid));
				editSiteId.requestFocus();
				return false;
			}
		}
		setAppData("com.mivador.SiteId1", mSiteId);
		
		if (editSiteId2 != null) {
			mSiteId2 = getValueFromEditText(editSiteId2);
			// A blank second site copies the first, for example "A12" and blank become "A12"
			// twice, which later takes the single-request path.
			if (isNullCheck(mSiteId2)) {
				editSiteId2.setText(mSiteId);
				mSiteId2 = mSiteId;
			}
		}
		setAppData("com.mivador.SiteId2", mSiteId2);
		
		mPinCode = getValueFromEditText(editPin);
		// The PIN must be non-empty and pass the PIN format check.
		if (isNullCheck(mPinCode)) {
			editPin.setError(getString(R.string.hint_input_pincode));
			editPin.requestFocus();
			return false;
		} else if (!ValidationUtils.isPincodeFormat(mPinCode)) {
			editPin.setError(getString(R.string.error_invalid_pincode));
			editPin.requestFocus();
			return false;
		}
		
		// SiteId holds the first site here; requestSiteStatus overwrites it with the site of each
		// request.
		setAppData("com.mivador.SiteId", mSiteId);
		setAppData("com.mivador.Pin", mPinCode);
		return true;
	}
	
	WebServiceUtilsBleLck mWebJsonStatus = null;
	int siteAccessIndex = 0;
	int siteAccessCount = 0;
	String currSiteId = null;
	public void requestSiteStatus() {
		// Index 0 targets the first site and any other index the second, and the chosen site is
		// written to SiteId before the call.
		if (siteAccessIndex == 0) {
			currSiteId = mSiteId;
			setAppData("com.mivador.SiteId", currSiteId);
		} else {
			currSiteId = mSiteId2;
			setAppData("com.mivador.SiteId", currSiteId);
		}
		
		// The dialog is opened only for the first request, so the second request reuses it.
		if (siteAccessIndex == 0) {
			ViewUtils.createProcessingDialog(this, "Loading...");
		}
		mWebJsonStatus = new WebServiceUtilsBleLck(ActivityBleLckSwapLock.this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onResponseStatus(mWebJsonStatus.requestResponseString().toString());
			}
		});
		// Operation is cleared before each call so a value from an earlier request is not left
		// behind.
		setAppData("com.mivador.Operation", "");
		mWebJsonStatus.requestWinService("GetSiteAccess");
	}

	public void onResponseStatus(String strResponed) {
		// The index is advanced first, so 1 means the first response and 2 the second, after which
		// the dialog is dismissed.
		siteAccessIndex++;
		if (siteAccessIndex > 1) {
			ViewUtils.dismissDialog();
		}
		
		if (mWebJsonStatus != null) {
			int nRetCode = mWebJsonStatus.isSuccess(strResponed,false);
			if (nRetCode == 1) {
				// A missing Operation counts as closed. An open site stops the swap, with that
				// site id put in place of "#XYZ#" in the message.
				Integer operation = (Integer) mWebJsonStatus.getJSONParam("Operation", OPERATION_CLOSE);
	    		if (operation.intValue() == OPERATION_OPEN) {
	    			ViewUtils.dismissDialog();
	    			
	    			String strOpErrorMsg = getString(R.string.error_cant_swaplocks).replace("#XYZ#", currSiteId);
	    			showMessageActivity(strOpErrorMsg);
	    			return;
	    		}
	    		
				// The first response stores the first asset list and the site id and name. If both
				// ids match, the same list serves both sites; otherwise the second site is
				// requested.
				if (siteAccessIndex == 1) {
					ActivityBleLckSwapLock2.jAssetList = (JSONArray) mWebJsonStatus.getJSONParam("AssetList", null);
					
					fetchAndStoreFromJson(mWebJsonStatus.jsonResponse, "SiteId", "com.mivador.SiteId");
					fetchAndStoreFromJson(mWebJsonStatus.jsonResponse, "SiteName", "com.mivador.SiteName");
					
					if (mSiteId.equals(mSiteId2)) {
						ActivityBleLckSwapLock2.jAssetList2 = ActivityBleLckSwapLock2.jAssetList;
						openSwapLockList();
					} else {
						// Go for the second time
						requestSiteStatus();
					}
				} else {
					// The second response supplies the other list and opens the list screen.
					ActivityBleLckSwapLock2.jAssetList2 = (JSONArray) mWebJsonStatus.getJSONParam("AssetList", null);
					
					openSwapLockList();
				}
			} else {
				ViewUtils.dismissDialog();
				
				// The failure code is turned into a message through GlobalContext and shown to the
				// user.
				String strResponse = GlobalContext.getResponeString(getApplicationContext(), String.valueOf(nRetCode));
				showMessageActivity(strResponse);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
