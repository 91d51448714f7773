// Stand-in for the MoPub SDK (com.mopub.mobileads): only the members the app calls.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_INVALID_STATE, UNSPECIFIED
}
