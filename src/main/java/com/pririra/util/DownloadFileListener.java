package com.pririra.util;

/**
 * 파일 다운로드를 위한 Interface
 * 
 *
 */
public interface DownloadFileListener {
	
	//처리는 구현체에서 처리한다.
	
	//url broken.
	public static final int ERROR_BAD_URL = -1;
	
	//can't connect host
	public static final int ERROR_CONNECT = -2;
	
	//can't find a file
	public static final int ERROR_FILE_NOT_FOUND = -3;
	
	//io
	public static final int ERROR_IO = -4;
	
	//non response (timeout)
	public static final int ERROR_TIMEOUT = -5;
	
	//unknown error
	public static final int ERROR_UNKNOWN = -6;
	
    /**
     * onDownloadStarted and onDownloadError are called on the background thread. onFileDownloading
     * and onDownloadFinished run on the UI thread.
     */
    public abstract void onDownloadStarted(String url);

    public abstract void onFileDownloading(String url, long totalSize, long current);
    
    public abstract void onDownloadFinished(String url, String text);
    
    public abstract void onDownloadError(String url, int error, String message);
    
    
}
