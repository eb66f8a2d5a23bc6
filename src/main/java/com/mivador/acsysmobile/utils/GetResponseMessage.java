/*
 * Maps response codes, held as strings, to user-facing text and to the string resource id behind
 * that text. The constructor calls init, which fills two parallel maps through addResponseCode and
 * resolves each text through the context at that moment. A later add replaces an earlier one, so
 * the order of calls in init decides which message wins for a repeated code. The two lookup
 * methods then read the maps without touching the context, falling back to the code-0 entry only
 * for a null or empty code.
 */
package com.mivador.acsysmobile.utils;

import android.content.Context;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.K;
import com.mivador.acsysmobile.R;

import java.util.HashMap;

public class GetResponseMessage
{
	/**
	 * Stored under the key "0"; its text and id serve as the fallback when a lookup gets a null or
	 * empty code.
	 */
	public static final int INVALID_RESPONSE		 = 0 ;
	
	/**
	 * Turned into the key "900" by init and registered after every other entry.
	 */
	public static final int NO_GPS_LOCATION			= 900;
	public static final int LOAD_SYS_INFO_FAILED	= 901;

	/**
	 * Must be non-null before init runs, because each addResponseCode call resolves its text
	 * through it.
	 */
	Context mContext				= null;
	/**
	 * Kept in step with mapCodeInteger: addResponseCode writes or replaces the same key in both.
	 */
	HashMap<String, String> mapCodeMessage = null;
	HashMap<String, Integer> mapCodeInteger = null;
	
	
	public GetResponseMessage( Context context )
	{
		
		mContext = context;
		init();
		
	} 
	
	/**
	 * Can run again on the same object; the existing maps are reused and each code is overwritten
	 * with freshly resolved text.
	 */
	public void init()
	{
		int appType;
		if( mapCodeMessage == null )
		{
			mapCodeMessage = new HashMap<String, String>();
		}

		if( mapCodeInteger == null ) 
		{
			mapCodeInteger = new HashMap<String, Integer>(); 
		}
		
		
		addResponseCode(String.valueOf( INVALID_RESPONSE )				, R.string.error_invalid_feedback_1);
		addResponseCode(String.valueOf( LOAD_SYS_INFO_FAILED)			, R.string.load_system_info_failed);

		addResponseCode("1"		, R.string.success);
		addResponseCode("-1"	, R.string.error_connect_async_failure);
		addResponseCode("-2"	, R.string.error_connect_async_failure);
		addResponseCode("94"	, R.string.err_emptyphonenumber);
		addResponseCode("95"	, R.string.err_emptypincode);
		addResponseCode("96"	, R.string.err_emptycodetype);
		addResponseCode("97"	, R.string.err_wrongphonenumber);
		addResponseCode("98"	, R.string.err_wrongcodetype);
		addResponseCode("99"	, R.string.err_wrongrequestformat);
		addResponseCode("100"	, R.string.error_wrong_pincode);
		// This check reads the static currentAppType, while the block further down obtains the
		// type through loadAppType, so the two choices rest on separately obtained values.
		if((appType = AActivityBase.currentAppType) == K.MIVADOR_MOBILE_BLELCK || appType == K.MIVADOR_MOBILE_IAMS2)
			addResponseCode("101"	, R.string.error_wrong_imei_uuid);
		else
			addResponseCode("101"	, R.string.error_wrong_imei_key);
		addResponseCode("102"	, R.string.error_deleted_key);
		addResponseCode("103"	, R.string.error_blacklisted_key);
		addResponseCode("104"	, R.string.error_deleted_key);
		addResponseCode("105"	, R.string.error_blank_key);
		addResponseCode("106"	, R.string.error_server_busy);
		addResponseCode("107"	, R.string.error_incorrect_location);
		addResponseCode("108"	, R.string.error_wrong_keyid);
		addResponseCode("109"	, R.string.error_not_associate_key);
		addResponseCode("110"	, R.string.error_not_cgs_key);
		addResponseCode("111"	, R.string.err_notactivedkeyuser);	// "Not Activated User");
		addResponseCode("112"	, R.string.err_noassociatedcgspluslock);	// "No Associated CgsPlus Lock"
		addResponseCode("113"	, R.string.err_sitenotclosed);			// "Site Not Closed"
		addResponseCode("115"	, R.string.err_siteisoutofrange);			// "Site Is Out Of Range"
		addResponseCode("116"	, R.string.err_sitenotexist);			// "Site Not Exist"
		addResponseCode("1160"	, R.string.err_sitenotexist);			// "Site Not Exist"
		addResponseCode("1161"	, R.string.error_invalid_ticket);		// "Invalid Ticket"
		addResponseCode("116T"	, R.string.error_invalid_ticket);			// "Invalid Ticket"
		addResponseCode("117"	, R.string.error_expired_key);
		addResponseCode("118"	, R.string.err_invalidcloserequest);		// "Invalid Close Request"
		addResponseCode("119"	, R.string.error_no_access_right);
		addResponseCode("120"	, R.string.error_site_already_closed);
		addResponseCode("121"	, R.string.err_accesslognotupload);		// "Site Open Lock without upload access log "
		addResponseCode("122"	, R.string.err_assetlocknotclosed);		// "AssetLock Not Closed"
		addResponseCode("123"	, R.string.err_cannotrequestcloseassetagain);// "Cannot Request Closed Again"
		addResponseCode("124"	, R.string.err_assetlocknotopened);		// "AssetLock Not Opened"
		addResponseCode("125"	, R.string.err_notfindassetlockinsite);	// "Not Find Asset Lock In Site"
		addResponseCode("126"	, R.string.err_cannotrequestopenagain);	// "Cannot Request Open Again"
		addResponseCode("127"	, R.string.err_openfrontgatenotice);		// "Open Front Gate Widget To Open Lock"
		addResponseCode("128"	, R.string.err_assetlockisdeleted);		// "Asset Lock Is Deleted"
		addResponseCode("129"	, R.string.result_129);
		addResponseCode("130"	, R.string.result_130);
		addResponseCode("131"	, R.string.result_131);
		addResponseCode("150"	, R.string.result_150);
		addResponseCode("151"	, R.string.result_151);
		addResponseCode("152"	, R.string.error_email);
		addResponseCode("153"	, R.string.error_imei_already_registered);	// "IMEI Already Registered"
		addResponseCode("161"	, R.string.error_not_appuser);				// "Not an App User"
		addResponseCode("204"	, R.string.response_code_authentication);	// "Authentication Fail"

		addResponseCode("1341", R.string.error_invalid_ticket);
		addResponseCode("1342", R.string.error_invalid_routine);
		addResponseCode("1343", R.string.error_invalid_incident);


		addResponseCode("1321", R.string.error_132_ticket);
		addResponseCode("1322", R.string.error_132_routine);
		addResponseCode("1323", R.string.error_132_incident);
		addResponseCode("136", R.string.error_136);
		addResponseCode("193", R.string.error_193);
		addResponseCode("304", R.string.error_ticketclosed_request_reopen);
		addResponseCode("305", R.string.error_ticketclosed_request);
		addResponseCode("306", R.string.error_ticket_notclosed);


		// App types 30 and 31 use their own result messages
		appType = AActivityBase.loadAppType( mContext );
		if( appType == K.MIVADOR_MOBILE_BLELCK || appType == K.MIVADOR_MOBILE_IAMS2 )
		{
			addResponseCode("400", R.string.result_400);
			addResponseCode("401", R.string.result_401);
			addResponseCode("402", R.string.result_402);
			addResponseCode("403", R.string.result_403);
			addResponseCode("404", R.string.result_404);
			addResponseCode("405", R.string.result_405);
			addResponseCode("406", R.string.result_406);
			addResponseCode("407", R.string.result_407);
			addResponseCode("408", R.string.result_408);
			addResponseCode("4081", R.string.result_4081);
			// Runs after the general "126" entry, so for these two app types code 126 shows the
			// result_401 text instead.
			addResponseCode("126", R.string.result_401);

		}


		addResponseCode(String.valueOf( NO_GPS_LOCATION )				, R.string.error_search_timeout);
	}

