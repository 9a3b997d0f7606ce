/* Stand-in for AdMob's ad type (an ad service, not rebuilt here). */
package com.google.ads;

public interface Ad {
	boolean isReady();
}
