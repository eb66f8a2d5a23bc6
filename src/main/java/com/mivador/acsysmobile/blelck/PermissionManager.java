package com.mivador.acsysmobile.blelck;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Shows or hides a screen's entries by the stored permissions; its issue writes it.
 */
public class PermissionManager {

    final AActivityBase mActivity;

    public PermissionManager(AActivityBase activity) {
        mActivity = activity;
    }

    public void setViewByPermission() {
    }
}