	/**
	 * Maps a response code to a message resource, replacing any earlier mapping
	 */
	public void addResponseCode( String responseCode , int messageID  )
	{
		// A null code or an id of -1 is dropped without storing anything in either map.
		if( responseCode == null || messageID == -1 || mapCodeMessage == null || mapCodeInteger == null){
			return;
		}
			
		if( mapCodeMessage.containsKey( responseCode ) ){
			mapCodeMessage.remove( responseCode );
			mapCodeInteger.remove( responseCode );
		}
		
		// The text is fixed here, so the map keeps the string resolved at add time rather than
		// re-reading the resource on each lookup.
		mapCodeMessage.put( responseCode , mContext.getString( messageID ));
		mapCodeInteger.put( responseCode ,  new Integer( messageID ));
		
	}
	
	/**
	 * Returns the code-0 text only when responseCode is null or empty; any other code not
	 * registered gives null, e.g. "" yields the error_invalid_feedback_1 text but "999" yields
	 * null.
	 */
	public String getResponseMessage(String responseCode ){
		String message = null;
		if( mapCodeMessage != null )
		{
			message = mapCodeMessage.get(String.valueOf( INVALID_RESPONSE ) );
			if( responseCode != null && responseCode.length() > 0 )
			{
				message = mapCodeMessage.get(responseCode); 
				
			}
			
		}
		
		
		return message;
	}
	
	/**
	 * Follows the same rules as getResponseMessage: null or empty gives the
	 * error_invalid_feedback_1 id directly, and an unregistered code gives null.
	 */
	public Integer getResponseMessageID(String responseCode ){
		Integer messageID = null;
		if( mapCodeInteger != null )
		{
			messageID = new Integer( R.string.error_invalid_feedback_1 );
			if( responseCode != null && responseCode.length() > 0 )
			{
				messageID = mapCodeInteger.get( responseCode );
			}
			
		}
		
		
		return messageID;
	}
	
}
