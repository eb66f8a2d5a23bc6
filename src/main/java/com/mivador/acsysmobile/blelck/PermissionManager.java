package com.mivador.acsysmobile.blelck;

import android.view.View;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;

/**
 * Shows or hides ActivityBleLckAccess's entries by the stored permissions (key@action@*, as the
 * registration stores them): an entry whose permission is missing or 0 is hidden; a granted one
 * keeps the visibility the screen gave it.
 */
public class PermissionManager {

    /** Each stored permission, and the entries it governs at the same index of ENTRIES. */
    static final String[] PERMISSIONS = {"key@action@blelock", "key@action@offline@mode",
            "key@action@keyregistration", "key@action@imageprocessing"};
    static final int[][] ENTRIES = {
            {R.id.txtRegisterLock, R.id.txtDeleteLock, R.id.txtSwapLock},
            {R.id.txtOffline},
            {R.id.txtRegisterKey, R.id.txtUnRegisterKey, R.id.txtBlackListKey, R.id.txtSyncKey},
            {R.id.pm_image_upload}};

    final AActivityBase mActivity;

    public PermissionManager(AActivityBase activity) {
        mActivity = activity;
    }

    /**
     * Applies the permissions once the screen has finished resuming, so they have the last word
     * over the entries the screen shows by its own state (a registered key, pending uploads).
     */
    public void setViewByPermission() {
        if (mActivity.mBaseHandler == null) {
            applyPermissions();
            return;
        }
        mActivity.mBaseHandler.post(new Runnable() {
            @Override
            public void run() {
                applyPermissions();
            }
        });
    }

    void applyPermissions() {
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (isGranted(PERMISSIONS[i])) {
                continue;
            }
            for (int id : ENTRIES[i]) {
                View entry = mActivity.findViewById(id);
                if (entry != null) {
                    entry.setVisibility(View.GONE);
                }
            }
        }
    }

    boolean isGranted(String permission) {
        Object value = mActivity.getAppObject(permission);
        return value instanceof Integer && (Integer) value >= 1;
    }
}
