/*
 * Menu controller that an AActivityBase screen creates with itself. initializeMenu finds the
 * overlay and menu icon in that screen's layout, hides the overlay and makes both toggle it with a
 * fade. It also routes the settings, help (image or text) and logout items through onMenuClicked
 * to three hook methods, which have empty bodies here. All lookups use the activity's
 * findViewById, so initializeMenu needs the content view already set.
 */
package com.mivador.acsysmobile;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ActivityBaseMenuManager {

    AActivityBase activityBase = null;
    View menuView = null;
    Animation mAnimation = null;
    /**
     * Stays -1 until the first item click. After that it holds the clicked view's id, while
     * mSelectedMenuView holds the view itself.
     */
    int mSelectedMenuItem = -1;
    View mSelectedMenuView = null;

    public ActivityBaseMenuManager(AActivityBase baseActivity) {
        this.activityBase = baseActivity;
    }

    public void initializeMenu() {
        // With a null activity nothing is wired at all.
        if (activityBase != null) {
            menuView = activityBase.findViewById(R.id.layBleLckMenu);
            menuView.setVisibility(View.GONE);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            activityBase.findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            int menuIds[] = new int[]{R.id.txtSetting, R.id.imgHelp, R.id.txtHelp, R.id.txtLogout};
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClicked(v);
                }
            };

            // Item ids missing from the current layout return null and are skipped, so a screen
            // can leave out any of the four items.
            for (int i = 0; i < menuIds.length; ++i) {
                if (activityBase != null) {
                    View menuItem = activityBase.findViewById(menuIds[i]);
                    if (menuItem != null) {
                        menuItem.setOnClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * Same toggle as the landing screen: GONE fades in over 350 ms, VISIBLE fades out over 250 ms,
     * and INVISIBLE is left unchanged.
     */
    private void showMenu() {
        menuView = activityBase.findViewById(R.id.layBleLckMenu);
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

    /**
     * Stores the view and its id before dispatching, so an overriding hook can read which item
     * fired. Both help ids go to onHelpClicked, and any other id is ignored.
     */
    public void onMenuClicked(View v) {
        mSelectedMenuView = v;
        mSelectedMenuItem = v.getId();

        if (mSelectedMenuItem == R.id.txtSetting) {
            onSettingClicked();
        } else if (mSelectedMenuItem == R.id.txtLogout) {
            onLogoutClicked();
        } else if (mSelectedMenuItem == R.id.txtHelp || mSelectedMenuItem == R.id.imgHelp) {
            onHelpClicked();
        }
    }

    public void onSettingClicked() {

    }

    public void onHelpClicked() {

    }

    public void onLogoutClicked() {

    }

}
