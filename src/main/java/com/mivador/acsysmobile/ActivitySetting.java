package com.mivador.acsysmobile;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Screen without code in the first commit; its issue writes it.
 */
public class ActivitySetting extends AActivityBase {

    public static final String KEY_SETTING_PARN = "key@setting@parn";
}
