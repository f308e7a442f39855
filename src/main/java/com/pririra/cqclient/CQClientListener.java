package com.pririra.cqclient;

/**
 * CQClient 콜백 인터페이스.<br><br>
 * 작업이 끝났을때 onRunFinish함수가 콜 된다.<br>
 * 원하는 cqclient 서비스 호출이 성공하였는지는 반드시 이 함수안에서 판별해야 한다.
 */
public interface CQClientListener {	
	
	/**
	 * errorInfo holds a log-style message; branch on errorCode instead.
	 */
	void onRunFinish(CQClientError errorCode, String errorInfo);
}
