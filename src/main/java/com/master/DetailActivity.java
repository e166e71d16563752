/*
 * Opens a full-screen WebView and loads the intent's urlpath from the server PageDataRequest last
 * logged in to, sending the current session in the session header.
 */
package com.master;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.master.net.PageDataRequest;

import java.util.HashMap;
import java.util.Map;

/** Shows the page at the extra urlpath of the server logged in to. */
public class DetailActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    Map<String, String> headers = new HashMap<String, String>();
    // getSession is null until the queued login has finished, and stays null if that login failed.
    headers.put(PageDataRequest.SESSION_HEADER, PageDataRequest.getSession());
    webView.loadUrl(PageDataRequest.getUrl(getIntent().getStringExtra("urlpath")), headers);
  }
}
