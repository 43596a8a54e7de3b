package cn.fennoza.ads.android;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Runs on the handler's thread and loads the fetched page into the WebView.
 */
final class PageRenderTask
  implements Runnable
{
  private PageLoader loader;
  
  PageRenderTask(PageLoader loader) {
	  this.loader = loader;
  }
  
  public final void run() {
	// Fetch web view reference. 
    WebView webView = (WebView)loader.webViewRef.get();
    
    if (webView != null) {
        
      // Fetch base URL and HTML.
      String baseURL = loader.pageData.getBaseUrl();
      String html = loader.pageData.getHtml();

      if ((baseURL == null) || (html == null)) {
        return;
      }
      
      // Display content only if activity that WebView belongs to is still available.
      if (loader.activityRef != null)
      {
    	 Activity activity = (Activity) loader.activityRef.get();
         if (activity == null) {
        	 return;
         }
         if (activity.isFinishing()) {
        	 return;
         }
      }
      
      // Display web page.
      webView.loadDataWithBaseURL(baseURL, "<script>" + AdUtils.getSrmaiScript() + "</script><script>" + AdUtils.getBridgeScript() + "</script>" + html, "text/html", "UTF-8", null);
    }
  }
}
