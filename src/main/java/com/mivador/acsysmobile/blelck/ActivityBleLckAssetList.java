/*
 * Shows the assets and locks of the current site from a server status response, lets the user open
 * or close a lock, check in or out, and delivers the lock code that comes back. On the first
 * resume the list is drawn from the cached "key@assetList" app data. After that, GetLastSiteAccess
 * is requested again 20 seconds after each successful render, and each time the user comes back. A
 * lock tap sends GetSiteAccess for fresh state, then GetLockAccessRequest. That response either
 * starts polling for an authorisation result or goes to processCGSCode. processCGSCode shows the
 * code with a countdown, starts the Bluetooth lock connection, or hands the code to the key
 * screen. Request parameters and cross-screen results move through app data keys, and the selected
 * lock is tracked in the mLock* fields.
 */
package com.mivador.acsysmobile.blelck;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blekey.ActivityBleKeyConnect;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ImageProcessing;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on helpers inherited from AActivityBase, such as the app data getters and setters,
 * mBaseHandler, showMessageActivity, closeActivity, notificationCode and the OPERATION_, RESULT_
 * and NCODE_ constants.
 */
public class ActivityBleLckAssetList extends AActivityBase {

    /**
     * Intent extra read in onCreate. A value of 1 allows an automatic check-in when the cached
     * list first loads.
     */
    public static final String KEY_INIT_GETSITEACCESS = "key@init@getsiteaccess";

    /**
     * Copied from the KEY_INIT_GETSITEACCESS extra with a default of 0. It is consulted only when
     * onResponseStatus runs with requestMode 0.
     */
    int directedFromGetSiteAccess = 0;
    /**
     * Cleared on every successful status parse. It becomes 1 only for the cached first render when
     * a checked-in lock id exists and directedFromGetSiteAccess is 1. initViews then starts the
     * auto check-in.
     */
    int isAutoCheckInNeeded = 0;
    /**
     * Compared with "CK", "VK" and "BK" in processCGSCode to choose how a non-type-7 lock code is
     * delivered.
     */
    String mKeyType = null;
    /**
     * Overlay shown only during the background refresh (requestMode 2). Its empty click listener
     * swallows taps on the rows behind it.
     */
    View maskView = null;

    /**
     * Set to 1 when onResume finds that the code transfer flag in app data is false.
     */
    int codeTransferError = 0;
    /**
     * Counts calls to onResume. The value 0 means the first resume, which renders the cached list
     * instead of asking the server.
     */
    int resumeCount = 0;
    static final int STATUS_SYCN_TIMER = 10000;

    Handler statusSycnHandler = null;
    /**
     * Read from app data on each resume and compared with each lock's UserId to decide whose open
     * lock a row shows.
     */
    int mCurrUserId = -1;
    /**
     * Re-enabled on every list rebuild, then disabled at half alpha while the current user still
     * has any lock open.
     */
    View btCheckOut = null;
    TextView txtAction = null;
    EditText editPin = null;

    WebServiceUtils webHandler = null;
    /**
     * Each request creates a new instance and stores it here. Every response handler reads the
     * response through this field, not through a captured local.
     */
    WebServiceUtilsBleLck mWebJsonStatus = null;

    /**
     * Incremented by setOperationStyle once for each displayed lock whose Operation is open.
     */
    int assetOpenCount = 0;
    /**
     * Last parsed server response, shared by onResponseStatus and onResponseStatusForLockProcess.
     */
    JSONObject jObject = null;
    /**
     * AssetList array from the last response that had one. generateAssetLock renders from this
     * field.
     */
    JSONArray jAssetList = null;
    /**
     * CheckInCount from the response, defaulting to 1. A value above 0 makes check-out go through
     * the server, and 0 just finishes the screen.
     */
    int checkInCount = 0;
    /**
     * Result of the last status parse, defaulting to -1 when the key is missing.
     */
    int resultValue = 1;
    /**
     * Set to 1 when a status response has Result 1. Reset to -1 whenever onResponseStatus ends
     * without rendering, including a Result of 1 with no AssetList.
     */
    int lastResultValue  = 1;

    TextView txtSiteNameId = null;
    TextView txtCheckInCount = null;

    /////////////////////////////////////////////////////////////////////////////////
    Hashtable<View, String> mViewLockIDMapList = null;
    /**
     * Decrypted lock id to asset name for displayed locks only. It also acts as the duplicate
     * guard, because a lock id already present here is not shown again under another asset.
     */
    Hashtable<String, String> mLockAssetMapList = null;
    /**
     * Decrypted lock id to that lock's raw JSON. It is filled for every lock in the response,
     * displayed or not, and a repeated id keeps the later entry.
     */
    Hashtable<String, JSONObject> mLockJsonMapList = null;
    /**
     * Operation of each displayed lock as it was when the list was built. processLockAccess later
     * compares this value with fresh server data.
     */
    Hashtable<String, Integer> mLockOperationMapList = null;
    /**
     * LockType of each displayed lock. Locks without a LockType key are never displayed, so the -1
     * fallback does not reach this map.
     */
    Hashtable<String, Integer> mLockTypeMapList = null;
    /////////////////////////////////////////////////////////////////////////////////

    LinearLayout assetLinearListView = null;
    /**
     * One listener shared by every lock button. mViewLockIDMapList maps the tapped button back to
     * its lock id.
     */
    View.OnClickListener mLockClicked = null;

    /**
     * Reset and recounted on each rebuild, but only when the asset array is non-empty. With an
     * empty array the three counters keep their previous values.
     */
    int openLockCount = 0;
    int openLockCountByCurrentUser = 0;
    /**
     * Set to 1 together with the count below only when the checked-in lock is open by the current
     * user.
     */
    int openCheckInLock = 0;//1 when the checked-in lock is open by the current user

    /**
     * Decrypted asset names already rendered in this rebuild. A later asset with the same name is
     * skipped along with all its locks.
     */
    ArrayList<String> assetList = null;

    /**
     * Decrypted CheckInLockId from the last status response. It is set to null on each open or
     * checked-in response before being re-read.
     */
    String checkedInLockId = null;
    /**
     * CheckInLockType with a default of 1. It keeps its previous value when a response has no
     * CheckInLockId.
     */
    int checkedInLockType;
    /**
     * The asset and lock JSON for the row whose id equals checkedInLockId, captured while rows are
     * built. processCheckOut reads them.
     */
    JSONObject checkedInLockAssetInfo = null;
    JSONObject checkedInLockInfo = null;
    /**
     * UserId of the checked-in lock's row, or -1 when the row has no UserId.
     */
    int checkedInLockUser;

    String mPinText = null;

    String siteId = null;
    String siteName = null;

    /**
     * Operation of the tapped lock taken from the list map, so it reflects the list as drawn, not
     * the fresh GetSiteAccess data.
     */
    int mLockOperation = -1;
    int mLockType = -1;
    String mAssetName = null;
    String mLockId = null;
    /**
     * Fresh JSON of the tapped lock after GetSiteAccess rebuilt the maps. It is null when the lock
     * is no longer in the response.
     */
    JSONObject mLockProp = null;
    String mKeySerial = null;

    int actionLockProcess = 0;

    /**
     * REQUEST_NORMAL marks a first lock request, so a 204 answer starts authorisation polling.
     * REQUEST_REFERENCE marks the repeat request after acceptance, and a 204 then falls through to
     * the error message.
     */
    int requestedUsingReferenceId = -1;

    /**
     * Values used are 1, set on the auto check-out path, and RESULT_CHECKEDDOUT (513), set by
     * processCheckOut.
     */
    int expectedResult = -1; // after service call waiting operation

    /**
     * Decrypted code with spaces removed. For type 7 locks it is replaced by the output of
     * CGSEncodeDecode.passwordDecoding.
     */
    String mLockPassword = null;
    /**
     * Decrypted remaining time text in the form "HH:MM:SS", which initTimer parses.
     */
    String mRemainingTime = null;
    String mMacAddress = null;

    CountDownTimer notificationTimer = null;

