package com.orange.otvp;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import com.orange.owtves.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Fetches HTTP content through WifiNetworkHandler and keeps a weak reference to the last response.
 * Callers can then read its status, reason phrase, content type and headers after the call
 * returns. Each new request replaces the response held before it.
 */
public class WebFetcher {

  private static final String TAG = WebFetcher.class.getSimpleName();
  private HttpRequestBase currentRequest;
  /**
   * Guards currentRequest, which holds a GET request only while execute2 runs.
   */
  private Object requestLock = new Object(); // synchronisation lock
  private String lastUrl;
  /**
   * Weak, so the response can be collected once callers drop it. The getters below then fall back
   * to 0, an empty string or an empty array.
   */
  private WeakReference responseRef;
    
  // constructor
  public WebFetcher() {
  }
  
    // releases the previous response if the URL is the same one, then runs a GET
    public final HttpResponse getResponse(String url, int timeout, Context context, String lastModified) throws IOException
    {
      // Frees the previous response's content only when url equals lastUrl. A null url throws
      // NullPointerException here, before any request is made.
      if (url.equals(lastUrl))
        releaseResponse();
      // Redirects are followed and the stale connection check stays on. A null lastModified sends
      // no conditional header.
      return executeGet(url, timeout, context, true, false, lastModified);
    }

    // public calls
    // gets an HTTP stream
    public final InputStream getStream(String url, int timeout, Context context, boolean redirecting) throws IOException
    {
      if (url.equals(lastUrl))
        releaseResponse();
      return getContentStream(executeGet(url, timeout, context, redirecting, false, null));
    }

    // gets an HTTP stream with a 5 second timeout and no stale connection check
    public final InputStream getStreamWithShortTimeout(String url, Context context) throws IOException
    {
      if (url.equals(lastUrl))
        releaseResponse();
      // The 5000 ms value is used for both the connect timeout and the socket read timeout.
      return getContentStream(executeGet(url, 5000, context, true, true, null));
    }

    // execute GET
    private HttpResponse executeGet(String url, int timeout, Context context, boolean redirecting, boolean ignoreStaleCheck, String lastModified) {
     // Every Throwable, checked or not, reaches the caller unchanged through rethrow, although the
     // method declares no exceptions.
     try
     {
      // reinitialise
      responseRef = null;

      // trim trailing and heading whitespaces
      url = url.trim();

      // A string can pass URLUtil and still be rejected by URI.create, so both failures are turned
      // into MalformedURLException.
      if (!URLUtil.isValidUrl(url))
        throw new MalformedURLException();

      URI uri = null;

      try
      {
        uri = URI.create(url);
      }
      catch(IllegalArgumentException e)
      {
        throw new MalformedURLException();
      }

      // apply timeout and other params
      HttpRequestBase httpRequest = new HttpGet(uri);
      // Headers are then applied in this order: fixed, debug, Livebox, tablet, If-Modified-Since.
      // setHeader replaces a header of the same name, so later groups win.
      httpRequest.setParams(buildParams(context, null, timeout, redirecting, ignoreStaleCheck));
      
      // add headers
      httpRequest = (HttpGet)addHeaders(context, httpRequest);
      
      // add debug headers (which override the standard ones)
      if(context.getString(R.string.use_debug_headers).contentEquals("true"))
        httpRequest = (HttpGet)addDebugHeaders(context, httpRequest);

      // On the Livebox Wi-Fi - add the necessary request headers
      if(OTVPApplication.getInstance().isOnLiveboxWifi())
        httpRequest = (HttpGet) addLiveboxHeaders(context, httpRequest);
            
      // look for tablet and add tablet specific headers
      if (DeviceUtils.isTablet(context)==true)
      {
        // Only tablets send X_AMP_TABLET_WITH_SIM, as 1 or 0; phones send no such header.
        if(DeviceUtils.isSpecificModel() == true)
          httpRequest.setHeader("X_AMP_TABLET_WITH_SIM","1");
        else
          httpRequest.setHeader("X_AMP_TABLET_WITH_SIM","0");
      }
      
      // set 'if-Modified-Since' header if that's relevant
      if (lastModified != null)
      {
        // The value is sent exactly as given. A 304 reply is handed back to the caller instead of
        // being treated as an error.
        httpRequest.setHeader("If-Modified-Since", lastModified);
      }
      // actually execute the request
      synchronized(requestLock)
      {
        currentRequest = httpRequest;
      }

      HttpResponse httpResponse = null;
      try
      {
        httpResponse = WifiNetworkHandler.getInstance().execute2(httpRequest);
      } finally
      {
          // Cleared in finally, so currentRequest is null again whether execute2 returns or
          // throws.
          synchronized(requestLock)
          {
            currentRequest = null;
          }
      }
      
      // keep the response
      if (httpResponse != null)
        responseRef = new WeakReference(httpResponse);
      
      // bail out if a 304 code was returned
      if (httpResponse != null && httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == 304)
        return httpResponse;

      // validate response
      if (httpResponse == null || httpResponse.getStatusLine() == null)
      {
        throw new NoHttpResponseException(url);
      }
      else
      if (httpResponse.getStatusLine().getStatusCode() != 200)
      {
        // Any status other than 200 or 304 throws with the reason phrase as message. responseRef
        // is already set at that point, so getStatusCode2 and getReasonPhrase2 still describe the
        // failed response.
        throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
      } else
      if (httpResponse.getEntity() == null)
      {
        throw new NoHttpResponseException(url);
      } else
      {
        // return the response
        return httpResponse;
      }
     }
     catch(Throwable thrown)
     {
       // rethrow throws the original exception itself. The throw keyword here only meets the rule
       // that every path must return or throw.
       throw rethrow(thrown);
     }
    }



