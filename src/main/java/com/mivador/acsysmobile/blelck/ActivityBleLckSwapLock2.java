/*
 * Lists the current site's assets with their locks, lets the user mark one lock, pick a target
 * asset from a dialog, and then sends a swap request to a web service. The static jAssetList
 * (assets with nested lock lists) and jAssetList2 (target asset names) must be set before the
 * activity starts, because onCreate builds the screen from them. Tapping a lock mark records the
 * lock and its asset and opens the selector. Picking an asset fills the target fields and calls
 * the swap request. After a successful swap, GetSiteAccess is requested, jAssetList is replaced
 * from its "AssetList" and the list is rebuilt.
 */
package com.mivador.acsysmobile.blelck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.DialogSelector;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBleLckSwapLock2 extends AActivityBase
{
	String siteName, siteId;
	
	TextView txtSwapText = null;	
	TextView txtSiteNameId = null;
	int resumeCount = 0;
	
	/**
	 * Each entry holds an encrypted "AssetName" and a "LockList" array. It is static so it can be
	 * set before launch, and onResponseStatus overwrites it after a successful swap.
	 */
	public static JSONArray jAssetList = null; 
	/**
	 * Supplies only the target asset names for the selector dialog. Each "AssetName" is decrypted
	 * in showLockListLayout.
	 */
	public static JSONArray jAssetList2 = null; 
	
	String[] mAssetList = null;
	DialogSelector mAssetSelector = null;
	
	String mSelectedAssetName = null;
	
	/**
	 * All three maps are cleared and refilled by generateAssetLock. The two View maps are keyed by
	 * each lock row's btMark ImageView, which is how OnCheckedClicked finds the tapped lock's id
	 * and asset.
	 */
	Hashtable<View , String> mViewAssetNameMapList = null;
	Hashtable<View , String> mViewLockIDMapList = null;
	Hashtable<String , Integer> mLockStatusMapList = null;    
	LinearLayout assetLinearListView = null; 
	int mCurrUserId = -1;
	int openLockCount = -1 ; 
	ArrayList<ImageView> mSelectedImageView = null;
	
	
	/**
	 * The source lock and the asset that currently holds it.
	 */
	String mLockId1, mAssetName1;
	/**
	 * The target: mLockId2 is always a copy of mLockId1, and mAssetName2 is the asset picked in
	 * the selector.
	 */
	String mLockId2, mAssetName2;
	/**
	 * The mark currently shown as checked. It is reset to the unchecked image when another mark is
	 * tapped.
	 */
	ImageView mCheckedViewSel = null;
	/**
	 * Reused by both requests. Each Handler ignores the Message and reads the response from
	 * whichever instance this field holds when the message arrives.
	 */
	WebServiceUtilsBleLck mWebJsonStatus = null;
	
	
	@Override public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_swaplock_new);
        setTitle("Swap Locks");
        showLockListLayout();        
        updateSiteInfo();
    }
	
	/**
	 * Shows "name ( id )", or the id alone when no name is stored. For example, name "North" and
	 * id "S1" give "North ( S1 )".
	 */
	void updateSiteInfo()
	{
		siteName = getAppData("com.mivador.SiteName", "");
		siteId = getAppData("com.mivador.SiteId1", "");
	
        txtSiteNameId = null; 
        if(findViewById(R.id.txtSiteName) != null)
        {
        	txtSiteNameId = findViewById(R.id.txtSiteName);
        }
        
        if(txtSiteNameId != null)
        {
        	if(siteName.length() == 0)
            	txtSiteNameId.setText(siteId);
            else
            	txtSiteNameId.setText(siteName + " ( "+ siteId +" )");
        }        
	}
	
	@Override public void onResume()
	{
		super.onResume();
		resumeCount++;
	}
	
	/**
	 * Rebuilds the whole screen: it hides the swap text and clears viewLockList before the asset
	 * rows are added again. The selection fields (mLockId1, mAssetName2 and the rest) are not
	 * reset here.
	 */
	void showLockListLayout()
	{
		txtSwapText = findTextView(R.id.txtSwapText);
		txtSwapText.setVisibility(View.GONE);
		
		LinearLayout linearListView = findViewById(R.id.viewLockList);
		linearListView.removeAllViews(); 
		
		if(jAssetList != null)//Local Asset Lock List
		{
			generateAssetLock();
		}
		
		if(jAssetList2 != null)//Selected Asset Name List
		{
			mAssetList = new String[jAssetList2.length()];
			for(int i = 0; i < mAssetList.length; i++)
			{
				try
				{
					// A failed decryption is swallowed, so that array slot stays null.
					mAssetList[i] = EncryptDecrypt.decryptText(jAssetList2.getJSONObject(i).getString("AssetName"));
				}
				catch (Exception e) {} 				
			}
			
			// The selector is built only once. On later rebuilds mAssetList is refilled, but
			// setArrays is not called again.
			if(mAssetSelector == null)
			{
				mAssetSelector = new DialogSelector(this, new DialogSelector.DialogSelectorListener() 
				{					
					@Override public void onItemClicked(int which, String assetName, String assetId) 
					{
						// Picking the same asset name again for the same lock selection does
						// nothing. Selecting a lock clears the earlier pick, so a swap request goes
						// out once per selection.
						if(mSelectedAssetName == null || mSelectedAssetName.equals(assetName) == false )
						{
							mSelectedAssetName = assetName;	
							// The lock that was just selected becomes the lock to move, and the
							// picked asset becomes its destination.
							mLockId2 = mLockId1;//Set Lock
							mAssetName2 = mSelectedAssetName;//Set Asset
							updateSwapText();
							onSwapLockClicked();//Swap Lock to Asset							
						}
						
					}					
				});
				
				mAssetSelector.setArrays(mAssetList, mAssetList);            
			}
		}
	}
	
	/**
	 * The maps are cleared first so that views from an earlier build no longer resolve to lock
	 * ids.
	 */
	void generateAssetLock()
	{	
		mCurrUserId = getAppIntData("com.mivador.UserId") ; 
    	
    	if(mViewLockIDMapList == null)
    		mViewLockIDMapList = new Hashtable<View , String>();    	
    	mViewLockIDMapList.clear();
    	
    	if(mViewAssetNameMapList == null)
    		mViewAssetNameMapList = new Hashtable<View , String>(); 
    	mViewAssetNameMapList.clear();
    	
    	if(mLockStatusMapList == null)
    		mLockStatusMapList = new Hashtable<String, Integer>();
    	mLockStatusMapList.clear();
    	
    	assetLinearListView = findViewById(R.id.viewAssetList);        
        if(assetLinearListView != null)
        {
        	assetLinearListView.removeAllViews();        
            if(jAssetList != null)
            {
            	try
            	{
            		loadAssetListItem(assetLinearListView, jAssetList);
            	}
            	catch (Exception e) {} 
            }
        }
        
        // The placeholder appears when no asset had locks, or when loading threw before any row
        // was added.
        if(assetLinearListView.getChildCount() == 0)
        {
        	assetLinearListView.addView(View.inflate(this, R.layout.view_blcklist_nolock, null));
        }
	}
	
	/**
	 * Any JSON or decryption error ends the loop silently, and the rows already added stay on
	 * screen.
	 */
	void loadAssetListItem(LinearLayout assetLinearLayout, JSONArray jAssetArray)
	{
		try
    	{
    		int count = jAssetArray.length();
    		if(count > 0)
    		{
    			openLockCount = 0 ; 
        		for(int i = 0 ; i < count; i++)
        		{
        			JSONObject jAsset = jAssetArray.getJSONObject(i);  
        			JSONArray jLockList = jAsset.optJSONArray("LockList");
        			
        			// A missing or empty "LockList" only skips this asset.
        			if(jLockList != null && jLockList.length() > 0)//Only Show Valid Asset
        			{
        				View itemView = View.inflate(this, R.layout.view_assetlist_new, null);
                		String assetName = EncryptDecrypt.decryptText(jAsset.getString("AssetName"));
                		TextView txtAssetName = itemView.findViewById(R.id.txtAssetName);
                		txtAssetName.setText(assetName);
                		loadLockListItem(assetName, itemView, jLockList);
                		assetLinearLayout.addView(itemView);
        			}        			
        		}        		
    		}
    	}
    	catch (Exception e) {} 
	}
	
	/**
	 * Adds one row per lock under the asset's own viewLockList and registers each row's mark in
	 * the three maps.
	 */
	void loadLockListItem(String assetName, View assetView, JSONArray jLockList)
	{
		LinearLayout linearListView = assetView.findViewById(R.id.viewLockList);
		if(linearListView == null)
			return ;
		
        linearListView.removeAllViews();    
        
        if(jLockList != null)
        {
	    	try
	    	{
	    		int count = jLockList.length();
	    		if(count > 0)
	    		{
	        		for(int i = 0 ; i < count; i++)
	        		{
	        			JSONObject jLock = jLockList.getJSONObject(i);        			
	        			View itemView = View.inflate(this, R.layout.view_blcklist_swap_new, null);
	        			
	        			
	        			ImageView btnMark = itemView.findViewById(R.id.btMark);
	            		String lockId = jLock.optString("LockId", "");
	                	lockId = EncryptDecrypt.decryptText(lockId);
	                	    
	                	int userId = jLock.optInt("UserId", -1);
	                	// A missing "Operation" is treated as OPERATION_CLOSE. A lock with
	                	// OPERATION_OPEN has its mark disabled and dimmed to half opacity, so it
	                	// cannot be chosen for a swap.
	                	int operation = jLock.optInt("Operation", OPERATION_CLOSE) ;
	                	
	                	btnMark.setImageResource(R.drawable.ic_unchecked_new);
	                	if(operation == OPERATION_OPEN)
	                	{
	                		btnMark.setEnabled(false);
	                		btnMark.setAlpha(0.5f);
	                	}
	                	else
	                	{
	                		btnMark.setEnabled(true);
	                		btnMark.setAlpha(1.0f);
	                	}
	                	
	            		TextView txtLockId = itemView.findViewById(R.id.txtLockId);
	            		txtLockId.setText(lockId);
	            		
	            		//Add Item to List
	            		mLockStatusMapList.put(lockId, operation);
	            		// The maps are keyed by the lock id, so duplicate ids overwrite the
	            		// earlier status. The two View maps are keyed by the mark itself.
	            		mViewLockIDMapList.put(btnMark, lockId) ;
	            		mViewAssetNameMapList.put(btnMark, assetName) ;
	            		
	            		ImageView imgLock = itemView.findViewById(R.id.imgLock);
	        			setOperationStyle(imgLock, jLock.optInt("Operation", OPERATION_CLOSE));
	        			linearListView.addView(itemView);
	        		}        		
	    		}
	    	}
	    	catch (Exception e) {}
        }
        
        // Shown when the lock array held nothing, or when parsing failed before any row was added.
        if(linearListView.getChildCount() == 0)
        {
        	linearListView.addView(View.inflate(this, R.layout.view_blcklist_nolock, null));
        }
	}
	
	
	void setOperationStyle(ImageView imgLock , int operation)
	{
		if(imgLock != null)
		{		
			if(operation == OPERATION_OPEN)
				imgLock.setImageResource(R.drawable.ic_mivador_open_lock);
			else
				imgLock.setImageResource(R.drawable.ic_mivador_close_lock);
	    	
			imgLock.invalidate();
		}
	}
	
	/**
	 * Unchecks the previous mark before looking up the new one. If v is not in the maps, no mark
	 * ends up checked and no selector opens.
	 */
	public void OnCheckedClicked(View v)
	{
		if(mSelectedImageView == null)
			mSelectedImageView = new ArrayList<ImageView>();
		
		if(mCheckedViewSel != null)
		{
			mCheckedViewSel.setImageResource(R.drawable.ic_unchecked_new);
		}
		mCheckedViewSel = (ImageView) v ; 
		// Clearing the earlier pick lets the same asset be chosen again for this lock, and each
		// choice then sends a new swap request.
		mSelectedAssetName = null;
		
		mLockId1	= mViewLockIDMapList.get(mCheckedViewSel) ; 
		mAssetName1 = mViewAssetNameMapList.get(mCheckedViewSel) ; 
		
		if(mCheckedViewSel != null && mLockId1 != null && mAssetName1 != null)
		{
			mCheckedViewSel.setImageResource(R.drawable.ic_checked_new);
			updateSwapText();
			
			if(mAssetSelector != null)
			{
				String str_site = "Assets of Site " + getAppData("com.mivador.SiteId2", "");
				mAssetSelector.setTitle(str_site);
				mAssetSelector.show();            
			}
			
		}
	}
	
	/**
	 * The text is built from the stored site ids and the selection fields. For example, SiteId1
	 * "A", asset "Pump", lock "L7", SiteId2 "B" and target "Tank" give "[ A > Pump > L7 ]  => [ B
	 * > Tank ]".
	 */
	public void updateSwapText()
	{
		String str = "";	
		if(mLockId1 != null && mAssetName1 != null)
		{
			str = "[ " + getAppData("com.mivador.SiteId1", "") +  " > " + mAssetName1+ " > " + mLockId1 + " ] " ;
		}		
		
		if(mLockId2 != null && mAssetName2 != null)
		{
			str+= " => [ " + getAppData("com.mivador.SiteId2", "") +  " > " + mAssetName2 + " ]" ; 
		}		
		
		txtSwapText.setText(str);
		txtSwapText.setVisibility(View.VISIBLE);
	}
	
	public void onSwapLockClicked()
	{
		// The messages are checked in a fixed order: a missing source lock is reported first, then
		// a missing target asset, then the combined message.
		if(mLockId1 == null || mLockId2 == null || mAssetName1 == null || mAssetName2 == null)
		{
			if(mLockId1 == null)
    			ViewUtils.showToastMessage(this, "Please select LockId !!!");
			else if(mAssetName2 == null)
				ViewUtils.showToastMessage(this, "Please select AssetName !!!");    			
    		else
    			ViewUtils.showToastMessage(this, "Please select LockId && AssetName");
    		return ;
		}  
		
		// The four swap values go into app data before requestSwapLocks runs. The request call
		// itself passes only the service name.
		setAppData("com.mivador.LockId1",mLockId1);
		setAppData("com.mivador.LockId2",mLockId2);
		setAppData("com.mivador.AssetName1",mAssetName1);
		setAppData("com.mivador.AssetName2",mAssetName2);
		
		requestSwapLocks();		
	}
	
	public void requestSwapLocks()
	{
		// The processing dialog stays up until onSwapResponse dismisses it.
		ViewUtils.createProcessingDialog(this, "Loading...");
		mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() 
		{
	        @Override public void handleMessage(Message msg) 
	        {
	        	onSwapResponse(mWebJsonStatus.requestResponseString().toString());
	        }
	     });		
	        
		mWebJsonStatus.requestWinService("SwapBLELocks");
	}
	
	public void onSwapResponse(String httpResponseStr)
	{
		ViewUtils.dismissDialog();
		// A null response returns right after the dialog closes, and no message is shown.
		if(httpResponseStr == null || mWebJsonStatus == null)
	    	return ;	
		
		// A status of 1 means success. Any other code is turned into display text by
		// GlobalContext.getResponeString.
		int responseStatus = mWebJsonStatus.isSuccess(httpResponseStr, false);
		if (responseStatus == 1) 
		{
			showMessageActivity("Lock swapped successfully");
			
			requestSiteStatus();
		}
		else
		{
			showMessageActivity(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(responseStatus)));
		}
	}
	
	public void requestSiteStatus()
	{
		mWebJsonStatus = new WebServiceUtilsBleLck(this, new Handler() 
		{
	        @Override public void handleMessage(Message msg) 
	        {
	        	onResponseStatus(mWebJsonStatus.requestResponseString().toString());        	
	        }
	     });
	        
		// SiteId1 is copied into SiteId before GetSiteAccess is requested, so the refresh loads
		// the source site. No processing dialog is shown for this request.
		setAppData("com.mivador.SiteId",getAppData("com.mivador.SiteId1")) ;
		mWebJsonStatus.requestWinService("GetSiteAccess");
	}
	
	public void onResponseStatus(String httpResponseStr)
	{
		if(mWebJsonStatus == null)
	    	return ;
		
		// On failure the current list is left as it is. On success the new asset list replaces
		// jAssetList, and the screen is rebuilt through showLockListLayout.
		int responseStatus = mWebJsonStatus.isSuccess(httpResponseStr, true);
		if(responseStatus == 1)
		{
			try
			{
				jAssetList  			= (JSONArray) mWebJsonStatus.getJSONParam("AssetList", null);
				showLockListLayout();
			}
			catch (Exception e) {} 
		}
	}
	
	public void onBackPressed()
	{
		// Closes the activity directly without calling the superclass.
		finish();
	}


}
