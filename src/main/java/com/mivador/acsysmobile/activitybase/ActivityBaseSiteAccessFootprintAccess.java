/*
 * Runs the screen where a user asks for site access codes: a site id, a PIN and, for some app
 * types, a footprint id (ticket, routine or incident) are checked, stored under app data keys and
 * then sent through one of several request paths. On each resume it reports app info once, then
 * fetches the site status, and the reply sets lastOperationFromServer. That value, together with
 * currentAppType, decides the lock image, which buttons show and which fields are locked. The
 * open, close, check-in and check-out buttons store a code under "com.mivador.Operation", which
 * the request methods read back. Non-BLE types then move to a code screen. The BLE type first
 * fetches a fresh status and then sends a check-in or check-out request, whose result can offer a
 * site handover or switch the buttons to plain open or close. Side flows open a site location map,
 * answer a push authentication request while polling a dismiss flag, upload pending image files
 * one at a time and fall back to SMS.
 */
package com.mivador.acsysmobile.activitybase;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.ActivityHelp;
import com.mivador.acsysmobile.ActivityImageProcessing;
import com.mivador.acsysmobile.ActivitySetting;
import com.mivador.acsysmobile.AppSettings;
import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.DialogSelector;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blekey.ActivityBleKeyConnect;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.GetResponseMessage;
import com.mivador.acsysmobile.utils.ImageProcessing;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.LocationServiceUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leans on state inherited from AActivityBase, above all currentAppType, which picks the layout
 * for each app type, and the getAppData/setAppData family, whose string keys pass values between
 * handlers here and to the screens started from here.
 */
public class ActivityBaseSiteAccessFootprintAccess extends AActivityBase {

    /**
     * Set to 1 just before the in-app map screen is started. It is static so other classes can
     * read it, and nothing in this class resets it.
     */
    public static int isMapOpenedForSiteLocation;
    /**
     * Looked up on the first showMenu call. That first call also attaches all the menu listeners.
     */
    View menuView = null;
    Animation mAnimation = null;
    GlobalContext appContext = null;
    /**
     * editSiteId and editPin are read by the validation methods and by updateInputInfo, and are
     * refilled and locked by the status and check-in handlers.
     */
    EditText editSiteId = null, editPin = null;
    EditText editFootPrintId = null;
    /**
     * Shows the chosen access base, and a tap opens the base selector. It is hidden for every type
     * except 151, but setAccessType still writes to it.
     */
    TextView txtSiteBase = null;
    // Footprint
    TextView tvLastAccessedSite = null;
    /**
     * Removed from the layout for every type except 151. For 151 its checked state is stored under
     * "com.mivador.CloseTicket" when a code is requested.
     */
    CheckBox chkCloseTicket = null;
    /**
     * uploadView stays in the layout only for type 151. Every status handler toggles mapView,
     * which is hidden while a site is open.
     */
    View mapView = null, cameraView = null, uploadView = null;
    /**
     * Shows an open or a closed lock to match the last known site operation.
     */
    ImageView imgSmartLockStatus = null;
    /**
     * Is 1 after changeCheckInOutAction has turned the check-in/out buttons into open/close
     * buttons. The buttons then send "O"/"C" instead of "CI"/"CO", and the BLE path goes straight
     * to key communication. onResponseStatus sets it back to 0.
     */
    int checkActionChange = 0; // For CheckIn or CheckOut purpose only