    // POST methods
    // posts a stream
    // and returns another
    public final InputStream postStream(String url, int timeout, Context context, ContentProducer baseContent, String contentType) throws IOException {
      // Returns the raw entity stream: unlike getStream, there is no gzip decoding and no
      // buffering.
      return executePost(url, timeout, context, baseContent, contentType);
    }

    // posts a string
    // and returns a stream
    public final InputStream postString(String url, Context context, String baseContent, String contentType) throws IOException {
      // Both timeouts come from the connection_timeout resource.
      return executePostString(url, context, baseContent, contentType);
    }

    // execute post
    private InputStream executePost(String url, int timeout, Context context, ContentProducer baseContent, String contentType) {
     try
     {
      // reinitialise
      responseRef = null;

      // trim trailing and heading whitespaces
      url = url.trim();

      if (!URLUtil.isValidUrl(url))
        throw new MalformedURLException();

      URI uri = null;

      try
      {
        uri = URI.create(url);
      }
      catch(IllegalArgumentException e)
      {
        throw new MalformedURLException();
      }
      
        // EntityTemplate calls the producer to write the body when the request is sent, not here.
        EntityTemplate entity = new EntityTemplate(baseContent);
        entity.setContentType(contentType);
 
        // POST requests get only the debug headers plus the three below. They do not get the
        // fixed, Livebox or tablet headers.
        HttpPost httpPost = new HttpPost(uri);
        
        // add debug headers (which override the standard ones)
        if(context.getString(R.string.use_debug_headers).contentEquals("true"))
          httpPost = (HttpPost)addDebugHeaders(context, httpPost);
         
        // Set after the debug headers, so these values replace any debug header of the same name.
        httpPost.setHeader("Accept-Encoding", "qzip;q=0, identity;q=1.0, *;q=0");
        httpPost.setHeader("Accept-Language", "en-us");
        httpPost.setHeader("Accept", "text/xml, text/plain");
        httpPost.setEntity(entity);
          
        // apply timeout and other params
        httpPost.setParams(buildParams(context, null, timeout, true, false));
        // actually execute the request
        HttpResponse httpResponse = null;
        try
        {
          httpResponse = WifiNetworkHandler.getInstance().execute2(httpPost);
        }
         catch(Throwable e)
        {
            throw e;
        }

        // keep the response
        if (httpResponse != null)
          responseRef = new WeakReference(httpResponse);
        // validate response
        if (httpResponse == null || httpResponse.getStatusLine() == null)
        {
          throw new NoHttpResponseException(url);
        }
        else
        if (httpResponse.getStatusLine().getStatusCode() != 200)
        {
          throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
        } else
        if (httpResponse.getEntity() == null)
        {
          throw new NoHttpResponseException(url);
        } else
        {
          // return the response
          return httpResponse.getEntity().getContent();
        }
     }
     catch(Throwable thrown)
     {
       throw rethrow(thrown);
     }
    }

