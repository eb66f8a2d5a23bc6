/*
 * Runs one photo at a time through a fixed order: the constructor derives the reference id and
 * storage folder, startCapturing launches the camera, and the activity must then hand the result
 * to onCaptureResult. The camera writes the raw photo to the "_JSON.txt" path held in currentFile.
 * onCaptureResult decodes that file, downsizes, rotates and stamps it, and writes the JPEG to
 * imageFile. generateJson then overwrites the same "_JSON.txt" path with the JSON text. The fields
 * carry this state between the two calls, so starting a new capture replaces the paths of the
 * previous one.
 */
package com.mivador.acsysmobile.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.K;
import com.mivador.acsysmobile.image.ImageBase64Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Takes a photo through the camera app, then downscales, rotates and watermarks it. It stores the
 * result as a JPEG plus a JSON text file holding the base64 photo, both under the ".mivador" folder
 * on external storage.
 */
public class ImageProcessing implements K 
{
	/**
	 * Request code handed to startActivityForResult, so the camera's result comes back to the
	 * activity under this value.
	 */
	public static final int REQUEST_IMAGE = 100;
	

	AActivityBase activity = null;
	
	String parentDir = null;
	String parentPath = null;
	String referenceId = null;

	
	File imageFile = null;
	/**
	 * Set by onCaptureClicked; first the camera's output target, later the JSON file that
	 * getJsonFile returns and deleteJsonFile removes.
	 */
	File currentFile = null;
	String currentFileName = null;
	String base64Image = null;
	JSONObject preImageJson = null;
	JSONObject postImageJson = null;
	
	/**
	 * Successive stages of one capture; each earlier stage is recycled once the next stage is a
	 * different bitmap.
	 */
	Bitmap captureImage;
	Bitmap resizeImage;
	Bitmap finalImage;

	public ImageProcessing( AActivityBase activity )
	{
		this.activity = activity;
		if( activity != null )
		{
			// E.g. stored values "R1" and "X" give "R1_X", which prefixes every file name this
			// capture creates.
			referenceId = activity.getAppData("key@referenceid") + "_" + activity.getAppData("key@referencedatetime"); 
			parentDir = ".mivador";
			parentPath = Environment.getExternalStorageDirectory() + File.separator + parentDir;
			
			try
			{
				File dir = new File( parentPath );
				if( !dir.exists() ) {
					// Only the last folder level is created, and any failure here is swallowed.
					dir.mkdir();
				}
			}
			catch(Exception e) { }
		}
	}

	
	public void startCapturing()
	{
		try
		{
			onCaptureClicked();
		}
		catch(Exception e)
		{
			ViewUtils.showLongToastMessage(activity, e.toString());
		}
	}
	
	public File getJsonFile()
	{
		return currentFile;
	}
	
	/**
	 * Returns false when no capture has been started or the file is already gone; after a deletion
	 * it blocks the calling thread for one second.
	 */
	public boolean deleteJsonFile()
	{
		boolean ret = false;
		if( currentFile != null && currentFile.exists() )
		{
			ret = currentFile.delete();
			try
			{
				Thread.sleep(1000);
			}
			catch( Exception e ) { }
		}
		return ret;
	}

