/*
 * Landing screen for the lock features. It wires each button and image on the layout either to
 * open another lock screen or to toggle the overlay menu. Register, delete, swap and enable-user
 * first pass through isUserHasAdminAccess, which reads the stored user type. Each time the screen
 * resumes it closes the menu and starts Bluetooth through BluetoothUtils. There are two logout
 * paths: preProcessLogout goes to the login screen, while processLogout clears the stored session
 * and site data and returns to ActivityMain.
 */
package com.mivador.acsysmobile;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.blelck.ActivityBleLckManageSite;
import com.mivador.acsysmobile.blelck.ActivityBleLckSwapLock;
import com.mivador.acsysmobile.blelck.ActivityBleLckUserList;
import com.mivador.acsysmobile.blelck.BleComInterface;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.ViewUtils;

public class ActivityBLELanding extends AActivityBase implements BleComInterface {

    Handler mHandler = null;

    /**
     * Holds the overlay menu. It is looked up in onCreate and again in showMenu, and onResume
     * hides it, so the menu is closed whenever the screen comes back to the front.
     */
    View menuView = null;
    GlobalContext appContext = null;
    Animation mAnimation = null;

    /**
     * Fetched again on every onResume, just before startBluetooth receives it.
     */
    BluetoothAdapter mBluetoothAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_blelck_landing);

        // Each of the four admin-gated listeners relies on isUserHasAdminAccess to show the
        // refusal message itself, so on false the listener simply does nothing more.
        findViewById(R.id.txtRegisterLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number passed to startManageSiteActivity(int) tells ActivityBleLckManageSite
                // which flow to run: ACTIVTY_FOR_REGISTERLCK (100) from this register button,
                // ACTIVTY_FOR_DELETELCK (200) from the delete button.
                if (isUserHasAdminAccess()) {
                    startManageSiteActivity(ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK);
                }
            }
        });

        findViewById(R.id.txtDeleteLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess()) {
                    startManageSiteActivity(ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
                }
            }
        });

        findViewById(R.id.txtSwapLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess()) {
                    startActivity(new Intent(ActivityBLELanding.this, ActivityBleLckSwapLock.class));
                }
            }
        });

        findViewById(R.id.txtEnableUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUserHasAdminAccess()) {
                    startActivity(new Intent(ActivityBLELanding.this, ActivityBleLckUserList.class));
                }
            }
        });

        findViewById(R.id.txtSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showToastMessage(ActivityBLELanding.this, "In Progress");
            }
        });

        findViewById(R.id.txtRegisterKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showToastMessage(ActivityBLELanding.this, "In Progress");
            }
        });

        findViewById(R.id.txtLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preProcessLogout();
            }
        });

        // The two image tiles skip the admin check, so every user type can reach lock access and
        // footprint access.
        findViewById(R.id.imgSmartLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityBLELanding.this, ActivityBleLckAccess.class));
            }
        });

        findViewById(R.id.imgSmartKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityBLELanding.this, ActivityBaseSiteAccessFootprintAccess.class));
            }
        });

        // The menu starts hidden. Tapping the overlay itself calls showMenu, which toggles it
        // closed again.
        menuView = findViewById(R.id.layBleLckMenu);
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

        mHandler = new Handler();
    }

    // User type 1 is the admin; anyone else gets a message and is refused
    boolean isUserHasAdminAccess() {
        if (getAppIntData("com.mivador.UserType", K_USER_FIELD) == K_USER_ADMIN) {
            return true;
        } else
            showMessageActivity("Only admin can process this action");
        return false;
    }

    /**
     * Starts the login screen first, then finishes this one after a 1000 ms delay on a new
     * Handler. The landing screen therefore stays in the back stack for about a second while the
     * login screen comes up.
     */
    void preProcessLogout() {
        startActivity(new Intent(this, ActivityBaseLogin.class));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Opens the manage-site screen and passes the flow code (ActivityBleLckManageSite
     * ACTIVTY_FOR_REGISTERLCK or ACTIVTY_FOR_DELETELCK) under "key@activity".
     */
    void startManageSiteActivity(int lockActivity) {
        Intent intent = new Intent(this, ActivityBleLckManageSite.class);
        intent.putExtra("key@activity", lockActivity);
        startActivity(intent);
    }

    /**
     * Toggles the overlay: GONE becomes VISIBLE with a 350 ms fade-in, and VISIBLE becomes GONE
     * with a 250 ms fade-out. INVISIBLE matches neither branch and is left as it is.
     */
    private void showMenu() {
        menuView = findViewById(R.id.layBleLckMenu);
        if (menuView != null) {
            if (menuView.getVisibility() == View.GONE) {
                menuView.setVisibility(View.VISIBLE);
                mAnimation = new AlphaAnimation(0.0f, 1.0f);
                mAnimation.setDuration(350);
                menuView.startAnimation(mAnimation);
            } else if (menuView.getVisibility() == View.VISIBLE) {
                menuView.setVisibility(View.GONE);
                mAnimation = new AlphaAnimation(1.0f, 0.0f);
                mAnimation.setDuration(250);
                menuView.startAnimation(mAnimation);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closing the menu here means a menu left open before navigating away is not still showing
        // on return.
        if (menuView != null)
            menuView.setVisibility(View.GONE);

        // Bluetooth is started on every resume, not only on first creation, so returning from
        // another screen runs startBluetooth again.
        mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
        BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the inherited onBackClicked instead of the default finish.
        onBackClicked();
    }

    /**
     * Fetches GlobalContext lazily and caches it in appContext, then calls updateSession and sets
     * the session to "true". It resets the registration fill data, nulls the password, cloud, key,
     * IMEI, gateway, site, PIN, Bluetooth address and app-info value, and sets user_registered to
     * "false" and AppInfoStatus to "0". Finally it opens ActivityMain and finishes this screen.
     */
    void processLogout() {
        if (appContext == null) {
            appContext = GlobalContext.getInstance();
        }
        if (appContext != null) {
            appContext.updateSession();
            appContext.setSession("true");
        }
        ActivityBleLckURegister.resetFillData(this);
        setAppData("user_registered", "false");
        setAppData("app_password", null);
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
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        finish();
    }
}
