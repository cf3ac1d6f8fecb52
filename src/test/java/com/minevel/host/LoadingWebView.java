package com.minevel.host;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView that loads the page it is given, as on a device: its client hears onPageFinished once
 * the page is loaded (javascript: URLs run in the page and load none). It keeps the page it shows:
 * the URL, or the text of the HTML it was handed.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
	@RealObject
	WebView view;
	String page;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		// For an ordinary URL, the URL itself stands for the page.
		if (!url.startsWith("javascript:")) loaded(url, url);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// Script, style and title elements are dropped with their content, which fromHtml would
		// otherwise keep as text. (?is) ignores case and lets . cross lines; \1 makes the closing
		// tag match the opening one.
		String text = Html.fromHtml(data.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", "")).toString();
		loaded(historyUrl == null ? "about:blank" : historyUrl, text.replace("\uFFFC", "").replaceAll("\\s+", " ").trim());
	}

	void loaded(final String url, String page) {
		this.page = page;
		// Posted rather than called, so the client hears it after the load call returns. The
		// client is read when the post runs, so one set after loading still hears it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, url);
			}
		});
	}
}
