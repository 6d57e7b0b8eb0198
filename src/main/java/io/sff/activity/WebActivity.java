package io.sff.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the extra "text" in a web view: an http(s) address is loaded, any other text is shown as
 * an HTML page.
 */
public class WebActivity
extends CustomActivity{

  public static final String EXTRA_TEXT = "text";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOGTAG = "WebActivity";
    WebView webView = new WebView(this);
    setContentView(webView);

    String text = getIntent().getStringExtra(EXTRA_TEXT);
    if(text == null){
      text = "";
    }
    if(text.startsWith("http://") || text.startsWith("https://")){
      webView.loadUrl(text);
    }else{
      // With no base URL, relative links in the text do not point to any site.
      webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
    }
  }
}