	void onCaptureClicked()
	{
		Logger.writeToSDFile("onCaptureClicked");
		if( activity == null ) {
			return;
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("android.intent.extra.screenOrientation" , 11 );
		
		// Each of the two names reads the clock separately, so their millisecond stamps can
		// differ.
		currentFileName = parentPath + File.separator + referenceId + "_" + System.currentTimeMillis() + "_JSON.txt";
	    imageFile = new File( parentPath + File.separator + referenceId + "_" + System.currentTimeMillis() + "_IMAGE.jpg" );

	    Logger.writeToSDFile( currentFileName );
		Logger.writeToSDFile( imageFile.getAbsolutePath() );
		
	    // Any leftover file at this path is deleted first, and the thread then waits one second
	    // before the camera is launched.
	    currentFile = new File( currentFileName );
		if( currentFile.exists() )
		{
			currentFile.delete();
			try
			{
				Thread.sleep( 1000 );
			}
			catch(Exception e) { }
		}
		// The camera writes the raw photo to the JSON path; generateJson overwrites it with text
		// after processing.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(currentFile));
		activity.startActivityForResult(intent , REQUEST_IMAGE);

	}
	
	
	public boolean onCaptureResult( int requestCode, int resultCode, Intent data )
	{
		boolean ret = false;
		
		// Without a photo at the target path there is nothing to process, so false is returned
		// before any bitmap is decoded.
		if( currentFile == null || !currentFile.exists() ) {
			return ret;
		}
		

		Logger.writeToSDFile("onCaptureResult");
		
		// Start measuring (WxH)
		// Step 1 : Read the image file
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// Mutable, so that an unscaled, unturned photo can still take the watermark
		options.inMutable = true;
		captureImage = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
		
		// Get the image direction
		float imageRotatedDegree = getDirection( currentFile.getAbsolutePath() );


		// Get the W x H (Width and Height) of this image
		int width = captureImage.getWidth();
		int height = captureImage.getHeight();
		Logger.writeToSDFile("WxH : " + width + "x" + height);

		
		// Define a scale for this
		int scale = 7;
		for( ; scale > 2; scale--) {
			width /= scale;
			height /= scale;
			if( width >= 600 && height >= 600 ) {
				break;
			}
			
			// Recompute again
			width = captureImage.getWidth();
			height = captureImage.getHeight();
		}
		Logger.writeToSDFile("Resized WxH : " + width + "x" + height);
		
		// Step 2 : Compute Bitmap
	    resizeImage = Bitmap.createScaledBitmap( captureImage, width, height, true );
	    
		// clear the image capture object (an unscaled photo is the same bitmap as resizeImage)
	    if( resizeImage != captureImage ) clearImage( captureImage );

		// Rotate the image if needed
		finalImage = rotateBitmap( resizeImage , imageRotatedDegree);
		
		// Clear the object here (an unturned photo can be the same bitmap as finalImage)
		if( finalImage != resizeImage ) clearImage( resizeImage );

		String text;
		// A missing LOperation value counts as "O", so the stamp then reads BEFORE.
		if( activity.getAppData("com.mivador.LOperation", "O").equals("O") ) {
			text = "BEFORE";
		}
		else {
			text = "AFTER";
		}
		
		// Put current date time
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String date_str = df.format(new Date());
		Logger.writeToSDFile("Watermark : " + text + " " + date_str);
		
		// Insert Watermark
		watermark(activity.getResources().getDisplayMetrics(), finalImage, text + "  " + date_str, 255);

		base64Image = ImageBase64Util.convert( finalImage );
		Logger.writeToSDFile("Base64 String Length (Image) : " + base64Image.length());

		// Save Bitmap into (Image) file
		saveBitmap( imageFile.getAbsolutePath(), finalImage );
		
		// Sleep for 1 second
		activity.sleep(1000);
		
		
		// Must come after base64Image is set, because the JSON carries the photo string.
		generateJson();

		ret = true;
		return ret;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 20; nothing is written when either argument is null,
	 * and errors are ignored.
	 */
	void saveBitmap( String filePath , Bitmap theBitmap )
	{
		if( theBitmap != null && filePath != null )
		{
			try
			{
				// write to a file
				File file = new File( filePath );
			    FileOutputStream fos = new FileOutputStream( file );

			    // Writing the bitmap to the output stream
				if( theBitmap != null && theBitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos) )
				{
					Logger.writeToSDFile("Compressed successfully");
				}
			    fos.flush();
			    fos.close();
				
			}
			catch(Exception e) { }
		}
	}
	
	/**
	 * Gives the EXIF rotation in degrees: 90, 180 or 270 for those rotations, 0 for normal,
	 * undefined or mirrored orientations, and -1 if the file cannot be read.
	 */
	public int getDirection(String imagePath)
	{
		int ret = -1;
		
		try
		{
			// Read the image orientation so the taken picture can be corrected
			ExifInterface exif = new ExifInterface(imagePath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// A normal or undefined orientation is not rotated
			ret = 0;
		    switch( exifOrientation ) 
		    {
		    	case ExifInterface.ORIENTATION_ROTATE_90:
			    	ret = 90; // rotate image by 90degrees
					break;
		    	case ExifInterface.ORIENTATION_ROTATE_180:
		    		ret = 180; // rotate image by 180degrees
					break;
		    	case ExifInterface.ORIENTATION_ROTATE_270:
		    		ret = 270; // rotate image by 270degrees 
					break;
		    }
		    
		}
		catch(Exception e) { }

		return ret;
	}
	
	/**
	 * Sizes the view to the bitmap's raw pixel dimensions; the view must already have layout
	 * params.
	 */
	void setImageView(ImageView imageView, Bitmap bitmap)
	{
		if( imageView != null && bitmap != null )
		{
		    // Set bitmap
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = width;
			params.height = height;
			
			imageView.setLayoutParams(params);
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
		}
	}
	
	/**
	 * The input bitmap is recycled unless it is returned (no turn), so the caller must use only the
	 * returned bitmap afterwards.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, float degrees)
	{
	      int w = bitmap.getWidth();
	      int h = bitmap.getHeight();
	      Matrix mtx = new Matrix();
	      mtx.postRotate(degrees);
	      Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		  if( bitmap != null && finalBitmap != bitmap ) {
			  bitmap.recycle();
		  }
	      
	      return finalBitmap;
		
	}
	
    /**
     * Writes theBitmap as a JPEG at the given quality and returns it unchanged; returns null on
     * failure, and a null input returns null without writing.
     */
    public Bitmap compressBitmap( File filePath , Bitmap theBitmap, int quality ){
    	Bitmap ret = theBitmap;
    	try{
    		
    		if( theBitmap != null ){
    			FileOutputStream fos = new FileOutputStream( filePath );
    			theBitmap.compress( Bitmap.CompressFormat.JPEG, quality, fos );
    			fos.close();
    		}
       	} catch(Exception e) {
    		
    		ret = null;
    	}

    	return ret;
    	
    }
    
    
    /**
     * Recycles the bitmap; a null argument is ignored.
     */
    public static void clearImage(Bitmap bitmap)
	{
		if (bitmap!= null) {
			bitmap.recycle();

		}

	}

	/**
	 * The bitmap must be mutable because the canvas draws into it. E.g. height 800: text size 24,
	 * band from 752 to the bottom, text baseline at 788.
	 */
	public static void watermark( DisplayMetrics displayMetrics , Bitmap bitmap, String watermark, int alpha)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		// Text size is 3% of the height with a floor of 20 px, e.g. height 600 gives 18, which is
		// raised to 20.
		int defaultSize = (int)(h * 0.03f);
		if( defaultSize < 20 ) {
			defaultSize = 20;
		}
	
		Point topLeft = new Point();
		topLeft.x = 5;
		topLeft.y = bitmap.getHeight() - (int)(defaultSize * 1.5f);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
	
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFFFFF"));
		paint.setAlpha(alpha);
		paint.setTextSize(defaultSize );
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);	
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		Paint pb = new Paint(paint);
		pb.setColor( Color.parseColor("#80000000"));
		// A translucent black band under the text keeps the white stamp readable on light photos.
		canvas.drawRect( 0f, topLeft.y - (defaultSize / 2), bitmap.getWidth() , h, pb);

		// The shadow radius and offset follow the screen's scaled density, so the outline grows on
		// denser displays.
		paint.setShadowLayer(displayMetrics.scaledDensity, displayMetrics.scaledDensity, displayMetrics.scaledDensity, Color.BLACK );
		int xPos = topLeft.x;
		int yPos = topLeft.y;
		canvas.drawText(watermark, xPos , yPos + defaultSize, paint);
	}


