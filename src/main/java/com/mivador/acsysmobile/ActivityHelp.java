package com.mivador.acsysmobile;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Screen without code in the first commit; its issue writes it.
 */
public class ActivityHelp extends AActivityBase {
}
