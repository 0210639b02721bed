// Stand-in for the AdMob SDK's AdRequest: an empty request for the AdView stand-in.
package com.google.ads;

public class AdRequest {
}