	public JSONObject getPreImageJson()
	{
		return preImageJson;
	}
	
	public JSONObject getPostImageJson()
	{
		return postImageJson;
	}
	
	/**
	 * Builds postImageJson with the photo and preImageJson as a copy without PhotoString; only
	 * postImageJson is written to currentFileName.
	 */
	public void generateJson()
	{
		String assetId = activity.getAppData("com.mivador.AssetName", null);
		String lockId = activity.getAppData("com.mivador.LockId", null);
		
		// Handle asset Id
		if( activity != null && AActivityBase.currentAppType == MIVADOR_MOBILE_151 )
		{
			assetId = activity.getAppData("key@selectedAssets@ImageProcessing", null);

			if( assetId != null ) {
				assetId = assetId.trim();
			}
			
			if( assetId == null || assetId.length() == 0 ) {
				assetId = "";
			}
			
			String workflow = activity.getAppData("WorkFlow", "A");
			if( workflow.equals("B") ) 
			{
				if( assetId.trim().length() == 0 )
				{
					assetId = "Front Gate";
				}
			}
		}

		Logger.writeToSDFile("GenerateJson");
		
		try 
		{
			postImageJson = new JSONObject();
			postImageJson.put("UserId", activity.getAppData("com.mivador.IMEI"));
			postImageJson.put("SiteId", activity.getAppData("com.mivador.SiteId"));
			
			if( assetId != null )
				postImageJson.put("AssetId", assetId);
			else
				postImageJson.put("AssetId", "");
			
			// LockId is added only for these two app types and only when a lock id is stored.
			if( (AActivityBase.currentAppType == MIVADOR_MOBILE_BLELCK || AActivityBase.currentAppType == MIVADOR_MOBILE_IAMS2) 
					&& lockId != null )
			{
				postImageJson.put("LockId", lockId);
			}
			
			if( activity.getAppData("com.mivador.LOperation", "O").equals("O") )
				postImageJson.put("Action", "BEFORE");
			else
				postImageJson.put("Action", "AFTER");
			
			postImageJson.put("Operation", activity.getAppData("com.mivador.LOperation"));
			postImageJson.put("ReferenceId", activity.getAppData("key@referenceid"));
			postImageJson.put("ReferenceDateTime", activity.getAppData("key@referencedatetime"));
			postImageJson.put("CaptureDateTime", activity.getSimpleDateFormat());
			postImageJson.put("PhotoString", base64Image);
		}
		catch(Exception e) 
		{
			// Any failure while filling the object leaves it empty, so the written file then holds
			// "{}".
			postImageJson = new JSONObject();
		}
		
		try
		{
			if( postImageJson != null )
			{
				// Clone and remove photostring
				preImageJson = WebServiceUtils.cloneJSON( postImageJson );
				if( preImageJson.has("PhotoString"))
				{
					preImageJson.remove("PhotoString");
				}
			}
		}
		catch( Exception e ) { }
		
		Logger.writeToSDFile("jsonFilePre:" + preImageJson.length());
		
		Logger.writeToSDFile("jsonFile:" + postImageJson.length());
		
		writeFile(currentFileName, postImageJson.toString());
	}
	

