package com.mivador.acsysmobile;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Settings of the site access screen: ticket check-in, on unless turned off. The choice is stored
 * when it changes; the site access screen reads it again in onResume.
 */
public class ActivitySetting extends AActivityBase {

    public static final String KEY_SETTING_PARN = "key@setting@parn";

    CheckBox chkTicketCheckIn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);
        setTitle(getString(R.string.label_settings));
        chkTicketCheckIn = findViewById(R.id.chkTicketCheckIn);
        chkTicketCheckIn.setChecked(getAppBoolData(KEY_SETTING_PARN, true));
        chkTicketCheckIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAppBoolData(KEY_SETTING_PARN, isChecked);
            }
        });
    }
}
