package com.pririra.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 파일 다운로드. 
 * 비동기 방식으로 동작함.     
 *
 */
public class DownloadFileAsync extends AsyncTask<String, Long, Boolean> {

	private static String LOG_TAG = "[CGUtil]";
	
	/**
	 * Created in onPreExecute, so it is null until the task is executed.
	 */
	StringBuffer sb;//다운로드한 파일을 문자열로 읽음.
	private DownloadFileListener dfListener = null;
	private String url = null;
	
	
	/**
	 * 생성자
	 * @param listener	파일 다운 status를 제공하기 위한 interface.
	 * 						null이여도 상관없음.
	 */
	public DownloadFileAsync (DownloadFileListener listener) {
		
		dfListener = listener;
		
	}
	
	public DownloadFileAsync () {
		this(null);
	}
	
	/**
	 * listener 설정.
	 * 
	 * @param listener
	 */
	public void setPririraDownloadFileListener(DownloadFileListener listener) {
		dfListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		sb = new StringBuffer();//다운로드한 파일을 문자열로 읽음.
		
	}
	
	/**
	 * 생성자에서 설정한  listener의 status에 따라 처리한다.
	 * 
	 * 1. startDownload
	 * 2. downloading
	 * 3. downloadComplete
	 * 4. downloadError
	 * 
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		
		String downloadUrl = params[0];//접속하고자하는 URL
		
		// Null or empty URL is reported as ERROR_BAD_URL. onPostExecute still follows, with an
		// empty text and a null url field.
		if(downloadUrl == null || downloadUrl.length() == 0) {
			
			//downloadUrl is null.
			if(dfListener != null) dfListener.onDownloadError(downloadUrl, DownloadFileListener.ERROR_BAD_URL, "");
			
			return false;
		
		}
		
		url = downloadUrl;
		debugMessage("downloadUrl : " + downloadUrl);
		
		int count;
		boolean result = true;
		
		if(dfListener != null) dfListener.onDownloadStarted(downloadUrl);
		
		// Index 0 holds the total size and index 1 the bytes read so far. The same array is reused
		// for every publish.
		Long[] progress_params = new Long[2];//얼마만큼 받았는지 확인하기 위하여 progress 설정값. 
		InputStream in = null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		try {
			
			//host connection settings.
			URL dwURL = new URL(downloadUrl);
			URLConnection ucon = dwURL.openConnection();
			
			//timeout 3 sec
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(3000);
			ucon.connect();
			// getContentLength gives -1 when the size is unknown, which then becomes the reported
			// total.
			int lengthOfFile = ucon.getContentLength();
			debugMessage("lengthOfFile : " + lengthOfFile);
			
			in = new BufferedInputStream(ucon.getInputStream());
			byte data[] = new byte[1024];
			
			long total = 0;
			progress_params[0] = Long.valueOf(lengthOfFile);//total file size. 
			
			//파일을 문자열로 읽으면서 이벤트 처리 
			while ((count = in.read(data)) != -1)  {
				
				total += count;
				progress_params[1] = total;
				
				// The bytes are decoded once at the end, so a character split across reads stays whole.
				bytes.write(data, 0, count);
				
				publishProgress(progress_params);
			
			}//end while
			
			debugMessage("resultData : " + bytes.toString());
		
		} catch (SocketTimeoutException e) {
			
			debugMessage("SocketTimeoutException : " + e.getMessage());
			result = false;
			
			//error template.
			if(dfListener != null) dfListener.onDownloadError(url, DownloadFileListener.ERROR_TIMEOUT, e.getMessage());

		} catch (IOException e) {
			debugMessage("IOException : " + e.getMessage());
			result = false;
			
			//error template.
			if(dfListener != null) dfListener.onDownloadError(url, DownloadFileListener.ERROR_IO, e.getMessage());

		} catch (Exception e) {
			
			debugMessage("Exception : " + e.getMessage());
			result = false;
			
			//error template.
			if(dfListener != null) dfListener.onDownloadError(url, DownloadFileListener.ERROR_UNKNOWN, e.getMessage());
		}

		// Whatever was read, after an error too, is decoded with the platform default charset.
		sb.append(bytes.toString());

		// The stream is closed on every path, and close errors are ignored.
		if(in != null) {
			
			try {
				in.close();
			} catch (Exception e) {}
			
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		
		Long total = values[0];
		Long reading = values[1];
		
		if(total == null || reading == null) return;
		
		if(dfListener != null) dfListener.onFileDownloading(url, total, reading);
		
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		// Called whatever the result, even after an error, with whatever text was read.
		if(dfListener != null) dfListener.onDownloadFinished(url, sb.toString());
		
	}

	
	private void debugMessage(String msg) {
		CGLog.d(LOG_TAG, "[" + this.getClass().getName() + "]" + msg);
	}
	
}
