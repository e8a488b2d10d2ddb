/*
 * Stand-in for Google Mobile Ads (not served here), with only the members the app calls. An ad
 * service is not rebuilt: this is a plain stand-in that loads and shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
