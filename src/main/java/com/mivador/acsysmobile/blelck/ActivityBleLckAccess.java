/*
 * Drives the lock access screen. The user enters a site ID, an optional ticket ID and a PIN, the
 * screen asks the web service for site access, and when an asset list comes back it opens the
 * asset list screen. Each resume reruns a request chain (application info once, then the last site
 * access) whose answer can lock the form into checkout mode or reopen the asset list directly.
 * Side flows share this activity's state: pending image files are posted one at a time through
 * callbacks, a site's decrypted coordinates are shown in an embedded web map, and GPS updates
 * started on resume and stopped on pause are stored in app data. Web calls finish on Handler
 * callbacks, so each response method reads the request object held in a field rather than a return
 * value.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.ActivityMain;
import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blekey.ActivityBleKeyConnect;
import com.mivador.acsysmobile.data.MyLocation;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ImageProcessing;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.SharedPrefDB;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckAccess extends AActivityBase implements BleComInterface {

    /**
     * Set to true once onCreate runs. Because it is static, it is shared by every instance of this
     * screen.
     */
    public static boolean isLoaded = false;
    /**
     * Set to 1 when a site location response leads to loading the map view.
     */
    public static int isMapOpenedForSiteLocation;
    //GPS
    static LocationListener locationListener = null;
    /**
     * Paired with the static locationListener. Both are set by onStartLocationService and cleared
     * together in onPause, so a non-null manager means updates are currently registered.
     */
    static LocationManager locationManager = null;
    TextView txtGPS;
    /**
     * Output buffer for Location.distanceBetween in isWithinRange, allocated on first use and
     * reused afterwards.
     */
    float[] distanceResult;
    EditText etSiteId = null, etPinCode = null;
    TextView tvLastAccessed = null, tvSiteBase = null;
    String mSiteId = null, mTicketId = null, mPinCode = null;
    Handler mHandler = null;
    View menuView = null;
    ImageView imgTicketAccess = null;
    EditText etTicketId = null;
    /**
     * Holds ACCESS_SITE or ACCESS_TICKET. setViewByAccess persists it under key@access@base, and
     * onRequestAccessResponse appends it to some error codes.
     */
    int accessIndex = ACCESS_SITE;
    int ticketVisibility = 0;
    int permissionImageProcessing = 0;
    ImageProcessing imagePro = null;
    String[] mImageJsonFiles = null;
    JSONObject mImageJson = null;
    JSONArray mImageJsonArray = null;
    /**
     * Cursor state of the sequential image upload: the index of the file being posted, the number
     * of pending files found, and how many of them the server accepted.
     */
    int mImageJsonIndex = 0, mImageJsonCount = 0, mImageJsonSuccessCount = 0;
    WebServiceUtilsBleLck mWebServiceForPost = null;
    String mFileContent = null;
    //GetSiteLocation Variables
    WebServiceUtilsBleLck wsGetSiteLocation = null;
    /**
     * Site coordinates from the last GetSiteLocation answer. A value of 0.0 in either field is
     * treated as no usable location.
     */
    Double lat = 0.0D;
    Double lon = 0.0D;
    JSONObject jsonObject = null;

    View mMapView = null;
    WebView webView = null;
    WebSettings webSettings = null;
    /**
     * Set to 1 while the map overlay is visible. onBackPressed checks it so that back closes the
     * overlay instead of leaving the screen.
     */
    int isMapViewOnForeGround = 0;
    /**
     * Grants app cache quota requests by setting the quota to twice the space asked for. For
     * example, a request for 1 MB sets the quota to 2 MB.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
    };
    String mMacAddress = null;
    /**
     * Counts taps on the lock status image modulo 5; onBlankLockCheckClicked acts only when it
     * wraps to 0.
     */
    int tapCount = 0;
    GlobalContext appContext = null;
    int isKeyRegistered = 0;
    Animation mAnimation = null;
    BluetoothAdapter mBluetoothAdapter = null;

    boolean isInternetConnected = true;

    /**
     * Number of location updates since the last onStartLocationService; updateLocation logs only
     * the first two.
     */
    int locationChangeCount = 0;
    /**
     * Time of the previous location update, refreshed by onStartLocationService and by
     * updateLocation.
     */
    long lastMillis = 0;


    /**
     * Last site and ticket reported by GetLastSiteAccess. The site ID refills the form when the
     * last-accessed label is tapped, or when the form is locked into checkout.
     */
    String lastSiteIDFromServer, lastTicketIDFromServer;
    int lastOperationOnSite;
    int lastOperation = 1;
    /**
     * The next operation letter: "O" after setUserInterfaceByAccess with OPERATION_CLOSE, and "C"
     * for any other operation.
     */
    String currOperation = "C";
    /**
     * Gates the application info and status request chain in onStatusResumed.
     */
    int isProperResponse = 1;
    WebServiceUtils mWSAppInfo = null;
    WebServiceUtilsBleLck mWebJsonStatus = null;
    WebServiceUtilsBleLck wbHandlerLck = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blelck_access);
        isLoaded = true;
        // The same value 300 is written again in onBlankLockCheckClicked before the BLE connection
        // screen is started.
        setAppIntData("key@activity@lock", 300);
        setTitle(getString(R.string.title_ble_lock_access));
        etSiteId = findViewById(R.id.rm_et_siteid);
        etPinCode = findViewById(R.id.rm_et_pincode);
        // These listeners and setAccessType rely on etSiteId and etPinCode found just above, so
        // the lookups must come first.
        setLastAccessedClickListener();
        setMenuClickListener();
        findViewById(R.id.pm_nav_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSiteLocation();
            }
        });

        mHandler = new Handler();
        try {
            // getAppObject returns a plain object. If the value is missing or not an integer, the
            // cast or unboxing throws and the permission falls back to 0, which hides the upload
            // entry.
            permissionImageProcessing = (int) getAppObject("key@action@imageprocessing");
        } catch (Exception ex) {
            permissionImageProcessing = 0;
        }
        if (permissionImageProcessing >= 1) {
            findViewById(R.id.pm_image_upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageUploadClickedNew();
                }
            });
        } else findViewById(R.id.pm_image_upload).setVisibility(View.GONE);
        setAccessType();
        // A row is written to this store and then every row is cleared, so the key list logged
        // below reflects the store after clearing.
        SharedPrefDB dbTest = new SharedPrefDB(this, "com.mivador.dbTable.codeAuthorisation");
        JSONObject jsonTest1 = null;
        try {
            jsonTest1 = new JSONObject();
            jsonTest1.put("NotificationCode", 204);
            jsonTest1.put("NotificationId", 15072019);
            jsonTest1.put("Description", "Test");
            dbTest.updateRow(jsonTest1.toString());
        } catch (Exception ex) {}

        dbTest.clearAllRows();

        ArrayList<String> rowKeys = dbTest.getRowKeys();
        // getRowKeys may return null, in which case nothing is logged.
        if (rowKeys != null) {
            Logger.writeToSDFile(rowKeys.toString());
        }
    }

    /**
     * Chooses between site and ticket access. For the IAMS2 app type, ticket entry is hidden and
     * site access is forced. Otherwise the saved index is restored, and tapping the toggle image
     * flips it between the two modes.
     */
    void setAccessType() {
        etTicketId = findViewById(R.id.rm_et_ticketid);
        imgTicketAccess = findViewById(R.id.chkTicketAccess);
        if (currentAppType == MIVADOR_MOBILE_IAMS2) {
            etTicketId.setVisibility(View.GONE);
            imgTicketAccess.setVisibility(View.GONE);
            findViewById(R.id.layoutTicket).setVisibility(View.GONE);
            accessIndex = ACCESS_SITE;
            setViewByAccess();
            return;
        }
        if (imgTicketAccess != null) {
            // Defaults to ACCESS_SITE when nothing has been saved yet.
            accessIndex = getAppIntData("key@access@base", ACCESS_SITE);//0-- Site ID & 1- Ticket Id
            setViewByAccess();
            imgTicketAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accessIndex == ACCESS_SITE) accessIndex = ACCESS_TICKET;
                    else accessIndex = ACCESS_SITE;
                    setViewByAccess();
                }
            });
        }
    }

    /**
     * Saves the current index on every call so the choice survives a restart. Fades the ticket
     * field in or out over 250 ms, moves focus to the field the user must fill next, and pulses
     * the toggle image from half to full opacity.
     */
    void setViewByAccess() {
        setAppIntData("key@access@base", accessIndex);//0-- Site ID & 1- Ticket Id
        Animation ticketFadeAnimation;//Alpha animation
        Animation togglePulseAnimation;//Alpha animation
        if (accessIndex == ACCESS_SITE) {
            ticketVisibility = View.GONE;
            ticketFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            etSiteId.requestFocus();
        } else {
            ticketVisibility = View.VISIBLE;
            ticketFadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            etTicketId.requestFocus();
        }
        togglePulseAnimation = new AlphaAnimation(0.5f, 1.0f);
        togglePulseAnimation.setDuration(250);
        ticketFadeAnimation.setDuration(250);
        etTicketId.startAnimation(ticketFadeAnimation);
        etTicketId.setVisibility(ticketVisibility);
        //Start Image Animation
        if (accessIndex == ACCESS_SITE)
            imgTicketAccess.setImageResource(R.drawable.toggle_unselected);
        else imgTicketAccess.setImageResource(R.drawable.toggle_selected);
        imgTicketAccess.startAnimation(togglePulseAnimation);
    }

    void setLastAccessedClickListener() {
        tvLastAccessed = findViewById(R.id.txt_last_lock);
        // Copies the server's last site ID into the site field and focuses the PIN. This happens
        // only when that site was last closed or checked out and the ID is non-empty; in open or
        // check-in state the form is already locked to that site.
        tvLastAccessed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvLastAccessed != null && etSiteId != null && lastSiteIDFromServer != null) {
                    if ((lastOperationOnSite == OPERATION_CLOSE || lastOperationOnSite == OPERATION_CHECKOUT) && lastSiteIDFromServer.length() > 0) {
                        etSiteId.setText(lastSiteIDFromServer);
                        etPinCode.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Wires every menu entry. The register, delete, swap and enable-user entries pass through
     * isUserHasAdminAccess, which shows a message instead of opening the screen for non-admins.
     * The three key entries open the same screen with a different action extra.
     */
    void setMenuClickListener() {
        findViewById(R.id.txtRegisterLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess())
                    startManageSiteActivity(ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK);
            }
        });
        findViewById(R.id.txtDeleteLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess())
                    startManageSiteActivity(ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
            }
        });
        findViewById(R.id.txtSwapLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess()) {
                    startActivity(new Intent(ActivityBleLckAccess.this, ActivityBleLckSwapLock.class));
                }
            }
        });
        findViewById(R.id.txtEnableUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess()) {
                    startActivity(new Intent(ActivityBleLckAccess.this, ActivityBleLckUserList.class));
                }
            }
        });
        // The enable-user entry is hidden outright for non-admin users. The user type defaults to
        // K_USER_FIELD when it is unset.
        if ((int) getAppDataByType("com.mivador.UserType", Integer.valueOf(K_USER_FIELD)) != K_USER_ADMIN)
            findViewById(R.id.txtEnableUser).setVisibility(View.GONE);
        findViewById(R.id.txtSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showToastMessage(ActivityBleLckAccess.this, "In Progress");
            }
        });
        // The settings entry gets a listener but is hidden straight away, so users cannot reach
        // it.
        findViewById(R.id.txtSetting).setVisibility(View.GONE);
        findViewById(R.id.txtRegisterKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBLELckOptions = new Intent(ActivityBleLckAccess.this, ActivityBleLckURegisterKey.class);
                intentBLELckOptions.putExtra("action", ActivityBleLckURegisterKey.REGISTER_KEY);
                startActivity(intentBLELckOptions);
            }
        });
        findViewById(R.id.txtUnRegisterKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBLELckOptions = new Intent(ActivityBleLckAccess.this, ActivityBleLckURegisterKey.class);
                intentBLELckOptions.putExtra("action", ActivityBleLckURegisterKey.UNREGISTER_KEY);
                startActivity(intentBLELckOptions);
            }
        });
        findViewById(R.id.txtBlackListKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBLELckOptions = new Intent(ActivityBleLckAccess.this, ActivityBleLckURegisterKey.class);
                intentBLELckOptions.putExtra("action", ActivityBleLckURegisterKey.BLACKLIST_KEY);
                startActivity(intentBLELckOptions);
            }
        });
        findViewById(R.id.txtSyncKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncKey();
            }
        });
        findViewById(R.id.txtLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preProcessLogout();
            }
        });
        findViewById(R.id.txtOffline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityBleLckAccess.this, ActivityBleLckAccessOffline.class));
            }
        });
        // btn01 starts the access flow: onAccessLockHint validates the input, then
        // onRequestAccessClicked sends GetSiteAccess.
        findViewById(R.id.btn01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccessLockHint();
            }
        });
        findViewById(R.id.imgSmartLockStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlankLockCheckClicked();
            }
        });
        menuView = findViewById(R.id.layBleLckMenu);
        // The overlay menu starts hidden. Tapping its backdrop or the menu icon toggles it through
        // showMenu.
        menuView.setVisibility(View.GONE);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    /**
     * Re-reads the upload permission and rebuilds the pending file list. It resets the upload
     * counters, so calling it discards the cursor of any earlier pass. With no pending files the
     * upload entry is hidden; the label and icon are set the same way in both branches.
     */
    void getUploadFileList() {
        try {
            permissionImageProcessing = (int) getAppObject("key@action@imageprocessing");
        } catch (Exception ex) {
            permissionImageProcessing = 0;
        }
        if (permissionImageProcessing == 0) {
            findViewById(R.id.pm_image_upload).setVisibility(View.GONE);
            return;
        }
        if (imagePro == null) imagePro = new ImageProcessing(this);
        mImageJsonIndex = mImageJsonSuccessCount = 0;
        mImageJsonFiles = imagePro.getPendingImageList();
        mImageJsonCount = mImageJsonFiles.length;
        ImageView imgUpload = findViewById(R.id.imgUpload);
        TextView txtUpload = findViewById(R.id.txtUpload);
        if (imgUpload != null) {
            if (mImageJsonCount == 0) {
                findViewById(R.id.pm_image_upload).setVisibility(View.GONE);
                txtUpload.setText(getString(R.string.upload));
                imgUpload.setImageResource(R.drawable.ic_upload_new);
            } else {
                txtUpload.setText(getString(R.string.upload));
                imgUpload.setImageResource(R.drawable.ic_upload_new);
            }
        }
    }

    //ImageProcessing
    public void onImageUploadClickedNew() {
        // Shows a confirmation hint first; the upload begins only from its click listener.
        showTurnOnBLEHintForce(getString(R.string.alert_uploadimage), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processImageUpload();
            }
        }, false);
    }

    /**
     * Entry point of the upload chain. It refreshes the list, then either reports at once when
     * there are no files, or opens a progress dialog and posts the first file. Control then cycles
     * onUploadRequest, server callback, onUploadPostImageInfo, onUploadNextImage until the index
     * reaches the count, so only one post is outstanding at a time.
     */
    void processImageUpload() {
        getUploadFileList();
        if (mImageJsonFiles == null || mImageJsonCount <= 0) onUploadEnd();
        else {
            ViewUtils.createProcessingDialog(ActivityBleLckAccess.this, "Uploading");
            onUploadRequest();
        }
    }

    void onUploadRequest() {
        if (mImageJsonIndex < mImageJsonCount) {
            if (imagePro != null) {
                // Each pending file holds one JSON object, which is sent to PostImageProcessing as
                // a one-element array.
                mFileContent = imagePro.readFile(mImageJsonFiles[mImageJsonIndex]);
                try {
                    mImageJson = new JSONObject(mFileContent);
                    mImageJsonArray = new JSONArray();
                    mImageJsonArray.put(mImageJson);
                } catch (Exception ex) {
                    // A file whose content does not parse as JSON is deleted and skipped without a
                    // request. It still counts toward the total but never toward the success
                    // count.
                    if (imagePro != null)
                        imagePro.deleteFile(mImageJsonFiles[mImageJsonIndex]);
                    onUploadNextImage();
                    return;
                }
            }
            // Progress is shown 1-based. For example, the second of three files shows "Uploading (
            // 2/3 )".
            ViewUtils.updateProcessingDialog("Uploading ( " + (mImageJsonIndex + 1) + "/" + mImageJsonCount + " )");
            // The callback reads the response through mWebServiceForPost, which is replaced only
            // when the next file is posted after this callback has run.
            mWebServiceForPost = new WebServiceUtilsBleLck(ActivityBleLckAccess.this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onUploadPostImageInfo(mWebServiceForPost.requestResponseString().toString());
                }
            });
            if (mImageJsonArray != null)
                mWebServiceForPost.requestWinService("PostImageProcessing", mImageJsonArray.toString());
        } else onUploadEnd();
    }

    void onUploadPostImageInfo(String responseResult) {
        // A file counts as uploaded only when the response JSON has Result equal to 1, and it is
        // then deleted locally. Any other result, a missing field or a parse error keeps the file
        // for a later run, and the chain advances either way.
        if (responseResult != null && mWebServiceForPost.jsonResponse != null) {
            try {
                int result = mWebServiceForPost.jsonResponse.getInt("Result");
                if (result == 1) {
                    mImageJsonSuccessCount++;
                    if (imagePro != null)
                        imagePro.deleteFile(mImageJsonFiles[mImageJsonIndex]);
                }
            } catch (Exception ex) {
            }
        }
        onUploadNextImage();
    }

    void onUploadEnd() {
        // Closes the progress dialog and reports one of three outcomes. With no files it says
        // there are no images. When at least one succeeded it reports the count, for example 2 of
        // 3 gives "2/3 image(s) uploaded successfully". When none succeeded it shows the failure
        // message.
        ViewUtils.dismissDialog();
        if (mImageJsonCount == 0) showMessageActivity(getString(R.string.str_noimage));
        else if (mImageJsonSuccessCount > 0)
            showMessageActivity(mImageJsonSuccessCount + "/" + mImageJsonCount + " image(s) uploaded successfully");
        else showMessageActivity(getString(R.string.str_imageupload_failed));
    }

    void onUploadNextImage() {
        // Advances the cursor. After the last file, onUploadEnd runs instead of another request.
        mImageJsonIndex++;
        if (mImageJsonIndex < mImageJsonCount) onUploadRequest();
        else onUploadEnd();
    }

    //GetSiteLocation
    private void requestSiteLocation() {
        // Requires a connection. When offline with no internet dialog already up, the dialog is
        // shown and the request is dropped; its continue button only dismisses the dialog.
        isInternetConnected = true;
        InternetUtils.dismiss();
        if (!InternetUtils.isConnected(ActivityBleLckAccess.this) && !InternetUtils.isShowing()) {
            isInternetConnected = false;
            InternetUtils.showAlertDialog(ActivityBleLckAccess.this);
            InternetUtils.setNegativeListener(getString(R.string.str_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternetUtils.dismiss();
                }
            });
            return;
        }
        String resultSite = isValidSiteId(etSiteId);
        // isValidSiteId returns null when the site field fails its check, and then no request is
        // sent.
        if (resultSite != null) {
            ViewUtils.createProcessingDialog(ActivityBleLckAccess.this, "Loading...");
            // The answer is handled in onSiteLocationResponse, which reads
            // wsGetSiteLocation.jsonResponse.
            wsGetSiteLocation = new WebServiceUtilsBleLck(ActivityBleLckAccess.this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    onSiteLocationResponse(wsGetSiteLocation.requestResponseString().toString());
                }
            });
            wsGetSiteLocation.requestWinService("GetSiteLocation");
        }
    }

    /**
     * Turns the GetSiteLocation answer into a map. The site field is cleared first whatever the
     * outcome. With Result 1, coordinates that decrypt and parse open the map, while unparsable
     * ones become 0 and are rejected with the incorrect-location message. A non-1 result shows its
     * mapped response string. A null response or an exception falls through to the message for
     * code 0.
     */
    public void onSiteLocationResponse(String webResponse) {
        etSiteId.setText("");
        ViewUtils.dismissDialog();
        boolean result = false;
        try {
            if (webResponse != null) {
                jsonObject = wsGetSiteLocation.jsonResponse;
                int rawResult = jsonObject.optInt("Result", -1);
                if (jsonObject != null) {
                    if (rawResult == 1) {
                        String strLat = EncryptDecrypt.decryptText(jsonObject.optString("Latitude"));
                        String strLon = EncryptDecrypt.decryptText(jsonObject.optString("Longitude"));
                        try {
                            lat = Double.parseDouble(strLat);
                            lon = Double.parseDouble(strLon);
                        } catch (Exception ex) {
                            lat = 0.0D;
                            lon = 0.0D;
                        }
                        if (lat == 0.0 || lon == 0.0) {
                            showMessageActivity(getString(R.string.error_incorrect_siteid_location));
                            return;
                        }
                        //latitude, longitude
                        String geoUri = "geo:0,0?z=20&q=" + lat + "," + lon;
                        Logger.writeToSDFile("Geo:" + geoUri);
                        try {
                            // The flag is set before loading, so it stays 1 even if loadMapView
                            // throws; that exception is swallowed.
                            isMapOpenedForSiteLocation=1;
                            loadMapView(lat, lon);
                        } catch (Exception e) {
                            //Condition When Opening Map Failed
                        }
                    }else{
                        result=true;
                        showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(rawResult)));
                        return;
                    }
                    result = true;
                }
            }

        } catch (Exception ex) {
        }
        if (result == false)
            showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(0)));
    }

    /**
     * Shows the map overlay, which has a back button, a link that hands a geo: URI to an installed
     * map app, and a WebView that loads a Google Maps URL for the site.
     */
    void loadMapView(Double lat,Double lon){
        mMapView =findViewById(R.id.layoutMapView);
        if(mMapView==null) ViewUtils.showToastMessage(this,"MapView is not ready");
        mMapView.setVisibility(View.VISIBLE);
        isMapViewOnForeGround=1;
        mMapView.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMapView();
            }
        });
        mMapView.findViewById(R.id.txtAccessPointLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String geoUri = "geo:0,0?z=20&q=" + String.valueOf(lat) + "," + String.valueOf(lon);
                Logger.writeToSDFile("Geo:"+geoUri);
                // Create a Uri from an intent string. Use the result to create an Intent.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                // The intent is started only if some activity can handle geo: URIs; otherwise the
                // tap does nothing.
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });
        webView = findViewById(R.id.layoutMapView).findViewById(R.id.webView);
        webSettings=webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        // JavaScript is enabled for the maps page. Returning false from shouldOverrideUrlLoading
        // keeps link navigation inside this WebView.
        webSettings.setJavaScriptEnabled(true);
        webView.setInitialScale(300);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // The template uses the placeholders LAT and LON for the site. The directions form adds
        // LAT1 and LON1 for the device position.
        String mapUrl = "https://www.google.com/maps?q=LAT,LON&zoom=15";
        if(RequestGPSServ.MY_LOCATION!=null) {
            // distance returns meters, and dividing by 1,000,000 gives the value compared with
            // 500. For example, 2,000,000 m gives 2, which selects the driving-directions URL from
            // the device to the site.
            double distanceVal=distance(RequestGPSServ.MY_LOCATION.mLat,RequestGPSServ.MY_LOCATION.mLon,lat,lon)/(1000*1000);
            Logger.writeToSDFile("Dist:"+distanceVal);
            if(distanceVal<500)mapUrl = "https://www.google.com/maps?saddr=LAT1,LON1&daddr=LAT,LON&travelmode=driving";
            // LAT1 and LON1 must be replaced before LAT and LON. Otherwise replacing LAT would
            // also match the start of LAT1 and leave a stray "1" after the latitude. On the plain
            // URL these replacements find nothing.
            mapUrl=mapUrl.replace("LAT1",String.valueOf(RequestGPSServ.MY_LOCATION.mLat)).replace("LON1",String.valueOf(RequestGPSServ.MY_LOCATION.mLon));
        }
        mapUrl=mapUrl.replace("LAT",String.valueOf(lat)).replace("LON",String.valueOf(lon));
        Logger.writeToSDFile(mapUrl);
        // Storage settings are applied just before loading, so the page can use DOM storage and
        // the app cache.
        html5StoreCache();
        webView.loadUrl(mapUrl);
    }
    //Get Distance from A and B
    public static double distance(double lat1,  double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere of radius 6371 km, returned in meters.
        // Example: two points one degree of latitude apart on the same meridian give c = π/180 ≈
        // 0.01745, so the result is about 6371 × 0.01745 × 1000 ≈ 111,195 m.
        final int EARTH_RADIUS_KM = 6371; // Radius of the earth
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians between the two points, derived from the squared
        // half-chord a.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_KM * c * 1000; // convert to meters
    }


    /**
     * Check if a locations is within a given range
     */
    public boolean isWithinRange(Location myLoc, Location siteLoc, int maxRange) {
        // Uses the platform's distance in meters, stored in the first buffer element, and compares
        // it strictly with maxRange. A distance exactly equal to maxRange counts as out of range.
        if(distanceResult==null) distanceResult = new float[5];
        Location.distanceBetween(myLoc.getLatitude(),myLoc.getLongitude(),siteLoc.getLatitude(),siteLoc.getLongitude(),distanceResult);
        Logger.writeToSDFile("Distance[Loc]:" + distanceResult[0] + " m");
        if(distanceResult[0] < maxRange){
            return true;
        }
        return false;
    }

    /**
     * Hides the overlay and clears the flag so back returns to normal handling. The WebView keeps
     * whatever page it loaded.
     */
    void hideMapView(){
        if(mMapView!=null)
            mMapView.setVisibility(View.GONE);
        //Global Veriable Reset
        isMapViewOnForeGround=0;
    }

    /**
     * While the map is showing, back only closes it; otherwise the base class's onBackClicked
     * handles it.
     */
    @Override
    public void onBackPressed() {
        //Show Map View Hide
        if(isMapViewOnForeGround==1){
            hideMapView();
            return;
        }
        //Call Default Back Pressed
        onBackClicked();
    }

    /**
     * Points WebView storage at the private app directories "database" and "cache" and caps the
     * app cache at 5 MB. It also installs chromeClient so that requests for more quota are
     * granted.
     */
    private void html5StoreCache() {
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databasePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webView.setWebChromeClient(chromeClient);
    }

    void syncKey() {
        // Time sync needs a registered key. Without a stored Bluetooth address, the user is told
        // to register one. hasHardwareRequirement can also stop the flow; otherwise the key
        // connect screen opens with requestRTCTimeSync set.
        mMacAddress = getAppData("com.mivador.BluetoothAddress", null);
        if (mMacAddress == null) {
            showMessageActivity(getString(R.string.hint_register_akble));
            return;
        }
        if (hasHardwareRequirement(this, false) == false) return;
        Intent intentBLELckOptions = new Intent();
        intentBLELckOptions.setClass(this, ActivityBleKeyConnect.class);
        intentBLELckOptions.putExtra("requestRTCTimeSync", true);
        startActivity(intentBLELckOptions);
    }

    void onBlankLockCheckClicked() {
        // Hidden gesture: tapCount cycles 1, 2, 3, 4, 0, so every fifth tap acts. It stores the
        // site field as key@password ("000000" when empty) and, from the BLE hint's listener,
        // opens the BLE connection screen with 300 and -100.
        tapCount = (tapCount + 1) % 5;
        if (tapCount == 0) {
            String siteId = etSiteId.getText().toString().trim();
            if (siteId.length() == 0) siteId = "000000";
            setAppData("key@password", siteId);
            setAppIntData("key@activity@lock", 300);
            showTurnOnBLEHint(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityBleLckConnect.startBLEConnectionActivity(ActivityBleLckAccess.this, 300, -100);
                }
            }, true);
        }
    }

    boolean isUserHasAdminAccess() {
        // Non-admins get a message and false; callers use this as a guard before opening admin
        // screens. The user type defaults to K_USER_FIELD when unset.
        if (getAppIntData("com.mivador.UserType", K_USER_FIELD) != K_USER_ADMIN) {
            showMessageActivity(getString(R.string.str_admin_access));
            return false;
        }
        return true;
    }

    void preProcessLogout() {
        // Opens the login screen first and finishes this one 500 ms later. The try only guards
        // posting the delayed runnable.
        startActivity(new Intent(ActivityBleLckAccess.this, ActivityBaseLogin.class));
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } catch (Exception ex) {
        }
    }

    /**
     * Full logout: marks the session through the global context and clears registration data plus
     * the stored cloud, key, device, site, PIN and Bluetooth values. AppInfoStatus is reset to
     * "0", so the next resume sends application info again. It then returns to the main screen and
     * finishes.
     */
    void processLogout() {
        if (appContext == null) appContext = GlobalContext.getInstance();
        //Inactive Session
        if (appContext != null) {
            appContext.updateSession();
            appContext.setSession("true");
        }
        //Clear Values
        ActivityBleLckURegister.resetFillData(this);
        setAppData("user_registered", "false");
        setAppData("app_password", null);
        //Remove values for Logout
        setAppData("com.mivador.Cloud", null);
        setAppData("com.mivador.CloudName", null);
        setAppData("com.mivador.KeySerialNumber", null);
        setAppData("com.mivador.IMEI", null);
        setAppData("com.mivador.Gateway", null);
        setAppData("com.mivador.SiteId", null);
        setAppData("com.mivador.Pin", null);
        setAppData("com.mivador.BluetoothAddress", null);
        setAppData("com.mivador.AppInfoStatus", "0");
        setAppData("com.mivador.AppInfoValue", null);
        Intent mainActivity = new Intent(this, ActivityMain.class);
        startActivity(mainActivity);
        finish();
    }

    void startManageSiteActivity(int lockActivity) {
        // Opens the manage-site screen, with the mode constant passed in the key@activity extra.
        Intent intent = new Intent(this, ActivityBleLckManageSite.class);
        intent.putExtra("key@activity", lockActivity);
        super.startActivity(intent);
    }

    /**
     * Sets the menu from key registration. When KeySerialNumber.Registered is 1, register is
     * hidden and unregister and blacklist are shown; otherwise the reverse. Sync appears only for
     * a registered key of type "BK", and blacklist is hidden in any case for the BLELCK app type.
     */
    void updateMenuOnResume() {
        isKeyRegistered = 0;
        int visibility = View.VISIBLE, visibilityUnreg = View.GONE;
        String keyType = getAppData("com.mivador.KeyType", "");
        if (getAppIntData("com.mivador.KeySerialNumber.Registered", -1) == 1) {
            isKeyRegistered = 1;
            visibility = View.GONE;
            visibilityUnreg = View.VISIBLE;
        }
        if (isKeyRegistered == 1) {
            if (keyType.equals("BK")) {
                findViewById(R.id.txtSyncKey).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.txtSyncKey).setVisibility(View.GONE);
            }
        } else findViewById(R.id.txtSyncKey).setVisibility(View.GONE);
        findViewById(R.id.txtRegisterKey).setVisibility(visibility);
        findViewById(R.id.txtUnRegisterKey).setVisibility(visibilityUnreg);
        findViewById(R.id.txtBlackListKey).setVisibility(visibilityUnreg);
        if(currentAppType==MIVADOR_MOBILE_BLELCK) findViewById(R.id.txtBlackListKey).setVisibility(View.GONE);
    }

    private void showMenu() {
        // Toggles by current state. Any visibility other than GONE or VISIBLE is left unchanged.
        menuView = findViewById(R.id.layBleLckMenu);
        if (menuView != null) {
            if (menuView.getVisibility() == View.GONE) {
                showMenu(View.VISIBLE);
            } else if (menuView.getVisibility() == View.VISIBLE) {
                showMenu(View.GONE);
            }
        }
    }

    private void showMenu(int visibility) {
        // The fade-in runs 350 ms and the fade-out 250 ms. Visibility changes immediately and the
        // animation plays on top of it.
        if (menuView != null) {
            if (visibility == View.VISIBLE) {
                menuView.setVisibility(View.VISIBLE);
                mAnimation = new AlphaAnimation(0.0f, 1.0f);
                mAnimation.setDuration(350);
                menuView.startAnimation(mAnimation);
            } else if (visibility == View.GONE) {
                menuView.setVisibility(View.GONE);
                mAnimation = new AlphaAnimation(1.0f, 0.0f);
                mAnimation.setDuration(250);
                menuView.startAnimation(mAnimation);
            }
        }
    }

    @Override
    public void onResume() {
        // Order matters here. Permissions and the menu are refreshed first. onStatusResumed then
        // starts the server status chain, Bluetooth is requested if it is off, and the upload list
        // is refreshed. The internet, GPS-need and location-service checks each end the method
        // early, so location updates start only when all three pass.
        super.onResume();
        // The lock type is reset to -1 on every resume.
        setAppIntData("com.mivador.LockType", -1);// This Value Set as Default
        permissionManager = null;
        permissionManager = new PermissionManager(this);
        permissionManager.setViewByPermission();
        showMenu(View.GONE);
        updateMenuOnResume();
        onStatusResumed();
        //Check - BLE Service
        mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
        // When Bluetooth is off, startBluetooth is asked to enable it, and the rest of resume
        // continues without waiting.
        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
        }
        getUploadFileList();
        //Check Internet - Start
        if (isInternet() == false) return;
        if (isGPSNeed() == false) return;
        //Get GPS Location
        if (isLocation() == false) return;
        onStartLocationService();
        //Check Internet - END
    }

    @Override
    public void onPause() {
        super.onPause();
        // The location updates onResume started stop here; the next resume starts them again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
    }

    /**
     * Returns false and shows the location dialog only when GPS is needed, location services are
     * off and no such dialog is already showing; otherwise it returns true.
     */
    boolean isLocation() {
        if (isGPSNeed()) {
            LocationServiceUtils.dismiss();
            if (!LocationServiceUtils.isLocationServiceOn(ActivityBleLckAccess.this) && !LocationServiceUtils.isShowing()) {
                LocationServiceUtils.showAlertDialog(this);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when the device is offline and no internet dialog reports showing; in
     * that case the dialog is shown with a continue button that just dismisses it. When offline
     * while the dialog is already showing, it still returns true.
     */
    boolean isInternet() {
        isInternetConnected = true;
        InternetUtils.dismiss();
        if (!InternetUtils.isConnected(ActivityBleLckAccess.this) && !InternetUtils.isShowing()) {
            isInternetConnected = false;
            InternetUtils.showAlertDialog(ActivityBleLckAccess.this);
            InternetUtils.setNegativeListener(getString(R.string.str_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternetUtils.dismiss();
                }
            });
        }
        return isInternetConnected;
    }

    //Start Location Service
    @Override
    public void onStartLocationService() {
        //Reset Location
        if (locationManager != null) {
            // Any registration left from an earlier call is removed first, so at most one listener
            // is attached to the manager.
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationChangeCount = 0;
        }
        locationChangeCount = 0;
        // The GPS indicator stays hidden until the first location update reaches updateLocation.
        txtGPS = findViewById(R.id.txtGPS);
        txtGPS.setVisibility(View.GONE);
        //Start Service
        Logger.writeToSDFile("onStartLocationService");
        lastMillis = System.currentTimeMillis();
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Each update is merged into the shared RequestGPSServ.MY_LOCATION, increments the
            // counter, and is stored through updateLocation.
            locationListener = new LocationListener() {
                long locLastMillis = 0;

                @Override
                public void onLocationChanged(Location location) {
                    RequestGPSServ.MY_LOCATION = MyLocation.updateMyLocation(RequestGPSServ.MY_LOCATION, location);
                    locationChangeCount = locationChangeCount + 1;
                    //Update Location on Change
                    updateLocation("R");
                    locLastMillis = System.currentTimeMillis();
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Requests GPS updates at most every 100 ms and after at least 1 m of movement.
                // Without location permission the SecurityException is swallowed and no updates
                // arrive.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {
            }
        }

    }


    @Override
    public void updateLocation(String strMode) {
        long cuttentMillis = 0;
        // Does nothing until a shared location exists. It then builds a JSON object with lat, long
        // and acc from that location.
        if (RequestGPSServ.MY_LOCATION != null) {
            try {
                cuttentMillis = (System.currentTimeMillis() - lastMillis) / 1000000L / 1000L;
            } catch (Exception ex) {
            }
            lastMillis = System.currentTimeMillis();
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("lat", RequestGPSServ.MY_LOCATION.mLat);
                json.put("long", RequestGPSServ.MY_LOCATION.mLon);
                json.put("acc", RequestGPSServ.MY_LOCATION.mAcc);
            } catch (Exception ex) {
            }
            if (json != null) {
                // Only the first and second updates after a restart are logged, so continuous
                // updates do not each add a log line.
                if (locationChangeCount > 0 && locationChangeCount < 3) {

                    Logger.writeToSDFile(json.toString());
                }
                // Every fix is stored under com.mivador.GPSLocation as JSON with keys lat, long and
                // acc, and the flag is set to "1".
                txtGPS.setVisibility(View.VISIBLE);
                // logSetAppData is reset to 0 before each of the two setAppData calls that follow.
                logSetAppData = 0;
                setAppData("com.mivador.GPSLocationFlag", "1");
                logSetAppData = 0;
                setAppData("com.mivador.GPSLocation", json.toString());
            }
        }
    }

    public void onStatusResumed() {
        // Runs on every resume. It resets the form to check-in mode and, when isProperResponse is
        // 1, starts the application info and last-access chain that may switch the form to
        // checkout.
        setUserInterfaceByAccess(OPERATION_CLOSE);
        if (isProperResponse == 1) {
            sendApplicationInfo();//Check Application Information
        }
    }

    public void setUserInterfaceByAccess(int lastOperation) {
        // Stores the operation and clears all three fields. OPERATION_CLOSE enables site entry and
        // labels the button check-in. Any other value fixes the site field to lastSiteIDFromServer
        // (dimmed and disabled) and labels the button checkout.
        this.lastOperation = lastOperation;
        etSiteId.setText("");
        etTicketId.setText("");
        etPinCode.setText("");
        if (lastOperation == OPERATION_CLOSE) { //C and for Open Close operation
            etSiteId.setEnabled(true);
            etSiteId.setAlpha(1);
            etSiteId.requestFocus();
            currOperation = "O";
            ((ImageView) findViewById(R.id.imgSmartLockStatus)).setImageResource(R.drawable.ic_mivador_close_lock);
            findTextView(R.id.l_tv_login).setText(R.string.btn_checkin);
        } else {  //CLOSE AND CAN ONLY ALLOW OPENING
            currOperation = "C";
            etSiteId.setText(lastSiteIDFromServer);
            etSiteId.setEnabled(false);
            etSiteId.setAlpha(0.75f);
            etPinCode.requestFocus();
            ((ImageView) findViewById(R.id.imgSmartLockStatus)).setImageResource(R.drawable.ic_mivador_open_lock);
            findTextView(R.id.l_tv_login).setText(R.string.btn_checkout);
        }
        etSiteId.invalidate();
        etPinCode.invalidate();
    }

    public void sendApplicationInfo() {
        // The processing dialog opened here stays up across both requests and is dismissed in
        // onLastSiteAccessResponse. Application info is sent only while AppInfoStatus is "0". Once
        // a response has RequestResult 1 it becomes "1", and later resumes go straight to
        // onStatusRequest.
        ViewUtils.createProcessingDialog(ActivityBleLckAccess.this, "Loading...");
        if (getAppData("com.mivador.AppInfoStatus", "0").equals("0")) {
            mWSAppInfo = new WebServiceUtils(ActivityBleLckAccess.this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    onAppInfoResponse(mWSAppInfo.requestResponseString().toString());
                }
            });
            mWSAppInfo.requestAppInformation(ActivityBleLckAccess.this, currentAppVer, "-1");
        } else {
            onStatusRequest();
        }
    }

    public void onAppInfoResponse(String webResponse) {
        Logger.writeToSDFile("onAppInfoResponse:::" + webResponse);
        // Every response, including a null or unparsable one, continues to onStatusRequest, so the
        // status is fetched even when application info fails.
        if (webResponse != null)
            try {
                int appResponse = new JSONObject(webResponse).getInt("RequestResult");
                if (appResponse == 1)
                    setAppData("com.mivador.AppInfoStatus", "1");
            } catch (Exception ex) {
            }
        onStatusRequest();
    }

    public void onStatusRequest() {
        // The GetLastSiteAccess answer goes to onLastSiteAccessResponse through the mWebJsonStatus
        // field.
        mWebJsonStatus = new WebServiceUtilsBleLck(ActivityBleLckAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onLastSiteAccessResponse(mWebJsonStatus.requestResponseString().toString());
            }
        });
        mWebJsonStatus.requestWinService("GetLastSiteAccess");
    }

    void onLastSiteAccessResponse(String responseResult) {
        // key@assetList is cleared first, so a failed call leaves no stale list, and is then set
        // to the raw response. On Result 1 the lock icon follows the last operation. When the last
        // site was opened or checked in, the form is locked into checkout for that site, the site
        // and ticket are stored, and the asset list opens with key@init@getsiteaccess 0. Any other
        // result shows its mapped message.
        setAppData("key@assetList", null);
        ViewUtils.dismissDialog();
        if (responseResult == null || mWebJsonStatus == null)
            ViewUtils.showMessageInSnackBar(this, "Failed to connect with Northgate Server. Check your Internet");
        else {
            setAppData("key@assetList", responseResult);
            int result = mWebJsonStatus.isSuccess(responseResult, false);
            if (result == 1) { //Connected to server
                lastSiteIDFromServer = (String) mWebJsonStatus.getJSONParam("SiteId", "");
                lastTicketIDFromServer = (String) mWebJsonStatus.getJSONParam("TicketId", "");
                // The operation defaults to OPERATION_CLOSE when absent, which leaves the form in
                // check-in mode.
                lastOperationOnSite = (int) mWebJsonStatus.getJSONParam("Operation", OPERATION_CLOSE);
                if (lastOperationOnSite == OPERATION_OPEN || lastOperationOnSite == OPERATION_CHECKIN)
                    ((ImageView) findViewById(R.id.imgSmartLockStatus)).setImageResource(R.drawable.ic_mivador_close_lock);
                else ((ImageView) findViewById(R.id.imgSmartLockStatus)).setImageResource(R.drawable.ic_mivador_open_lock);
                if (lastSiteIDFromServer != null && lastSiteIDFromServer.length() > 0) {
                    setLastAccessed(tvLastAccessed, getString(R.string.str_last_accessed_site), lastSiteIDFromServer);
                    if (lastOperationOnSite==OPERATION_OPEN || lastOperationOnSite==OPERATION_CHECKIN) {
                        setUserInterfaceByAccess(OPERATION_OPEN);
                        setAppData("com.mivador.SiteId", lastSiteIDFromServer);
                        setAppData("com.mivador.TicketId", lastTicketIDFromServer);
                        Intent assetListActivity = new Intent(ActivityBleLckAccess.this, ActivityBleLckAssetList.class);

                        assetListActivity.putExtra("key@init@getsiteaccess", 0);
                        startActivity(assetListActivity);
                    }
                }
            } else ViewUtils.showToastMessage(this, GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
        }
    }

    public void onAccessLockHint() {
        // The checks run in this order: location service, internet, ticket ID (ticket mode only),
        // site ID, PIN presence, PIN format. The first failure marks its field and stops, so
        // onRequestAccessClicked runs only when every required value is present.
        if (isLocation() == false) return;
        if (isInternet() == false) return;
        mTicketId=getValueFromEditText(etTicketId);
        if(accessIndex==ACCESS_TICKET){
            if (isNullCheck(mTicketId)) {
                etTicketId.setError(getString(R.string.hint_input_ticketid));
                etTicketId.requestFocus();
                return;
            }
        }
        mSiteId=getValueFromEditText(etSiteId);
        if (isNullCheck(mSiteId)) {
            etSiteId.setError(getString(R.string.hint_input_siteid));
            etSiteId.requestFocus();
            return;
        }
        mPinCode=getValueFromEditText(etPinCode);
        //PIN
        if (isNullCheck(mPinCode)) {
            etPinCode.setError(getString(R.string.hint_input_pincode));
            etPinCode.requestFocus();
            return;
        } else if (!ValidationUtils.isPincodeFormat(mPinCode)) {
            etPinCode.setError(getString(R.string.error_invalid_pincode));
            etPinCode.requestFocus();
            return;
        }
        onRequestAccessClicked();
    }

    public void onRequestAccessClicked() {
        // Request parameters travel through app data rather than arguments. The ticket is cleared
        // first and set only in ticket mode, so a ticket from an earlier attempt is not sent in
        // site mode. Site, PIN and operation "CI" follow, and then GetSiteAccess is sent.
        setAppData("com.mivador.TicketId", null);
        if(accessIndex==ACCESS_TICKET) setAppData("com.mivador.TicketId", mTicketId);
        setAppData("com.mivador.SiteId", mSiteId);
        setAppData("com.mivador.Pin", mPinCode);
        setAppData("com.mivador.Operation", "CI");
        ViewUtils.createProcessingDialog(ActivityBleLckAccess.this, getString(R.string.info_please_wait));
        wbHandlerLck = new WebServiceUtilsBleLck(ActivityBleLckAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The callback skips processing if wbHandlerLck is null when the response arrives.
                if (wbHandlerLck != null)
                    onRequestAccessResponse(wbHandlerLck.requestResponseString().toString());
            }
        });
        wbHandlerLck.requestWinService("GetSiteAccess");
    }

    public void onRequestAccessResponse(String responseResult) {
        // On Result 1 the AssetList array must be non-empty. A missing list, an empty list or a
        // failed cast all show the message for code 403. Otherwise the asset list opens with
        // key@init@getsiteaccess 1.
        setAppData("key@assetList", null);
        ViewUtils.dismissDialog();
        if (wbHandlerLck != null) {
            setAppData("key@assetList", responseResult);
            int result = wbHandlerLck.isSuccess(responseResult, false);
            if (result == 1) { //Connected to server
                try {
                    JSONArray jsonArray = (JSONArray) wbHandlerLck.getJSONParam("AssetList", null);
                    if (jsonArray == null || jsonArray.length() <= 0) {
                        showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(403)));
                        return;
                    }
                    Intent assetListActivity = new Intent(ActivityBleLckAccess.this, ActivityBleLckAssetList.class);
                    assetListActivity.putExtra("key@init@getsiteaccess", 1);//Being Connected to Aceess operation
                    startActivity(assetListActivity);
                } catch (Exception ex) {
                    showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(403)));
                }
            } else {
                // Codes 116, 134 and 132 get the access index appended as a final digit; for
                // example, 134 with access index 1 becomes 1341, so each mode can map to its own
                // message. Code 408 is mapped to 4081.
                if (result == 116 || result == 134 || result == 132) result = (result * 10) + accessIndex;
                if (result == 408) result = 4081;
                // A result of -1 is shown in a snackbar; every other code goes to the message
                // activity.
                if (result == -1)
                    ViewUtils.showMessageInSnackBar(this, GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
                else showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
            }
        }
    }
}
