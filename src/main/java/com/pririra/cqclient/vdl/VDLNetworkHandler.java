package com.pririra.cqclient.vdl;

import com.pririra.cqclient.CQClientConstants;
import com.pririra.util.CGLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP 프로토콜 처리를 위한 클래스<br>
 *  1. HTTP 프로토콜 지정포트 시스템에서 전송<br>
 *  2. 실제 전송처리<br>
 */
public class VDLNetworkHandler
{
	/**
	 * Both timeouts are in milliseconds, so a request can wait about 10 s to connect and 10 s per
	 * read.
	 */
	private static final int CONN_TIME_OUT = 10000;	// 연결 타임 아웃(10초)
	private static final int RECV_TIME_OUT = 10000;	// 응답 타임 아웃(10초)
	
	// getBytes에서 사용할 캐릭터셋
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	// 응답코드
	private String resultCode = "";					
	
	// CallQuest 서버에서 반환해주는 데이터 모음
	private VDLData[] vdlDatas = null;		

	/*
	 * <pre>
	 * 기  능 : 결과 코드를 반환한다.
	 * </pre>
	 */
	public String getResultCode() 
    {
    	return this.resultCode;
    }


	/*
	 * <pre>
	 * 기  능 : CallQuest 서비스를 요청한다.
	 * @param svc_url - 전달 할 서버 URL
	 * @param data  - 전달 할 데이터
 	 * </pre>
	 */
	public boolean requestCQService(String svc_url, String data)
	{
		// 기본 프로토콜: https
		return requestCQService(svc_url, data, CQClientConstants.CQ_PROTOCOL_HTTPS);
	}
	
	/*
	 * <pre>
	 * 기  능 : CallQuest 서비스를 요청한다.
	 * @param svc_url - 전달 할 서버 URL
	 * @param data  - 전달 할 데이터
	 * @param protocol - HTTP 프로토콜 1:'http', 2:'https'	
 	 * </pre>
	 */
	public boolean requestCQService(String svc_url, String data, String protocol)
	{ 
		boolean result = false;
		
		// 서버주소와 데이터가 없을 떄 서비스를 요청하지 않는다.
		if (svc_url == null || data == null) 
		{
			return result;
		}
				
		// 지정된 URL에 접속한다.
		CGLog.i("[CQS]", "[requestCQService] url : " + svc_url );
		CGLog.setDebugMessage("\n\n[URL]\n" + svc_url );
		
		// 서비스에 데이터를 송신한다.
		CGLog.d("[CQS]", "[requestCQService] data : " + data );
		CGLog.setDebugMessage("\n\n[Send Data]\n" + data );
		
		// The body is the single form field DATA with data URL-encoded as UTF-8.
		String responseData;
		try {
			responseData = httpPostRequest(svc_url, "DATA=" + URLEncoder.encode(data, DEFAULT_CHARSET), protocol );
		} catch(UnsupportedEncodingException uee) {
			return result;
		}
		
		// Null, empty and non-200 responses all end here and return false.
		if (responseData == null || responseData.length() == 0)
		{
			CGLog.d("[CQS]", "[requestCQService] responseData is empty." );
		}
		else
		{
			// responseData가 Unicode 값이므로 utf-8 형태의 byte[]로 변환한다.
			byte []tmpBytes; 
			
			try {
				tmpBytes = responseData.getBytes(DEFAULT_CHARSET);
			} catch(UnsupportedEncodingException uee) {
				CGLog.setDebugMessage("\n\n[Receive Data] null" );
				return result;
			}
			
			// Decoding the UTF-8 bytes with new String(byte[]) uses the platform default charset,
			// so the text round-trips unchanged only where that default is UTF-8.
			CGLog.setDebugMessage("\n\n[Receive Data]\n" + new String(tmpBytes));
			CGLog.d("[CQS]", "[Receive Data]\n" + new String(tmpBytes));
				
			// 서비스 제공자 데이터 Parsing
			VDLDataParser vdlDataParser = new VDLDataParser( new String(tmpBytes) );
			 
			vdlDatas = vdlDataParser.getVDLServiceData();
			resultCode = vdlDataParser.getResultCode();

			CGLog.setDebugMessage("\n\n[Result Code]\n" + resultCode);
			
			// True only means a non-empty response was parsed, whatever resultCode holds.
			result = true; 
		}
		
    	return result;
	}
	
	/*
	 * <pre>
	 * 기  능 : CallQuest 서버로 부터 반환된 데이터를 반환한다.
	 * </pre>
	 */
	public VDLData[] getVDLServiceDatas()
	{
		return this.vdlDatas;
	}
	