    /**
     * Only View.VISIBLE and View.GONE change anything. Showing fades the menu in over 350 ms and
     * hiding fades it out over 250 ms.
     */
    private void showMenu(int visibility) {
        // The listeners are attached once, on the first call. initViews makes that call with
        // View.GONE, so the menu is wired and hidden from the start.
        if (menuView == null) {
            menuView = findViewById(R.id.layBaseMenu);
            // A tap on the dimmed overlay or on its scroll area closes the menu.
            menuView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.GONE);
                }
            });
            View viewScroll = findViewById(R.id.layBaseMenuScroll);
            viewScroll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.GONE);
                }
            });
            View imgMenu = findViewById(R.id.imgMenu);
            imgMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.VISIBLE);
                }
            });
            View txtSetting = findViewById(R.id.txtSetting);
            txtSetting.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.GONE);
                    Intent intent = new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                            ActivitySetting.class);
                    startActivity(intent);
                }
            });
            View txtLogout = findViewById(R.id.txtLogout);
            txtLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.GONE);
                    preProcessLogout();
                }
            });
            View txtHelp = findViewById(R.id.txtHelp);
            txtHelp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(View.GONE);
                    // The BLE type gets ActivityHelp and every other type gets the web help
                    // screen, which matches the help icon wiring in initViews.
                    if (currentAppType != MIVADOR_MOBILE_BLE) {
                        startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                                ActivityBaseWebHelp.class));
                    } else {
                        startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                                ActivityHelp.class));
                    }
                }
            });
            // Hide remaining menu options
            if (currentAppType != MIVADOR_MOBILE_BLE) {
                findViewById(R.id.txtSetting).setVisibility(View.GONE);
            }
        }
        if (menuView != null) {
            if (visibility == View.VISIBLE) {
                menuView.setVisibility(View.VISIBLE);
                // The view is made visible before the fade-in starts so the animation is drawn. On
                // hide, the view is set GONE first and then the fade-out is started on it.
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

    /**
     * Starts the login screen and then finishes this one 500 ms later. A Handler built with no
     * looper argument posts to the calling thread, so finish runs on the UI thread. Any exception
     * from posting is ignored.
     */
    void preProcessLogout() {
        startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                ActivityBaseLogin.class));
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish(); // finish the activity after 0.5 second
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    /**
     * Only builds the views. The network work runs in onResume, so the site status is fetched
     * again each time the screen comes back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_site_access_151_new);
        initViews();
    }

    void initViews() {
        // showMenu(View.GONE) runs before any other lookup so the menu listeners exist before the
        // user can reach them.
        setTitle(getString(R.string.title_request_codes));
        showMenu(View.GONE);
        editSiteId = findViewById(R.id.rm_et_siteid);
        editPin = findViewById(R.id.sp_et_password);
        editFootPrintId = findViewById(R.id.rm_et_footprint_id);
        txtSiteBase = findViewById(R.id.rm_et_accessbase);
        tvLastAccessedSite = findViewById(R.id.txt_last_accessed_site);
        // Fills the site id with the last known site and moves focus to the PIN. The field
        // lastSite, set by the 151 status path, wins over mSiteIDWhileResume, set by the other
        // status path. If both are null the tap does nothing.
        tvLastAccessedSite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String siteid = null;
                if (tvLastAccessedSite != null && mSiteIDWhileResume != null) {
                    siteid = mSiteIDWhileResume;
                }
                if (tvLastAccessedSite != null && lastSite != null) {
                    siteid = lastSite;
                }
                if (siteid != null) {
                    editSiteId.setText(siteid);
                    editPin.requestFocus();
                }
            }
        });
        // Starts on the closed lock until a status reply picks the real image.
        imgSmartLockStatus = findViewById(R.id.imgSmartLockStatus);
        imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_close_lock);
        // Would send the tapped view to switchState, which maps btnOpen and btnClose to a closed
        // or open state.
        OnClickListener lock = new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchState(view);
            }
        };
        chkCloseTicket = findViewById(R.id.chkCloseTicket);
        // Settings, help and key sync only for app type 25
        if (currentAppType != MIVADOR_MOBILE_BLE) {
            // For non-BLE types the sync row is hidden here. onResponseStatus shows it again on
            // every status reply, and changeCheckInOutAction hides it.
            findViewById(R.id.imgSetting).setVisibility(View.GONE);
            findViewById(R.id.layoutSyncKey).setVisibility(View.GONE);
        } else {
            findViewById(R.id.imgSetting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.writeToSDFile("Setting Clicked");
                    startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                            ActivitySetting.class));
                }
            });
            findViewById(R.id.imgHelp).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.writeToSDFile("Help Clicked");
                    startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                            ActivityHelp.class));
                }
            });
            findViewById(R.id.layoutSyncKey).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.writeToSDFile("SyncKey Clicked");
                    onSyncRTCClicked();
                }
            });
        }
        // For every type except 151 the close-ticket box and the footprint field are taken out of
        // their parents and the base label is hidden. The fields still hold the view objects, so
        // later calls on them run without showing anything.
        if (currentAppType != MIVADOR_MOBILE_151) {
            ViewGroup layParent = null;
            layParent = (ViewGroup) chkCloseTicket.getParent();
            layParent.removeView(chkCloseTicket);
            txtSiteBase.setVisibility(View.GONE);
            layParent = (ViewGroup) editFootPrintId.getParent();
            layParent.removeView(editFootPrintId);
        }
        // The capture listener is attached and then the view is taken out of its parent for every
        // app type.
        cameraView = findViewById(R.id.pm_image_process);
        cameraView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageCaptureTestClicked();
            }
        });
        ViewGroup layParent = (ViewGroup) cameraView.getParent();
        layParent.removeView(cameraView);
        uploadView = findViewById(R.id.pm_image_upload);
        uploadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageUploadClickedNew();
            }
        });
        // Image upload stays available only for type 151.
        if (currentAppType != MIVADOR_MOBILE_151) {
            layParent = (ViewGroup) uploadView.getParent();
            layParent.removeView(uploadView);
        }
        // MIVADOR Navigation
        mapView = findViewById(R.id.pm_nav_tv);
        mapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSiteLocation();
            }
        });
        // The open button stores "O" and the close button stores "C" under "com.mivador.Operation"
        // before the shared request path. Validation, the CGS request and the SMS command all read
        // it back from there.
        findViewById(R.id.btn00).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAppData("com.mivador.Operation", "O");
                onRequestCodeClicked();
            }
        });
        findViewById(R.id.btn01).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAppData("com.mivador.Operation", "C");
                onRequestCodeClicked();
            }
        });
        // For Site Check_In or Check_Out
        findViewById(R.id.btCheckIn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkActionChange is 1 after a check-in result asked for a plain open, so this
                // button then requests "O" instead of "CI".
                if (checkActionChange == 1) {
                    setAppData("com.mivador.Operation", "O");
                } else {
                    setAppData("com.mivador.Operation", "CI");
                }
                onRequestCodeClicked();
            }
        });
        // Check-out starts hidden. The status handlers show it once the site is reported open or
        // checked in.
        findViewById(R.id.btCheckOut).setVisibility(View.GONE);
        findViewById(R.id.btCheckOut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkActionChange == 1) {
                    setAppData("com.mivador.Operation", "C");
                } else {
                    setAppData("com.mivador.Operation", "CO");
                }
                onRequestCodeClicked();
            }
        });
        // The BLE type swaps the open/close layout for the check-in/check-out layout. Every other
        // type keeps open/close.
        if (currentAppType == MIVADOR_MOBILE_BLE) {
            ((TextView) findViewById(R.id.btCheckIn).findViewById(R.id.txtCheckIn))
                    .setText(R.string.btn_checkin);
            ((TextView) findViewById(R.id.btCheckOut).findViewById(R.id.txtCheckOut))
                    .setText(R.string.btn_checkout);
            findViewById(R.id.layoutOpenCloseBase).setVisibility(View.GONE);
            findViewById(R.id.layoutCheckInOut).setVisibility(View.VISIBLE);
            findViewById(R.id.btCheckIn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutOpenCloseBase).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutCheckInOut).setVisibility(View.GONE);
        }
        // The PIN is drawn with bullet characters.
        editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
        // Footprint
        mAccessBaseList = getResources().getStringArray(R.array.access_base);
        // mAccessBaseList gives the label and mAccessHintList the footprint hint, and both are
        // indexed by accessIndex.
        mAccessHintList = getResources().getStringArray(R.array.access_footprint);
        // A negative stored index falls back to ACCESS_SITE, so the array lookups below get a
        // valid index.
        accessIndex = getAppIntData("key@access@base");
        // Default to the top menu
        if (accessIndex < 0) {
            accessIndex = ACCESS_SITE;
        }
        // The same key is read here as a string, with the list label for accessIndex as the
        // default value.
        txtSiteBase.setText(getAppData("key@access@base", mAccessBaseList[accessIndex]));
        Log.e("Access Hint : ", String.valueOf(accessIndex));
        // The site base needs no footprint id, so its field is cleared and hidden. Any other base
        // shows the field with that base's hint.
        if (accessIndex == ACCESS_SITE) {
            editFootPrintId.setText("");
            editFootPrintId.setVisibility(View.GONE);
        } else {
            editFootPrintId.setVisibility(View.VISIBLE);
            editFootPrintId.setHint(mAccessHintList[accessIndex]);
        }
        txtSiteBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccessBaseClicked();
            }
        });
    }

    /**
     * Goes on only when hasHardwareRequirement passes. The key connect screen gets the
     * "requestRTCTimeSync" extra instead of the code transfer extra used by
     * initBLEKeyCommunication.
     */
    public void onSyncRTCClicked() {
        if (hasHardwareRequirement(this, false)) {
            Intent intent = new Intent();
            intent.setClass(this, ActivityBleKeyConnect.class);
            intent.putExtra("requestRTCTimeSync", true);
            startActivity(intent);
        }
    }

    /**
     * Values of the server's "Operation" field: 0 open, 1 close, 2 check-in, 3 check-out.
     * Throughout the file 0 and 2 count as an open site and 1 and 3 as a closed site.
     */
    public static final int OPERATION_OPEN = 0;
    public static final int OPERATION_CLOSE = 1;
    public static final int OPERATION_CHECKIN = 2;
    public static final int OPERATION_CHECKOUT = 3;
    /**
     * Values of "RequestResult" that onResponseOfCheckInOut handles. Each maps to a message and a
     * follow-up action.
     */
    public static final int RESULT_SITENOTOPEN = 501;
    public static final int RESULT_CHECKEDIN = 502;
    public static final int RESULT_ALREADY_CLOSED = 120;
    public static final int RESULT_USERCAN_REQ_CLOSE = 512;
    public static final int RESULT_CHECKEDOUT = 513;
    public static final int RESULT_SITE_OPENED_BY_WINDOWS_APP = 503;

    // Site Access Base Type
    DialogSelector mAccessBaseSelector = null;
    /**
     * Stays -1 until initViews reads the stored base.
     */
    int accessIndex = -1;
    String[] mAccessBaseList = null, mAccessHintList = null;
    /**
     * Four hints in base order. setAccessType uses accessIndex to pick the hint shown on
     * txtSiteBase.
     */
    int[] accessHint = {
            R.string.site_id, R.string.ticket_no, R.string.routine_id, R.string.incident_id
    };

    /**
     * The selector is built once and reused. Both of its arrays come from access_base, and picking
     * an item calls setAccessType with that item's position. The index logged in the callback is
     * the previous accessIndex, because it is logged before setAccessType runs.
     */
    void onAccessBaseClicked() {
        if (mAccessBaseSelector == null) {
            mAccessBaseSelector = new DialogSelector("Site Access Base",
                    ActivityBaseSiteAccessFootprintAccess.this,
                    new DialogSelector.DialogSelectorListener() {
                        @Override
                        public void onItemClicked(int index, String value, String hint) {
                            Log.e("Name :", value);
                            Log.e("Index :", String.valueOf(accessIndex));
                            setAccessType(index);
                        }
                    });
            mAccessBaseSelector.setArrays(R.array.access_base, R.array.access_base);
        }
        if (mAccessBaseSelector != null) {
            mAccessBaseSelector.show();
        }
    }

    /**
     * index must be valid for mAccessBaseList, accessHint (four entries) and mAccessHintList. It
     * is also persisted as the selected base.
     */
    public void setAccessType(int index) {
        accessIndex = index;
        setAppIntData("key@access@base", accessIndex);
        txtSiteBase.setText(mAccessBaseList[accessIndex]);
        txtSiteBase.setHint(accessHint[accessIndex]);
        // The separator line under the footprint field is hidden for every choice.
        findViewById(R.id.line_et_footprint_id).setVisibility(View.GONE);
        if (index == ACCESS_SITE) {
            editFootPrintId.setVisibility(View.GONE);
        } else {
            editFootPrintId.setEnabled(true);
            editFootPrintId.setVisibility(View.VISIBLE);
            editFootPrintId.setHint(mAccessHintList[accessIndex]);
        }
    }

    // Site Location
    WebServiceUtils mWSSiteLocation = null;
    /**
     * Holds the last parsed location reply. codeAuthenticationResponse uses its own local object
     * of the same name.
     */
    JSONObject jsonObject = null;

    /**
     * Connectivity is checked before anything else. The request stops only when no connection is
     * found and the internet alert is not already showing, in which case that alert is raised.
     */
    private void requestSiteLocation() {
        isInternetConnected = true;
        InternetUtils.dismiss();
        if (!InternetUtils.isConnected(ActivityBaseSiteAccessFootprintAccess.this)
                && !InternetUtils.isShowing()) {
            isInternetConnected = false;
            InternetUtils.showAlertDialog(ActivityBaseSiteAccessFootprintAccess.this);
            return;
        }
        // A null result from isValidSiteId means the site id failed its check, so no dialog is
        // shown and no request is sent.
        if (isValidSiteId(editSiteId) != null) {
            ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this,
                    "Loading...");
            mWSSiteLocation = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The handler turns the stored reply into a string and hands it to
                            // onSiteLocationResponse, which also closes the "Loading..." dialog.
                            onSiteLocationResponse(mWSSiteLocation.requestResponseString()
                                    .toString());
                        }
                    });
            mWSSiteLocation.requestSiteLocation();
        }
    }

    /**
     * "Latitude" and "Longitude" are decrypted and parsed as doubles. A parse failure turns both
     * into 0, and a zero in either one counts as no location. For example, "12.97" with "0" shows
     * the same error toast as a missing key or a bad JSON reply.
     */
    public void onSiteLocationResponse(String siteLocationResponse) {
        ViewUtils.dismissDialog();
        if (siteLocationResponse == null) {
            ViewUtils.showToastMessage(ActivityBaseSiteAccessFootprintAccess.this,
                    getString(R.string.error_incorrect_siteid_location));
        } else {
            Logger.writeToSDFile(siteLocationResponse);
            try {
                jsonObject = new JSONObject(siteLocationResponse);
                String latText = jsonObject.getString("Latitude");
                String lonText = jsonObject.getString("Longitude");
                latText = EncryptDecrypt.decryptText(latText);
                lonText = EncryptDecrypt.decryptText(lonText);
                Double latValue = 0.0, lonValue = 0.0;
                try {
                    latValue = Double.parseDouble(latText);
                    lonValue = Double.parseDouble(lonText);
                } catch (Exception e) {
                    latValue = 0.0;
                    lonValue = 0.0;
                }
                if (latValue != 0 && lonValue != 0) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + latValue + "," + lonValue));
                    // Open the in-app map only if a map handler is available
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // Set just before the in-app map screen is started with the LAT and LON
                        // extras.
                        isMapOpenedForSiteLocation = 1;
                        Intent intentmap = new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                                ActivityBaseMapView.class);
                        intentmap.putExtra("LAT", latValue);
                        intentmap.putExtra("LON", lonValue);
                        startActivity(intentmap);
                    }
                } else {
                    ViewUtils.showToastMessage(ActivityBaseSiteAccessFootprintAccess.this,
                            getString(R.string.error_incorrect_siteid_location));
                }
            } catch (Exception e) {
                ViewUtils.showToastMessage(ActivityBaseSiteAccessFootprintAccess.this,
                        getString(R.string.error_incorrect_siteid_location));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ticket check-in setting is read on every resume, with a default of true, because the
        // check-in handlers call AppSettings.hasTicketCheckIn.
        AppSettings.setTicketCheckIn(getAppBoolData(ActivitySetting.KEY_SETTING_PARN, true));
        chkCloseTicket.setVisibility(View.GONE);
        // requestAppInfoCheck leads to requestSiteStatus(false), which adds no dialog of its own,
        // so this dialog is the one the status reply handler closes.
        ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this, "Loading...");
        requestAppInfoCheck();
        // Start location service for all app types except 10
        if (currentAppType != MIVADOR_MOBILE_10 && getUseGps()) {
            onStartLocationService();
        }
        // Start bluetooth only for app type 25
        if (currentAppType == MIVADOR_MOBILE_BLE) {
            mBluetoothAdapter = BluetoothUtils.getBleAdapter(ActivityBaseSiteAccessFootprintAccess.this);
            if (!mBluetoothAdapter.isEnabled()) {
                BluetoothUtils.startBluetooth(mBluetoothAdapter,
                        ActivityBaseSiteAccessFootprintAccess.this);
            }
        }
        // The location prompt runs 100 ms later through a one-off handler. The -1 is only the
        // message code.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                isLocation();
            }
        }.sendEmptyMessageDelayed(-1, 100);
        // Push Notification, Authentication
        checkPushNotification();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the dismiss-flag polling again.
        if (handlerAutoClose != null) {
            handlerAutoClose.removeMessages(-1);
        }
    }

    /**
     * Shows the authentication prompt only when the stored push code equals
     * NCODE_AUTHENTICATION_REQ as text. codeAuthenticationResponse clears that code, so the prompt
     * does not come back on the next resume.
     */
    void checkPushNotification() {
        String pushCode = getAppData("key@push@notify@code", null);
        getAppData("key@push@notify@msg", null);
        if (pushCode != null && pushCode.equals(String.valueOf(NCODE_AUTHENTICATION_REQ))) {
            showAuthenticationRequest();
        }
        // The flag is set to false before the polling starts, so a true value seen by
        // monitorCloseCode was written after this resume.
        setAppBoolData("key@dismiss@alert", false);
        // The dismiss flag is cleared and then polled every 1000 ms. Once another component sets
        // it to true, the SMS dialog closes and polling stops. While it stays false, polling
        // continues until onPause.
        handlerAutoClose = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                monitorCloseCode();
            }
        };
        handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
    }

    /**
     * Every poll uses message code -1, the one onPause removes. A true flag removes any queued
     * poll and does not post another.
     */
    void monitorCloseCode() {
        boolean dismissRequested = getAppBoolData("key@dismiss@alert", false);
        if (dismissRequested) {
            if (dialogSMS != null) {
                dialogSMS.dismissDialog();
            }
            if (handlerAutoClose != null) {
                handlerAutoClose.removeMessages(-1);
            }
        } else {
            if (handlerAutoClose != null) {
                handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
            }
        }
    }

    // Code Authentication
    Handler handlerAutoClose = null;
    /**
     * Built once. Yes and No both go through initCodeAuthentication, which sends the answer to the
     * server.
     */
    DialogMivadorAlert dialogMivadorAlert = null;
    WebServiceUtils mWSCodeAuthentication = null;
    /**
     * Set to 1 when a reply arrives. The auth dialog closes only once this is 1.
     */
    int isUserClicked = 0;
    /**
     * Records the user's answer so the reply message can say which choice the server accepted.
     */
    boolean allow = false;

    /**
     * Clears the NCODE_SITEHANDOVER notification, ignoring any error, and shows the
     * non-cancellable yes/no prompt.
     */
    void showAuthenticationRequest() {
        isUserClicked = 0;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.cancel(NCODE_SITEHANDOVER);
        } catch (Exception e) {
        }
        if (dialogMivadorAlert == null) {
            dialogMivadorAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
            dialogMivadorAlert.setTitle(getString(R.string.title_code_authentication));
            dialogMivadorAlert.setNonCancellable();
            dialogMivadorAlert.setMessage(getString(R.string.request_code_authentication));
            dialogMivadorAlert.setPositive(getString(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    allowCodeAuthentication();
                }
            });
            dialogMivadorAlert.setNegative(getString(R.string.no), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCodeAuthentication();
                }
            });
        }
        dialogMivadorAlert.showDialog();
    }

    /**
     * Resets allow and builds the request whose handler passes the reply to
     * codeAuthenticationResponse. It then shows a loading dialog with a 30000 timeout.
     */
    void initCodeAuthentication() {
        allow = false;
        mWSCodeAuthentication = new WebServiceUtils(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                codeAuthenticationResponse(mWSCodeAuthentication.getResponseString().toString());
            }
        });
        ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this,
                "Loading...", 30000);
    }

    void allowCodeAuthentication() {
        initCodeAuthentication();
        // allow is set after initCodeAuthentication because that method clears it to false.
        allow = true;
        if (mWSCodeAuthentication != null) {
            mWSCodeAuthentication.requestCodeAuthentication(true);
        }
    }

    void dismissCodeAuthentication() {
        initCodeAuthentication();
        allow = false;
        if (mWSCodeAuthentication != null) {
            mWSCodeAuthentication.requestCodeAuthentication(false);
        }
    }

    /**
     * Only a non-null reply does anything beyond closing the loading dialog. RequestResult 1 gives
     * a message that depends on allow, any other value gives the invalid-feedback message, and
     * unreadable JSON gives the message for code "0".
     */
    void codeAuthenticationResponse(String siteResponse) {
        Logger.writeToSDFile(siteResponse);
        ViewUtils.dismissDialog();
        isUserClicked = 1;
        String message = null;
        if (siteResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(siteResponse);
                int result = jsonObject.getInt("RequestResult");
                if (result == 1) {
                    if (allow) {
                        message = getString(R.string.response_auth_1);
                    } else {
                        message = getString(R.string.response_auth_2);
                    }
                } else {
                    message = getString(R.string.error_invalid_feedback_1);
                }
            } catch (Exception e) {
                message = GlobalContext.getResponeString(this, "0");
            }
            if (message != null) {
                showCheckMessage(message);
            }
            // Clear all push related information
            setAppData("key@push@notify@code", null);
            // isUserClicked was set to 1 at the start of this method, so the prompt closes
            // whenever a reply is received.
            if (isUserClicked == 1) {
                if (dialogMivadorAlert != null) {
                    dialogMivadorAlert.dismissDialog();
                }
            }
        }
    }

    /**
     * Request for the plain site status. Its handler picks the 151 or the generic parser to match
     * the request that was sent.
     */
    WebServiceUtils mWebJsonStatus = null;
    String lastSite = null, lastSiteName = null;
    /**
     * -1 until a status is applied. setupUIOnLastSiteStatus treats any value other than 1 or 3 as
     * an open site.
     */
    int lastOperationFromServer = -1;
    /**
     * mAccessType and mAccessID come from the 151 status reply and are passed to setFootPrint.
     */
    int mAccessType = -1;
    String mAccessID = null;
    /**
     * "A" unless the 151 reply names a workflow. "B" makes that reply open the asset list.
     */
    String mWorkFlow = "A";
    /**
     * validJson is 1 once the 151 reply parsed. appNotAbleToReachWinService is 1 after the
     * fallback to recent stored data. The asset list opens only when both agree.
     */
    int validJson = 0;
    int appNotAbleToReachWinService = 0;
    /**
     * 1 once the server has accepted the app info, 0 when it has not, and -1 after an unreadable
     * reply.
     */
    int appInfoSendStatus = 0;
    WebServiceUtils mWSAppInfo = null;
    WebServiceUtils mWSAppInfoTest = null;
    boolean isInternetConnected = false;
    BluetoothAdapter mBluetoothAdapter = null;
    ImageProcessing imageProcessing = null;
    boolean requestToCaptureImage = false, captureImage = true;

    /**
     * Clears the fallback flag so a fresh reply can open the asset list. The reply may take up to
     * 60000 before the request times out. Type 151 sends the ATC status request and every other
     * type sends the plain one.
     */
    public void requestSiteStatus(boolean showDialog) {
        appNotAbleToReachWinService = 0;
        if (showDialog) {
            ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this, "Loading...");
        }
        editSiteId.requestFocus();
        mWebJsonStatus = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (currentAppType == MIVADOR_MOBILE_151) {
                            onResponseStatusATC(mWebJsonStatus.requestResponseString().toString());
                        } else {
                            onResponseStatus(mWebJsonStatus.requestResponseString().toString());
                        }
                    }
                });
        mWebJsonStatus.setTimeOut(60000);
        if (currentAppType == MIVADOR_MOBILE_151) {
            mWebJsonStatus.requestSiteStatusATC();
        } else {
            mWebJsonStatus.requestSiteStatus();
        }
    }

    /**
     * A missing "WorkFlow" key or a null value leaves "A". The result is stored under "WorkFlow"
     * even when it is the default.
     */
    public void loadWorkFlowFromResponse(JSONObject responseJson) {
        mWorkFlow = "A";
        if (responseJson != null) {
            try {
                if (responseJson.has("WorkFlow")) {
                    mWorkFlow = responseJson.optString("WorkFlow", "A");
                }
                if (mWorkFlow == null) {
                    mWorkFlow = "A";
                }
                setAppData("WorkFlow", mWorkFlow);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Needs loadOperationFromResponse to run first, because lastOperationFromServer decides
     * whether the base label, the footprint field and the site field are filled and locked. Any
     * exception partway through leaves the later steps undone and is ignored.
     */
    public void loadSiteAccessFromResponse(JSONObject responseJson) {
        mAccessType = ACCESS_SITE;
        if (responseJson != null) {
            try {
                txtSiteBase.setEnabled(true);
                if (responseJson.has("FootprintType")) {
                    // A "FootprintType" from the server replaces the user's base choice through
                    // setAccessType.
                    mAccessType = responseJson.optInt("FootprintType", ACCESS_SITE);
                    setAccessType(mAccessType);
                }
                if (lastOperationFromServer == OPERATION_OPEN) {
                    txtSiteBase.setEnabled(false);
                }
                mAccessID = "";
                // A footprint id is read and decrypted only for a base other than site.
                if (mAccessType != ACCESS_SITE && responseJson.has("FootprintId")) {
                    mAccessID = responseJson.optString("FootprintId", "");
                    mAccessID = EncryptDecrypt.decryptText(mAccessID);
                }
                editFootPrintId.setText("");
                editFootPrintId.setEnabled(true);
                if (lastOperationFromServer == OPERATION_OPEN) {
                    editFootPrintId.setText(mAccessID);
                    editFootPrintId.setEnabled(false);
                }
                tvLastAccessedSite.setText("");
                lastSite = "";
                if (responseJson.has("SiteId")) {
                    lastSite = responseJson.optString("SiteId", "null");
                }
                lastSite = EncryptDecrypt.decryptText(lastSite);
                // lastSite ends up as the value returned by fetchAndStoreFromJson for "SiteId",
                // which is given the app data key "com.mivador.SiteId".
                lastSite = fetchAndStoreFromJson(responseJson, "SiteId",
                        "com.mivador.SiteId");
                lastSiteName = fetchAndStoreFromJson(responseJson, "SiteName",
                        "com.mivador.SiteName");
                // The last-site label appears only for a non-empty value that is not the text
                // "null".
                if (lastSite != null && !lastSite.equals("null") && lastSite.length() > 0) {
                    tvLastAccessedSite.setText(getString(R.string.str_last_accessed_site)
                            + lastSite);
                }
                editSiteId.setEnabled(true);
                editSiteId.setText("");
                if (lastOperationFromServer == OPERATION_OPEN) {
                    editSiteId.setText(lastSite);
                    editSiteId.setEnabled(false);
                }
                // The base from the server is stored, so later validation and updateInputInfo
                // follow the server's choice.
                setAppIntData("key@access@base", mAccessType);
                setFootPrint(mAccessType, mAccessID);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A missing "Operation" key leaves the value the caller set, usually -1. The stored next
     * action is "C" only for an open site. For example, 0 stores "C", while 3 or -1 stores "O".
     */
    public void loadOperationFromResponse(JSONObject responseJson) {
        try {
            if (responseJson != null && responseJson.has("Operation")) {
                lastOperationFromServer = responseJson.optInt("Operation", OPERATION_CLOSE);
            }
        } catch (Exception e) {
            lastOperationFromServer = OPERATION_CLOSE;
        }
        if (lastOperationFromServer == OPERATION_OPEN) {
            setAppData("com.mivador.Operation", "C");
        } else {
            setAppData("com.mivador.Operation", "O");
        }
    }

    /**
     * Used when the server reply is an error or cannot be read. The last stored operation stands
     * in for the server. "O" or "CI" refills the site, the footprint and the base and counts the
     * site as open. Any other value, or an exception, counts it as closed.
     */
    public void fetchRecentDataIfApplicaionNotAbleToReachWinService() {
        appNotAbleToReachWinService = 1;
        try {
            String operation = getAppData("com.mivador.recentOperation", "O");
            if (operation.equals("O") || operation.equals("CI")) {
                editSiteId.setText(getAppData("com.mivador.recentSiteId"));
                editFootPrintId.setText(getAppData("com.mivador.recentFootPrintId"));
                int footprintType = getAppIntData("com.mivador.recentFootPrintType", ACCESS_SITE);
                setAccessType(footprintType);
                lastOperationFromServer = OPERATION_OPEN;
            } else {
                lastOperationFromServer = OPERATION_CLOSE;
            }
        } catch (Exception e) {
            lastOperationFromServer = OPERATION_CLOSE;
        }
        setupUIOnLastSiteStatus();
    }

    /**
     * A null reply only clears the PIN and closes the dialog, so the layout stays as it was. A
     * RequestResult of 0, or a missing one, falls back to stored data and shows the
     * invalid-response text. Unreadable JSON falls back with no message.
     */
    public void onResponseStatusATC(String siteResponse) {
        ViewUtils.dismissDialog();
        editPin.setText("");
        editPin.requestFocus();
        appNotAbleToReachWinService = 0;
        validJson = 0;
        if (siteResponse != null) {
            lastOperationFromServer = -1;
            String assetVals = null;
            try {
                JSONObject jsonObject = new JSONObject(siteResponse);
                validJson = 1;
                // A request result of 0 is an error
                if (jsonObject.optInt("RequestResult", 0) == 0) {
                    fetchRecentDataIfApplicaionNotAbleToReachWinService();
                    showCheckMessage(GlobalContext.getResponeString(getApplicationContext(),
                            String.valueOf(GetResponseMessage.INVALID_RESPONSE)));
                } else {
                    // Operation, FootprintType, FootprintId, LastSiteId
                    loadOperationFromResponse(jsonObject);
                    // The order is operation, then workflow, then access, because
                    // loadSiteAccessFromResponse reads the operation that was just set.
                    loadWorkFlowFromResponse(jsonObject);
                    loadSiteAccessFromResponse(jsonObject);
                    if (jsonObject.has("AssetList")) {
                        assetVals = jsonObject.getString("AssetList");
                    }
                }
            } catch (Exception e) {
                validJson = 0;
                fetchRecentDataIfApplicaionNotAbleToReachWinService();
            }
            // Operation Level Handling
            if (lastOperationFromServer == OPERATION_OPEN || lastOperationFromServer == OPERATION_CHECKIN) {
                // The close-ticket box appears only when a footprint base is active while the site
                // is open.
                if (getAppIntData("key@access@base", ACCESS_SITE) != ACCESS_SITE) {
                    chkCloseTicket.setVisibility(View.VISIBLE);
                } else {
                    chkCloseTicket.setVisibility(View.GONE);
                }
                cameraView.setVisibility(View.VISIBLE);
                uploadView.setVisibility(View.GONE);
                mapView.setVisibility(View.GONE);
                txtSiteBase.setEnabled(false);
                findViewById(R.id.btn00).setVisibility(View.VISIBLE);
                findViewById(R.id.btn01).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.l_tv_login0)).setText(R.string.reopen_code);
                ((TextView) findViewById(R.id.l_tv_login1)).setText(R.string.close_code);
                setupUIOnLastSiteStatus();
                // The asset list opens only when the reply was parsed, the server was reached, the
                // workflow is "B" and an "AssetList" exists. The whole reply is stored under
                // "key@assetList" for the next screen. An empty list shows a toast.
                if (appNotAbleToReachWinService != 1 && validJson == 1) {
                    if (mWorkFlow != null && mWorkFlow.equals("B")) {
                        if (assetVals != null) {
                            // Handle assets
                            JSONArray assetsArray = WebServiceUtils.normalizeJsonArray(assetVals);
                            if (assetsArray != null && assetsArray.length() > 0) {
                                setAppData("key@assetList", siteResponse);
                                startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                                        ActivityBleLckAssetList.class));
                            } else {
                                ViewUtils.showToastMessage(
                                        ActivityBaseSiteAccessFootprintAccess.this,
                                        "No asset(s) found");
                            }
                        }
                    }
                }
            } else if (lastOperationFromServer == OPERATION_CLOSE || lastOperationFromServer == OPERATION_CHECKOUT) {
                // The closed branch clears "com.mivador.SiteId@fg" and offers only the open code.
                setAppData("com.mivador.SiteId@fg", "");
                findViewById(R.id.btn00).setVisibility(View.VISIBLE);
                findViewById(R.id.btn01).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.l_tv_login0)).setText(R.string.open_code);
                ((TextView) findViewById(R.id.l_tv_login1)).setText(R.string.close_code);
                cameraView.setVisibility(View.VISIBLE);
                uploadView.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.VISIBLE);
                txtSiteBase.setEnabled(true);
                editSiteId.setEnabled(true);
                // Force to close site every time
                chkCloseTicket.setChecked(true);
                editSiteId.setText("");
                editSiteId.requestFocus();
                setupUIOnLastSiteStatus();
            }
        }
    }

    public void onResponseStatus(String siteResponse) {
        // These first lines undo what changeCheckInOutAction changed: the labels, the navigation,
        // the sync row, the last-site label and checkActionChange. A new status reply therefore
        // always restarts the normal check-in/out flow.
        tvLastAccessedSite.setVisibility(View.VISIBLE);
        findViewById(R.id.pm_nav_tv).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutSyncKey).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.btCheckIn).findViewById(R.id.txtCheckIn))
                .setText(R.string.btn_checkin);
        ((TextView) findViewById(R.id.btCheckOut).findViewById(R.id.txtCheckOut))
                .setText(R.string.btn_checkout);
        ViewUtils.dismissDialog();
        checkActionChange = 0;
        editSiteId.setEnabled(true);
        editPin.setEnabled(true);
        editPin.setText("");
        editPin.requestFocus();
        mapView.setVisibility(View.VISIBLE);
        if (siteResponse != null) {
            lastOperationFromServer = -1;
            try {
                JSONObject jsonObject = new JSONObject(siteResponse);
                // "Operation" and "SiteId" are required. Either one missing throws, and the catch
                // only clears the site field, so lastOperationFromServer stays -1.
                int siteOperation = jsonObject.getInt("Operation");
                // These resume values are later compared with a fresh status in
                // onResponseSiteStatusWhileCheckInOut to spot a change made somewhere else.
                mSiteStatusWhileResume = siteOperation;
                String lastSite = jsonObject.getString("SiteId");
                lastSite = EncryptDecrypt.decryptText(lastSite);
                // lastSite here is a local variable. The field of the same name is left alone, and
                // only mSiteIDWhileResume receives the site.
                lastSite = mSiteIDWhileResume = lastSite;
                tvLastAccessedSite.setText("");
                if (lastSite != null && lastSite.length() > 0) {
                    tvLastAccessedSite.setText(getString(R.string.str_last_accessed_site) + lastSite);
                }
                editSiteId.setEnabled(true);
                // Statuses 0 and 2 select the open-lock image, as in setupUIOnLastSiteStatus.
                if (siteOperation == OPERATION_OPEN || siteOperation == OPERATION_CHECKIN) {
                    imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_open_lock);
                } else {
                    imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_close_lock);
                }
                // Only types 10, 15 and BLE get the field and button layout. Other types get just
                // the lock image and the last-site label.
                if (currentAppType == MIVADOR_MOBILE_10 || currentAppType == MIVADOR_MOBILE_15
                        || currentAppType == MIVADOR_MOBILE_BLE) {
                    if (siteOperation == OPERATION_OPEN || siteOperation == OPERATION_CHECKIN) {
                        mapView.setVisibility(View.INVISIBLE);
                        editSiteId.setEnabled(false);
                        editSiteId.requestFocus();
                        if (lastSite != null && lastSite.length() > 0) {
                            editSiteId.setText(lastSite);
                        }
                        editPin.requestFocus();
                        editSiteId.setHint(R.string.site_id);
                        findViewById(R.id.btn00).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn01).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.l_tv_login0)).setText(R.string.reopen_code);
                        ((TextView) findViewById(R.id.l_tv_login1)).setText(R.string.close_code);
                        if (currentAppType == MIVADOR_MOBILE_BLE) {
                            findViewById(R.id.btCheckIn).setVisibility(View.GONE);
                            findViewById(R.id.btCheckOut).setVisibility(View.VISIBLE);
                        }
                    } else if (siteOperation == OPERATION_CLOSE || siteOperation == OPERATION_CHECKOUT) {
                        mapView.setVisibility(View.VISIBLE);
                        editSiteId.setEnabled(true);
                        editSiteId.setText("");
                        editSiteId.requestFocus();
                        editSiteId.setHint(R.string.site_id);
                        // With ticket check-in on, the BLE type asks for a ticket number in the
                        // site field.
                        if (currentAppType == MIVADOR_MOBILE_BLE && AppSettings.hasTicketCheckIn()) {
                            editSiteId.setHint(R.string.ticket_no);
                        }
                        findViewById(R.id.btn00).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn01).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.l_tv_login0)).setText(R.string.open_code);
                        ((TextView) findViewById(R.id.l_tv_login1)).setText(R.string.close_code);
                        if (currentAppType == MIVADOR_MOBILE_BLE) {
                            findViewById(R.id.btCheckIn).setVisibility(View.VISIBLE);
                            findViewById(R.id.btCheckOut).setVisibility(View.GONE);
                        }
                    }
                }
                // Stored only after the whole reply was applied.
                lastOperationFromServer = siteOperation;
            } catch (Exception e) {
                editSiteId.setText("");
                editSiteId.requestFocus();
            }
        }
    }

    /**
     * Only the stored text "1" counts as sent. Any other value, including the "0" default, means
     * the app info still has to be sent.
     */
    void loadAppInfoStatus() {
        String statusVal = getAppData("com.mivador.AppInfoStatus", "0");
        if (statusVal.equals("1")) {
            appInfoSendStatus = 1;
        } else {
            appInfoSendStatus = 0;
        }
        Logger.log("AppInfoStatus:::" + statusVal + "/" + appInfoSendStatus);
    }

    /**
     * If the info was never accepted, the status request waits until onAppInfoResponse. Otherwise
     * it is sent at once. The return value tells which case ran, and onResume ignores it.
     */
    boolean requestAppInfoCheck() {
        loadAppInfoStatus();
        if (appInfoSendStatus == 0) {
            sendApplicationInfo();
            sendAppInfoTest();
            // Status view will be requested while app info response is received
            return true;
        }
        requestSiteStatus(false);
        sendAppInfoTest();
        return false;
    }

    /**
     * Sends currentAppVer with "-1" as the last argument. The reply goes to onAppInfoResponse.
     */
    public void sendApplicationInfo() {
        Logger.writeToSDFile("sendApplicationInfo");
        mWSAppInfo = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onAppInfoResponse(mWSAppInfo.requestResponseString().toString());
            }
        });
        mWSAppInfo.requestAppInformation(ActivityBaseSiteAccessFootprintAccess.this, currentAppVer,
                "-1");
    }

    /**
     * Only RequestResult 1 stores "1", so later resumes skip this step. A status request follows
     * every reply, even a null one, so the screen is always filled.
     */
    public void onAppInfoResponse(String requestResult) {
        Logger.writeToSDFile("onAppInfoResponse:::" + requestResult);
        if (requestResult != null) {
            try {
                JSONObject jsonObj = new JSONObject(requestResult);
                int result = jsonObj.getInt("RequestResult");
                if (result == 1) {
                    setAppData("com.mivador.AppInfoStatus", "1");
                    appInfoSendStatus = 1;
                } else {
                    appInfoSendStatus = 0;
                }
            } catch (Exception e) {
                appInfoSendStatus = -1;
            }
        }
        requestSiteStatus(false);
    }

    /**
     * btnOpen makes the site count as closed and btnClose makes it count as open. Any other view
     * keeps the current value. The lock and map are then refreshed.
     */
    void switchState(View v) {
        if (v.getId() == R.id.btnOpen) {
            lastOperationFromServer = OPERATION_CLOSE;
        } else if (v.getId() == R.id.btnClose) {
            lastOperationFromServer = OPERATION_OPEN;
        }
        setupUIOnLastSiteStatus();
    }

    void setupUIForBaseOnLastOperationFromServer(int lastRequest) {
        // 1 and 3 give the closed layout with Check In, and 0 and 2 the open layout with Check
        // Out. Callers pass 2 after a check-in and 3 after a check-out.
        boolean isBaseClosed = lastRequest == OPERATION_CLOSE || lastRequest == OPERATION_CHECKOUT;
        if (isBaseClosed) {
            imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_close_lock);
        } else {
            imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_open_lock);
        }
        mapView.setVisibility(isBaseClosed ? View.VISIBLE : View.INVISIBLE);
        // Unlocks the fields that changeCheckInOutAction disabled, so the next check-in or
        // check-out can be typed.
        editSiteId.setEnabled(true);
        editPin.setEnabled(true);
        if (currentAppType == MIVADOR_MOBILE_BLE) {
            ((TextView) findViewById(R.id.btCheckOut).findViewById(R.id.txtCheckOut))
                    .setText(R.string.btn_checkout);
            ((TextView) findViewById(R.id.btCheckIn).findViewById(R.id.txtCheckIn))
                    .setText(R.string.btn_checkin);
            boolean showCheckOutBtn = (lastRequest == OPERATION_OPEN || lastRequest == OPERATION_CHECKIN);
            if (showCheckOutBtn) {
                findViewById(R.id.btCheckIn).setVisibility(View.GONE);
                findViewById(R.id.btCheckOut).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btCheckIn).setVisibility(View.VISIBLE);
                findViewById(R.id.btCheckOut).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only 1 and 3 count as closed. For example, -1 before any status gives the open lock and an
     * invisible map, as 0 or 2 do.
     */
    void setupUIOnLastSiteStatus() {
        boolean isClosed = lastOperationFromServer == OPERATION_CLOSE || lastOperationFromServer == OPERATION_CHECKOUT;
        if (isClosed) {
            imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_close_lock);
        } else {
            imgSmartLockStatus.setImageResource(R.drawable.ic_mivador_open_lock);
        }
        mapView.setVisibility(isClosed ? View.VISIBLE : View.INVISIBLE);
    }

    // Validations -- START
    boolean inputValidationFootprints() {
        // Checks the footprint field by the stored base. A ticket or incident must be non-empty
        // and match its ValidationUtils format. A routine only has to be non-empty, with an error
        // text that depends on whether the stored operation is "O". Any other base skips the
        // checks and stores a null id.
        int accType = getAppIntData("key@access@base", ACCESS_SITE);
        String strFootprintId = null;
        if (accType == ACCESS_TICKET) {
            strFootprintId = editFootPrintId.getText().toString();
            // 1.Check Footprint ID field is empty
            if (TextUtils.isEmpty(strFootprintId)) {
                editFootPrintId.setError(getString(R.string.hint_input_ticketid));
                editFootPrintId.requestFocus();
                return false;
            }
            // 2.Check if ticket is in right format
            if (ValidationUtils.isTicketFormat(strFootprintId) == false) {
                editFootPrintId.setError(getString(R.string.error_invalid_ticketid));
                editFootPrintId.requestFocus();
                return false;
            }
        } else if (accType == ACCESS_ROUTINE) {
            strFootprintId = editFootPrintId.getText().toString();
            String operation = getAppData("com.mivador.Operation", "O");
            if (operation.equals("O")) {
                if (TextUtils.isEmpty(strFootprintId)) {
                    editFootPrintId.setError(getString(R.string.hint_input_routineid));
                    editFootPrintId.requestFocus();
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(strFootprintId)) {
                    editFootPrintId.setError(getString(R.string.error_invalid_routineid));
                    editFootPrintId.requestFocus();
                    return false;
                }
            }
        } else if (accType == ACCESS_INCIDENT) {
            strFootprintId = editFootPrintId.getText().toString();
            // 1.Check Footprint ID field is empty
            if (TextUtils.isEmpty(strFootprintId)) {
                editFootPrintId.setError(getString(R.string.hint_input_incidentid));
                editFootPrintId.requestFocus();
                return false;
            }
            if (ValidationUtils.isIncidentFormat(strFootprintId) == false) {
                editFootPrintId.setError(getString(R.string.error_invalid_incidentid));
                editFootPrintId.requestFocus();
                return false;
            }
        }
        // The checked id is stored first, and setFootPrint then reads it back with the stored
        // base.
        setAppData("com.mivador.FootPrintId", strFootprintId);
        setFootPrint(getAppIntData("key@access@base", ACCESS_SITE),
                getAppData("com.mivador.FootPrintId"));
        return true;
    }

    boolean inputValidation() {
        // Checks run as site, then footprint, then PIN, and stop at the first failure, so only one
        // field shows an error at a time.
        if (isValidSiteId(editSiteId) == null) {
            return false;
        }
        // For app type 16 the Footprint Id is mandatory when an access base is selected
        if (currentAppType == MIVADOR_MOBILE_151 && getAppIntData("key@access@base", ACCESS_SITE) != ACCESS_SITE
                && !inputValidationFootprints()) {
            return false;
        }
        if (isValidPinCode(editPin) == null) {
            return false;
        }
        return true;
    }

    void updateInputInfo() {
        // Values are trimmed before storing. The footprint id is cleared first and refilled only
        // for a base other than site, so a stale id is never sent for a site request.
        setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
        setAppData("com.mivador.Pin", editPin.getText().toString().trim());
        setAppData("com.mivador.FootPrintId", "");
        if (getAppIntData("key@access@base") != ACCESS_SITE) {
            setAppData("com.mivador.FootPrintId", editFootPrintId.getText().toString().trim());
        }
    }

    // LOCATION_SERVICE
    boolean isLocation() {
        // When GPS is not in use this always returns true. Otherwise it returns false only when
        // location is off and the alert was just raised.
        if (getUseGps()) {
            LocationServiceUtils.dismiss();
            if ((!LocationServiceUtils
                    .isLocationServiceOn(ActivityBaseSiteAccessFootprintAccess.this))
                    && !LocationServiceUtils.isShowing()) {
                LocationServiceUtils.showAlertDialog(ActivityBaseSiteAccessFootprintAccess.this);
                return false;
            }
        }
        return true;
    }

    public void onRequestCodeClicked() {
        // Runs in this order: input checks, location, connectivity, and only then storing and
        // sending. A failure at any step stops the request.
        if (inputValidation()) {
            if (!isLocation()) {
                return;
            }
            isInternetConnected = true;
            InternetUtils.dismiss();
            if (!InternetUtils.isConnected(ActivityBaseSiteAccessFootprintAccess.this)
                    && !InternetUtils.isShowing()) {
                isInternetConnected = false;
                InternetUtils.showAlertDialog(ActivityBaseSiteAccessFootprintAccess.this);
                // Types 10 and 15 get a continue choice on the internet alert, which leads to
                // networkNone and the SMS offer.
                if (currentAppType == MIVADOR_MOBILE_10 || currentAppType == MIVADOR_MOBILE_15) {
                    InternetUtils.setNegativeListener(getString(R.string.str_continue),
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    InternetUtils.dismiss();
                                    networkNone();
                                }
                            });
                }
                return;
            }
            updateInputInfo();
            if (currentAppType != MIVADOR_MOBILE_BLE) {
                // Non-BLE types clear "cgsCode" and "lastCGSCodeSaveTime" and hand the request to
                // ActivityBaseCGSCode, which reads the stored inputs.
                setAppBoolData("com.mivador.CloseTicket", chkCloseTicket.isChecked());
                setAppData("cgsCode", "");
                setAppData("lastCGSCodeSaveTime", "");
                startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                        ActivityBaseCGSCode.class));
            } else {
                // After a switch to open/close the BLE type goes straight to the key. Otherwise it
                // fetches a fresh status before checking in or out.
                if (checkActionChange == 1) {
                    initBLEKeyCommunication();
                } else {
                    requestSiteStatusWhileCheckInOut();
                }
            }
        }
    }

    void onImageCaptureTestClicked() {
        // Stores fixed reference values for the capture. The ImageProcessing object is created and
        // started only on the first tap, and later taps only set requestToCaptureImage.
        if (captureImage) {
            setAppData("key@referenceid", "5445665");
            setAppData("key@referencedatetime", "20190416105030");
            if (imageProcessing == null) {
                imageProcessing = new ImageProcessing(ActivityBaseSiteAccessFootprintAccess.this);
                imageProcessing.startCapturing();
            }
            requestToCaptureImage = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only a successful REQUEST_IMAGE result goes on to the capture object.
        if (requestCode == ImageProcessing.REQUEST_IMAGE && resultCode == RESULT_OK) {
            if (imageProcessing != null) {
                imageProcessing.onCaptureResult(requestCode, resultCode, imageReturnedIntent);
            }
        }
    }

    // BLE key connection is requested for code transfer
    public void initBLEKeyCommunication() {
        // Only the BLE type starts the key screen, and it passes the "requestCodeTransfer" extra.
        if (currentAppType == MIVADOR_MOBILE_BLE) {
            Intent intent = new Intent();
            intent.putExtra("requestCodeTransfer", true);
            intent.setClass(this, ActivityBleKeyConnect.class);
            startActivity(intent);
        }
    }

    WebServiceUtils mWSSiteStatus = null;
    WebServiceUtils mWSCheckInCheckOut = null;
    /**
     * mCheckInCount comes from "CheckInCount" in the check-in status reply. A value of 2 or more
     * on an open site leads to a handover.
     */
    int mCheckInCount = 0;
    /**
     * The resume values come from onResponseStatus and the check-in/out values from the fresh
     * status. Comparing them shows whether the site changed in between.
     */
    String mSiteIDWhileResume = null, mSiteIDWhileCheckInOut = null;
    int mSiteStatusWhileResume = -1, mSiteStatusWhileCheckInOut = -1;
    /**
     * Set to 1 when the handover alert is raised, and back to 0 on each fresh check-in status.
     */
    int changeToSiteHandOverAction = 0;
    boolean isSiteHandOver = false;
    String resDescription = null, resSiteID = null, reqSiteID = null;
    /**
     * needToRedirect and needRequestOperation decide what the close button of the result message
     * does: "O" or "C" switch the buttons, and "status" refreshes the site.
     */
    boolean needToRedirect = false;
    String needRequestOperation = "O";
    /**
     * Built on the first networkNone call. monitorCloseCode closes it when the dismiss flag turns
     * true.
     */
    DialogMivadorAlert dialogSMS = null;
    Activity mActivity = null;
    /**
     * Has no message handling of its own and is used only to post the delayed check message.
     */
    Handler mHandler = new Handler() {

    };

    // ---- Check In/Check Out -----//
    public void requestSiteStatusWhileCheckInOut() {
        // The loading dialog shown here stays up through requestCheckInCheckOut, which adds none,
        // until onResponseOfCheckInOut or an error path closes it.
        ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this, "Loading...");
        mWSSiteStatus = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseSiteStatusWhileCheckInOut(mWSSiteStatus.requestResponseString().toString());
            }
        });
        mWSSiteStatus.requestSiteStatus();
    }

    public void onResponseSiteStatusWhileCheckInOut(String requestResult) {
        // A null reply is ignored. Otherwise the count and the handover marker are reset before
        // the reply is read.
        if (requestResult != null) {
            mCheckInCount = 0;
            changeToSiteHandOverAction = 0;
            Logger.writeToSDFile("OnResponseSiteStatusWhileCheckInOut ::: " + requestResult);
            try {
                JSONObject jsonObject = new JSONObject(requestResult);
                int siteOperation = jsonObject.getInt("Operation");
                mSiteStatusWhileCheckInOut = siteOperation;
                String lastSite = jsonObject.getString("SiteId");
                lastSite = EncryptDecrypt.decryptText(lastSite);
                mSiteIDWhileCheckInOut = lastSite;
                if (jsonObject.has("CheckInCount")) {
                    mCheckInCount = jsonObject.getInt("CheckInCount");
                }
                isSiteHandOver = false;
                // A handover needs both conditions. For example, count 2 with operation 0 raises
                // the alert, while count 2 with operation 2 goes on to the normal request.
                if (mCheckInCount >= 2 && (siteOperation == OPERATION_OPEN)) {
                    isSiteHandOver = true;
                }
                if (isSiteHandOver) {
                    ViewUtils.dismissDialog();
                    raiseSiteHandOverAlert();
                    return;
                }
                // Only when the site seen at resume is the same one now reported, and its status
                // has changed since then, does the flow stop here. Otherwise it falls through to
                // the check-in or check-out request. mSiteIDWhileResume is set only by
                // onResponseStatus, and stays null when that status failed.
                if (TextUtils.equals(mSiteIDWhileResume, mSiteIDWhileCheckInOut)
                        && (mSiteStatusWhileResume != mSiteStatusWhileCheckInOut)) {
                    if (mSiteStatusWhileCheckInOut == OPERATION_OPEN) {
                        setAppData("com.mivador.SiteId", mSiteIDWhileCheckInOut);
                        editSiteId.setText(mSiteIDWhileCheckInOut);
                        showMessageActivity(getString(R.string.response_site_opened_already).replace(
                                "XYZ", mSiteIDWhileCheckInOut));
                        ViewUtils.dismissDialog();
                        return;
                    }
                    if (mSiteStatusWhileCheckInOut == OPERATION_CLOSE || mSiteStatusWhileCheckInOut == OPERATION_CHECKOUT) {
                        // Site is already closed, request for just checkin
                        ViewUtils.dismissDialog();
                        setupUIForBaseOnLastOperationFromServer(mSiteStatusWhileCheckInOut);
                        return;
                    }
                }
                requestCheckInCheckOut();
            } catch (Exception e) {
                Logger.writeToSDFile(e.toString());
                ViewUtils.dismissDialog();
            }
        }
    }

    /**
     * Sends the stored operation, "CI" by default, through requestCGSCode. It can be "CI", "CO",
     * "O" or "C", depending on the button pressed and on checkActionChange.
     */
    void requestCheckInCheckOut() {
        mWSCheckInCheckOut = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseOfCheckInOut(mWSCheckInCheckOut.requestResponseString().toString());
            }
        });
        mWSCheckInCheckOut.requestCGSCode(getAppData("com.mivador.Operation", "CI"));
    }

    /**
     * "RequestResult" and "Description" are required, and either one missing goes to the catch,
     * which restores the typed site id. resultStatusJson records the site, the PIN and the next
     * status, and is stored under "resultstatus" by every branch that sets it.
     */
    public void onResponseOfCheckInOut(String requestResult) {
        ViewUtils.dismissDialog();
        if (requestResult != null) {
            needToRedirect = false;
            needRequestOperation = "O";
            String message = null;
            try {
                JSONObject jsonObject = new JSONObject(requestResult);
                int result = jsonObject.getInt("RequestResult");
                resDescription = jsonObject.getString("Description");
                resDescription = EncryptDecrypt.decryptText(resDescription);
                JSONObject resultStatusJson = new JSONObject();
                // Preserve original value
                reqSiteID = getAppData("com.mivador.SiteId");
                // With ticket check-in on, the decrypted "CGSCode" replaces the stored site id and
                // the field, unless it is empty or "null". reqSiteID keeps the old value so the
                // error branches can put it back.
                if (AppSettings.hasTicketCheckIn()) {
                    resSiteID = jsonObject.getString("CGSCode");
                    resSiteID = EncryptDecrypt.decryptText(resSiteID);
                    if (!TextUtils.isEmpty(resSiteID) && !resSiteID.equals("null")) {
                        setAppData("com.mivador.SiteId", resSiteID);
                        editSiteId.setText(resSiteID);
                    }
                }
                resultStatusJson.put("site", getAppData("com.mivador.SiteId"));
                resultStatusJson.put("pin", getAppData("com.mivador.Pin"));
                // 502 and 513 switch the layout to open or closed and end with a status refresh.
                // 120 and 501 offer an open, and 503 offers a close.
                if (result == RESULT_CHECKEDIN) {
                    resultStatusJson.put("status", "CO");
                    setLastOperation("CI");
                    editPin.setText("");
                    setAppData("resultstatus", resultStatusJson.toString());
                    message = getString(R.string.response_checkin_successfully).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    needToRedirect = true;
                    needRequestOperation = "status";
                    setupUIForBaseOnLastOperationFromServer(OPERATION_CHECKIN);
                } else if (result == RESULT_ALREADY_CLOSED) {
                    resultStatusJson.put("status", "CI");
                    setAppData("resultstatus", resultStatusJson.toString());
                    message = getString(R.string.response_site_closed).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    needRequestOperation = "O";
                    needToRedirect = true;
                } else if (result == RESULT_USERCAN_REQ_CLOSE) {
                    resultStatusJson.put("status", "CO");
                    setAppData("resultstatus", resultStatusJson.toString());
                    needRequestOperation = "C";
                    needToRedirect = true;
                    message = getString(R.string.response_site_cannot_checkout).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    // 512 switches to a close button at once and returns before the message step,
                    // so the message built here is never shown.
                    changeCheckInOutAction();
                    return;
                } else if (result == RESULT_CHECKEDOUT) {
                    editPin.setText("");
                    setLastOperation("CO");
                    resultStatusJson.put("status", "CI");
                    setAppData("resultstatus", resultStatusJson.toString());
                    message = getString(R.string.response_checkout_successfully).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    needToRedirect = true;
                    needRequestOperation = "status";
                    setupUIForBaseOnLastOperationFromServer(OPERATION_CHECKOUT);
                } else if (result == RESULT_SITE_OPENED_BY_WINDOWS_APP) {
                    editPin.setText("");
                    resultStatusJson.put("status", "CI");
                    setAppData("resultstatus", resultStatusJson.toString());
                    message = getString(R.string.response_site_opened_already).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    needRequestOperation = "C";
                    needToRedirect = true;
                } else if (result == RESULT_SITENOTOPEN) {
                    editPin.setText("");
                    resultStatusJson.put("status", "CI");
                    setAppData("resultstatus", resultStatusJson.toString());
                    message = getString(R.string.response_site_closed).replace("XYZ",
                            getAppData("com.mivador.SiteId"));
                    needRequestOperation = "O";
                    needToRedirect = true;
                } else {
                    message = GlobalContext.getResponeString(getApplicationContext(),
                            String.valueOf(result));
                    // Reset to original value
                    editSiteId.setText(reqSiteID);
                    if (AppSettings.hasTicketCheckIn()) {
                        // With ticket check-in on, result 116 uses the text stored for "116T"
                        // instead of the text for 116.
                        if (result == 116) {
                            message = GlobalContext.getResponeString(getApplicationContext(), "116T");
                        }
                    }
                }
            } catch (Exception e) {
                editSiteId.setText(reqSiteID);
                message = getString(R.string.error_invalid_feedback_1);
            }
            if (message != null) {
                // An "O" or "C" follow-up switches the buttons when the message is closed.
                // Anything else refreshes the status with a dialog. For example, 502 sets "status"
                // and refreshes, 120 sets "O" and offers the open button, and an unknown code
                // leaves needToRedirect false and refreshes.
                if (needToRedirect
                        && (needRequestOperation.equals("O") || needRequestOperation
                                .equals("C"))) {
                    showTurnOnBLEHintForce(message, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeCheckInOutAction();
                        }
                    }, true);
                } else {
                    showTurnOnBLEHintForce(message, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestSiteStatus(true);
                        }
                    }, true);
                }
            }
        }
    }

    // To change the UI to the new Action of CO/CI with modified hints
    void changeCheckInOutAction() {
        // Locks the site and PIN fields with their stored values, so the next request reuses
        // exactly what was sent. Navigation, key sync and the last-site label are hidden. With any
        // needRequestOperation other than "O" or "C", the buttons stay as they were.
        checkActionChange = 1;
        editSiteId.setText(getAppData("com.mivador.SiteId"));
        editPin.setText(getAppData("com.mivador.Pin"));
        editSiteId.setEnabled(false);
        editPin.setEnabled(false);
        findViewById(R.id.pm_nav_tv).setVisibility(View.GONE);
        findViewById(R.id.layoutSyncKey).setVisibility(View.GONE);
        tvLastAccessedSite.setVisibility(View.GONE);
        if (needRequestOperation != null) {
            if (needRequestOperation.equals("O")) { // Open/CheckIn
                ((TextView) findViewById(R.id.btCheckIn).findViewById(R.id.txtCheckIn))
                        .setText(R.string.open_code);
                findViewById(R.id.btCheckIn).setVisibility(View.VISIBLE);
                findViewById(R.id.btCheckOut).setVisibility(View.GONE);
            } else if (needRequestOperation.equals("C")) {
                ((TextView) findViewById(R.id.btCheckOut).findViewById(R.id.txtCheckOut))
                        .setText(R.string.close_code);
                findViewById(R.id.btCheckIn).setVisibility(View.GONE);
                findViewById(R.id.btCheckOut).setVisibility(View.VISIBLE);
            }
        }
    }

    void showMap(int visibility) {
        // Does nothing when the map view was never looked up.
        if (mapView != null) {
            mapView.setVisibility(visibility);
        }
    }

    // To raise an alert for site hand over
    private void raiseSiteHandOverAlert() {
        // Repeats the caller's count check. The check-out button is relabelled for handover and
        // the title changes. Confirming the alert sets "C" and switches to a close request.
        if (mCheckInCount >= 2) {
            showMap(View.INVISIBLE);
            findViewById(R.id.btCheckIn).setVisibility(View.GONE);
            findViewById(R.id.btCheckOut).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.btCheckOut).findViewById(R.id.txtCheckOut))
                    .setText(R.string.btn_sitehandover);
            setTitle(R.string.title_request_sitehandover);
            changeToSiteHandOverAction = 1;
            showTurnOnBLEHintForce(getString(R.string.response_sitehandover), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    needRequestOperation = "C";
                    changeCheckInOutAction();
                }
            }, true);
        }
    }

    public void networkNone() {
        // The dialog is built once and reused. Yes closes it and tries the SMS request, and No
        // only closes it.
        mActivity = this;
        if (dialogSMS == null) {
            dialogSMS = new DialogMivadorAlert(this, R.layout.dialog_alert);
            dialogSMS.setTitle(getString(R.string.title_signal_not_cover));
            dialogSMS.setMessage(getString(R.string.msg_signal_not_cover));
            dialogSMS.setPositive(mActivity.getString(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogSMS != null) {
                        dialogSMS.dismissDialog();
                    }
                    requestBySMS();
                }
            });
            dialogSMS.setNegative(mActivity.getString(R.string.no), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogSMS != null) {
                        dialogSMS.dismissDialog();
                    }
                }
            });
        }
        dialogSMS.showDialog();
    }

    public void requestBySMS() {
        // Validates and stores the inputs again. The command is the stored operation, site and
        // PIN, then the fixed "15M" and "APP", joined by commas. For example, operation "O", site
        // "1234" and PIN "9999" give "O,1234,9999,15M,APP". It is sent as plain text with the
        // "com.mivador.Gateway" value as the address extra, and this screen then closes.
        if (!inputValidation()) {
            return;
        }
        updateInputInfo();
        String smsskey = "15M";
        String command = getAppData("com.mivador.Operation") + "," + getAppData("com.mivador.SiteId")
                + "," + getAppData("com.mivador.Pin") + "," + smsskey + ",APP";
        String gatewayNumber = getAppData("com.mivador.Gateway");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra("address", gatewayNumber);
        intent.putExtra(Intent.EXTRA_TEXT, command);
        startActivity(intent);
        finish();
    }

    // ---- Request for Digital CGS Code -----//
    WebServiceUtils mWSCGSCode = null;
    /**
     * The operation code sent by the last requestCGSCode call, which is recorded as the last
     * operation on success.
     */
    String mCGSRequestType = "O";
    /**
     * 0 before sending, 1 once sent and 2 after the server returned "1". showCheckMessageHandler
     * refreshes the status only at 2.
     */
    int isRequestExecuted = 0;
    String mGroupId = null;

    /**
     * Reads the operation from "com.mivador.Operation" and sends it only when non-null, with a
     * 30000 timeout.
     */
    public void requestCGSCode() {
        isRequestExecuted = 0;
        ViewUtils.createProcessingDialog(this, "Loading...");
        mWSCGSCode = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString().toString());
            }
        });
        if (mWSCGSCode != null) {
            mCGSRequestType = getAppData("com.mivador.Operation");
            if (mWSCGSCode != null && mCGSRequestType != null) {
                isRequestExecuted = 1;
                mWSCGSCode.setTimeOut(30000);
                mWSCGSCode.requestCGSCode(mCGSRequestType);
            }
        }
    }

    /**
     * A RequestResult of "1" marks success and records the operation. Any other result closes the
     * dialog and shows the text for that code. A null reply or an exception shows the
     * invalid-response text.
     */
    public void onResponseOfCGSCodeRequest(String requestResult) {
        Logger.writeToSDFile(requestResult);
        if (requestResult != null) {
            try {
                JSONObject jsonObject = new JSONObject(requestResult);
                String result = null;
                if (jsonObject.has("RequestResult")) {
                    result = jsonObject.getString("RequestResult");
                }
                if (result.equals("1")) {
                    isRequestExecuted = 2;
                    setLastOperation(mCGSRequestType);
                } else {
                    ViewUtils.dismissDialog();
                    showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), result));
                }
            } catch (Exception e) {
                ViewUtils.dismissDialog();
                requestCGSCodeErrResponse(String.valueOf(GetResponseMessage.INVALID_RESPONSE));
            }
        } else {
            ViewUtils.dismissDialog();
            requestCGSCodeErrResponse(String.valueOf(GetResponseMessage.INVALID_RESPONSE));
        }
    }

    public void requestCGSCodeErrResponse(String requestResult) {
        // Turns a result code into its display text and shows it in the message panel.
        showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), requestResult));
    }

    /**
     * Creates a group id from the current time in yyyyMMddHHmmss form, 14 digits, only when none
     * is stored. Later calls return the stored id.
     */
    String generateGroupIdIfNotExists() {
        if (getAppData("key@groupid") == null) {
            setAppData("key@groupid", getDateFormat("yyyyMMddHHmmss"));
        }
        return getAppData("key@groupid");
    }

    // ---- Image Capture ----- //
    ImageProcessing imagePro = null;
    /**
     * Upload batch state: the pending file names, the current index, the batch size and the number
     * of files the server accepted.
     */
    String[] mImageJsonFiles = null;
    JSONObject mImageJson = null;
    JSONArray mImageJsonArray = null;
    int mImageJsonIndex = 0;
    int mImageJsonCount = 0;
    int mImageJsonSuccessCount = 0;

    public void onImageCaptureClickedOld() {
        // Only goes on when a group id exists. It sets "key@image@show" and opens the image
        // screen, ignoring any start failure.
        if (getAppData("key@groupid") == null) {
            // No process required
            return;
        }
        setAppBoolData("key@image@show", true);
        try {
            startActivity(new Intent(ActivityBaseSiteAccessFootprintAccess.this,
                    ActivityImageProcessing.class));
        } catch (Exception ex) {

        }
    }

    // ---- Image Upload ----- //

    public void onImageUploadClickedNew() {
        // Resets the counters and reads the pending file list. An empty list goes straight to
        // onUploadEnd, which reports that no images were found. Otherwise a dialog opens and the
        // first file is sent.
        if (imagePro == null) {
            imagePro = new ImageProcessing(ActivityBaseSiteAccessFootprintAccess.this);
        }
        mImageJsonIndex = 0;
        mImageJsonSuccessCount = 0;
        mImageJsonFiles = imagePro.getPendingImageList();
        mImageJsonCount = mImageJsonFiles.length;
        if (mImageJsonFiles == null || mImageJsonCount <= 0) {
            // No image(s) found at this point, just exit
            onUploadEnd();
        } else {
            ViewUtils.createProcessingDialog(ActivityBaseSiteAccessFootprintAccess.this, "Uploading");
            onUploadRequest();
        }
    }

    void onUploadRequest() {
        // Reads the current file as JSON and wraps it in a one-element array. A file that is not
        // JSON ends the whole batch early through onUploadEnd.
        if (mImageJsonIndex < mImageJsonCount) {
            if (imagePro != null) {
                mFileContent = imagePro.readFile(mImageJsonFiles[mImageJsonIndex]);
                try {
                    mImageJson = new JSONObject(mFileContent);
                    mImageJsonArray = new JSONArray();
                    mImageJsonArray.put(mImageJson);
                } catch (Exception ex) {
                    onUploadEnd();
                    return;
                }
            }
            // Shows a one-based position, so the second of five files reads "Uploading ( 2/5 )".
            String tailMsg = "Uploading ( " + (mImageJsonIndex + 1) + "/" + mImageJsonCount + " )";
            ViewUtils.updateProcessingDialog(tailMsg);
            mWebServiceForPost = new WebServiceUtils(ActivityBaseSiteAccessFootprintAccess.this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            onUploadPostImageInfo(mWebServiceForPost.requestResponseString().toString());
                        }
                    });
            if (mImageJsonArray != null) {
                mWebServiceForPost.requestImageUpload(false, mImageJsonArray);
            }
        } else {
            onUploadEnd();
        }
    }

    String mFileContent = null;
    WebServiceUtils mWebServiceForPost = null;

    void onUploadPostImageInfo(String requestResult) {
        // A file counts as uploaded only when the parsed reply has RequestResult 1. It is then
        // deleted, so it is not pending on the next run.
        if (requestResult != null && mWebServiceForPost.jsonResponse != null) {
            try {
                int requestStatus = mWebServiceForPost.jsonResponse
                        .getInt("RequestResult");
                if (requestStatus == 1) {
                    // Mark the file as uploaded
                    mImageJsonSuccessCount += 1;
                    if (imagePro != null) {
                        imagePro.deleteFile(mImageJsonFiles[mImageJsonIndex]);
                    }
                }
            } catch (Exception e) {
                // Ignore any exception
            }
        }
        // The index advances on a failed upload too, so one failed file does not stop the batch.
        mImageJsonIndex += 1;
        // Each reply leads to the next request until the index reaches the count, so only one
        // upload is in flight at a time.
        if (mImageJsonIndex < mImageJsonCount) {
            onUploadRequest();
        } else {
            onUploadEnd();
        }
    }

    /**
     * Reports the batch. For example, 3 accepted out of 5 shows "3/5 image(s) uploaded
     * successfully", and 0 accepted out of 5 shows the failure text.
     */
    void onUploadEnd() {
        ViewUtils.dismissDialog();
        if (mImageJsonCount == 0) {
            showCheckMessage("No image(s) found to upload");
        } else if (mImageJsonSuccessCount > 0) {
            showCheckMessage(mImageJsonSuccessCount + "/" + mImageJsonCount
                    + " image(s) uploaded successfully");
        } else {
            showCheckMessage("Image(s) upload failed !");
        }
    }

    // To show the response from mobile server
    String pendingCheckMessage = null;

    /**
     * Shows the message 100 ms later. A second call within that time replaces pendingCheckMessage,
     * so both posts show the newer text. The close button refreshes the status only after a
     * successful CGS request.
     */
    public void showCheckMessageHandler(String msg) {
        pendingCheckMessage = msg;
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCheckMessage(pendingCheckMessage, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isRequestExecuted == 2) {
                                requestSiteStatus(true);
                            }
                        }
                    });
                }
            }, 100);
        }
    }

    public void showCheckMessage(String msg) {
        // Same as the two-argument form with no listener, so the close button only hides the
        // panel.
        showCheckMessage(msg, null);
    }

    public void showCheckMessage(String msg, final OnClickListener btnClickListener) {
        // A null message hides the panel. Otherwise the close button runs the given listener and
        // then hides the panel. Each call replaces the previous listener.
        final View msgLayout = findViewById(R.id.layoutMessage);
        if (msg != null) {
            msgLayout.setVisibility(View.VISIBLE);
            ((TextView) msgLayout.findViewById(R.id.txtMessage)).setText(msg);
            msgLayout.findViewById(R.id.btCloseMsg).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnClickListener != null) {
                        btnClickListener.onClick(v);
                    }
                    dismissMessage();
                }
            });
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            msgLayout.startAnimation(animation);
        } else {
            dismissMessage();
        }
    }

    void dismissMessage() {
        // Hides the panel at once and runs a 500 ms fade-out on it, and does nothing when the
        // layout has no message panel.
        View msgLayout = findViewById(R.id.layoutMessage);
        if (msgLayout != null) {
            msgLayout.setVisibility(View.GONE);
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            msgLayout.startAnimation(animation);
        }
    }
}
