/*
 * Writes log messages to logcat and, for two of its methods, also appends them to text files in a
 * MivadorLog folder under external storage. writeToSDFile and writeComm share the folder fields
 * and a set of static scratch fields for the calendar, formatter and time strings. Each keeps its
 * own file name and its own last-write time, so the gap shown in each file is measured only
 * between writes to that same file. Each file name is fixed on its first write and kept for the
 * life of the process. The short methods only pass non-null input on to logcat.
 */
package com.mivador.acsysmobile.utils;

import android.os.Environment;
import android.util.Log;

import com.mivador.acsysmobile.AActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
    private static final String TAG = "Mivador";

    /**
     * When set to 1, the next writeToSDFile call still goes to logcat but skips the file and
     * resets this to 0; any other value has no effect.
     */
    public static int dontLogIt;
    /**
     * Millisecond times of the current and previous writeToSDFile calls; -1 marks that no file
     * write has happened yet, which leaves diffStr empty.
     */
    static long currLog=-1;
    static long lastLog = -1;
    static String diffStr = "";
    static SimpleDateFormat dateFormat;
    static String mDateStr, mLogTime;
    static Date mDate;
    static Calendar mCal;
    static  String LOG_FILENAME;

    static File rootDir;
    static File appDir;
    static File logFile;

    /**
     * The same timing pair for writeComm, kept apart so that its gaps ignore writeToSDFile calls.
     */
    static long currCommLog;
    static long lastCommLog = -1;
    static long currMillis;
    static String commDiffStr = "";
    static  String COMM_LOG_FILENAME;

    public static void i(String msg) {
        if (msg != null) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (tag != null && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (tag != null && msg != null) {
            Log.v(tag, msg);
        }
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void log(String msg) {
        if (msg != null) {
            Log.d(TAG, msg);
        }
    }

    public static void writeToSDFile(String msg) {
        Log.d(TAG, msg);
        // a set flag skips this one write to file
        if (dontLogIt == 1) {
            dontLogIt = 0;
            return;
        }
        if (rootDir==null){
            rootDir=Environment.getExternalStorageDirectory();
        }
        if (appDir==null){
            appDir=new File (rootDir.getAbsolutePath() + "/MivadorLog");
            appDir.mkdirs();
        }
        currLog = System.currentTimeMillis();
        // Gap since the previous write: writes at 1000 and 1250 ms give "250". The first write
        // leaves it empty, so its header shows blank parentheses.
        if (lastLog != -1) {
            diffStr = String.valueOf((int) (currLog - lastLog));
        }
        lastLog = currLog;
        mCal = Calendar.getInstance();
        mDate = mCal.getTime();
        dateFormat = new SimpleDateFormat("HH:mm");
        mDateStr = dateFormat.format(mDate);
        mLogTime = mDateStr;
        if (LOG_FILENAME==null) {
            mCal = Calendar.getInstance();
            mDate = mCal.getTime();
            dateFormat = new SimpleDateFormat("yyyyMMdd");
            mDateStr = dateFormat.format(mDate);
            // Built only once, from the day plus the app version with its dots removed, so version
            // "1.2.3" gives a name ending "_123.txt". Later days in the same process keep writing
            // to this first file.
            LOG_FILENAME = mDateStr+"_" +  (AActivityBase.currentAppVer).replace(".","") + ".txt";
        }
        logFile = new File(appDir, LOG_FILENAME);
        FileOutputStream outputStream = null;
        try {
            // Each entry is a header line with the minute and the gap, followed by the message on
            // its own line.
            msg = mLogTime + " ( " + diffStr + " ) \n" + msg +"\n";
            // true opens the file in append mode, so entries build up across calls.
            outputStream = new FileOutputStream(logFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(msg);
            outputStreamWriter.close();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, ex.toString());
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void writeComm(String msg){
        Log.v("SD", msg);
        // write on SD card file
        if (rootDir == null) {
            rootDir = Environment.getExternalStorageDirectory();
        }
        if (appDir == null) {
            appDir = new File(rootDir.getAbsolutePath() + "/MivadorLog");
            appDir.mkdirs();
        }
        currCommLog = System.currentTimeMillis();
        // Only the millisecond part, appended without padding, so 5 ms shows as ":5" and not
        // ":005".
        currMillis = currCommLog%1000;
        if (lastCommLog != -1) {
            commDiffStr = String.valueOf((int) (currCommLog - lastCommLog));
        }
        lastCommLog = currCommLog;
        mCal = Calendar.getInstance();
        mDate = mCal.getTime();
        // hh is the 12-hour clock with no AM/PM marker, so morning and afternoon times look alike.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss");
        mDateStr = dateFormat.format(mDate);
        mLogTime = mDateStr+":"+currMillis;
        if (COMM_LOG_FILENAME==null) {
            mCal = Calendar.getInstance();
            mDate = mCal.getTime();
            dateFormat = new SimpleDateFormat("yyyyMMdd_hhmmss");
            mDateStr = dateFormat.format(mDate);
            COMM_LOG_FILENAME = mDateStr+"_COM_BLE.txt";
        }
        logFile = new File(appDir, COMM_LOG_FILENAME);
        FileOutputStream outputStream = null;
        try {
            // Each record is one line: the time, the gap in brackets, the message, then an "<E>"
            // marker and CRLF.
            msg = mLogTime + "["+commDiffStr.trim() + "]:" + msg +"<E>\r\n";
            outputStream = new FileOutputStream(logFile, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.append(msg);
            outputStreamWriter.close();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, ex.toString());
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception ex) {
            }
        }


    }

    public static String getByteValue(byte[] msg){
        StringBuffer bf = new StringBuffer("");

        if (msg!=null){
            for (int i=0; i<msg.length; i++){
                // toHexString widens the signed byte to int, so 0x0A gives "a" but 0xFF gives
                // "ffffffff". Every value is followed by a comma, the last one included, and null
                // input gives an empty string.
                bf.append(Integer.toHexString((msg[i]))+",");
            }
        }

        return bf.toString();
    }

}