	/*
	 * <pre>
	 * 기  능 : 데이터를 전송하고 응답받은 데이터를 반환한다.
	 * @param con_url - 연결 url
	 * @param msg - 포스트방식으로 전송할 메시지
 	 * </pre>
	 */
	private String httpPostRequest(String con_url, String msg, String protocol)
	{
		HttpURLConnection urlConn = null;
		
		// 입력에 대한 예외 처리
		if( con_url == null || con_url.length() == 0 )
			return null;
		
		if( msg == null || msg.length() == 0 )
			return null;
		
		String strUrl = null;
		String curProtocol = protocol;
		
		// An explicit scheme in the URL overrides the protocol argument, and the check is
		// case-sensitive.
		if( con_url.startsWith("http://") )
		{
			strUrl = new String( con_url.trim() );
			curProtocol = CQClientConstants.CQ_PROTOCOL_HTTP;	// default HTTP
		}
		else if( con_url.startsWith("https://") )
		{
			strUrl = new String( con_url.trim() );
			curProtocol = CQClientConstants.CQ_PROTOCOL_HTTPS;
		}
		else
		{
			// HTTP 프로토콜이 없는 경우 파라미터 프로토콜을 추가
			if( curProtocol.equals(CQClientConstants.CQ_PROTOCOL_HTTPS) )
				strUrl = new String( "https://" + con_url.trim() );
			else	// default 
				strUrl = new String( "http://" + con_url.trim() );
		}
		
		// Connect url 지정 
		CGLog.i("[CQS]", "[connect url]" + strUrl);
		
		// url 지정
		try 
		{
			URL url = new URL(strUrl);
			
			// 프로토콜에 따라 차이가 있음
			if( curProtocol.equals(CQClientConstants.CQ_PROTOCOL_HTTPS) )
			{
				// https 커넥션 
				HttpsURLConnection httpsUrlConn = (HttpsURLConnection)url.openConnection();
				urlConn = httpsUrlConn;
			}
			else
			{
				urlConn = (HttpURLConnection)url.openConnection();
			}
			
		} catch (MalformedURLException e) {
			CGLog.i("[CQS]", "MalformedURLException");
			return null;
		} catch (IOException e) {
			CGLog.i("[CQS]", "IOException 1");
			return null;
		} 
		
		// 컨넥션 환경 지정
		if (urlConn == null)
		{
			CGLog.i("[CQS]", "urlConn == null");
			return null;
		}
		
		// 캐쉬 사용을 하지 않음 
		urlConn.setDefaultUseCaches(false);
		// 서버로부터 데이터를 읽기 위한 입력 스트림을 열지를 결정 - default : ture 
		urlConn.setDoInput(true);
		// 데이터를 송신하기 위한 출력 스트림 설정 유무 - default : false
		urlConn.setDoOutput(true);
		// HTTP 타입 설정 
		try {
			urlConn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			CGLog.i("[CQS]", "ProtocolException");
			return null;
		}
		
		// 접속 시간이 10초이상 응답이 없으면 타임 아웃 
		urlConn.setConnectTimeout(CONN_TIME_OUT);
		urlConn.setReadTimeout(RECV_TIME_OUT);
		
		BufferedWriter bw = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String tmpStr = null;
		int responseCode = 200;
		
		StringBuilder strBuilder = new StringBuilder();
		
		try 
		{
			// The request is written with the platform default charset, while the response is read
			// as UTF-8.
			bw = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream()));
			bw.write(msg);
			bw.flush();
			// Closing the writer finishes the body before the response code is requested.
			bw.close();
			
			responseCode = urlConn.getResponseCode();
			
			if( responseCode != HttpURLConnection.HTTP_OK )
			{
				CGLog.i("[CQS]", "urlConn.getResponseCode() = " + urlConn.getResponseCode());
				
				// The builder is still empty here, so a non-200 status returns "", which the
				// caller handles like a failure.
				return strBuilder.toString().trim();
			}	
			
			isr = new InputStreamReader(urlConn.getInputStream(), DEFAULT_CHARSET);
			br = new BufferedReader(isr);
			
			// readLine drops line breaks, so the lines are joined with no separator, for example
			// "a\nb" becomes "ab".
			while ( (tmpStr = br.readLine()) != null )
			{
				strBuilder.append(tmpStr);
			}
		}
		catch (SocketTimeoutException ste)
		{
			CGLog.i("[CQS]", "SocketTimeoutException");
			return null;
		}
		catch(IOException ioe)
		{
			CGLog.i("[CQS]", "IOException 2");
		    ioe.printStackTrace();
		    return null;
		}
		finally 
		{
			try {
			    if(br != null) br.close();
			    if(isr != null) isr.close();
			}
			catch(IOException e)
			{
				CGLog.d("[CQS]", "[httpPostRequest] finally IOException");
			}
		}

		return strBuilder.toString();
	}
}
