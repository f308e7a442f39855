package com.pririra.cqclient;

/**
 * CQClient 인터페이스 타입.<br>
 */
public enum CQClientInterfaceType {		
	/**
	 * CQClientACK와 동일한 기능.
	 */
	CQCLIENTACK,
	
	/**
	 * CQClient 등록.<br>
	 * CallQuest 서비스 데이터를 서비스 서버로 전송한다.<br>
	 * 등록이 된 후에 CQClientInterfaceType.SERVICE 서비스가 동작한다.<br>
	 * 최초 한번은 반드시 run함수를 호출해야 한다.<br>
	 * 이 함수를 실행하지 않으면 다른 모든 함수는 동작하지 않는다<br><br>
	 */
	REGISTRATION,
	
	/**
	 * CallQuest 서비스를 실행한다.
	 */
	SERVICE,
	
	/**
	 * Google Play Service에 접속가능한지 여부를 체크한다.
	 */
	GOOGLE_REGISTRATION,
	
	/**
	 * 기등록된 CQClient 데이터를 삭제한다.<br>
	 */
	DELETE,
	
	/**
	 * CQClient 데이터를 서비스 서버로 전송한다.
	 */
	ACK_ONLY,
	
	/**
	 * 유효성 체크를 한다.<br>
	 * 등록된 mdn번호와 cqclient id를 payload의 url로 보내 서버가 판별한 결과를 알려준다.
	 */
	VALID,
    
	SERVICEINFO,
	/**
	 * Internal Use
	 */
	NONE
}