    // execute post
    private InputStream executePostString(String url, Context context, String baseContent, String contentType) {
     try
     {
      // reinitialise
      responseRef = null;

      // trim trailing and heading whitespaces
      url = url.trim();

      if (!URLUtil.isValidUrl(url))
        throw new MalformedURLException();

      URI uri = null;

      try
      {
        uri = URI.create(url);
      }
      catch(IllegalArgumentException e)
      {
        throw new MalformedURLException();
      }
      
        StringEntity entity = new StringEntity(baseContent);
        entity.setContentType(contentType);
 
        HttpPost httpPost = new HttpPost(uri);
        
        // add debug headers (which override the standard ones)
        if(context.getString(R.string.use_debug_headers).contentEquals("true"))
          httpPost = (HttpPost)addDebugHeaders(context, httpPost);
         
        httpPost.setHeader("Accept-Encoding", "qzip;q=0, identity;q=1.0, *;q=0");
        httpPost.setHeader("Accept-Language", "en-us");
        httpPost.setHeader("Accept", "text/xml, text/plain");
        httpPost.setEntity(entity);
          
        // apply timeout and other params
        httpPost.setParams(buildParams(context, null, -1, true, false));
        // actually execute the request
        HttpResponse httpResponse = null;
        try
        {
          httpResponse = WifiNetworkHandler.getInstance().execute2(httpPost);
        }
         catch(Throwable e)
        {
            throw e;
        }

        // keep the response
        if (httpResponse != null)
          responseRef = new WeakReference(httpResponse);
        // validate response
        if (httpResponse == null || httpResponse.getStatusLine() == null)
        {
          throw new NoHttpResponseException(url);
        }
        else
        if (httpResponse.getStatusLine().getStatusCode() != 200)
        {
          throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
        } else
        if (httpResponse.getEntity() == null)
        {
          throw new NoHttpResponseException(url);
        } else
        {
          // return the response
          return httpResponse.getEntity().getContent();
        }
     }
     catch(Throwable thrown)
     {
       throw rethrow(thrown);
     }
    }
    // releases the last response
    public final void releaseResponse()
    {
      // Reads out whatever is left of the last entity so its connection can be released. An
      // IOException while doing so is ignored.
      if (responseRef != null)
      {
        HttpResponse response = (HttpResponse) responseRef.get();
        if (response != null)
        {
          if (response.getEntity() != null)
          {
            try
            {
              response.getEntity().consumeContent();
            }
            catch(IOException e)
            {
            }
          }
        }
        responseRef.enqueue();
      }
   }

    /**
     * Returns 0 when no response is held or it has already been collected.
     */
    public final int getStatusCode2()
    {
      if (responseRef != null)
      {
        HttpResponse response = (HttpResponse) responseRef.get();
        if (response != null && response.getStatusLine() != null)
          return response.getStatusLine().getStatusCode();
        else
          return 0;    
      }
      else
        return 0;
    }

    /**
     * Returns an empty string when no response or status line is available.
     */
    public final String getReasonPhrase2()
    {
      if (responseRef != null)
      {
        HttpResponse response = (HttpResponse) responseRef.get();
        if (response != null && response.getStatusLine() != null)
          return response.getStatusLine().getReasonPhrase();
        else
          return "";
        
      }
      else
        return "";
    }

