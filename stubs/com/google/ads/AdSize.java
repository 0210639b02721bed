// Stand-in for the AdMob SDK's AdSize: only the size Game asks for.
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
