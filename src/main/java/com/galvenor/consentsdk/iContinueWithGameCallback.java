/*
 * Passed to ConsentSDK.initialize; the tests count its calls to see whether the game was released.
 */
package com.galvenor.consentsdk;

/**
 * Handed in by the game; called once consent no longer blocks it.
 */
public interface iContinueWithGameCallback {
    void continueWithGameCallback();
}