    /**
     * Returns an empty string when there is no entity or it has no Content-Type.
     */
    public final String getContentType2()
    {
      if (responseRef != null)
      {
        HttpResponse response = (HttpResponse) responseRef.get();
        if (response != null && response.getEntity() != null && response.getEntity().getContentType() != null)
          return response.getEntity().getContentType().getValue();
        else
          return "";
        
      }
      else
        return "";
    }
    /**
     * Returns an empty array, not null, when no response is held.
     */
    public final Header[] getHeaders(String name)
    {
      if (responseRef != null)
      {
        HttpResponse response = (HttpResponse) responseRef.get();
        if (response != null)
          return response.getHeaders(name);
        else
          return new Header[0];
      }
      else
        return new Header[0];
    }


  // static calls
  // builds a valid params chain
  private static HttpParams buildParams(Context context, String userAgent, int timeout, boolean redirecting, boolean ignoreStaleCheck)
  {

    String useragent;;
    // User agent precedence: the hardcoded resource, then the userAgent argument, then the string
    // built below. Every caller shown passes null for userAgent.
    if(context.getString(R.string.enable_hardcoded_user_agent).contentEquals("true"))
      useragent = context.getString(R.string.hardcoded_ua_value);
    else
      useragent = userAgent;

    if (useragent == null || useragent.length() == 0)
    {
      // here's the format of "user agent" used by the player for Android
      String osName = Build.MANUFACTURER;  // this will be something like "samsung"
      // osName actually holds the manufacturer.
      String deviceName = Build.MODEL; // this will be something like "Galaxy Nexus"
      String osVersion = Build.VERSION.RELEASE; // this will be some sort of major.minor number
      String version = DeviceUtils.getVersionName(context);
      String ua1 = "DemoPlayer_Android_" + version + "_" + osName + "_" + deviceName + "_" + osVersion + "_";
      String ua2 = "";
      if(DeviceUtils.isTablet(context))
      {
        if(DeviceUtils.isSpecificModel() == true)
          ua2 = deviceName + "=SIMENABLED_";
        else
          ua2 = deviceName + "=NOSIMENABLED_";
      }
        
      String ua3;
      if(DeviceUtils.isTablet(context))
        ua3 = "DemoPlayerTVHTTPLS/" + version;
      else
        ua3 = "DemoPlayerTV/" + version;
      // Example with version 2.1 on a samsung Galaxy Nexus phone running 4.2:
      // "DemoPlayer_Android_2.1_samsung_Galaxy Nexus_4.2_DemoPlayerTV/2.1". A tablet with a SIM
      // instead gets "<model>=SIMENABLED_DemoPlayerTVHTTPLS/2.1" after the OS version.
      useragent = ua1 + ua2 + ua3;
    }

    // -1 means use the connection_timeout resource, in milliseconds. parseInt throws
    // NumberFormatException if that resource is not an integer.
    if(timeout==-1)
      timeout = Integer.parseInt(context.getString(R.string.connection_timeout));
      
    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
    HttpConnectionParams.setSoTimeout(httpParams, timeout);
    HttpConnectionParams.setStaleCheckingEnabled(httpParams, !ignoreStaleCheck);
    HttpClientParams.setRedirecting(httpParams, redirecting );
    // Expect: 100-continue is off, so POST bodies are sent without waiting for an interim reply.
    HttpProtocolParams.setUseExpectContinue(httpParams, false);

    // The system proxy is applied only when not on Wi-Fi, and only if a host is
    // configured.
    if(!WifiNetworkHandler.isWifiNetwork(context))
      // look for proxy settings
      {
        String proxy = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        if (proxy != null && proxy.length() > 0)
        {
          if (AppPreferences.getInstance().isLoggingEnabled())
            Log.d(TAG, "Proxy in use: " + proxy);
          HttpHost proxyHost = new HttpHost(proxy, port);
          ConnRouteParams.setDefaultProxy(httpParams, proxyHost);
        }
      }

    if (AppPreferences.getInstance().isLoggingEnabled())
      Log.d(TAG, useragent);
    HttpProtocolParams.setUserAgent(httpParams, useragent);
    return httpParams;
  }

 
  // add debug headers for testing purposes
  private static HttpRequestBase addDebugHeaders(Context context, HttpRequestBase request)
  { 
    // Add fixed header params (debug only)
    String[] headerNames = context.getResources().getStringArray(R.array.debug_header_names);
    // Names and values are paired by index. The values array must be at least as long as the names
    // array, or ArrayIndexOutOfBoundsException is thrown.
    String[] headerValues = context.getResources().getStringArray(R.array.debug_header_values);
    
    int numHeaders = headerNames.length;
    for(int i=0; i<numHeaders; i++)
      request.setHeader(headerNames[i], headerValues[i]);
    
    // On the Livebox Wi-Fi - add the necessary request headers
    if(OTVPApplication.getInstance().isOnLiveboxWifi())
    {
      // On the Livebox Wi-Fi the Livebox headers are set here too. executeGet sets them again
      // afterwards with the same values.
      headerNames = context.getResources().getStringArray(R.array.debug_header_names_for_livebox);
      headerValues = context.getResources().getStringArray(R.array.debug_header_values_for_livebox);
      numHeaders = headerNames.length;
      for(int i=0; i<numHeaders; i++)
        request.setHeader(headerNames[i], headerValues[i]);
    }
    
    return request;
  }

