// Stand-in for Google Play services' AdRequest: an ad request carrying nothing, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
