// Stand-in for the ads library's AdRequest: ads can't be had here and are not rebuilt.
// A request holds nothing; only the members that the app calls.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
