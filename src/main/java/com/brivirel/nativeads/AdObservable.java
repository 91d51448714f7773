/*
 * Lets a caller attach or detach the single observer told about loaded native ads.
 */
package com.brivirel.nativeads;

public interface AdObservable {

    public void removeObserver();

    public void registerObserver(AdObserver observer);
}
