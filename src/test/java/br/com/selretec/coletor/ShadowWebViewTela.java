package br.com.selretec.coletor;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the page URL as a real WebView does (javascript: URLs don't replace it) and records the
 * scripts that Java sends to the page.
 */
@Implements(WebView.class)
public class ShadowWebViewTela extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) scripts.add(url);
        else super.loadUrl(url);
    }
}
