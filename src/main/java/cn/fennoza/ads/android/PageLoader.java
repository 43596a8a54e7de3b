package cn.fennoza.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Background task that downloads a page and posts rendering to the handler only if no newer load
 * has started meanwhile.
 */
final class PageLoader implements Runnable
{
	WeakReference activityRef;	// Activity reference.
	PageData pageData;	// Class that holds extracted page's main data (Base URL and HTML). 
  private WeakReference handlerRef;	// Handler that the render task is posted to.
  private WeakReference adViewRef;	// Reference to the SmartAdView whose load count is checked.
  private WeakReference dialogRef;	// Reference to the ExpandDialog whose load count is checked when no SmartAdView is set.
  private int requestId;	// Load count at creation. Rendering only happens if it still matches the current load count.
  private String url;	// URL of the page that will be loaded from internet.
  WeakReference webViewRef;	// Reference to WebView that will display loaded page.
  
  /**
   * Fetches the web page below given URL until it completes. Extracts page's base URL
   * and HTML content and returns true or returns false if any error occurred.
   * @param address URL of the page.
   * @param pageData Results of fetching containing HTML and base URL.
   * @return True if page was fetched successfully, false otherwise.
   */
  private static boolean fetchPage(String address, PageData pageData)
  {
    URL url = null;
    
    // Parse URL string.
    try
    {
      url = new URL(address);
    }
    catch (MalformedURLException e) {}
    // A malformed URL leaves url null and the method returns false.
    if (url != null)
    {
    	// Open connection to that URL.
        HttpURLConnection connection = null;
        int responseCode;
        byte[] buffer;
        int bytesRead;
        try
        {
          connection = (HttpURLConnection)url.openConnection();
          connection.setInstanceFollowRedirects(true);
          connection.setDefaultUseCaches(true);          
          // Set timeout for receiving response.
          connection.setConnectTimeout(30000);

          // Invoke request. 
          responseCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
          // An IOException is mapped to -1 so it fails the same check as a non-200 status.
          responseCode = -1;
        }

        if (responseCode != HttpURLConnection.HTTP_OK)
        {
          if (connection != null) {
              connection.disconnect();
          }
          return false;
        }

      BufferedInputStream input = null;
      try
      {
        input = new BufferedInputStream(connection.getInputStream());
      }
      catch (IOException e) {}
      
      if (input == null) {
          connection.disconnect();
          return false;          
      }
      
      // Read page HTML content.
      buffer = new byte[8192];
      
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try
      {
        while ((bytesRead = input.read(buffer)) != -1)
          body.write(buffer, 0, bytesRead);
      }
      catch (IOException e)
      {
        // A read error fails the fetch; no truncated page is rendered.
        connection.disconnect();
        return false;
      }
      
      // The whole body is decoded at once, in the charset the Content-Type names; UTF-8, Android's
      // default, when it names none or one that this runtime lacks.
      Charset charset = Charset.forName("UTF-8");
      String type = connection.getContentType();
      int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
      try
      {
        if (at != -1)
          charset = Charset.forName(type.substring(at + 8).split(";")[0].trim());
      }
      catch (IllegalArgumentException e) {}
      String html = new String(body.toByteArray(), charset);
      
      // Extract base URL.
      String path = connection.getURL().getPath();
      int port = connection.getURL().getPort();      
      // The base URL keeps the path up to and including the last slash, e.g. "/a/b/page.html"
      // becomes "/a/b/", so relative links resolve against the directory.
      int slashLocation = path.lastIndexOf("/");
      
      if (slashLocation != -1)
      {
    	  path = path.substring(0, slashLocation + 1);
      }
      
      // getPort is -1 when the URL has no explicit port; only an explicit port is written into the
      // base URL.
      if (port != -1)
      {
    	  // Uses connection.getURL so the base reflects the final URL after redirects.
    	  pageData.setBaseUrl(connection.getURL().getProtocol() + "://" + connection.getURL().getHost() + ":" + port + path);
      }
      else
      {
    	  pageData.setBaseUrl(connection.getURL().getProtocol() + "://" + connection.getURL().getHost() + path);
      }
      pageData.setHtml(html);
      
      try
      {
        input.close();
      }
      catch (IOException e) {}
      
      connection.disconnect();
      
      return true;
    }
    
    return false;
  }
  
  PageLoader(String url, int requestId, WebView webView, Handler handler, SmartAdView adView, ExpandDialog dialog)
  {
	  this.url = url;
	  this.requestId = requestId;
	  if (webView != null)
	  {
		  webViewRef = new WeakReference(webView);
		  // Assumes the WebView's context is an Activity; otherwise this cast throws.
		  activityRef = new WeakReference((Activity) webView.getContext());
	  }
	  if (handler != null)
	  {
		  handlerRef = new WeakReference(handler);
	  }    
	  if (adView != null)
	  {
		  adViewRef = new WeakReference(adView);
	  }
	  if (dialog != null)
	  {
		  dialogRef = new WeakReference(dialog);
	  }
  }
  
  public final void run()
  {
	pageData = new PageData(this);
    boolean pageFetched = fetchPage(url, pageData);

    // Page fetching failed. 
    if (!pageFetched)
    {
      return;
    }

    // If both owners are gone, the count stays 0 and only a request with id 0 still renders.
    int currentCount = 0;
    // SmartAdView takes priority; ExpandDialog is consulted only when no SmartAdView was given.
    if (adViewRef != null)
    {
    	SmartAdView adView = (SmartAdView)adViewRef.get();
    	if (adView != null)
    	{
    		currentCount = adView.loadCount;
    	}
    }
    else if (dialogRef != null)
    {
    	ExpandDialog dialog = (ExpandDialog) dialogRef.get();
    	if (dialog != null)
    	{
    		currentCount = dialog.loadCount;
    	}
    }

    // If fetching completed after rendering has been started, abort and release memory.
    if (requestId != currentCount)
    {
      return;
    }

    // Extract handler and start rendering. 
    // handlerRef is only set when a handler was passed; without one nothing is rendered.
    Handler handler = handlerRef == null ? null : (Handler)handlerRef.get();
    if (handler != null) {
      handler.post(new PageRenderTask(this));
    }
  }
}
