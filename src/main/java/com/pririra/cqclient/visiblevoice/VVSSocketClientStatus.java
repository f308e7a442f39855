/*
 * Connection states for the VVS socket client, including error and recovery.
 */
package com.pririra.cqclient.visiblevoice;

public enum VVSSocketClientStatus {
	READY,
	CONNECTED,
	RECONNECT,
	PREDISCONNECT,
	DISCONNECTED,
	SUSPEND,
	NETWORKERROR,
	RECOVERNETWORK,
	CONNECTIONERROR
}
