/*
 * Declares the app's shared constants as fields of an interface, which Java makes implicitly
 * public, static and final, so any class can read them as K.NAME or inherit them by implementing
 * K. The int groups give small numeric codes for versions, language, user type, operation, access
 * kind, results and notifications, where only the values themselves carry meaning. The String
 * constants give fixed names and short codes. The interface holds no state and no methods, so
 * nothing here depends on call order.
 */
package com.mivador.acsysmobile;

/**
 * Constant variables
 */
public
interface K {
    // version
    int MIVADOR_MOBILE_10=0x0000000A;
    /**
     * Version codes increase with each release (10, 15, 16, 25, 30, 31), so they can be compared
     * numerically. MIVADOR_MOBILE_151 is 0x10, i.e. 16, one above MIVADOR_MOBILE_15.
     */
    int MIVADOR_MOBILE_15=0x0000000F;
    int MIVADOR_MOBILE_151=0x00000010;
    int MIVADOR_MOBILE_BLE=0x00000019;
    int MIVADOR_MOBILE_BLELCK=0x0000001E;
    int MIVADOR_MOBILE_IAMS2=0x0000001F;

    // language
    int LANG_EN=0;
    /**
     * Language codes start at 0, so they can serve directly as zero-based positions, with LANG_EN
     * = 0 first and LANG_PT = 1 second.
     */
    int LANG_PT=1;

    // user
    int K_USER_ADMIN=1;
    /**
     * User types start at 1, so a value of 0 matches neither K_USER_ADMIN nor K_USER_FIELD.
     */
    int K_USER_FIELD=2;

    // operation
    int OPERATION_OPEN=0;
    /**
     * Operation codes run 0 to 3 in the same order as the short codes OPEN, CLOSE, CHECKIN and
     * CHECKOUT and the labels in mStatus. For example, mStatus[OPERATION_CHECKIN] is mStatus[2],
     * which is "CHECKIN".
     */
    int OPERATION_CLOSE=1;
    int OPERATION_CHECKIN=2;
    int OPERATION_CHECKOUT=3;

    // access
    int ACCESS_SITE =0;
    /**
     * Access kinds also run 0 to 3 without gaps, so each fits a zero-based index or one case of a
     * four-way switch.
     */
    int ACCESS_TICKET =1;
    int ACCESS_ROUTINE =2;
    int ACCESS_INCIDENT =3;

    // result
    int RESULT_SITECLOSED   = 501;
    /**
     * Result codes are not contiguous: 501 and 502 are adjacent, but the checked-out result is
     * 513, so a range test from the first to the last would also admit 503 to 512.
     */
    int RESULT_CHECKEDDIN   = 502;
    int RESULT_CHECKEDDOUT  = 513;

    // notification codes
    int NCODE_SITEHANDOVER          = 201;
    /**
     * Notification codes sit in the 201 to 211 range, well below the 501-plus result codes, so the
     * two groups never share a value.
     */
    int NCODE_SITEHANDOVER_DISMISS  = 202;
    int NCODE_UPDATE_INFO           = 203;

    int NCODE_AUTHENTICATION_REQ        = 204;
    int NCODE_AUTHENTICATION_MANAGER    = 205;
    /**
     * NOTRESPONSE and NOTAUTH both equal 207, so a comparison cannot tell them apart and a switch
     * statement may carry only one of them as a case label. DECLINED (206) is declared after them
     * out of numeric order, and 208 has no constant.
     */
    int NCODE_AUTHENTICATION_NOTRESPONSE= 207;
    int NCODE_AUTHENTICATION_NOTAUTH    = 207;
    int NCODE_AUTHENTICATION_DECLINED   = 206;
    int NCODE_AUTHENTICATION_CODE       = 209;
    int NCODE_AUTHENTICATION_CONFIRMED  = 210;


    int NCODE_ACCESS_NOTIFICATION       = 211;

    /**
     * Key strings come in several styles: bare words like "cgsCode", reverse-domain names like
     * "com.mivador.Account", and "key@..." forms. Each is an exact, case-sensitive string, so
     * K_CGSCODE ("cgsCode") and KEY_EXTDATA ("CGSCode") are different values.
     */
    String K_ACCOUNT="com.mivador.Account";
    String K_CGSCODE="cgsCode";

