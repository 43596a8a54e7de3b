/*
 * Holds the base URL and HTML of a fetched page; both stay null until their setters are called.
 */
package cn.fennoza.ads.android;

final class PageData
{
	private String baseUrl = null;
  private String html = null;

  PageData(PageLoader loader) {}

  final String getBaseUrl() {
	  return baseUrl;
  }
  
  final void setBaseUrl(String baseUrl) {
	  this.baseUrl = baseUrl;
  }
  
  final String getHtml() {
	  return html;
  }
  
  final void setHtml(String html) {
	  this.html = html;
  }
}