    /**
     * Built when a normal request returns 204, and handed to updateAuthoriseJson with the
     * reference id, site, asset, lock and lock type.
     */
    JSONObject requestDataSet = null;

    /**
     * 1 while polling for an authorisation result. removeCodeAuthorisationHandler clears it, so a
     * result read after onPause is not acted on.
     */
    int waitingForAuthorisation = 0;

    /**
     * Created once and reused. Each message it handles is one poll step, counted in
     * authorisationPollCount until the limit of 100.
     */
    Handler codeAuthorisationHandler =null;
    int authorisationPollCount = 0;

    /**
     * -1 means no authorisation result has been read yet. Any other value stops the polling chain.
     */
    int processNotificationCode = -1;

    static final int REQUEST_NORMAL = 100;
    static final int REQUEST_REFERENCE = 200;
    /**
     * Countdown length in milliseconds used when no valid remaining time is given. 600000 ms is
     * ten minutes, the same as the "00:10:00" default in processCGSCode.
     */
    static final int DEFAULT_TIME = 600000;

    ViewGroup layoutCGS = null;
    /**
     * Main-thread handler with no message handling. It only runs postDelayOneSecond for the code
     * countdown.
     */
    Handler mHandler = new Handler()
    {

    };

    /**
     * Remaining countdown in milliseconds. initTimer sets it, and each tick lowers it by 1000
     * before display.
     */
    int time =  DEFAULT_TIME;
    /**
     * Ticks once a second. For example, time 3725000 becomes 3724000, giving hh 1, mm 2 and ss 4,
     * shown as "1:02:04". Time 61000 becomes 60000 and is shown as "01:00" because hh is 0.
     */
    Runnable postDelayOneSecond = new Runnable() {

        @Override
        public void run() {
            // After the tick that reached 0 and displayed "00:00", this branch stops the chain and
            // restores the default without changing the text.
            if(time<=0)
            {
                mHandler.removeCallbacks(postDelayOneSecond);
                time = DEFAULT_TIME;
            }else {
                time -= 1000;
                int hh = time / 60 / 60 / 1000;
                int mm = time / 60 / 1000 % 60;
                int ss = time / 1000 % 60;

                // txtTimer stays null until showCGSCode looks it up. The countdown keeps running
                // without display until then.
                if(txtTimer != null)
                {
                    if(hh > 0) {
                        txtTimer.setText(String.format("%d:%s:%s", hh, mm < 10 ? ("0" + mm) : ("" + mm), ss < 10 ? ("0" + ss) : ("" + ss)));
                    }else
                    {
                        txtTimer.setText(String.format("%s:%s", mm < 10 ? ("0" + mm) : ("" + mm), ss < 10 ? ("0" + ss) : ("" + ss)));
                    }
                    txtTimer.setVisibility(View.VISIBLE);

                }
                // Reposts itself, so exactly one tick chain runs as long as initTimer removes the
                // old one before posting.
                mHandler.postDelayed(this,1000);
            }
        }
    };
    TextView txtTimer = null;


    /**
     * Set to 1 when the code overlay is shown and back to 0 when its button is tapped.
     */
    int dontCloseActivity = 0;

    /**
     * 1 while the code overlay is visible. onResume then returns at once, so no refresh is armed
     * and the shown code is not redrawn.
     */
    int isDisplayingCGSCode = 0;
    /**
     * Two-tap confirmation for closing the code overlay. The first tap sets it to 1 and shows a
     * hint, and the second tap closes.
     */
    int backClickCount = 0;

    /**
     * 1 from the start of image capture until onResume runs. While it is set, a resume with a
     * successful code transfer does not request site status.
     */
    int imageProcessFlag = 0;
    WebServiceUtilsBleLck wbHandlerUpdateAccess = null;

    int permissionImageProcessing = 0;
    /**
     * True when image capture is permitted and the checkbox is ticked. onBackCGSCode then captures
     * an image before the overlay can close.
     */
    boolean captureImageOnFinish = false;
    LinearLayout layoutCaptureImage = null;
    ImageView chkCaptureImage  = null;
    ImageProcessing imageProcessing = null;
    /**
     * Result of the last capture. onActivityResult resets it to false right after starting the
     * upload.
     */
    boolean isCaptured = false;

    /**
     * Both are created on first use and reused for every later upload, so their handlers read the
     * response through these fields.
     */
    WebServiceUtilsBleLck mWebServiceForPre = null;
    WebServiceUtilsBleLck mWebServiceForPost = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout and the intent and app data values are set here. Views, listeners and
        // data loading happen in onResume through initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_assetlist_new);


        directedFromGetSiteAccess = getIntent().getIntExtra(KEY_INIT_GETSITEACCESS,0);

