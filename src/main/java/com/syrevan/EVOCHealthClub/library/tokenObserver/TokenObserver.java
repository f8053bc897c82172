/*
 * The callback for a renewal's outcome: AccessTokenUtilities passes 1 on success and 0 on failure.
 */
package com.syrevan.EVOCHealthClub.library.tokenObserver;

public interface TokenObserver {
    void onTokenChange(Integer result);
}
