// Stand-in for Facebook Audience Network (com.facebook.ads): only the members the app calls.
package com.facebook.ads;

public interface Ad {
}
