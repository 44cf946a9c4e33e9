// Stand-in for Google Play services' AdSize: only the smart banner size the code asks for.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
