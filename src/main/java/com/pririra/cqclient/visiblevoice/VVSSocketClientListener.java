package com.pririra.cqclient.visiblevoice;

/**
 * Implementers receive onFinshService, which passes no arguments.
 */
public interface VVSSocketClientListener {
	void onFinshService();
}
