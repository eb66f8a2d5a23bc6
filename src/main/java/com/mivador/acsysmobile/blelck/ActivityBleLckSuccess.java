/*
 * Shows the result of a lock operation, with the stored battery level as a text and an icon tier,
 * and an opened or locked label taken from the stored operation code. Each resume re-reads the
 * image-capture permission and may start a countdown that ticks once a second on mTimerHandler.
 * Tapping the button either closes the screen, or, for lock type 7, first calls
 * UpdateLockAccessStatus and stores the returned reference values. It can then capture an image
 * and upload it in two chained calls, pre-image and then post-image. A message whose button closes
 * the activity ends that chain.
 */
package com.mivador.acsysmobile.blelck;

import android.app.Activity;
import android.content.Intent;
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
import com.mivador.acsysmobile.utils.ImageProcessing;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckSuccess extends AActivityBase {
	
	/**
	 * Ten minutes in milliseconds, 600000; the countdown starts here and is reset to it when it
	 * reaches zero.
	 */
	static final int DEFAULT_TIME = 10 * 60 * 1000;
	
	View btn01;
	TextView btnStatus = null;
	ImageView imgBatteryPercentage = null;
	TextView txtBatteryPercentage = null;
	
	TextView txtTimerLbl = null;
	TextView txtTimer = null;
	private int batteryLevel;
	
	/**
	 * Holds no handling code of its own and serves only to post the countdown runnable, which runs
	 * on the main thread where the activity field is created.
	 */
	Handler mTimerHandler = new Handler() {
		
	};
	
	int time = DEFAULT_TIME;  // 10 mins
	/**
	 * Each tick subtracts one second, redraws the text and reposts itself one second later. At
	 * zero it stops and restores DEFAULT_TIME, so the next runTimer starts from the full ten
	 * minutes.
	 */
	Runnable postDelayOneSecond = new Runnable() {
		public void run() {
			if (time <= 0) {
				mTimerHandler.removeCallbacks(postDelayOneSecond);
				time = DEFAULT_TIME;
			} else {
				time = time - 1000;
				// The remaining milliseconds are split into fields, for example 599000 gives hr 0,
				// min 9, sec 59, shown as "09:59".
				int hr = time / 60 / 60 / 1000;
				int min = time / 60 / 1000 % 60;
				int sec = time / 1000 % 60;
				
				if (txtTimer != null) {
					if (hr > 0) {
						// The hour part is not zero-padded, so 3909000 would show "1:05:09"; the
						// ten-minute default never reaches this branch.
						txtTimer.setText(String.format("%d:%s:%s", hr, min < 10 ? "0" + min : String.valueOf(min), sec < 10 ? "0" + sec : String.valueOf(sec)));
					} else {
						txtTimer.setText(String.format("%s:%s", min < 10 ? "0" + min : String.valueOf(min), sec < 10 ? "0" + sec : String.valueOf(sec)));
					}
					
					// runTimer hides both views, so they only appear on the first tick, one second
					// after the timer starts.
					txtTimerLbl.setVisibility(View.VISIBLE);
					txtTimer.setVisibility(View.VISIBLE);
				}
				mTimerHandler.postDelayed(this, 1000);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_blelck_success);
	    setTitle(getString(R.string.title_lock_access));
		batteryLevel = getAppIntData("key@batterylevel");
	    
	    btn01 = findViewById(R.id.btn01);
	    
	    imgBatteryPercentage = findViewById(R.id.imgSmartLockStatus);
	    txtBatteryPercentage = findViewById(R.id.txtBatteryPercentage);
	    
	    txtBatteryPercentage.setText(batteryLevel + "%");
	    imgBatteryPercentage.setImageResource(R.drawable.battery_full);
	    // Tiers are 20 or less critical, 21 to 40 low, 41 to 80 medium, and above 80 keeps the
	    // full icon set just before; for example 55 shows the medium icon.
	    if (batteryLevel <= 20) {
	    	imgBatteryPercentage.setImageResource(R.drawable.battery_critical);
	    } else if (batteryLevel <= 40) {
	    	imgBatteryPercentage.setImageResource(R.drawable.battery_low);
	    } else if (batteryLevel <= 80) {
	    	imgBatteryPercentage.setImageResource(R.drawable.battery_medium);
	    }
	    
	    btnStatus = findViewById(R.id.btnStatus);
	    btnStatus.setText(R.string.ok);
	    String operation = getAppData("com.mivador.Operation");
	    // Only "O" shows the opened label; any other value, including null, shows locked, and
	    // calling equals on the literal keeps null from throwing.
	    if ("O".equals(operation)) {
	    	btnStatus.setText(R.string.str_btn_opened);
	    } else {
	    	btnStatus.setText(R.string.str_btn_locked);
	    }
	    
	    btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBtnClick(v);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Removes a pending tick so the runnable does not keep reposting after the activity is
		// gone.
		mTimerHandler.removeCallbacks(postDelayOneSecond);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so whenever the permission is positive captureImageOnFinish is set
		// back to true, even if the user unchecked it before leaving.
		setupImageCapturingProcessByPermission();
		// time is not reset here, so after a pause the countdown continues from the value it had
		// reached.
		runTimer();
	}
	
	void runTimer() {
		txtTimerLbl = findViewById(R.id.txtTimerHint);
		txtTimerLbl.setVisibility(View.INVISIBLE);
		txtTimer = findViewById(R.id.txtTimer);
		txtTimer.setVisibility(View.INVISIBLE);
		
		// If the keys are absent, these defaults are activity 100, lock type 7 and an empty key
		// type, and with lock type 7 the timer is not enabled.
		int nActivityId = getAppIntData("key@activity@offline", 100);
		int nLockType = getAppIntData("com.mivador.LockType", 7);
		String strKeyType = getAppData("com.mivador.KeyType", "");
		// Enabled for activity 100 with a lock type other than 7 and key type "BK", or for the BLE
		// app type whatever the stored values are.
		boolean isBLTimer = (nActivityId == 100) && (nLockType != 7) && strKeyType.equals("BK");
		if (isBLTimer || (currentAppType == MIVADOR_MOBILE_BLE)) {
			findViewById(R.id.txtTimerHint).setVisibility(View.VISIBLE);
			if (mTimerHandler != null) {
				// Removing first keeps repeated resumes from stacking several runnables, which
				// would make the countdown drop more than a second per second.
				mTimerHandler.removeCallbacks(postDelayOneSecond);
				mTimerHandler.postDelayed(postDelayOneSecond, 1000);
			}
		}
	}
	
	void handleBtnClick(View v) {
		if ((currentAppType == MIVADOR_MOBILE_BLELCK) || (currentAppType == MIVADOR_MOBILE_IAMS2)) {
			// An activity id of -100 closes at once, with no status update and no image capture.
			if (getAppIntData("key@activity@offline", 100) == -100) {
				closeActivity();
				return;
			}
			
			// The default here is -1, so a missing lock type does not take the status-update path,
			// unlike the default 7 used in runTimer.
			int nLockType = getAppIntData("com.mivador.LockType", -1);
			if (nLockType == 7) {
				ViewUtils.createProcessingDialog(this, "Loading...");
				
				// The result arrives as a handler message; the callback then reads the response
				// text back from the service object.
				mWebServiceForUpdateStatus = new WebServiceUtilsBleLck(ActivityBleLckSuccess.this, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						onResponseUpdateStatus(mWebServiceForUpdateStatus.requestResponseString().toString());
					}
				});
				mWebServiceForUpdateStatus.requestWinService("UpdateLockAccessStatus");
				return;
			}
			
			captureImageOrClose();
		} else {
			finish();
		}
	}
	
	WebServiceUtilsBleLck mWebServiceForUpdateStatus = null;
	void onResponseUpdateStatus(String strResponed) {
		ViewUtils.dismissDialog();
		// The dialog is dismissed before the checks, so a null response ends the spinner; a return
		// code other than 1 does nothing more and leaves the screen open.
		if (strResponed == null || mWebServiceForUpdateStatus == null) {
			return;
		}
		
		int nRetCode = mWebServiceForUpdateStatus.isSuccess(strResponed, false);
		if (nRetCode == 1) {
			Logger.writeToSDFile("Updated Lock Access Status Successfully");
			// Each reference value is decrypted and stored when the response has it, otherwise a
			// fixed fallback string is stored under the same key.
			if (mWebServiceForUpdateStatus.jsonResponse.has("ReferenceId")) {
				String strDecrypt = mWebServiceForUpdateStatus.jsonResponse.optString("ReferenceId", "-1");
				strDecrypt = EncryptDecrypt.decryptText(strDecrypt);
				setAppData("key@referenceid", strDecrypt);
			} else {
				setAppData("key@referenceid", "00001");
			}
			
			if (mWebServiceForUpdateStatus.jsonResponse.has("ReferenceDateTime")) {
				String strDateTime = mWebServiceForUpdateStatus.jsonResponse.optString("ReferenceDateTime", "-1");
				strDateTime = EncryptDecrypt.decryptText(strDateTime);
				setAppData("key@referencedatetime", strDateTime);
			} else {
				setAppData("key@referencedatetime", "20190416121030");
			}
			captureImageOrClose();
		}
	}
	
	void captureImageOrClose() {
		// An image is captured only once; after isCaptured is set, a later tap goes straight to
		// closing.
		if (captureImageOnFinish == true && !isCaptured) {
			checkForCaptureImageProcess();
		} else {
			ViewUtils.dismissDialog();
			closeActivity();
		}
	}
	
	int permissionImageProcessing = 0;
	boolean captureImageOnFinish = false;
	LinearLayout layoutCaptureImage = null;
	ImageView chkCaptureImage = null;
	void setupImageCapturingProcessByPermission() {
		try {
			// A missing value fails unboxing and a non-Integer value fails the cast; both are
			// caught and treated as no permission.
			permissionImageProcessing = (Integer) getAppObject("key@action@imageprocessing");
		} catch (Exception e) {
			permissionImageProcessing = 0;
		}
		
		layoutCaptureImage = findViewById(R.id.layoutCaptureImage);
		if (layoutCaptureImage != null) {
			// Hidden by default and shown only for a positive permission, which also turns capture
			// on by default.
			layoutCaptureImage.setVisibility(View.GONE);
			chkCaptureImage = layoutCaptureImage.findViewById(R.id.chkCaptureImage);
			if (permissionImageProcessing > 0) {
				layoutCaptureImage.setVisibility(View.VISIBLE);
				captureImageOnFinish = true;
				chkCaptureImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the capture choice and swaps the check icon to match.
						captureImageOnFinish = !captureImageOnFinish;
						if (captureImageOnFinish) {
							chkCaptureImage.setImageResource(R.drawable.ic_checked_new);
						} else {
							chkCaptureImage.setImageResource(R.drawable.ic_unchecked_new);
						}
					}
				});
			}
		}
	}
	
	ImageProcessing imageProcessing = null;
	void checkForCaptureImageProcess() {
		if (captureImageOnFinish == true) {
			// Created once and reused, so later uploads read from the same capture.
			if (imageProcessing == null) {
				imageProcessing = new ImageProcessing(this);
			}
			imageProcessing.startCapturing();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // isCaptured is updated only for a successful result of the image request; a cancelled
        // capture leaves it unchanged.
        if (requestCode == ImageProcessing.REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
        	if (imageProcessing != null) {
        		isCaptured = imageProcessing.onCaptureResult(requestCode, resultCode, data);
	        }
        }
    	
    	if (isCaptured) {
    		updatePreImage();
    	}
    }
	
	boolean isCaptured = false;
	WebServiceUtilsBleLck mWebServiceForPre = null; // PreImageProcess
    public void updatePreImage() {
    	// This dialog stays open through both uploads and is dismissed on pre-upload failure or in
    	// onUploadPostImageInfo.
    	ViewUtils.createProcessingDialog(this, "Loading...");
    	
    	if (mWebServiceForPre == null) {
    		mWebServiceForPre = new WebServiceUtilsBleLck(ActivityBleLckSuccess.this, new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
            		onUploadPreImageInfo(mWebServiceForPre.requestResponseString().toString());
            	}
    		});
    	}
    	
    	// Sends a one-element array holding the pre-image JSON; without an imageProcessing object
    	// no request is made.
    	if (imageProcessing != null) {
    		JSONArray jsonArray = new JSONArray();
    		jsonArray.put(imageProcessing.getPreImageJson());
    		
    		mWebServiceForPre.requestWinService("PreImageProcessing", jsonArray.toString());
    	}
    }
    
    WebServiceUtilsBleLck mWebServiceForPost = null; // PostImageProcess
    public void onUploadPreImageInfo(String strResponed) {
    	int nRetCode = 0;
    	if (strResponed != null) {
    		JSONObject jsonResponse = mWebServiceForPre.jsonResponse;
    		if (jsonResponse != null) {
    			// A Result of 1 chains straight into the post-image upload, and any other outcome
    			// falls through to the failure message.
    			if(jsonResponse.optInt("Result") == 1) {
    				nRetCode = 1;
    				updatePostImage();
    			}
    		}
    	}
    	
    	if (nRetCode == 0) {
    		ViewUtils.dismissDialog();
    		
    		String strMessage = "Failed to upload image!";
    		// Dismissing the message closes the activity, so a failed upload also ends the screen.
    		showTurnOnBLEHintForce(strMessage, new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				closeActivity();
    			}
    		}, true);
    	}
    }
    
    public void updatePostImage() {
    	if (mWebServiceForPost == null) {
    		mWebServiceForPost = new WebServiceUtilsBleLck(ActivityBleLckSuccess.this, new Handler() {
            	@Override
            	public void handleMessage(Message msg) {
            		onUploadPostImageInfo(mWebServiceForPost.requestResponseString().toString());
            	}
    		});
    	}
    	
    	if (imageProcessing != null) {
    		JSONArray jsonArray = new JSONArray();
    		jsonArray.put(imageProcessing.getPostImageJson());
    		
    		mWebServiceForPost.requestWinService("PostImageProcessing", jsonArray.toString());
    	}
    }
    
    public void onUploadPostImageInfo(String strResponed) {
    	ViewUtils.dismissDialog();
    	
    	int nRetCode = 0;
    	if (strResponed != null) {
    		JSONObject jsonResponse = mWebServiceForPost.jsonResponse;
    		if (jsonResponse != null) {
    			// The local JSON file is deleted only after a successful post upload, so it
    			// remains after a failure.
    			if(jsonResponse.optInt("Result") == 1) {
    				nRetCode = 1;
    				
    				// Delete json
    				if (imageProcessing != null) {
    					imageProcessing.deleteJsonFile();
    				}
    			}
    		}
    	}
    	
    	// A message is shown on success and on failure alike, and either way its button closes the
    	// activity.
    	String strMessage = "Image uploaded successfully !";
    	if (nRetCode == 0) {
    		strMessage = "Failed to upload image!";
    	}
    	
    	showTurnOnBLEHintForce(strMessage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		}, true);
    }
}
