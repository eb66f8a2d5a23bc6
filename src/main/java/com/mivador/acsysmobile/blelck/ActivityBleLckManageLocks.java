/*
 * Lists the current site's assets and BLE locks so the user can either register a new lock under
 * an asset or remove an existing lock, depending on the mode passed in the launching intent. The
 * list is first built from the site response saved under "key@assetList", then rebuilt from a
 * fresh GetSiteAccess call each time the screen resumes again. Building the list fills lookup
 * tables that map each action button to its asset name or lock ID, and each lock ID to its
 * operation code and password. Registering runs dialog input, a RegisterLock call and the BLE
 * connect screen. Deleting rechecks site access, calls PreDeleteLock and opens the same connect
 * screen. Each web step starts the next one from its response handler.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckManageLocks extends AActivityBase{


    /**
     * Screen mode, either register or delete. It sets the title, decides which buttons are shown
     * and which locks pass the listing filter. It falls back to register when the intent carries
     * no "key@activity" extra.
     */
    int currentActivity = ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK;

    /**
     * Lets the first onResume, which follows the load from saved data in onCreate, pass without a
     * second network refresh. Later resumes, such as returning from the connect screen, reload the
     * site.
     */
    int resumeCount = 0;

    View btManageLock = null;
    EditText etLockId = null;

    /**
     * Overlay that holds the lock ID input and its OK button. It starts hidden, opens when an
     * asset's action button is tapped, and hides again when tapped itself.
     */
    ViewGroup layoutDialog = null;
    /**
     * Web service request for the site status and lock deletion.
     */
    WebServiceUtilsBleLck mWebJsonStatus = null;

    /**
     * Incremented by setOperationStyle for each open lock it styles; generateAssetLock does not
     * reset it.
     */
    int assetOpenCount = 0;
    // List of AssetObject
    JSONArray jAssetList = null;



    TextView txtSiteNameId = null;
    /**
     * Site response containing the status and AssetList.
     */
    JSONObject mJsonObject = null;
    /**
     * Maps an action button view, of an asset row or a listed lock row, to that row's asset name.
     */
    Hashtable<View, String> mViewAssetNameMapList = null;
    /**
     * Maps each listed lock's action button to its decrypted lock ID, so the one shared click
     * listener can tell which lock was tapped.
     */
    Hashtable<View, String> mViewLockIDMapList = null;
    /**
     * Decrypted lock ID to its operation code. Only locks that pass the listing filter become
     * keys, and the table doubles as the set of IDs the register dialog refuses.
     */
    Hashtable<String, Integer> mLockStatusMapList = null;

    /**
     * Lock ID to the LockPassword string exactly as it appears in the list, without decryption.
     */
    Hashtable<String, String> mLockPasswordMapList = null;

    LinearLayout assetLinearListView = null;




    String siteName;
    String siteId;
    /**
     * Stays -1 until generateAssetLock reads the stored user ID.
     */
    int mCurrUserId = -1;

    String mAssetName;

    String mLockId;
    int openLockCount = -1;


    View.OnClickListener mAssetClicked = null;
    View.OnClickListener mAssetLockClicked = null;

    /**
     * Asset names already listed, used to skip duplicates.
     */
    ArrayList<String> assetList = null;

    /**
     * Asset button that opened the lock ID dialog; onDialogOkClicked uses it to find the asset
     * name.
     */
    View mAssetViewClicked = null;

    /**
     * Separate request object for RegisterLock, so that flow does not share the mWebJsonStatus
     * field used by the status and delete calls.
     */
    WebServiceUtilsBleLck wbHandler = null;

    // variable to keep lock password fetch from server status
    String lockPasswordFromServer = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        currentActivity = getIntent().getIntExtra("key@activity", ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK);

        loadWidgets(R.layout.layout_managelock_new);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the site status when coming back to this screen
        if(resumeCount > 0)
            requestSiteStatus();
        resumeCount++;
    }

    void loadWidgets(int layoutid)
    {
        setContentView(layoutid);
        btManageLock = findView(R.id.btManageLock);
        layoutDialog = findViewById(R.id.layoutDialog);

        if(layoutDialog != null && (layoutDialog.findViewById(R.id.etMessage) != null))
        {
            layoutDialog.setVisibility(View.GONE);
            etLockId = layoutDialog.findViewById(R.id.etMessage);
            etLockId.setHint(R.string.lock_new_id);
        }

        if(btManageLock != null)
            btManageLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityBleLckManageLocks.this.finish();
                }
            });

        // Set the Screen Title according to current activity.


        if(currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK)
        {
            setTitle(R.string.registerlck);
        }
        else
        {
            setTitle(R.string.deregisterlck);
        }

        etLockId.setText("");

        // Builds the first list from the stored site response with no network call. A null stored
        // value skips building entirely, so not even the empty placeholder is shown.
        loadFromSavedResponseStatus(getAppData("key@assetList"));

    }



    public void requestSiteStatus()
    {
        etLockId.setText("");

        ViewUtils.createProcessingDialog(this, "Loading...");
        // The handler reads mWebJsonStatus when the reply arrives, not when the request starts.
        // The field must therefore still hold this request at that moment, because a later request
        // assigned in between would be the one read.
        mWebJsonStatus =  new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseStatus(mWebJsonStatus.requestResponseString().toString());
            }
        });
        mWebJsonStatus.requestWinService("GetSiteAccess");
    }

    public void onResponseStatus(String response)
    {

        ViewUtils.dismissDialog();
        if(mWebJsonStatus == null)
            return;

        // Only result 1 updates the list. Any other result just closes the dialog and keeps the
        // current rows.
        if(mWebJsonStatus.isSuccess(response, true) == 1)
        {
            // The site values are stored, then reread by updateSiteInfo.
            // loadFromSavedResponseStatus then parses the same response again and stores them a
            // second time before rebuilding.
            siteId = fetchAndStoreFromJson(mWebJsonStatus.jsonResponse, "SiteId", "com.mivador.SiteId");
            siteName = fetchAndStoreFromJson(mWebJsonStatus.jsonResponse, "SiteName", "com.mivador.SiteName");
            updateSiteInfo();
            loadFromSavedResponseStatus(response);
        }
    }

    void updateSiteInfo()
    {
        // Reads back what fetchAndStoreFromJson saved, with an empty default, so it must run after
        // those calls to show fresh values.
        siteName = getAppData("com.mivador.SiteName", "");
        siteId = getAppData("com.mivador.SiteId", "");


        txtSiteNameId = null;

        if((findViewById(R.id.txtSiteName) != null))
            txtSiteNameId = findViewById(R.id.txtSiteName);

        if(txtSiteNameId != null)
        {
            // Example: name "North" and ID "12" display as "North ( 12 )"; an empty name shows
            // just "12".
            if(siteName.length() == 0)
                txtSiteNameId.setText(siteId);
            else
                txtSiteNameId.setText(siteName+" ( "+siteId+" )");
        }
    }
    

    public void loadFromSavedResponseStatus(String response)
    {
        if(response != null)
        {
            try
            {
                // Any exception while parsing or building is swallowed, which leaves the rows from
                // the previous build on screen.
                mJsonObject = new JSONObject(response);

                siteId = fetchAndStoreFromJson(mJsonObject, "SiteId", "com.mivador.SiteId");
                siteName = fetchAndStoreFromJson(mJsonObject, "SiteName", "com.mivador.SiteName");

                updateSiteInfo();

                jAssetList = WebServiceUtilsBleLck.getJSONArray(mJsonObject, "AssetList");

                generateAssetLock();
            }catch(Exception e)
            {

            }

        }
    }



    void generateAssetLock()
    {
        mCurrUserId = getAppIntData("com.mivador.UserId");

        if(mViewLockIDMapList == null)
            mViewLockIDMapList = new Hashtable<>();
        // All four tables are cleared before rebuilding. Their keys are button views from the old
        // rows and lock IDs from the old response, and leftovers would let removed locks still
        // block registration or answer clicks.
        mViewLockIDMapList.clear();

        if(mViewAssetNameMapList == null)
            mViewAssetNameMapList = new Hashtable<>();
        mViewAssetNameMapList.clear();

        if(mLockStatusMapList == null)
            mLockStatusMapList = new Hashtable<>();
        mLockStatusMapList.clear();

        if(mLockPasswordMapList == null)
            mLockPasswordMapList = new Hashtable<>();
        mLockPasswordMapList.clear();


        assetLinearListView = findViewById(R.id.viewAssetList);

        if(assetLinearListView != null)
        {
            assetLinearListView.removeAllViews();
            if(jAssetList != null)
            {
                try
                {
                    loadAssetListItem(assetLinearListView, jAssetList);
                } catch (Exception e) {
                }
            }
        }


        // Adds a single placeholder when no asset row was added, for example when AssetList is
        // empty or, in delete mode, when no asset has any lock.
        if(assetLinearListView.getChildCount() == 0)
        {
            assetLinearListView.addView(View.inflate(this, R.layout.view_blcklist_noasset, null));
        }

    }



    void loadAssetListItem(LinearLayout layout, JSONArray assetList)
    {
        View innerView = null;
        // Both listeners are created once per build and shared by every row; they tell rows apart
        // through the tapped view.
        mAssetClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAssetActionClicked(v);
            }
        };

        mAssetLockClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAssetLockActionClicked(v);
            }
        };
        if(this.assetList == null)
            this.assetList = new ArrayList<>();

        // Cleared each build, so the duplicate-name check covers only the current response.
        this.assetList.clear();


        try
        {
            int size = assetList.length();
            if (size > 0) {
                openLockCount = 0;
                for (int i = 0; i < size; i++) {
                    JSONObject jAsset = assetList.getJSONObject(i);

                    JSONArray lockList = WebServiceUtilsBleLck.getJSONArray(jAsset, "LockList");
                    // In delete mode an asset whose LockList is missing or empty is skipped, so
                    // only assets that may hold a removable lock appear.
                    if((currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) && ((lockList == null) || (lockList.length() == 0)))
                    {
                        continue;
                    }
                    // The asset name is decrypted first. An empty result or a name already shown
                    // skips the entry, so two entries that decrypt to the same name show once,
                    // with the first entry's locks.
                    String assetName = EncryptDecrypt.decryptText(jAsset.getString("AssetName"));

                    if((assetName != null) && (assetName.length() > 0) && !this.assetList.contains(assetName))
                    {
                        // Remember the asset name to skip duplicates
                        this.assetList.add(assetName);

                         innerView = View.inflate(this, R.layout.view_assetlist_manage_new,
                                null);
                        ((TextView) innerView.findViewById(R.id.txtAssetName)).setText(assetName);
                        if(currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK)
                        {
                            // Delete mode hides the add-lock button on asset rows. The button
                            // still gets its listener and its table entry.
                            innerView.findViewById(R.id.btAction).setVisibility(View.GONE);
                        }
                        innerView.findViewById(R.id.btAction).setOnClickListener(mAssetClicked);
                        mViewAssetNameMapList.put(innerView.findViewById(R.id.btAction), assetName);

                        loadLockListItem(assetName, innerView, lockList);
                        layout.addView(innerView);
                    }
                }

            }
        }catch(Exception ex)
        {
        }

    }

    void loadLockListItem(String assetName, View innerView, JSONArray lockList)
    {
        LinearLayout lockListLinearView =  innerView.findViewById(R.id.viewLockList);

        if(lockListLinearView != null)
        {
            lockListLinearView.removeAllViews();

            if (lockList != null) {
                try {
                    int size = lockList.length();
                    if (size > 0) {
                        View aLock = null;

                        // 1 lets a lock of any type through the filter below; 0, used in delete
                        // mode, requires type 7.
                        int anyLockType = 1;
                        if(currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK)
                            anyLockType = 0;

                        for (int i = 0; i < size; i++) {
                            JSONObject lock = lockList.getJSONObject(i);
                            aLock = View.inflate(this, R.layout.view_blcklist_new,
                                    null);
                            String curLockId = EncryptDecrypt.decryptText(lock.optString("LockId", ""));
                            String curLockPassword = lock.optString("LockPassword", "");
                            // These -1 defaults survive for a lock without LockType, and a status
                            // of -1 fails the status check in both modes.
                            int curLockOpStatus = -1;
                            int curLockStatus = -1;
                            int curLockType = -1;
                            int curUserIdStatus = lock.optInt("UserId", -1);
                            if(!lock.has("LockType"))
                            {
                                // Lock without a type carries no status either
                                curLockOpStatus = lock.optInt("Operation", OPERATION_CLOSE);
                            }
                            else  // This is BLE lock (New lock)
                            {
                                curLockOpStatus = lock.optInt("Operation",OPERATION_CLOSE);
                                // When LockType is present but LockStatus is absent, the status
                                // defaults to 1, which the filter also rejects.
                                curLockStatus = lock.optInt("LockStatus",1);
                                curLockType = lock.optInt("LockType",1);
                            }
                            ((TextView) aLock.findViewById(R.id.txtLockId)).setText(curLockId);

                            // Register mode hides the per-lock button, so listed locks there are
                            // only shown. Delete mode relabels it and disables and dims it for
                            // open locks.
                            if(currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK)
                            {
                                aLock.findViewById(R.id.btAction).setVisibility(View.GONE);
                            }
                            else
                            {
                                if(curLockOpStatus == OPERATION_OPEN)
                                {
                                    aLock.findViewById(R.id.btAction).setEnabled(false);
                                    aLock.findViewById(R.id.btAction).setAlpha(0.5f);
                                }
                                ((Button) aLock.findViewById(R.id.btAction)).setText(R.string.delete_lock);
                            }

                            // Every inflated row gets the listener, but only rows that pass the
                            // filter are added to the layout and to the tables.
                            aLock.findViewById(R.id.btAction).setOnClickListener(mAssetLockClicked);

                            // Only locks with status 2 or 3 are listed; de-registration also needs lock type 7
                            if((anyLockType != 0 || curLockType == 7) && (curLockStatus == 2 || curLockStatus == 3)) {
                                // Worked example: in delete mode a lock of type 7 with status 3 is
                                // listed, and a type 1 lock with status 3 is not; in register mode
                                // both are listed. A blank ID, or an ID already seen, drops the
                                // row, so the first entry for an ID wins.
                                if ((curLockId != null) && (curLockId.trim().length() > 0) && !mLockStatusMapList.containsKey(curLockId))
                                {

                                mLockStatusMapList.put(curLockId, curLockOpStatus);

                                mLockPasswordMapList.put(curLockId, curLockPassword);

                                mViewLockIDMapList.put(aLock.findViewById(R.id.btAction), curLockId);
                                mViewAssetNameMapList.put(aLock.findViewById(R.id.btAction), assetName);

                                // The icon uses the same Operation value and default as
                                // curLockOpStatus, so the icon and the stored code agree.
                                setOperationStyle((ImageView) aLock.findViewById(R.id.imgLock), lock.optInt("Operation", OPERATION_CLOSE));

                                lockListLinearView.addView(aLock);
                            }

                            }
                        }

                    }
                } catch (Exception e) {
                }
            }

            // Each asset row with no listed lock gets a placeholder, and the mode chooses which
            // one.
            if(lockListLinearView.getChildCount() == 0)
            {
                if(currentActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK)
                    lockListLinearView.addView(View.inflate(this, R.layout.view_blcklist_nolock, null));
                else
                    lockListLinearView.addView(View.inflate(this, R.layout.view_blcklist_noblelock, null));
            }


        }


    }

    /**
     * @param imgLock ImageView
     * @param op operation Code
     */
    void setOperationStyle(ImageView imgLock, int op)
    {
        if (op == OPERATION_OPEN)
        {
            assetOpenCount++;
        }


        if(imgLock != null)
        {
            if (op == OPERATION_OPEN) {
                imgLock.setImageResource(R.drawable.ic_mivador_open_lock);
            } else {
                imgLock.setImageResource(R.drawable.ic_mivador_close_lock);
            }

            // Forces a redraw after the image resource changes.
            imgLock.invalidate();
        }

    }

    public void onAssetActionClicked(View v)
    {
        mAssetViewClicked = v;

        if(layoutDialog != null)
        {
            layoutDialog.setVisibility(View.VISIBLE);
            // Both listeners are set again on every open and replace the ones from the previous
            // tap.
            layoutDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(layoutDialog != null)
                        layoutDialog.setVisibility(View.GONE);
                }
            });

            layoutDialog.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogOkClicked();
                }
            });
        }


    }

    public void onDialogOkClicked()
    {
        // Input passes two checks in order: it must not be empty, then
        // ValidationUtils.isLockSerialFormat must accept it. Either failure marks the field and
        // keeps the dialog open.
        mLockId = getValueFromEditText(etLockId);

        if(isNullCheck(mLockId))
        {
            etLockId.setError(getString(R.string.hint_input_lockid));
            etLockId.requestFocus();
            return;
        }

        if(!ValidationUtils.isLockSerialFormat(mLockId))
        {
            etLockId.setError(getString(R.string.error_lockid));
            etLockId.requestFocus();
            return;
        }

        if(layoutDialog != null)
        {
            layoutDialog.setVisibility(View.GONE);
        }

        // Looks up the asset name from the button remembered when the dialog was opened.
        mAssetName = mViewAssetNameMapList.get(mAssetViewClicked);

        // if selected lock id match all lockid in displayed list stop.
        if(mLockStatusMapList.containsKey(mLockId))
        {
            // The typed ID is compared exactly against the decrypted IDs of listed locks only.
            // Locks dropped by the listing filter are not checked here.
            showMessageActivity(getString(R.string.result_404));
            return;
        }

        // Lock ID and asset name are saved before the RegisterLock call is made.
        setAppData("com.mivador.LockId",mLockId);
        setAppData("com.mivador.AssetName",mAssetName);

        onRegisterLockClicked();

    }

    public void onAssetLockActionClicked(View v)
    {
        // Only buttons of listed locks are in the table, and register mode hides them, so this
        // runs for delete mode. The operation lookup below then unboxes an existing entry.
        mLockId = mViewLockIDMapList.get(v);

        setAppData("com.mivador.LockId",mLockId);

        int op = mLockStatusMapList.get(mLockId);

        // get the lockPassword from the mLockPasswordMapList hash table
        lockPasswordFromServer = mLockPasswordMapList.get(mLockId);

        // Only a lock recorded as closed goes on to the server checks; any other code shows a
        // message and stops.
        if(op == OPERATION_CLOSE)
        {
            requestSiteStatusBeforeDelete();
        }
        else
            showMessageActivity("Lock is Open");
    }

    public void requestSiteStatusBeforeDelete()
    {
        // The processing dialog stays up through both GetSiteAccess and PreDeleteLock. It is
        // dismissed on every early exit here or in onResponsePreDelete.
        ViewUtils.createProcessingDialog(this, "Loading...");
        mWebJsonStatus =  new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseStatusBeforeDelete(mWebJsonStatus.requestResponseString().toString());
            }
        });
        mWebJsonStatus.requestWinService("GetSiteAccess");
    }

    public void onResponseStatusBeforeDelete(String response)
    {

        if(mWebJsonStatus == null)
            return;

        int result = mWebJsonStatus.isSuccess(response, false);

        if(result == 1)
        {
            // Two checks on the fresh response: the site-wide Operation first, then the lock's own
            // entry. Either one being open blocks the deletion. If the lock is no longer in the
            // response, only the site check applies.
            int siteStatus = (Integer) mWebJsonStatus.getJSONParam("Operation", Integer.valueOf(OPERATION_CLOSE));
            if(siteStatus == OPERATION_OPEN)
            {
                ViewUtils.dismissDialog();
                showMessageActivity(getString(R.string.error_cant_managelocks));
                return;
            }

            JSONObject jLockInfo = WebServiceUtilsBleLck.getLockInfo(mWebJsonStatus.getJSONResponse(), mLockId);
            if(jLockInfo != null)
            {
                int lockStatus = jLockInfo.optInt("Operation", OPERATION_CLOSE);

                if(lockStatus == OPERATION_OPEN)
                {
                    ViewUtils.dismissDialog();
                    showMessageActivity(getString(R.string.error_cant_managelocks));
                    return;
                }

            }

            // Chains to the next call without dismissing the dialog.
            requestPreDelete();

        }
        else
        {
            ViewUtils.dismissDialog();
            // Maps the numeric result to a user message through GlobalContext.
            showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
        }
    }

    public void requestPreDelete()
    {
        // Creates no dialog of its own and relies on the one already showing. It replaces
        // mWebJsonStatus, which its handler reads.
        mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponsePreDelete(mWebJsonStatus.requestResponseString().toString());
            }
        });
        mWebJsonStatus.requestWinService("PreDeleteLock");
    }

    public void onResponsePreDelete(String response)
    {

        ViewUtils.dismissDialog();

        if(mWebJsonStatus == null)
            return;

        int result = mWebJsonStatus.isSuccess(response, false);

        if(result == 1)
        {
            // The decrypted password from PreDeleteLock replaces the value taken from the list
            // table. A blank result stops the flow with a message.
            lockPasswordFromServer = (String) mWebJsonStatus.getJSONParam("LockPassword", "");
            lockPasswordFromServer = EncryptDecrypt.decryptText(lockPasswordFromServer);

            if(lockPasswordFromServer != null && lockPasswordFromServer.trim().length() == 0)
            {
                showMessageActivity("Invalid lock password from Server !");
                return;
            }


            showTurnOnBLEHint(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initiateBleCommunicationForDeleteLock();
                }
            }, true);
        }
        else
            showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
    }

    public void onRegisterLockClicked()
    {
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        // The handler checks wbHandler is still set before reading its response.
        wbHandler = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(wbHandler != null)
                    onRegisterLockResponse(wbHandler.requestResponseString().toString());
            }
        });
        wbHandler.requestWinService("RegisterLock");
    }

    public void onRegisterLockResponse(String response)
    {
        // Closes the dialog and clears the stored lock password before reading the reply, so a
        // failed registration leaves no old password behind.
        ViewUtils.dismissDialog();

        // empty the lockPassword key
        setAppData("com.mivador.LockPassword",null);

        if(response == null || wbHandler == null)
            return;


        int result = wbHandler.isSuccess(response, false);

        // Result 404 is handled the same as 1 and goes on to read LockPassword; every other result
        // is shown as a mapped message.
        if((result == 1) || (result == 404))
        {

            lockPasswordFromServer = (String) wbHandler.getJSONParam("LockPassword", "");
            lockPasswordFromServer = EncryptDecrypt.decryptText(lockPasswordFromServer);

            if(lockPasswordFromServer != null && lockPasswordFromServer.trim().length() == 0)
            {
                showMessageActivity("Invalid lock password from Server !");
                return;
            }


            // Stored only after the blank check passes. A null from decryption is stored as well,
            // and then the branch below shows the result message instead of the BLE hint.
            setAppData("com.mivador.LockPassword",lockPasswordFromServer);
            if(lockPasswordFromServer != null)
            {
                showTurnOnBLEHint(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initiateBleCommunicationForRegisterLock();
                    }
                });

            }
            else
            {
                showMessageActivity(GlobalContext.getResponeString(this, String.valueOf(result)));
            }

        }
        else
            showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(result)));
    }

    public void initiateBleCommunicationForRegisterLock()
    {
        // Writes the mode, lock ID and password under the keys the connect screen is launched
        // with, then starts it with request code 100. Coming back triggers onResume, which
        // refreshes the list.
        if(lockPasswordFromServer != null)
        {
            ViewUtils.dismissDialog();
            setAppIntData("key@activity@lock",ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK);

            setAppData("key@lockid", mLockId);

            setAppData("key@password", lockPasswordFromServer);
            ActivityBleLckConnect.startBLEConnectionActivity(this, ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK, 100);
        }
    }

    public void initiateBleCommunicationForDeleteLock()
    {
        if(lockPasswordFromServer != null)
        {
            ViewUtils.dismissDialog();
            // Same hand-off as registration, but with the delete mode and the password from
            // PreDeleteLock.
            setAppIntData("key@activity@lock",ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
            setAppData("key@lockid", mLockId);

            setAppData("key@password", lockPasswordFromServer);
            ActivityBleLckConnect.startBLEConnectionActivity(this, ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK, 100);
        }
    }


    @Override
    public void onBackPressed() {
        // Closes the screen, the same as the btManageLock button.
        finish();
    }


}