  /**
   * This method will add header parameters required on the Livebox Wi-Fi
   */
  private static HttpRequestBase addLiveboxHeaders(Context context, HttpRequestBase request)
  {
    // Uses the same resource arrays as the Livebox block of addDebugHeaders.
    String[] headerNames = context.getResources().getStringArray(R.array.debug_header_names_for_livebox);
    String[] headerValues = context.getResources().getStringArray(R.array.debug_header_values_for_livebox);
    int numHeaders = headerNames.length;
    for(int i=0; i<numHeaders; i++)
      request.setHeader(headerNames[i], headerValues[i]);
    
    return request;
  }

  // add some headers that we want all our HTTP requests to contain
  private static HttpRequestBase addHeaders(Context context, HttpRequestBase request)
  {
    // Add fixed header params
    String[] headerNames = context.getResources().getStringArray(R.array.header_names);
    // Paired by index, as in addDebugHeaders.
    String[] headerValues = context.getResources().getStringArray(R.array.header_values);
    
    int numHeaders = headerNames.length;
    for(int i=0; i<numHeaders; i++)
      request.setHeader(headerNames[i], headerValues[i]);
    return request;
  }

    // static call to get an input stream
    // from an HTTP response that was previously obtained
    public static InputStream getContentStream(HttpResponse response)
    {
      InputStream inputStream = null;

      // start streaming
      try
      {
        inputStream = response.getEntity().getContent();
      }
      catch(IllegalStateException e) { throw rethrow(e); }
      catch(IOException e)
      {
        throw rethrow(e);
      }

      // check for gzip
      Header contentEncoding = response.getFirstHeader("Content-Encoding");
      // Only a Content-Encoding of exactly "gzip", ignoring case, is decoded. Any other encoding
      // is passed through buffered.
      if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
      {
        // bufferize and unzip in the process
        try
        {
          // GZIPInputStream reads the gzip header while it is being constructed, so this line can
          // block on the network.
          inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
        }
        catch (IOException e)
        {
          throw rethrow(e);
        }
      }
      else
      {
        // plain content: just bufferize
        inputStream = new BufferedInputStream(inputStream);
      }
      return inputStream;
    }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked, so the original Throwable is thrown unwrapped, including checked
    // exceptions. The RuntimeException return type lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }

}
