// Stand-in for the call page's side of the WebView: Robolectric renders no page, so this shadow
// keeps every URL the app loads into this WebView, the call page and each JavaScript call, in
// loaded, which runs print and tests read. The page's own requests are played by calling the app's WebViewClient.
package com.velvono.stubs;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	public final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		loaded.add(url);
	}

	// As on a device, the page stays where it is while JavaScript runs in it
	@Implementation
	@Override
	protected String getUrl() {
		for (int i = loaded.size() - 1; i >= 0; i--)
			if (!loaded.get(i).startsWith("javascript:"))
				return loaded.get(i);
		return null;
	}
}
