package com.google.android.gms.ads;

/**
 * Stand-in for the AdRequest of Google's mobile ads library, which no registry here serves.
 * A request asks for nothing in particular.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
