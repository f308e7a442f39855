package com.pririra.cqclient.visiblevoice;

/**
 * Implementers receive onFinishService, which passes no arguments.
 */
public interface VVSSocketClientListener {
	void onFinishService();
}
