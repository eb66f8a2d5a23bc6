/*
 * Lists users from the "GetUserList" service and lets each user's status be toggled through
 * "EnableUser", reloading the list after a successful change. Each request replaces
 * mWebJsonStatus, whose Handler sends the response string to onResponseStatus or
 * onUpdateUserResponse. Building the rows fills two maps, from action icon to user id and from
 * user id to status, which OnActionClicked uses to decide the new status. The list loads
 * automatically only on the first resume.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckUserList extends AActivityBase {
	/**
	 * Counts onResume calls so the list is fetched only when the screen first appears, not each
	 * time it returns to the front.
	 */
	int resumeCount = 0;

	WebServiceUtils webHandler = null;

	WebServiceUtilsBleLck mWebJsonStatus = null;
	JSONArray jUserList = null;
	
	/**
	 * Rebuilt on every list load: icon view to user id, and user id to its last fetched status.
	 */
	Hashtable<View, Integer> mViewUserIDMapList = null;
	Hashtable<Integer, Integer> mUserStatusMapList = null;
	
	LinearLayout mUserLinearListView = null;
	int mCurrUserId = -1;
	String mText = null;
	/**
	 * The status last sent to EnableUser, used to pick the success message.
	 */
	int requestUserStatus = -1;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_userlist_new);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("User List");
		loadListOnFirstResume(resumeCount);
		resumeCount++;
	}

	void loadListOnFirstResume(int resumeCount) {
		if (resumeCount == 0) {
			 requestUserList(true);
		}
	}

	/**
	 * The reload after a status change passes false, so no second progress dialog appears.
	 */
	public void requestUserList(boolean bShowProgress) {
		if (bShowProgress == true)
			ViewUtils.createProcessingDialog(this, "Loading...");

		
		mWebJsonStatus = new WebServiceUtilsBleLck(
				ActivityBleLckUserList.this,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// hand the result over to the response handler
						onResponseStatus(mWebJsonStatus
								.requestResponseString().toString());
					}
				});
		mWebJsonStatus
							.requestWinService("GetUserList");
		
	}

	/**
	 * The list view is emptied before the result is checked, so a failed response leaves no stale
	 * rows. An empty or missing "UserList" shows "No user(s)".
	 */
	public void onResponseStatus(String strStatus) {
		ViewUtils.dismissDialog();
		
		LinearLayout LLUserListView = findViewById(R.id.viewUserList);
		LLUserListView.removeAllViews();
		
		// Check result
		
		int result = mWebJsonStatus.isSuccess(strStatus, true);
		if (result == 1) {
			JSONObject jObj = mWebJsonStatus.getJSONResponse();
			jUserList = WebServiceUtilsBleLck.getJSONArray(jObj, "UserList");

			if (jUserList != null) {
				generateUserList();
			} else {
				showMessageActivity("No user(s)");
			}
		}

	}

	/**
	 * Both maps are cleared before rows are rebuilt, so lookups can never hit views from an
	 * earlier load.
	 */
	void generateUserList() {
		mCurrUserId = getAppIntData("com.mivador.UserId");
		
		if(mViewUserIDMapList == null)
			mViewUserIDMapList = new Hashtable<>();
		
		mViewUserIDMapList.clear();
		
		if(mUserStatusMapList == null)
			mUserStatusMapList = new Hashtable<>();
		
		mUserStatusMapList.clear();
		
		mUserLinearListView = findViewById(R.id.viewUserList);
		if (mUserLinearListView != null) {
			mUserLinearListView.removeAllViews();

			if (jUserList != null) {

				try {
					loadUserListItem(mUserLinearListView, jUserList);
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * UserId and UserStatus default to -1 when missing, and UserName is decrypted. Any status
	 * other than 1, including -1, is shown as "Not active". An exception stops the loop but keeps
	 * the rows already added.
	 */
	void loadUserListItem(LinearLayout linearListView, JSONArray arrItem) {
		try {
			int size = arrItem.length();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					JSONObject json = arrItem.getJSONObject(i);

					int userid = -1;
					String username = "";
					int userstatus = -1;
					
					userid = json.optInt("UserId", -1);
					username = EncryptDecrypt.decryptText(json.optString("UserName", ""));
					userstatus = json.optInt("UserStatus", -1);
					
					View itemView = View.inflate(this, R.layout.view_userlist_new, null);
					
					TextView tvUserStatusDesc = itemView.findViewById(R.id.txtUserStatusDesc);
					ImageView userCheckStatus = itemView.findViewById(R.id.btAction);
					if(userstatus == 1){
						userCheckStatus.setImageResource(R.drawable.ic_checked_new);
						tvUserStatusDesc.setText("Active");
					} else{
						userCheckStatus.setImageResource(R.drawable.ic_unchecked_new);
						tvUserStatusDesc.setText("Not active");
					}


					TextView tvUserId = itemView.findViewById(R.id.txtUserId);
					tvUserId.setText(username);
					
					
					// The key is the action icon itself, so the view passed to OnActionClicked
					// must be this exact ImageView for the lookup to succeed.
					mViewUserIDMapList.put(itemView.findViewById(R.id.btAction), userid);
					mUserStatusMapList.put(userid, userstatus);
					
					
					linearListView.addView(itemView);
					
				}
			}

		} catch (Exception e) {
		}
		
		
		
	}

	public void OnActionClicked(View v){
		if(v != null){
			int userId = mViewUserIDMapList.get(v);
			if(userId != -1){
				
				int currentStatus = mUserStatusMapList.get(userId); // current status of userId, 1: active 0: not active
				// The toggle sends 0 only when the status is 1; any other value, e.g. -1, requests
				// 1.
				int targetStatus = (currentStatus == 1)? 0 : 1;  // toggle: deactivate 0, activate 1
				
				updateUserStatus(userId, targetStatus);
				
			}else{
				showMessageActivity("Invalid user id");
			}
		}
	}
	


	/**
	 * @param userID  - We're going to update which user 
	 * @param status - If set 1 - we're going to active that user, 0: vice versa
	 */
	public void updateUserStatus(final int userID, final int status){
		// The target user and status go into app data as "UserId2" and "UserId.Enable" before the
		// "EnableUser" request is sent.
		ViewUtils.createProcessingDialog(this, "Loading...");

		mWebJsonStatus = new WebServiceUtilsBleLck(
				ActivityBleLckUserList.this,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// hand the result over to the response handler
							onUpdateUserResponse(mWebJsonStatus
											.requestResponseString().toString());
						}
				});
		
		setAppIntData("com.mivador.UserId2", userID);
		setAppIntData("com.mivador.UserId.Enable", status);
		
		requestUserStatus = status; // --> Active or deactive
		
		mWebJsonStatus
		.requestWinService("EnableUser");

	}

	/**
	 * Success shows the enable or disable message and then reloads the list; failure shows the
	 * same failure text for both directions.
	 */
	public void onUpdateUserResponse(String strUpdate){
		
		ViewUtils.dismissDialog();
		
		if(mWebJsonStatus != null){
			int checkStatus = mWebJsonStatus.isSuccess(strUpdate, false);
			if(checkStatus == 1){
				
				if(requestUserStatus == 1)
					showMessageActivity(getString(R.string.str_userenable_success));
				else
					showMessageActivity(getString(R.string.str_userdisable_success));
				
				//Then, we reload user ID list
				requestUserList(false);
			}else{
				if(requestUserStatus == 1)
					showMessageActivity(getString(R.string.str_userstatus_failed));
				else
					showMessageActivity(getString(R.string.str_userstatus_failed));
			}
		}
	}
	
	
	

	@Override
	public void onBackPressed() {
		finish();
	}

	

}