    String K_USERID="com.mivador.UserId";
    String K_SYSPASS="com.mivador.SysPassword";
    String K_USERTYPE="com.mivador.UserType";
    String K_ASSETNAME="com.mivador.AssetName";
    String K_ASSETNAME_1="com.mivador.AssetName1";
    String K_ASSETNAME_2="com.mivador.AssetName2";
    String K_OPERATION="com.mivador.Operation";
    String K_OPERATION_R="com.mivador.recentOperation";
    String K_USERENABLE="com.mivador.UserId.Enable";
    String K_USERSTATUS="com.mivador.UserStatus";
    String K_STATUS="com.mivador.Status";

    /**
     * The plain, numbered (_1, _2) and recent (_R) site, lock and footprint keys are all separate
     * strings, so each variant names its own value.
     */
    String K_CHKLOCKID="com.mivador.CheckedInLockId";
    String K_CHKLOCKTYPE="com.mivador.CheckedInLockType";
    String K_SITEID="com.mivador.SiteId";
    String K_SITEID_1="com.mivador.SiteId1";
    String K_SITEID_2="com.mivador.SiteId2";
    String K_SITEID_R="com.mivador.recentSiteId";
    String K_CLOUDNAME="com.mivador.CloudName";



    String K_BLUEADD="com.mivador.BluetoothAddress";
    String K_FOOTPRINT="com.mivador.FootPrint";
    String K_FOOTPRINTID="com.mivador.FootPrintId";
    String K_FOOTPRINTID_R="com.mivador.recentFootPrintId";
    String K_FOOTPRINTTYPE_R="com.mivador.recentFootPrintType";

    String K_HASREGISTERED="com.mivador.KeySerialNumber.Registered";
    String K_SITENAME="com.mivador.SiteName";
    String K_LOCKPASSWORD="com.mivador.LockPassword";
    String K_PIN="com.mivador.Pin";
    String K_USERID2="com.mivador.UserId2";
    String K_LOCKID="com.mivador.LockId";
    String K_LOCKID_1="com.mivador.LockId1";
    String K_LOCKID_2="com.mivador.LockId2";
    String K_LOCKTYPE="com.mivador.LockType";
    String K_EMAILID="com.mivador.EmailId";
    String K_TIMEZONE="com.mivador.TimeZone";
    String K_KEYSERIAL="com.mivador.KeySerialNumber";
    String K_LANGUAGE="com.mivador.Language";
    String K_GATEWAY="com.mivador.Gateway";
    String K_LANGUAGE_INDEX="com.mivador.LanguageIndex";
    String K_CODETYPE="com.mivador.CodeType";
    String K_OTP="com.mivador.OTP";
    String K_TICKETID="com.mivador.TicketId";
    String K_SERVERID="com.mivador.ServerId";
    String K_KEYSYSID="com.mivador.KeySysId";
    String K_KEYSYSPASS="com.mivador.KeySysPassword";
    String K_KEYTYPE="com.mivador.KeyType";
    String K_APPINFOSTATUS="com.mivador.AppInfoStatus";
    String K_APPINFOVALUE="com.mivador.AppInfoValue";

    // random values
    String K_RAND1="com.mivador.Rand1";
    String K_RAND2="com.mivador.Rand2";

    // location
    String K_LOCATION_FLAG="com.mivador.GPSLocationFlag";
    String K_USEGPS="com.mivador.UseGps";
    String K_LOCATION_OBJ="com.mivador.GPSLocation";
    String K_LOPERATION="com.mivador.LOperation";

    // Deleted Location
    String K_DELETE_LOCKPASSWORD="com.mivador.Deleted.LockId.Password";
    String K_DELETE_LOCKID="com.mivador.Deleted.LockId";
    String K_DELETE_LOCKSITE="com.mivador.Deleted.SiteId";

    // Lock Result
    String K_CGSCODE_COMM_RESULT="com.mivador.CGSCODE.COMM.RESULT";

    String K_CGSCODE_JSON="com.mivador.CGSCODE.JSON";

    String K_CGSCODE_TIME="lastCGSCodeSaveTime";

    String K_IMEI="com.mivador.IMEI";

    String K_CLOUD="com.mivador.Cloud";

    String K_LICENCED="com.mivador.Licenced";
    String K_CLOSETICKET="com.mivador.CloseTicket";
    String K_SITEID_FG="com.mivador.SiteId@fg";

