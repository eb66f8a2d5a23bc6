package com.mivador.acsysmobile;

import android.os.Bundle;

/**
 * The help text of the site access screen.
 */
public class ActivityHelp extends AActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_help);
        setTitle(getString(R.string.label_help));
    }
}
