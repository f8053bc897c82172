/*
 * The registration side of the token-renewal observer pair that AccessTokenUtilities implements.
 */
package com.syrevan.EVOCHealthClub.library.tokenObserver;

public interface Subject {
    void registerObserver(TokenObserver observer);
    void removeObserver(TokenObserver observer);
}
