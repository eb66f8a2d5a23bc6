package com.mivador.acsysmobile.activitybase;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Screen without code in the first commit; its issue writes it.
 */
public class ActivityBaseWebHelp extends AActivityBase {
}