        mKeyType = getAppData("com.mivador.KeyType","");
    }

    /**
     * The lookup runs inside try, so a missing view leaves maskView null and both show and remove
     * become no-ops.
     */
    void showMaskView()
    {
        try{
            maskView = findViewById(R.id.tvMaskView);
            maskView.setVisibility(View.VISIBLE);
            maskView.bringToFront();
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Mask View Click , So Nothing to DO
                }
            });
        }catch (Exception e){
            maskView=null;
        }

        if(null!=maskView){
            maskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by onResponseStatus on every response, so the mask never outlives the refresh that
     * showed it.
     */
    void removeMaskView()
    {
        if(null!=maskView){
            maskView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Leaves the code overlay, its countdown and the stopped refresh as they are while a code
        // is displayed.
        if(isDisplayingCGSCode == 1)
            return;

        // User, Bluetooth address and key serial are re-read on every resume, so changes made on
        // other screens take effect here.
        mCurrUserId = getAppIntData("com.mivador.UserId");
        mMacAddress = getAppData("com.mivador.BluetoothAddress",null);
        mKeySerial = getAppData("com.mivador.KeySerialNumber",null);

        setTitle(getString(R.string.title_ble_lock_access));

        // initViews gets resumeCount before the increment below, so it sees 0 only on the first
        // resume.
        initViews(resumeCount);


        resumeCount++;
        // On later resumes an explicit false transfer result shows the code on screen with the
        // stored lock id and code. Otherwise the list is refreshed unless an image capture just
        // ran.
        if(resumeCount >1) {
            boolean codeTransferred= getAppBoolData("com.mivador.CGSCODE.COMM.RESULT");
            if(!codeTransferred)
            {
                codeTransferError = 1;
                showCGSCode(mLockId,mLockPassword);
            }else{
                if(imageProcessFlag == 0) {
                    requestSiteStatus(1);
                }
            }
        }

        // Reset to true after the check, so only a false written again before the next resume
        // shows the code.
        setAppBoolData("com.mivador.CGSCODE.COMM.RESULT",true);
        // Re-reads the capture permission, which also re-ticks the capture checkbox on every
        // resume.
        setupImageCapturingProcessByPermission();
        imageProcessFlag = 0;
        // Arms the 20-second refresh. The check below cancels it again when an authentication
        // request notification is pending.
        setRefreshHandler();

        // A pending authentication request notification stops the refresh and opens the alert
        // screen on top.
        if(notificationCode == NCODE_AUTHENTICATION_REQ){
            removeRefreshHandler();
            startActivity(new Intent(ActivityBleLckAssetList.this,ActivityBleLckAlertMessage.class));
        }
    }

    /**
     * One-shot timer. It clears everything pending on mBaseHandler, not only an earlier refresh,
     * and posts a single background refresh in 20 seconds. onResponseStatus re-arms it only after
     * a successful render, so a failed refresh ends the cycle.
     */
    void setRefreshHandler()
    {
        removeRefreshHandler();
        if(mBaseHandler != null)
            mBaseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // requestMode 2 shows only the tap-blocking mask instead of the progress
                    // dialog.
                    requestSiteStatus(2);
                }
            },20*1000);

        Logger.writeToSDFile("RefreshTime:Started");
    }
    void removeRefreshHandler()
    {
        // Passing null removes every callback and message on mBaseHandler, which cancels the
        // pending refresh.
        if(mBaseHandler != null)
            mBaseHandler.removeCallbacksAndMessages(null);

        Logger.writeToSDFile("RefreshTime:Removed");
    }

    @Override
    public void onDestroy() {
        // Stops the countdown runnable so it does not keep posting after the screen is gone.
        mHandler.removeCallbacks(postDelayOneSecond);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling and the refresh both stop when the screen leaves the foreground. onResume
        // re-arms the refresh, but authorisation polling is not restarted.
        removeCodeAuthorisationHandler();
        removeRefreshHandler();
    }

    /**
     * Runs on every resume, so the pin field is cleared and the button listener is bound again
     * each time.
     */
    void initViews(int initStep)
    {
        editPin = findViewById(R.id.sp_et_password);
        editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
        editPin.setText("");

        btCheckOut = findViewById(R.id.btCheckOut);
        btCheckOut.setEnabled(true);
        btCheckOut.setClickable(true);

        btCheckOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnCheckOutClicked(v);
            }
        });
        findViewById(R.id.imgBack).setVisibility(View.GONE);
        findViewById(R.id.btRefresh).setVisibility(View.GONE);


        // The field resumeCount still holds its pre-increment value here, so only the first resume
        // renders the cached list, with requestMode 0.
        if(resumeCount== 0)
        {
            onResponseStatus(0, getAppData("key@assetList"));
        }

        // isAutoCheckInNeeded was just computed by the onResponseStatus call above from the cached
        // data.
        if(initStep == 0 && isAutoCheckInNeeded == 1)
            requestAutoCheckInForUser2Module();


    }

    /**
     * Sends GetLockAccessRequest with operation "CI" for the checked-in lock. The answer goes to
     * onLockAccessResponse like any other lock request.
     */
    public void requestAutoCheckInForUser2Module() {

        // Stops here, after hasUserKeyToProcess has shown its message, when a non-type-7 lock
        // needs a key that is not registered.
        if(!hasUserKeyToProcess(checkedInLockType))
            return;

        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this,
                getString(R.string.str_progress_autocheckin));
        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLockAccessResponse(mWebJsonStatus.requestResponseString().toString());
            }
        });

        // Lock id, type and operation are written to app data immediately before the request is
        // sent.
        setAppData("com.mivador.LockId",checkedInLockId);
        setAppIntData("com.mivador.LockType",checkedInLockType);
        setAppData("com.mivador.Operation","CI");
        mWebJsonStatus.requestWinService("GetLockAccessRequest");
    }

    public void requestSiteStatus(int requestMode) {

        // Mode 2 is the silent background refresh. Every other mode shows the "Loading..." dialog.
        if(requestMode ==  2)
        {
            showMaskView();
        }else
             ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");

        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The response is always handled as requestMode 1, including the background
                // refresh. Only the cached first render uses 0.
                onResponseStatus(1,mWebJsonStatus.requestResponseString().toString());
            }
        });

        mWebJsonStatus.requestWinService("GetLastSiteAccess");
    }

    /**
     * requestMode 0 parses the cached list, and any other value parses a server reply. The list is
     * emptied first. Only a Result of 1 with an AssetList redraws it and re-arms the refresh.
     * Every other outcome, including a parse exception, shows the snackbar message for -1 and
     * leaves the list empty.
     */
    public void onResponseStatus(int requestMode, String jString) {

        ViewUtils.dismissDialog();

        ((LinearLayout)findViewById(R.id.viewAssetList)).removeAllViews();
        removeMaskView();
        if ( jString != null && jString.length() > 0) {
            try {
                jObject = new JSONObject(jString);
                resultValue = jObject.optInt("Result",-1);
                if(resultValue == 1)
                {
                    lastResultValue = 1;

                    // updateSiteInfo later reads the site values back from these app data keys,
                    // not from these fields.
                    siteId = this.fetchAndStoreFromJson(jObject, "SiteId", "com.mivador.SiteId");
                    siteName = this.fetchAndStoreFromJson(jObject, "SiteName", "com.mivador.SiteName");

                    int operation = jObject.optInt("Operation",1);
                    isAutoCheckInNeeded = 0;
                    // Check-in details are refreshed only when the site operation is open or
                    // checked in.
                    if(operation == OPERATION_OPEN || operation == OPERATION_CHECKIN) {

                        // Cleared so that a response without CheckInLockId leaves no id from an
                        // earlier response in the field.
                        checkedInLockId = null;

                        checkInCount = jObject.optInt("CheckInCount",1);

                        if(jObject.has("CheckInLockId")) {
                            checkedInLockId = jObject.optString("CheckInLockId","");
                            checkedInLockId = EncryptDecrypt.decryptText(checkedInLockId);
                            setAppData("com.mivador.CheckedInLockId",checkedInLockId);

                            checkedInLockType = jObject.optInt("CheckInLockType",1);
                        }

                        if(checkedInLockId != null && checkedInLockId.trim().length()>0)
                        {
                            // Auto check-in is allowed only for the cached first render of a
                            // screen reached from site access.
                            if(requestMode == 0 && directedFromGetSiteAccess == 1) {
                                isAutoCheckInNeeded = 1;
                            }

                            Logger.writeToSDFile("AutoCheckIn:"+isAutoCheckInNeeded);
                            Logger.writeToSDFile("CheckInLockId:"+checkedInLockId);
                            Logger.writeToSDFile("CheckInLockType:"+checkedInLockType);
                        }

                    }else{
                        // On a server reply whose operation is neither open nor checked in,
                        // closeActivity is called. Parsing still continues to the rendering below.
                        if(requestMode > 0) {
                            closeActivity();
                        }
                    }

                    updateSiteInfo();

                    jAssetList = WebServiceUtilsBleLck.getJSONArray(jObject, "AssetList");
                    // Without an AssetList the code falls through to the failure message below,
                    // even though Result was 1.
                    if (jAssetList != null) {
                        generateAssetLock();
                        setRefreshHandler();
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
        lastResultValue = -1;
        ViewUtils.showMessageInSnackBar(this, GlobalContext.getResponeString(getApplicationContext(),
                String.valueOf(-1)));
    }

    /**
     * Site values come from app data. For example, name "North" and id "S1" show as "North ( S1
     * )", and an empty name shows just "S1".
     */
    void updateSiteInfo() {

        siteName = getAppData("com.mivador.SiteName", "");
        siteId = getAppData("com.mivador.SiteId", "");

        txtSiteNameId = null;
        if (findViewById(R.id.txtSiteName) != null)
            txtSiteNameId = findViewById(R.id.txtSiteName);

        if (txtSiteNameId != null) {
            if (siteName.length() == 0) {
                txtSiteNameId.setText(siteId);
            } else {
                txtSiteNameId.setText(siteName + " ( " + siteId + " )");
            }

        }

        // The count view is looked up once and then reused across rebuilds.
        if (txtCheckInCount == null)
            txtCheckInCount = findViewById(R.id.txtCheckInCount);
        if (txtCheckInCount != null) {
            txtCheckInCount.setText(String.valueOf(checkInCount));
        }
    }

    /**
     * All five maps are cleared before the rebuild, so lock ids from an earlier response can no
     * longer be tapped. The listener is created anew and shared by every new row.
     */
    void generateAssetLock() {
        if (mLockJsonMapList == null)
            mLockJsonMapList = new Hashtable<>();
        mLockJsonMapList.clear();

        if (mViewLockIDMapList == null)
            mViewLockIDMapList = new Hashtable<>();
        mViewLockIDMapList.clear();

        if (mLockOperationMapList == null)
            mLockOperationMapList = new Hashtable<>();
        mLockOperationMapList.clear();

        if (mLockTypeMapList == null)
            mLockTypeMapList = new Hashtable<>();
        mLockTypeMapList.clear();

        if (mLockAssetMapList == null)
            mLockAssetMapList = new Hashtable<>();
        mLockAssetMapList.clear();

        mLockClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnActionClicked(v);
            }
        };


        assetLinearListView = findViewById(R.id.viewAssetList);
        if (assetLinearListView == null) return;
        else assetLinearListView.removeAllViews();

        // A null array leaves the list empty. The button state and counters then keep their
        // earlier values.
        if (jAssetList == null) return;

        try {

            loadAssetListItem(assetLinearListView, jAssetList);

            btCheckOut.setClickable(true);
            btCheckOut.setEnabled(true);
            btCheckOut.setAlpha(1.0f);

            // Check-out needs all of the current user's locks closed. One open lock is enough to
            // disable the button.
            if(openLockCountByCurrentUser >=1){
                btCheckOut.setEnabled(false);
                btCheckOut.setAlpha(0.5f);
            }

            btCheckOut.invalidate();
        } catch (Exception e) {

        }
    }

    /**
     * Adds one row per asset that has a non-empty LockList and a decrypted name not yet seen. The
     * loop runs inside a single try, so an exception on one asset, such as a missing LockList,
     * stops every asset after it. Assets added before the exception stay on screen.
     */
    void loadAssetListItem(LinearLayout parentList, JSONArray jList) {
        if (assetList == null)
            assetList = new ArrayList<>();
        assetList.clear();
        try {
            View aListItem = null;
            int count = jList.length();
            if (count > 0) {
                JSONObject jAsset =null;
                JSONArray jLocks=null;
                String assetName = null;
                openLockCount = 0;
                openLockCountByCurrentUser = 0;
                openCheckInLock = 0;


                for (int i = 0; i < count; i++) {
                    jAsset = jList.getJSONObject(i);
                    jLocks = jAsset.getJSONArray("LockList");
                    if(jLocks != null && jLocks.length() >0) {
                        aListItem = View.inflate(this, R.layout.view_assetlist_new, null);
                        assetName = jAsset.getString("AssetName");
                        assetName = EncryptDecrypt.decryptText(assetName);
                        // Only the first asset with a given decrypted name is kept. A later asset
                        // with that name loses all its locks from the display.
                        if(!assetList.contains(assetName)) {
                            assetList.add(assetName);
                            ((TextView) aListItem.findViewById(R.id.txtAssetName)).setText(assetName);
                            loadLockListItem(aListItem, assetName,jAsset, jLocks);
                            parentList.addView(aListItem);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // A placeholder row appears when no asset produced a row, whether the array was empty or
        // failed.
        if(parentList.getChildCount() == 0 ){
            parentList.addView(View.inflate(this, R.layout.view_blcklist_nolock, null));
        }
    }

    /**
     * Builds a row for every lock and records its JSON and counters, but only adds the row when
     * LockStatus is 2 and the id was not already shown. Locks without a LockType key get status -1
     * and are never shown, yet they still count toward the open-lock totals.
     */
    void loadLockListItem(View ViewAsset, String assetName,JSONObject jAsset,JSONArray jList) {
        LinearLayout lockLinearListView = ViewAsset.findViewById(R.id.viewLockList);
        if (lockLinearListView == null) return;
        else lockLinearListView.removeAllViews();

        if (jList != null) {
            try {
                int count = jList.length();
                if (count > 0) {
                    JSONObject jObj = null;
                    View v = null;
                    TextView lockIdView = null;
                    TextView lockDescView = null;
                    Button btn = null;
                    String lockId;
                    int operation = -1;
                    int lockType = -1;
                    int lockStatus = -1;

                    int currUserId = -1;

                    for (int i = 0; i < count; i++) {
                        jObj = jList.getJSONObject(i);
                        v = View.inflate(this, R.layout.view_blcklist_new, null);
                        lockIdView = v.findViewById(R.id.txtLockId);

                        lockDescView = v.findViewById(R.id.txtLockDesc);
                        lockDescView.setText("");

                        btn = v.findViewById(R.id.btAction);
                        // Setting the listener makes the button clickable again. The check further
                        // down must come after this to disable another user's open lock.
                        btn.setOnClickListener(mLockClicked);

                        lockId = jObj.optString("LockId","");
                        lockId = EncryptDecrypt.decryptText(lockId);

                        mLockJsonMapList.put(lockId,jObj);

                        currUserId = jObj.optInt("UserId",-1);

                        operation = jObj.optInt("Operation",1);
                        // LockStatus is read only when LockType is present, with 1 as the default
                        // for both.
                        if(jObj.has("LockType")) {
                            lockStatus = jObj.optInt("LockStatus", 1);
                            lockType = jObj.optInt("LockType",1);
                        } else {
                            lockType = -1;
                            lockStatus = -1;
                        }

                        if(lockType != 7){
                            lockDescView.setText("");
                        }else{
                            lockDescView.setText("Bluetooth Lock");
                        }

                        lockIdView.setText(lockId);


                        // An open lock offers the close action and shows its id in red. Any other
                        // operation offers the open action.
                        if(operation == OPERATION_OPEN)
                        {
                            btn.setText(R.string.close_code);
                            lockIdView.setTextColor(Color.RED);
                        }else{
                            btn.setText(R.string.open_code);
                        }
                        btn.setClickable(true);
                        btn.setAlpha(1.0f);

                        // When this row is the checked-in lock, its owner and JSON are captured
                        // for the check-out and action decisions.
                        if(lockId.equals(checkedInLockId))
                        {
                            checkedInLockUser = jObj.optInt("UserId",-1);
                            checkedInLockInfo = jObj;
                            checkedInLockAssetInfo = jAsset;
                        }

                        // Counts all open locks and the current user's open locks. For example, if
                        // user 5 has two open locks and one of them is the checked-in lock,
                        // openLockCountByCurrentUser is 2 and openCheckInLock is 1.
                        if(operation == OPERATION_OPEN)
                        {
                            openLockCount++;
                            if(mCurrUserId == currUserId)
                            {
                                openLockCountByCurrentUser = openLockCountByCurrentUser+1;
                                if(lockId.equals(checkedInLockId)) {
                                    openCheckInLock = 1;
                                }
                            }
                        }

                        // Another user's open lock gets a non-clickable button at half alpha. A
                        // closed lock stays usable whoever is recorded on it.
                        if(mCurrUserId != currUserId) {
                                if (operation == OPERATION_OPEN) {
                                    btn.setClickable(false);
                                    btn.setAlpha(0.5f);
                                }
                        }else{
                            btn.setAlpha(1.0f);
                        }

                        // mLockAssetMapList spans every asset in this rebuild, so a lock id listed
                        // under two assets appears only under the first.
                        if (lockStatus == 2 && lockId != null && lockId.trim().length() > 0
                                && !mLockAssetMapList.containsKey(lockId)) {
                            mLockAssetMapList.put(lockId, assetName);
                            mLockOperationMapList.put(lockId, operation);
                            mLockTypeMapList.put(lockId, lockType);
                            mViewLockIDMapList.put(btn, lockId);

                            // Operation is read again with the same default of 1 that was used
                            // above.
                            setOperationStyle((ImageView) v.findViewById(R.id.imgLock),
                                    jObj.optInt("Operation", 1));

                            lockLinearListView.addView(v);
                        }
                    }

                }
            } catch (Exception e) {

            }
        }
        // Each asset whose locks were all filtered out still shows the placeholder row inside its
        // own block.
        if(lockLinearListView.getChildCount() == 0 ){
            lockLinearListView.addView(View.inflate(this, R.layout.view_blcklist_nolock, null));
        }
    }

    /**
     * Counts open locks as it styles them, and shows the open or closed lock icon for the
     * operation.
     */
    void setOperationStyle(ImageView imgLock, int operation) {
        if (operation == OPERATION_OPEN)
            assetOpenCount++;

        if (imgLock != null) {
            if (operation == OPERATION_OPEN) {
                imgLock.setImageResource(R.drawable.ic_mivador_open_lock);
            } else {
                imgLock.setImageResource(R.drawable.ic_mivador_close_lock);
            }
            imgLock.invalidate();
        }
    }

    /**
     * Returns false at the first failed check and puts the error on the field with focus. The
     * empty check comes before the format check.
     */
    boolean isValidInput() {
        boolean result = true;

        mPinText = editPin.getText().toString();

        if (TextUtils.isEmpty(mPinText)) {

            editPin.setError(getString(R.string.hint_input_pincode));
            editPin.requestFocus();
            return false;
        }

        if(!ValidationUtils.isPincodeFormat(mPinText))
        {
            editPin.setError(getString(R.string.error_invalid_pincode));
            editPin.requestFocus();
            return false;
        }

        // The trimmed pin is stored only after both checks pass. mPinText keeps the untrimmed
        // input.
        setAppData("com.mivador.Pin", editPin.getText().toString().trim());
        return result;
    }


    public void OnActionClicked(View v) {

        // Restarts the 20-second refresh timer, so no background refresh fires right after a tap.
        setRefreshHandler();

        if (v != null) {
            // Only buttons of displayed rows are keys in this map. A stale view returns null and
            // the tap is ignored.
            mLockId = mViewLockIDMapList.get(v);
            if (mLockId != null) {
                mLockOperation = mLockOperationMapList.get(mLockId);
                mLockType = mLockTypeMapList.get(mLockId);
                mAssetName = mLockAssetMapList.get(mLockId);

                setAppData("com.mivador.AssetName", mAssetName);
                setAppData("com.mivador.LockId", mLockId);
                setAppIntData("com.mivador.LockType", mLockType);

                // Decides from fresh server state instead of the list as drawn.
                requestLastSiteAccessForLockProcess();
            }
        }
    }

    /**
     * Asks GetSiteAccess for current state before acting on the tapped lock. The dialog shown here
     * stays up through processLockAccess and is dismissed by the later lock-access response.
     */
    void requestLastSiteAccessForLockProcess() {

        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");

        actionLockProcess = 1;

        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseStatusForLockProcess(mWebJsonStatus.requestResponseString().toString());
            }
        });
        mWebJsonStatus.requestWinService("GetSiteAccess");
    }

    /**
     * The local resultValue shadows the field. The decision covers a site change, the site
     * operation, the check-in count, which lock is checked in and by whom, and how many locks the
     * current user has open.
     */
    public void onResponseStatusForLockProcess(String jString) {

        int resultValue = -1;
        int operation = -1;
        if (jString != null && jString.length() > 0) {
            try {
                jObject = new JSONObject(jString);
                resultValue = jObject.optInt("Result",-1);
                if (resultValue == 1) {
                    String siteId_current = jObject.optString("SiteId");
                    String siteId = getAppData("com.mivador.SiteId");
                    siteId_current = EncryptDecrypt.decryptText(siteId_current);

                    // When the server now reports a different site, the action goes straight to
                    // processLockAccess without rebuilding the list or refreshing mLockProp.
                    if(siteId != null && siteId_current != null && !siteId.equals(siteId_current)){
                        processLockAccess();
                        return;
                    }

                    operation = jObject.optInt("Operation",1);

                    // Rebuilding the list clears and refills the lock maps, so the mLockProp
                    // lookup below sees the fresh JSON, while mLockOperation keeps the value from
                    // the earlier list.
                    jAssetList = WebServiceUtilsBleLck.getJSONArray(jObject, "AssetList");
                    if (jAssetList != null) {
                        generateAssetLock();

                    }

                    try{
                        mLockProp = mLockJsonMapList.get(mLockId);
                    }catch (Exception e){
                    }

                    if(operation != OPERATION_OPEN && operation != OPERATION_CHECKIN)
                    {
                        processLockAccess();
                        return;
                    }else{
                        checkInCount = jObject.optInt("CheckInCount",1);
                        Logger.writeToSDFile("mCurrUserId : "+mCurrUserId);
                        Logger.writeToSDFile("CheckInCount : "+checkInCount);
                        Logger.writeToSDFile("checkedInLockId : "+checkedInLockId);
                        Logger.writeToSDFile("checkedInLockUser : "+checkedInLockUser);

                        // Example: CheckInCount 2, the tapped lock is the checked-in lock, the
                        // current user checked it in, and that user has one open lock. This sets
                        // expectedResult to 1 and runs an automatic check-out. With CheckInCount 1
                        // the same tap goes to normal lock access instead.
                        if(checkInCount > 0)
                        {
                            if(mLockId.equals(checkedInLockId)){
                                if (mCurrUserId == checkedInLockUser) {
                                    // With more than one lock open, the user is asked to close all
                                    // of them first and no request is sent.
                                    if(openLockCountByCurrentUser > 1)
                                    {
                                        showMessageActivity(getString(R.string.str_closeall_before_prime), false);

                                    }else {
                                        if (checkInCount > 1) {
                                            expectedResult = 1;
                                            processAutoCheckOut();
                                        } else {
                                            processLockAccess();
                                        }
                                    }

                                }else {
                                    //Checked in by someone else
                                    processAutoCheckOut();
                                }
                            }else{
                                //Not the checked-in lock
                                processLockAccess();
                            }
                        }else
                        {
                            processLockAccess();
                        }
                        // Every branch has either sent a request or shown a message, so the
                        // failure message below is skipped.
                        return;
                    }
                }


            } catch (Exception e) {

            }
        }
        // Reached for a Result other than 1 or a parse error. After a parse error the message is
        // for the local resultValue, which is -1, or 1 when the exception came after Result was
        // read.
        showMessageActivity(GlobalContext.getResponeString(ActivityBleLckAssetList.this,
                String.valueOf(resultValue)));

        ViewUtils.dismissDialog();

    }

    /**
     * Sends check-out ("CO") for the lock already written to app data by OnActionClicked. The
     * answer is routed through onLockAccessResponse.
     */
    void processAutoCheckOut()
    {
        Logger.writeToSDFile("processAutoCheckOut");
        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLockAccessResponse(mWebJsonStatus.requestResponseString().toString());
            }
        });
        setAppData("com.mivador.Operation","CO");
        mWebJsonStatus.requestWinService("GetLockAccessRequest");
    }

    /**
     * Type 7 locks need no registered key. Any other type needs
     * "com.mivador.KeySerialNumber.Registered" to equal 1, and its default of -1 fails the check
     * with a message.
     */
    boolean hasUserKeyToProcess(int type){
        if(type != 7 && getAppIntData("com.mivador.KeySerialNumber.Registered",-1) != 1){
            showMessageActivity(getString(R.string.hint_register_key));
            return false;
        }

        return true;
    }

    /**
     * Chooses "C" when the lock was open or checked in at list time and "O" otherwise, and stores
     * it under both operation keys. A changed lock state is reported, and a request is sent only
     * when the state still matches.
     */
    void processLockAccess( ) {

        int checkOut = 0;

        if(!hasUserKeyToProcess(mLockType))
            return;

        if (mLockOperation == OPERATION_OPEN || mLockOperation == OPERATION_CHECKIN)
        {
            setAppData("com.mivador.Operation", "C");
            checkOut = 1;

            setAppData("com.mivador.LOperation","C");

        } else {
            setAppData("com.mivador.Operation", "O");
            checkOut = 0;

            setAppData("com.mivador.LOperation","O");
        }


        // Compares the list-time operation with the fresh one. For example, the list showed the
        // lock closed, so the action is "O", but the fresh JSON says open. The user is then told
        // the lock is already open and no request is made.
        if(mLockProp != null){
            try{
                String lockid = mLockProp.getString("LockId");
                lockid   = EncryptDecrypt.decryptText(lockid);
                if(lockid != null && lockid.equals(mLockId)) {
                    int op = mLockProp.optInt("Operation");
                    if(mLockOperation != op){
                        if(checkOut == 0){//means action = O, current status is closed
                            showMessageActivity(getString(R.string.str_lock_already_open));
                        }else {
                            showMessageActivity(getString(R.string.str_lock_already_close));
                        }
                        return;
                    }
                }
            }catch (Exception ex)
            {
            }
        }

        // Normal request without a new dialog, because the one from
        // requestLastSiteAccessForLockProcess is still showing.
        requestLockAccess(1, 0);
    }



    /**
     * isNormal 1 marks a first request and clears the stored reference id. isNormal 0 is used
     * after an authorisation is accepted, and keeps both the reference and the REQUEST_REFERENCE
     * mode.
     */
    public void requestLockAccess(int isNormal, int showBusyDialog) {

       if(isNormal == 1){
           requestedUsingReferenceId = REQUEST_NORMAL;
           setAppData("key@referenceid","");
       }

       if(showBusyDialog == 1)
        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");

        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLockAccessResponse(mWebJsonStatus.requestResponseString().toString());
            }
        });

        //clear stored code
        setAppData(getString(R.string.wp_cgscode),null);

        mWebJsonStatus.requestWinService("GetLockAccessRequest");
    }

    /**
     * Routes the lock-access result. Check-in, site closed and check-out end with a message. Codes
     * 204 and 1 store the reference id and time. A normal 204 starts authorisation polling. A 1
     * goes on to code processing. Any other code shows its response string.
     */
    public void onLockAccessResponse(String jString) {

        // The dialog is dismissed after a one-second delay, so a message or follow-up dialog can
        // appear first.
        ViewUtils.dismissDialog(new android.os.Handler(), 1000);

        if (jString != null && mWebJsonStatus != null) {
            int result = mWebJsonStatus.isSuccess(jString,false);

            if(result == RESULT_CHECKEDDIN)
            {
                showMessageActivity(getString(R.string.response_checkin_successfully).
                        replace("XYZ",getAppData("com.mivador.SiteId")));
                return;
            }
            if(result == RESULT_SITECLOSED)
            {
                showMessageActivity(getString(R.string.response_site_closed).
                        replace("XYZ",getAppData("com.mivador.SiteId")));
                return;
            }

            if(result == RESULT_CHECKEDDOUT)
            {
                // expectedResult 1 comes from the automatic check-out path and selects the
                // alternative success text. It is reset so later check-outs use the default text.
                if(expectedResult == 1){
                    expectedResult = -1;
                    showMessageActivity(getString(R.string.str_checkedout_success_1));
                }else {
                    showMessageActivity(getString(R.string.str_checkedout_success));
                }
                return;
            }
            if(result == RESULT_SITECLOSED)
            {
                showMessageActivity(getString(R.string.response_site_closed).
                        replace("XYZ",getAppData("com.mivador.SiteId")));
                return;
            }

            // A missing ReferenceId or ReferenceDateTime is replaced by a fixed fallback value, so
            // later steps always find both keys set.
            if(result == 204 || result == 1){

                if(mWebJsonStatus.jsonResponse.has("ReferenceId"))
                {
                    setAppData("key@referenceid",EncryptDecrypt.decryptText(mWebJsonStatus.jsonResponse.optString("ReferenceId","-1")));
                }else
                    setAppData("key@referenceid",
                            "00001");

                if(mWebJsonStatus.jsonResponse.has("ReferenceDateTime"))
                {
                    setAppData("key@referencedatetime",
                            EncryptDecrypt.decryptText(mWebJsonStatus.jsonResponse.optString("ReferenceDateTime","-1")));
                }else
                    setAppData("key@referencedatetime",
                            "20190416121030");
            }


            // Only a first request answered with 204 waits for authorisation. A 204 after a
            // referenced request falls to the else branch and shows its message.
            if(requestedUsingReferenceId == REQUEST_NORMAL && result == 204)
            {
                try {
                    requestDataSet = new JSONObject();
                    requestDataSet.put("ReferenceId",getAppData("key@referenceid","00001"));
                    requestDataSet.put("SiteId",getAppData("com.mivador.SiteId"));
                    requestDataSet.put("AssetName",getAppData("com.mivador.AssetName"));
                    requestDataSet.put("LockId",getAppData("com.mivador.LockId"));
                    requestDataSet.put("LockType",mLockType);
                    updateAuthoriseJson(requestDataSet);


                }catch (Exception e){

                }

                processCodeAuthorisationCheck();
                return;
            }else if ( result == 1)
            {

                // expectedResult RESULT_CHECKEDDOUT is set by processCheckOut. If the server
                // returns a code instead of confirming check-out, the user must confirm a hint
                // before the code is processed.
                if(expectedResult == RESULT_CHECKEDDOUT){
                    expectedResult = -1;
                    removeRefreshHandler();
                    showTurnOnBLEHintForce(getString(R.string.str_cantcheckout_close),new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            processCGSCode((String) mWebJsonStatus.getJSONParam("LockPassword", null),
                                    (String) mWebJsonStatus.getJSONParam("RemainingTime", null));
                        }
                    },true);
                }else {
                    processCGSCode((String) mWebJsonStatus.getJSONParam("LockPassword", null),
                            (String) mWebJsonStatus.getJSONParam("RemainingTime", null));
                }
            }else
            {
                // Result 408 is shown through the message string for 4081.
                if(result == 408)
                    result = 4081;
                showMessageActivity(GlobalContext.getResponeString(this,String.valueOf(result)));
            }


        }
    }

    /**
     * Stops the polling chain and resets its state. Called from onPause and when polling times
     * out.
     */
    void removeCodeAuthorisationHandler()
    {
        waitingForAuthorisation = 0;
        authorisationPollCount = 0;
        if(codeAuthorisationHandler != null )
            codeAuthorisationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts polling for the authorisation result every three seconds. The refresh is stopped
     * first. Counting the direct first check, there are 101 checks, and the timeout message
     * appears about 303 seconds after the start, when the handler gets a message with the count
     * already at 100.
     */
    void processCodeAuthorisationCheck()
    {
        removeRefreshHandler();

        ViewUtils.createProcessingDialog(
                ActivityBleLckAssetList.this,
                getString(R.string.str_waiting_for_authorisation)
        );
        // Clears any message left from an earlier wait before the counters are reset.
        if(codeAuthorisationHandler != null){
            codeAuthorisationHandler.removeCallbacksAndMessages(null);
        }

        if(codeAuthorisationHandler == null){

            codeAuthorisationHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(authorisationPollCount < 100){
                        authorisationPollCount++;
                        processCodeAuthorisationNotifyCheck();
                    }else{
                        ViewUtils.dismissDialog();
                        showMessageActivity(getString( R.string.str_no_response_authorise));
                        removeCodeAuthorisationHandler();
                    }
                }
            };
        }
        // Counters are reset after the handler exists, so every wait gets the full 100 polls.
        authorisationPollCount = 0;
        processNotificationCode = -1;
        waitingForAuthorisation = 1;

        processCodeAuthorisationNotifyCheck();
    }

    public void processCodeAuthorisationNotifyCheck()
    {
        // The stored notification code is read only while the field is still -1. Once a code has
        // been read into it, the polling stops.
        if(this.processNotificationCode == -1)
        {
            processNotificationCode = getAppIntData("key@pnotification@code");
            Logger.writeToSDFile("Waiting:CodeAuthorisation::"+notificationCode);
            if(processNotificationCode != -1)
            {
                ViewUtils.dismissDialog();
            }

            // waitingForAuthorisation is cleared by removeCodeAuthorisationHandler, for
            // example from onPause. A code read after that is kept in the field but not acted on.
            if(waitingForAuthorisation == 0)
                return;

            // On acceptance the stored request is removed and the notification description is
            // passed to setData. The referenced lock request is then sent, and the stored code is
            // reset to -1 so the next wait starts clean.
            if(processNotificationCode == NCODE_AUTHENTICATION_CODE)
            {
                //Accepted
                removeAuthoriseJson(getAppData("key@referenceid"));

                setData(getAppData("key@pnotification@desc","[]"));


                requestedUsingReferenceId = REQUEST_REFERENCE;
                requestLockAccess(0, 0);

                setAppIntData("key@pnotification@code",-1);
            }
            else if(processNotificationCode == NCODE_AUTHENTICATION_DECLINED) {
                removeAuthoriseJson(getAppData("key@referenceid"));
                setAppIntData("key@pnotification@code",-1);
                showMessageActivity(getString(R.string.str_denied_authorise));
            }else if(processNotificationCode == NCODE_AUTHENTICATION_NOTRESPONSE) {
                removeAuthoriseJson(getAppData("key@referenceid"));
                setAppIntData("key@pnotification@code",-1);

                //failed to authorise
                showMessageActivity(getString( R.string.str_no_response_authorise));
            }
        }

        // Rescheduling goes on until a code has been read or removeCodeAuthorisationHandler stops
        // the chain.
        if(codeAuthorisationHandler != null && processNotificationCode == -1)
            codeAuthorisationHandler.sendEmptyMessageDelayed(-1,3000);
    }


    /**
     * Decrypts the code and time and starts the countdown. Type 7 codes are decoded and checked.
     * Other lock types with key type "CK" or "VK" are shown on screen. Otherwise the code and
     * operation are stored and the code goes to the Bluetooth lock connection or to the key
     * screen.
     */
    public void processCGSCode(String code,String remainingTime)
    {

        mLockPassword = code;
        mLockPassword = EncryptDecrypt.decryptText(mLockPassword);

        // A missing or blank time becomes "00:10:00" before decryption and timer start.
        if(remainingTime == null || remainingTime.trim().length() == 0)
            remainingTime = "00:10:00";

        mRemainingTime = remainingTime;
        mRemainingTime = EncryptDecrypt.decryptText(mRemainingTime);

        initTimer(mRemainingTime);

        Logger.writeToSDFile("CGS Code For Lock received");
        Logger.writeToSDFile("CGS Code RemainingTime:"+mRemainingTime);
        Logger.writeToSDFile("MAC:"+mMacAddress);

        // Spaces are stripped so that decoding and display get the bare code.
        if (mLockPassword != null)
        {
            mLockPassword = mLockPassword.trim();
            mLockPassword = mLockPassword.replace(" ","");
        }

        if(mLockType == 7)
        {
            mLockPassword = CGSEncodeDecode.passwordDecoding(
                    this, mLockPassword);

            // The validity flag is static on CGSEncodeDecode and is set by the passwordDecoding
            // call just above.
            if (!CGSEncodeDecode.isValidCGS)
            {
                showMessageActivity(getString(R.string.error_invalidcgs));
                return;
            }else
                Logger.writeToSDFile("Valid CGSCode");
        }else{
            // For these key types the code is only displayed. None of the app data below is
            // written.
            if( mKeyType.equals("CK") ||  mKeyType.equals("VK")) {
                showCGSCode(mLockId,mLockPassword);
                return;
            }
        }

        if (mLockPassword != null)
        {
            setAppData("key@password", mLockPassword.trim());
            // The stored operation is the opposite of the lock's list-time operation, so an open
            // lock gets "C" and a closed one gets "O".
            if(mLockOperation == OPERATION_OPEN) {
                setAppData("com.mivador.Operation", "C");
            }else {
                setAppData("com.mivador.Operation", "O");
            }

            setAppData("key@password", mLockPassword.trim());

            // The value 300 matches the first number passed to startBLEConnectionActivity below.
            setAppIntData("key@activity@lock", 300);
            String turnOnHint =getString(R.string.str_pls_turn_on_akble);

            if(mLockType == 7) {
                turnOnHint = getString(R.string.str_pls_turn_on_blelck);
            }

            // Type 7 locks stop the refresh and connect only after the user confirms the forced
            // hint.
            if(mLockType == 7)
            {
                removeRefreshHandler();
                showTurnOnBLEHintForce(turnOnHint, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLockPassword != null &&
                                mLockType == 7)
                            ActivityBleLckConnect.startBLEConnectionActivity(
                                    ActivityBleLckAssetList.this,300,100);

                    }
                },true);
            }else{
                // With a BK key the code and lock id are handed over as JSON in app data. The key
                // screen reports back through "com.mivador.CGSCODE.COMM.RESULT", which is set true
                // first. Only an explicit false, seen in onResume, makes the code show on screen.
                if(mKeyType.equals("BK"))
                {
                    //Hand the code over to the Bluetooth key
                    removeRefreshHandler();

                    JSONObject jsonObject = new JSONObject();
                    try{
                        jsonObject.put("AssetType", this.mLockId);
                        jsonObject.put("CGSCode", this.mLockPassword);
                    }catch (Exception e){
                    }

                    setAppData("com.mivador.CGSCODE.JSON", jsonObject.toString());
                    setAppBoolData("com.mivador.CGSCODE.COMM.RESULT",true);
                    Intent intent = new Intent();
                    intent.putExtra("requestCodeTransfer", true);
                    intent.setClass(this, ActivityBleKeyConnect.class);
                    startActivity(intent);
                }else
                {
                    removeRefreshHandler();
                    showTurnOnBLEHintForce(turnOnHint, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mLockPassword != null &&
                                    mLockType == 7)
                                ActivityBleLckConnect.startBLEConnectionActivity(
                                        ActivityBleLckAssetList.this,300,100);

                        }
                    },true);
                }
            }
        } else
            showMessageActivity(GlobalContext.getResponeString(this, "Invalid password !"));
    }

    /**
     * Parses "HH:MM:SS" into milliseconds. "00:10:00" gives 600000 and "01:02:03" gives 3723000. A
     * parse error or fewer than three parts keeps DEFAULT_TIME. A null time leaves the countdown
     * unstarted. The first tick comes one second later, so 600000 first shows "09:59".
     */
    void initTimer(String remainingTime)
    {
        time = DEFAULT_TIME;
        if(remainingTime != null)
        {
            String timeValue[] = remainingTime.split(":");

            time = DEFAULT_TIME;
            try{
                time = ( Integer.parseInt(timeValue[0])*60*60 +
                        Integer.parseInt(timeValue[1])*60 +
                        Integer.parseInt(timeValue[2]) )* 1000;
            }catch (Exception e){
            }

            if(mHandler != null) {
                // The old tick chain is removed before the new one is posted, so only one
                // countdown runs.
                mHandler.removeCallbacks(postDelayOneSecond);
                mHandler.postDelayed(postDelayOneSecond,1000);
            }
        }
    }


    /**
     * Hides the code overlay, stops the countdown, lets onResume run normally again and re-arms
     * the refresh.
     */
    void removeCGSCode()
    {
        layoutCGS = findViewById(R.id.layoutCGSCode);
        if(layoutCGS != null)
        {
            layoutCGS.setVisibility(View.GONE);
        }

        if(mHandler != null)
            mHandler.removeCallbacks(postDelayOneSecond);

        isDisplayingCGSCode = 0;

        setRefreshHandler();

    }

    /**
     * Nothing is shown when the id or code is null. The refresh is stopped and isDisplayingCGSCode
     * makes later resumes leave the overlay alone.
     */
    public void showCGSCode(String Id,String Code)
    {
        if(Id == null || Code == null)
            return;


        removeRefreshHandler();
        Logger.writeToSDFile("showCGSCode:"+Id);
        layoutCGS = findViewById(R.id.layoutCGSCode);
        if(layoutCGS != null)
        {
            dontCloseActivity = 1;
            layoutCGS.setVisibility(View.VISIBLE);
            TextView txtName = layoutCGS.findViewById(R.id.name);
            TextView txtCode = layoutCGS.findViewById(R.id.cgscode);

            txtTimer = layoutCGS.findViewById(R.id.txtTimer);
            txtTimer.setVisibility(View.INVISIBLE);

            try{
                // The status label follows the stored operation: "O" shows the opened text, and
                // anything else, including the default "C", shows the locked text.
                String operation = getAppData("com.mivador.Operation","C");
                if ( operation != null && operation.equals("O")) {
                    ((TextView)layoutCGS.findViewById(R.id.txtCGSCodeStatus)).setText(R.string.str_btn_opened);
                }else{
                    ((TextView)layoutCGS.findViewById(R.id.txtCGSCodeStatus)).setText(R.string.str_btn_locked);
                }
            }catch (Exception e)
            {

            }

            txtName.setText(Id);
            // Spaces are removed and one space is put after the fifth character, so "1234567890"
            // shows as "12345 67890". With five characters or fewer the code view's text is not
            // set.
            StringBuilder spacedCode = new StringBuilder(Code.replace(" ",""));
            if(spacedCode.length() > 5)
            {
                spacedCode.insert(5," ");
                txtCode.setText(spacedCode);
            }

            isDisplayingCGSCode = 1;

            backClickCount = 0;

            layoutCGS.findViewById(R.id.btCGSCode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dontCloseActivity = 0;
                    onBackCGSCode();
                }
            });
        }
    }

    /**
     * With capture enabled and no image yet, the tap starts a capture instead of closing. The
     * upload result later closes the overlay. Otherwise the first tap sets backClickCount and
     * shows a hint, and the second tap closes the overlay and requests site status.
     */
    void onBackCGSCode()
    {
        if(captureImageOnFinish && !isCaptured){
            backClickCount=1;
            imageProcessFlag = 1;
            checkForCaptureImageProcess();
        }else{
            if (backClickCount > 0)
            {
                removeCGSCode();
                backClickCount=0;
                requestSiteStatus(1);
            }else{
                ViewUtils.showToastMessage(this, getString(R.string.hint_tap_to_confirm));
            }
            backClickCount=1;
        }
    }

    /**
     * Sends UpdateLockAccessStatus. The screen finishes once the answer arrives, whatever the
     * result.
     */
    public void updateOperation() {
        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");
        wbHandlerUpdateAccess = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbHandlerUpdateAccess != null)
                    onResponseUpdateOperation(wbHandlerUpdateAccess.requestResponseString().toString());
            }
        });
        wbHandlerUpdateAccess.requestWinService("UpdateLockAccessStatus");
    }

    /**
     * A successful result is only logged. finish runs on every path, including a null response.
     */
    public void onResponseUpdateOperation(String jString) {
        ViewUtils.dismissDialog();
        if (jString != null && wbHandlerUpdateAccess != null) {
            int result = wbHandlerUpdateAccess.isSuccess(jString, false);
            if (result == 1)
            {
                Logger.writeToSDFile("Updated Lock Access Status Successfully");
            }
        }
        finish();
    }


    /**
     * Restarts the refresh timer. With no check-ins the screen just closes, and otherwise the
     * check-out request is sent.
     */
    public void OnCheckOutClicked(View v)
    {
        setRefreshHandler();

        if(checkInCount > 0)
            processCheckOut();
        else{
            finish();
        }
    }

    void processCheckOut()
    {
        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");

        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLockAccessResponse(mWebJsonStatus.requestResponseString().toString());
            }
        });

        // The check-out uses the asset and lock captured while loading the list. expectedResult
        // RESULT_CHECKEDDOUT routes the server answer in onLockAccessResponse.
        mAssetName = checkedInLockAssetInfo == null ? "" : checkedInLockAssetInfo.optString("AssetName","");
        mAssetName = EncryptDecrypt.decryptText(mAssetName);

        // Falls back to the stored checked-in id and type when the row JSON was not captured or
        // lacks the key.
        mLockId = checkedInLockInfo == null ? checkedInLockId : checkedInLockInfo.optString("LockId",checkedInLockId);
        mLockId = EncryptDecrypt.decryptText(mLockId);

        mLockType = checkedInLockInfo == null ? checkedInLockType : checkedInLockInfo.optInt("LockType",checkedInLockType);

        // App data gets checkedInLockId and checkedInLockType, not the mLockId and mLockType
        // values derived above.
        setAppData("com.mivador.LockId",checkedInLockId);
        setAppIntData("com.mivador.LockType",checkedInLockType);
        setAppData("com.mivador.AssetName", mAssetName);
        setAppData("com.mivador.Operation", "CO");
        expectedResult = RESULT_CHECKEDDOUT;

        mWebJsonStatus.requestWinService("GetLockAccessRequest" );
    }

    /**
     * A missing or non-Integer permission value throws and is treated as 0, which hides the
     * capture option. A positive value shows the option and ticks it on every resume.
     */
    void setupImageCapturingProcessByPermission()
    {
        try{
            permissionImageProcessing = (Integer) getAppObject("key@action@imageprocessing");
        }catch (Exception e){
            permissionImageProcessing = 0;
        }

        layoutCaptureImage = findViewById(R.id.layoutCaptureImage);
        if(layoutCaptureImage != null) {
            layoutCaptureImage.setVisibility(View.GONE);
            chkCaptureImage = layoutCaptureImage.findViewById(R.id.chkCaptureImage);
            if(permissionImageProcessing > 0){
                layoutCaptureImage.setVisibility(View.VISIBLE);
                captureImageOnFinish = true;
                chkCaptureImage.setImageResource(R.drawable.ic_checked_new);

                chkCaptureImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the flag with XOR and shows the matching checked or unchecked
                        // icon.
                        captureImageOnFinish ^= true;
                        if(captureImageOnFinish){
                            chkCaptureImage.setImageResource(R.drawable.ic_checked_new);
                        }else{
                            chkCaptureImage.setImageResource(R.drawable.ic_unchecked_new);
                        }
                    }
                });
            }
        }
    }

    /**
     * ImageProcessing is created on first use and reused for later captures.
     */
    void checkForCaptureImageProcess(){
        if(captureImageOnFinish) {
            if (null == imageProcessing)
                imageProcessing = new ImageProcessing(ActivityBleLckAssetList.this);

            imageProcessing.startCapturing();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code ImageProcessing.REQUEST_IMAGE with RESULT_OK is passed to the capture
        // handler.
        if(requestCode == ImageProcessing.REQUEST_IMAGE && resultCode == RESULT_OK){
            if(imageProcessing != null)
            {
                isCaptured = imageProcessing.onCaptureResult(requestCode, resultCode, data);
            }
        }

        // The flag is cleared before upload, so the pre and post uploads run once per successful
        // capture.
        if(isCaptured)
        {
            isCaptured = false;
            //upload image data first
            updatePreImage();
        }
    }

    /**
     * First of two uploads. The dialog shown here stays up until the post-image response dismisses
     * it.
     */
    public void updatePreImage()
    {
        ViewUtils.createProcessingDialog(ActivityBleLckAssetList.this, "Loading...");

        if(mWebServiceForPre == null){
            mWebServiceForPre = new WebServiceUtilsBleLck(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onUploadPreImageInfo(mWebServiceForPre.requestResponseString().toString());
                }
            });
        }

        if (imageProcessing != null) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(imageProcessing.getPreImageJson());

            mWebServiceForPre.requestWinService("PreImageProcessing",jsonArray.toString());
        }
    }

    /**
     * A Result of 1 moves on to the post-image upload. Any other outcome dismisses the dialog,
     * closes the code overlay, clears imageProcessFlag and reports the failure.
     */
    public void onUploadPreImageInfo(String jString)
    {
        boolean result = false;

        if(jString != null && mWebServiceForPre != null && mWebServiceForPre.jsonResponse != null && mWebServiceForPre.jsonResponse.optInt("Result") == 1)
        {
            result = true;
            updatePostImage();
        }

        if(!result)
        {
            ViewUtils.dismissDialog();
            removeCGSCode();
            imageProcessFlag = 0;
            showMessageActivity("Failed to upload image!");
        }
    }


    /**
     * Second upload. It reuses the dialog that updatePreImage opened.
     */
    public void updatePostImage()
    {
        if(mWebServiceForPost == null){
            mWebServiceForPost = new WebServiceUtilsBleLck(this, new Handler() {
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

    /**
     * The local image JSON file is deleted only after a successful upload. The overlay is closed
     * and the flag cleared either way.
     */
    public void onUploadPostImageInfo(String jString)
    {

        ViewUtils.dismissDialog();
        boolean result = false;

        if(jString != null && mWebServiceForPost != null && mWebServiceForPost.jsonResponse != null && mWebServiceForPost.jsonResponse.optInt("Result") == 1)
        {
            if(imageProcessing != null)
                imageProcessing.deleteJsonFile();
            result = true;
        }

        String message = "";

        if(!result)
        {
            message = getString(R.string.str_imageupload_failed);
        }else
        {
            message = getString(R.string.str_imageupload_success);
        }

        removeCGSCode();
        imageProcessFlag = 0;
        showMessageActivity(message);


    }

    /**
     * Empty, so the system back button does nothing. The screen is left through check-out, finish
     * or closeActivity.
     */
    @Override
    public void onBackPressed() {
    }
}
