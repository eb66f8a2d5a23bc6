/*
 * Reads the stored operation, titles the screen by it and sends the code request behind a
 * processing dialog. The web-service Handler passes the response to onResponseOfCGSCode, which
 * dismisses the dialog. It then either stores and shows the decrypted code or shows the status
 * message for the result.
 */
package com.mivador.acsysmobile.activitybase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONObject;

/**
 * Requests the code for the stored operation ("O" open, "C" close) of the stored site and shows
 * it. The code and the time it came are stored under "cgsCode" and "lastCGSCodeSaveTime".
 */
public class ActivityBaseCGSCode extends AActivityBase {

    WebServiceUtils mWSCGSCode = null;
    String mOperation = "O";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_cgscode);
        // Any stored value other than "C" gets the open title, but the request still sends the
        // stored value unchanged.
        mOperation = getAppData(K_OPERATION, "O");
        setTitle(mOperation.equals("C") ? R.string.close_code : R.string.open_code);
        ViewUtils.createProcessingDialog(this, "Loading...");
        mWSCGSCode = new WebServiceUtils(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponseOfCGSCode(mWSCGSCode.requestResponseString());
            }
        });
        mWSCGSCode.requestCGSCode(mOperation);
    }

    void onResponseOfCGSCode(String response) {
        ViewUtils.dismissDialog();
        // result stays "0" when the response is not JSON, or when "1" comes without "CGSCode"
        // because getString throws, so the status then shows the message for "0".
        String result = "0";
        try {
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getString("RequestResult");
            if (result.equals("1")) {
                String code = EncryptDecrypt.decryptText(jsonObject.getString("CGSCode"));
                setAppData(K_CGSCODE, code);
                setAppData("lastCGSCodeSaveTime", getDateFormat("yyyyMMddHHmmss"));
                setLastOperation(mOperation);
                ((TextView) findViewById(R.id.cgscode)).setText(code);
                ((TextView) findViewById(R.id.txtCGSCodeStatus)).setText(getAppData(K_SITEID, ""));
                // Returning here keeps the success text, and the status line shows the stored site
                // id instead of a result message.
                return;
            }
        } catch (Exception e) {
            result = "0";
        }
        ((TextView) findViewById(R.id.txtCGSCodeStatus))
                .setText(GlobalContext.getResponeString(this, result));
    }
}
