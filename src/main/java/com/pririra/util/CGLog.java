package com.pririra.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Locale;

/**
* <pre>
* CGLog
*
*  Logger
* </pre>
*/
public final class CGLog {

	/**
	 * Prefix placed at the start of the debug buffer.
	 */
	private static final String DEBUG_CQCLIENT_VERSION = "[LIB VER : trunk_1.0.0+global]";

	/**
	 * enable값이 true  이면 Log를 Logcat에 표시한다.
	 */
	private static boolean enable = true;
	
	private static boolean writeFile = false;
	private static StringBuffer sb = null;
	
	/**
	 * Appends to one shared static buffer. The first call after a clear starts the buffer with the
	 * version prefix.
	 */
	public static synchronized void setDebugMessage(String data) {
		
		if (sb == null) 
		{
			sb = new StringBuffer(DEBUG_CQCLIENT_VERSION);
		}
		
		sb.append(data);
	}
	
	public static synchronized String getDebugMessage(){
		
		// Returns null, not an empty string, when nothing has been recorded since the last clear.
		if (sb == null) return null;
		return sb.toString();
	}
	
	public static synchronized void clearDebugMessage(){
		sb = null;
	}

	/**
	 * debug 로그를 출력한다. appendLog로 debug 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		// Uses the global enable flag as the condition.
		d(enable, tag, msg);
		
	}
	
	/**
	 * flag값이 true이면 debug 로그를 출력한다. appendLog로 debug 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param flag
	 * @param tag
	 * @param msg
	 */
	public static void d(boolean flag, String tag, String msg) {
		
		if (flag) {
			
			Log.d(tag, msg);
			
			// A line reaches the file only when both the flag and writeFile are true.
			if (writeFile) {
				appendLog(tag, msg);
			}
		}
	}
	

	
	/**
	 * info 로그를 출력한다. appendLog로 info 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg) {
		i(enable, tag, msg);
		
	}
	
	/**
	 * flag값이 true이면 info 로그를 출력한다. appendLog로 info 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param flag
	 * @param tag
	 * @param msg
	 */
	public static void i(boolean flag, String tag, String msg) {
		
		if (flag) {
			Log.i(tag, msg);
			
			if (writeFile) {
				appendLog(tag, msg);
			}
			
		}
	}
	
	/**
	 * error 로그를 출력한다. appendLog로 error 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		e(enable, tag, msg);
		
	}
	
	/**
	 * flag값이 true이면 error 로그를 출력한다. appendLog로 error 출력한다.
	 * writeFile true일경우에만 동작함. 
	 * @param flag
	 * @param tag
	 * @param msg
	 */
	public static void e(boolean flag, String tag, String msg) {
		
		if (flag) {
			Log.e(tag, msg);
			
			if (writeFile) {
				appendLog(tag, msg);
			}
			
		}
	}
	
	/**
	 * enable값이 true이면  catch된 exception 로그를 표시한다.
	 * writeFile true일경우에만 동작함. 
	 * @param e
	 */
	public static void printStackTrace(Exception e) {
		
		// Null exceptions are ignored. The file copy uses an empty tag.
		if (enable && e != null) {
			
			e.printStackTrace();
			
			if (writeFile) {
				StringWriter writer = new StringWriter();
		        e.printStackTrace(new PrintWriter(writer));
		        appendLog("", writer.toString());
			}
			
		}
	}
	
	/**
	 * 파일 로그로 남긴다.
	 * @param tag
	 * @param text
	 */
	public static void appendLog(String tag, String text)
	{
	    // Writes to Pririra/cqclient_log.txt under external storage. It ignores enable and
	    // writeFile when called directly.
	    String path=Environment.getExternalStorageDirectory().getAbsolutePath();
	    File logFile = new File(path, "/Pririra/cqclient_log.txt");
	    if( !logFile.exists() )
	    {
	        try
	        {
	        	File folder = new File(path+"/Pririra");
	        	// Folder and file are created on the first write. Failures are only printed and
	        	// never rethrown.
	        	folder.mkdirs();
	            logFile.createNewFile();
	        } 
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    try
	    {
	    	// 월-일 시:분:초:ms 포맷으로 기록
	    	Calendar calendar = Calendar.getInstance();
	    	// Calendar.MONTH is zero-based, hence +1. Example output: "03-07 14:05:09:042".
	    	int month = calendar.get(Calendar.MONTH)+1;
	    	int day = calendar.get(Calendar.DATE);
	    	int hour = calendar.get(Calendar.HOUR_OF_DAY);	// 24시간 형식
	    	int min = calendar.get(Calendar.MINUTE);
	    	int sec = calendar.get(Calendar.SECOND);
	    	int ms = calendar.get(Calendar.MILLISECOND);
	    	String timeStr = String.format(Locale.US, "%02d-%02d %02d:%02d:%02d:%03d", month, day, hour, min, sec, ms);
	        //BufferedWriter for performance, true to set append to file flag
	        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	        try {
	        	buf.append(timeStr + "\t" + tag + "\t" + text);
	        	buf.newLine();
	        } finally {
	        	buf.close();
	        }
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	}
	
	public static void deleteLog()
	{
		String path=Environment.getExternalStorageDirectory().getAbsolutePath();
		File logFile = new File(path, "/Pririra/cqclient_log.txt");
		if(logFile.exists())
		{
			// A missing file is ignored.
			logFile.delete();
		}
	}
	
	/**
	 * 로그파일 생성해야되는 경우 true
	 * @param newval
	 */
	public static void setWriteFile(boolean newval){
		writeFile = newval;
	}
}