	/**
	 * Returns full paths of every file whose name contains "_JSON"; the array is empty when the
	 * folder is missing or cannot be listed.
	 */
	public String[] getPendingImageList()
	{
		String[] array = new String[0];
		
		File dir = new File( parentPath );
		if( dir.exists() ) 
		{
			String[] filesList = dir.list();
			if( filesList != null )
			{
				List<String> listResult = new ArrayList<String>();
				String fullPath;
				for(int i = 0; i < filesList.length; i++ )
				{
					if( filesList[i].contains("_JSON") )
					{
						// Make into full path
						fullPath = parentPath + File.separator + filesList[i];
						listResult.add(fullPath);
					}
				}
	
				array = listResult.toArray( new String[listResult.size()] );
			}
		}
		return array; 
	}

	/**
	 * Replaces any existing contents; null arguments write nothing, and errors are printed rather
	 * than thrown.
	 */
	public void writeFile(String fileName, String content)
	{
		if( fileName == null || content == null ) {
			return;
		}
		
		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;
		try 
		{
			fOut = new FileOutputStream( fileName , false );
			myOutWriter = new OutputStreamWriter( fOut );
			myOutWriter.append( content );
			myOutWriter.close();
			fOut.close();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if( fOut != null ) fOut.close();
			}
			catch(Exception e) { }
		}
	}

	/**
	 * Every line gets a trailing '\n' whatever the file's own line endings; a null name gives "",
	 * and a read error returns the text read so far.
	 */
	public String readFile(String fileName)
	{
		StringBuilder sb = null;
		if( fileName == null ) {
			return "";
		}
		
		sb = new StringBuilder();
		try 
		{
			BufferedReader br = new BufferedReader(new FileReader( fileName ));
		    String line;
		    while( ( line = br.readLine() ) != null ) 
		    {
		       sb.append(line);
		       sb.append('\n');
		    }
		    br.close();

		}
		catch( Exception e ) 
		{
		
		}
		return sb.toString();
	}
	
	/**
	 * Returns the result of the delete when the file exists; otherwise it waits one second and
	 * returns false.
	 */
	public boolean deleteFile( String fileName )
	{
		boolean ret = false;
		if( fileName == null ) {
			return ret;
		}
		
		File file = new File( fileName );
		
		try 
		{
			if( file.exists() ) {
				return file.delete();	
			}
			
			Thread.sleep(1000);
		}
		catch( Exception e ) { }
		return ret;
	}
}
