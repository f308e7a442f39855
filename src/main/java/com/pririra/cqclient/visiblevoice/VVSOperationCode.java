/*
 * Operation names for VVS packets; VVSDataBuilder writes them as oper_code.
 */
package com.pririra.cqclient.visiblevoice;

public enum VVSOperationCode {
	CONNECT,
	SEND,
	DISCONNECT,
	KEEPALIVE,
	RECONNECT,
	CALLEND,
	NONE
}