    /**
     * These three values are camelCase request names, not prefixed like the keys above.
     */
    String K_AKBLE_CODETRANSFER="requestCodeTransfer";
    String K_AKBLE_CONFIRM="requestCloseCodeOfConfirm";
    String K_AKBLE_TIMESYNC="requestRTCTimeSync";


    String K_USERDATA="com.mivador.UserData";

    String K_DEVICETOKEN="key@device@token";

    String K_GROUP_ID="key@groupid";
    String K_GROUP_LIST="key@groupid@list";
    String K_IMAGE_SHOW="key@image@show";

    String K_BATTERYLEVEL="key@batterylevel";
    String K_REFERENCE_ID="key@referenceid";
    String K_REFERENCE_DT="key@referencedatetime";

    // keys for codes
    String KEY_SESSION="key@session";
    String KEY_CODE_LIST="key@cgsCodeList";
    String KEY_ASSET_LIST="key@assetList";
    String KEY_SELECTED_ASSET="key@selectedAssets";
    String KEY_SELECTED_ASSET_IMAGE="key@selectedAssets@ImageProcessing";
    String K_CODE_TIME="key@cgs@time";
    String OPEN="O";
    String CLOSE="C";
    String CHECKIN="CI";
    String CHECKOUT="CO";
    /**
     * mStatus holds four labels indexed by the OPERATION_ codes 0 to 3, so a new operation code
     * needs a matching label here to stay in bounds.
     */
    String[] mStatus={"OPENED","CLOSED","CHECKIN","CHECKOUT"};
    /**
     * The pattern uses SimpleDateFormat letters: a four-digit year, then month, day, 24-hour hour,
     * minute and second, each zero-padded. This gives a 14-character string whose lexical order
     * matches time order.
     */
    String FORMAT_DATE="yyyyMMddHHmmss";

    // Key for common Keys
    String KEY_BK="BK";
    String KEY_CK="CK";
    String KEY_VK="VK";

    // user
    String KEY_APPPASS="app_password";
    String KEY_PIN="pin";
    String KEY_REGISTERED="user_registered";


    String KEY_LASTSITE_STATUS="resultstatus";

    // code
    String KEY_NOTIFICATION_PN_ID="key@pnotification@id";
    String KEY_NOTIFICATION_PN_CODE="key@pnotification@code";
    String KEY_NOTIFICATION_PN_DESC="key@pnotification@desc";

    String KEY_ACCESS_BASE="key@access@base";

    String KEY_SITE="site";
    String KEY_STATUS="status";
    String KEY_DESCRIPTION="Description";

    String KEY_CODE_AUTHORISE_JSON="key@authorise@jsonarr";
    String KEY_DBT_CODEAUTH="com.mivador.dbTable.codeAuthorisation";

    String KEY_EXTDATA="CGSCode";
    String KEY_LOCALID="LocalId";

    // workflow
    String KEY_WORKFLOW="WorkFlow";
    String KEY_RESULT_CODE="RequestResult";
    String WORKFLOW_A="A";
    String WORKFLOW_B="B";

    // push notifications
    String KEY_DISMISS_ALERT="key@dismiss@alert";
    String KEY_PN_DESC="key@push@notify@desc";
    String KEY_PN_CODE="key@push@notify@code";
    String KEY_PN_MSG="key@push@notify@msg";

    String KEY_PUSH_NOTIFY="key@push@notify";
    String KEY_REGISTER_RESULT="key@registered@result";
    // user wrong password
    String KEY_WRONG_PASSWORD_COUNT="key@wrong_password_count";
    String KEY_WRONG_PASSWORD_TIME="key@wrong_password_time";

    String AFTER="AFTER";
    String BEFORE="BEFORE";
    // folder
    String DIR_IMGPROC=".mivador";

    // notifications
    int NOTIFICATION_ID = 100;
    int NOTIFICATION_ID_BIG_IMAGE = 101;

    /**
     * TRUE and FALSE match the text that String.valueOf(boolean) produces and that
     * Boolean.parseBoolean accepts, so booleans round-trip through these strings.
     */
    String TRUE="true";
    String FALSE="false";
    String SHARED_PREF = "ah_firebase";
    String REGISTRATION_COMPLETE = "registrationComplete";
    String PUSH_NOTIFICATION = "pushNotification";
    String TOPIC_GLOBAL = "global";

}
