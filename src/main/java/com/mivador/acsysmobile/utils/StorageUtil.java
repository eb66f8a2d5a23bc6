/*
 * Builds file paths for a pair of photos and a pair of JSON text files, sides A and B, under one
 * directory on external storage. It also reads, writes and deletes text files by path. The
 * constructor makes the directory. setTimeStamp and then init must run before the create methods,
 * because init fixes all four paths from the timestamp and they stay null until then.
 */
package com.mivador.acsysmobile.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

public class StorageUtil {

    String parentPath = null;
    String parentDir = null;
    public String currentPhotoPathA = null;
    public String currentPhotoPathB = null;
    public String currentJsonPathB = null;
    public String currentJsonPathA = null;
    public String currentTimeStamp = null;


    public StorageUtil(String pDir) {
        parentDir = pDir;
        parentPath = Environment.getExternalStorageDirectory() + File.separator + parentDir;
        try {
            File f = new File(parentPath);
            // mkdir makes only the last directory level, and any failure here is ignored.
            if (!f.exists()) {
                f.mkdir();
            }
        } catch (Exception e) {

        }
    }

    public void setTimeStamp(String timeStamp){
        currentTimeStamp = timeStamp;
    }

    public void init() {
        // With timestamp "123" the photos are "123_A.jpg" and "123_B.jpg" while the JSON files are
        // "123A_JSON.txt" and "123B_JSON.txt", with no underscore; a timestamp that was never set
        // shows up as "null".
        currentPhotoPathA  = parentPath + File.separator + currentTimeStamp + "_A.jpg";
        currentPhotoPathB  = parentPath + File.separator + currentTimeStamp + "_B.jpg";
        currentJsonPathA  = parentPath + File.separator + currentTimeStamp + "A_JSON.txt";
        currentJsonPathB  = parentPath + File.separator + currentTimeStamp+ "B_JSON.txt";
        Logger.writeToSDFile(currentPhotoPathA);
        Logger.writeToSDFile(currentPhotoPathB);
        Logger.writeToSDFile(currentJsonPathA);
        Logger.writeToSDFile(currentJsonPathB);
    }

    /**
     * Side 0 selects B and any other value selects A; only a File object is made and nothing is
     * created on disk.
     */
    public File createImageFile(int side) {
        if (side==0){
            return new File(currentPhotoPathB );
        }else{
            return new File(currentPhotoPathA );
        }


    }

    /**
     * Same side rule as createImageFile: 0 gives B, anything else gives A.
     */
    public File createJsonFile(int side) {
        if (side==0){
            return new File(currentJsonPathB );
        }else{
            return new File(currentJsonPathA );
        }

    }

    public void  writeFile(String fileName, String content) {
        if (fileName!= null && content != null) {
            FileOutputStream outputStream = null;
            try {
                // false truncates the file, so each call replaces its whole content.
                outputStream = new FileOutputStream(fileName, false);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.append(content);
                outputStreamWriter.close();
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public String readFile(String fileName) {
        StringBuilder text = new StringBuilder();
        // A null name or a read error returns the text read so far, which may be an empty string.
        if (fileName != null) {


            BufferedReader br = null;

            try {

                String sCurrentLine;

                br = new BufferedReader(new FileReader(fileName));

                // readLine drops line endings and a newline is added after every line, so a final
                // line without one gains it and CRLF becomes LF.
                while ((sCurrentLine = br.readLine()) != null) {
                    text.append(sCurrentLine);
                    text.append('\n');
                }

            } catch (Exception e) {

            } finally {
                try {
                    if (br != null) br.close();
                } catch (Exception ex) {

                }
            }
        }
        return text.toString();
    }

    /**
     * Returns true only when the file existed and delete succeeded; a null name or an exception
     * gives false.
     */
    public boolean deleteFile(String fileName) {
        if (fileName != null) {


            File jsonFile = new File(fileName);
            try {
                if (jsonFile.exists()) {
                    return jsonFile.delete();
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

}
