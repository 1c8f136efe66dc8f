/*
 * Implementers receive one of these calls as the result of a connection check.
 */
package com.galvenor.consentsdk;

/**
 * Answer of NetworkUtils.checkConnectionTo, on the main thread.
 */
public interface iNetworkEventListener {
    void onNetworkConnectionDetected();

    void onNetworkDisconnected();
}
