package com.mivador.acsysmobile.blekey;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Screen without code in the first commit; its issue writes it.
 */
public class ActivityBleKeyConnect extends AActivityBase {
}
