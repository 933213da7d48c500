/*
 * Runs blocking HTTP downloads on a background thread, one at a time, through a single shared
 * worker. download writes the request into the worker's fields under its monitor, starts a thread
 * on run(), and waits until run stores fetch's result or exception and calls notify. fetch splits
 * query parameters into GET and POST parts and follows redirects through openConnection,
 * sendPostBody and followRedirect. readResponse then returns the body as bytes or streams it into
 * an XmlStreamParser. On failure the old worker is cancelled and replaced, and byte-array
 * downloads get one retry after a second. After cancelAll, downloads fail until ensureInstance
 * runs.
 */
package de.talnolor.j2me;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLException;

public final class HttpRequestWorker implements Runnable
{
  /**
   * Read once, by the first download that finds Talnolor.config set, from the key useUTF8. The
   * value "1" makes sendPostBody add a UTF-8 text/plain Content-Type when the caller passes no
   * request headers.
   */
  private static boolean utf8Checked = false;
  private static boolean useUtf8 = false;

  /**
   * Shared worker reused by successive downloads. It is replaced with a fresh worker after a
   * failure and set to null by cancelAll; download then throws the cancel error (code 8) until
   * ensureInstance creates a new one.
   */
  private static HttpRequestWorker instance = new HttpRequestWorker();
  /**
   * instance_lock guards the instance field. download_lock serialises download calls, so only one
   * request runs at a time.
   */
  private static Object						   instance_lock = new Object();
  private static Object download_lock = new Object();
  

  /**
   * Per-request connection and streams, used by the worker thread. fetch and readResponse close
   * them in their finally blocks, and closeStreams releases whatever is left when a cancelled
   * worker runs.
   */
  private HttpURLConnection connection = null;
  private OutputStream outputStream = null;
  private InputStream   inputStream = null;

  private Hashtable     requestHeaders;

  /**
   * Request inputs, written by download under the worker's monitor before the thread starts.
   * progress must be non-null, since every stage reports to it; a non-null byteSink switches
   * readResponse to streaming.
   */
  private MessageSink progress;
  private XmlStreamParser byteSink;
  private String url;
  /**
   * run stores fetch's return value in result or its exception in error; download reads them after
   * being notified and clears result before reuse.
   */
  private Exception error = null;
  private byte[] result = null;
  
  /**
   * Set by download after a failure or by cancelAll. A cancelled worker's run only wakes waiters
   * and closes its streams, and fetch checks the flag after each connection is opened.
   */
  private boolean cancelled = false;

  
  private HttpRequestWorker(){}


  /**
   * Recreates the shared worker after cancelAll so downloads work again; it does nothing while a
   * worker exists.
   */
  public static void ensureInstance()
  {
    synchronized (instance_lock) {
      if (instance == null)
        instance = new HttpRequestWorker();
    }
  }

  
  private byte[] fetch(String spfc_url) throws NetworkException
  {
    String params  = null;
    // Only a '?' after the first character splits the URL; the text after it becomes the candidate
    // POST body.
    int    queryPos = spfc_url.indexOf('?');
    String requestUrl = null;
    if (queryPos > 0) {
      params = spfc_url.substring(queryPos+1);      
      requestUrl   = spfc_url.substring(0, queryPos);
    } else {
      requestUrl = spfc_url;
    }
    // GET-Parameter-Handling.
    // Die Liste der Parameter, die via GET übertragen werden, wird aus der Konfiguration gelesen
    if (params != null && !params.startsWith("<")) {
      // A body starting with '<' is sent unchanged. Otherwise each non-empty pair whose name is in
      // the comma-separated GETPARAMS setting goes to the query string and the rest to the body.
      // Example: a=1&b=2&c with GETPARAMS "a, c" gives the URL ...?a=1&c and the body b=2; a pair
      // without '=' is matched by its whole text.
      String getparams = (String)Talnolor.config.get("GETPARAMS");
      if (getparams != null) {
        Vector parList = new Vector();
        String[] getParamNames = TextUtils.split(getparams,",");
        for (int i = 0; i < getParamNames.length; i++) { parList.addElement(getParamNames[i].trim()); }
        // Parameter splitten
        String[] pairs = TextUtils.split(params,"&");
        StringBuffer postPars = new StringBuffer();
        StringBuffer getPars = new StringBuffer();
        for (int i = 0; i < pairs.length; i++) {
          // schreibt nur Parameter, die nicht leer sind
          if (pairs[i].trim().length() != 0) {
            String param = pairs[i];
            int eqPos = pairs[i].indexOf('=');
            if(eqPos >= 0)
              param = pairs[i].substring(0, eqPos);            
            if (parList.contains(param)) {
              getPars.append(pairs[i]).append('&');
            } else {
              postPars.append(pairs[i]).append('&');
            }
          }
        }
        // POST-Parameter auslesen
        if (postPars.length() > 0) {
          // Drops the trailing '&'. If every pair went to the query string, params becomes null,
          // so no body is written and the request stays a GET.
          postPars.setLength(postPars.length()-1);
          params = postPars.toString();
        } else {
          params = null;
        }
        // GET-Parameter auslesen
        if (getPars.length() > 0) {
          getPars.setLength(getPars.length()-1);          
          requestUrl += "?" + getPars.toString();
        }
      }
    }

    try{
      // Each pass opens the current URL, writes the same body again and asks followRedirect for
      // the next target. The loop ends when a non-redirect status yields null, and readResponse
      // then reads from that final connection.
      while(requestUrl != null) {
        openConnection(requestUrl);
        // A cancel that arrives while the connection is being opened stops the request here with
        // code 8.
        if (cancelled) throw new NetworkException(8, "cancel", spfc_url);
        outputStream = sendPostBody(params);
        requestUrl = followRedirect();
      }

      return readResponse();

    } finally {
      // Runs on success and on every failure, so the final progress message, the output stream
      // close and the disconnect always happen; the input stream is closed inside readResponse.
      progress.setMessage("......");

      try{ if (outputStream != null){ outputStream.close(); } } catch(Exception e){}      
      outputStream = null;

      try{ if (connection != null){ connection.disconnect(); } } catch(Exception e){}
      connection = null;
    }
  }

  /**
   * Convenience overloads that pass no byteSink; the two-argument form also passes no headers.
   */
  public static byte[] download(String url, MessageSink progress, Hashtable requestHeaders) throws NetworkException {
	  return download(url, progress, requestHeaders, null);
  }
  
  public static byte[] download(String spfc_url, MessageSink spfc_progress) throws NetworkException {
	  return download(spfc_url, spfc_progress, null);
  }
  
  public static byte[] download(String spfc_url, MessageSink spfc_progress, Hashtable requestHeaders, XmlStreamParser byteSink) throws NetworkException
  {
	
	  // Lesen der Property
	    if(!utf8Checked && Talnolor.config != null) {
	      utf8Checked = true;
	      String pr_use = (String)Talnolor.config.get("useUTF8");
	      if (pr_use != null && pr_use.equals("1")){useUtf8 = true;}
	    }
		
    // count numbers the attempts. A failure on the first attempt sleeps one second and loops; a
    // failure on the second attempt is thrown.
    int count = 0;
    // Queues concurrent callers so the one shared worker handles a single request at a time.
    synchronized (download_lock) {
      while(true) {
        HttpRequestWorker runner = null;

        // The instance is read under instance_lock because cancelAll may set it to null at any
        // moment.
        synchronized (instance_lock) {
          if (instance == null)
            throw new NetworkException(8, "cancel", spfc_url);
          runner = instance;
        }

        // The thread starts while this thread holds the runner's monitor, so run's notify cannot
        // happen before wait releases it, and the wake-up is not lost. A runner already cancelled
        // is not started, and the checks below decide the outcome.
        synchronized (runner)
        {
          runner.progress = spfc_progress;
          runner.url = spfc_url;
          runner.requestHeaders = requestHeaders;
          runner.byteSink = byteSink;

          if (!runner.cancelled) {
            new Thread(runner).start();
            try{ runner.wait(); } catch (Exception e){}
          }
        }

        
        synchronized (instance_lock)
        {
          if (instance == null)
          	throw new NetworkException(8, "cancel", spfc_url);

          // The failed worker is marked cancelled and run again on a new thread, which only closes
          // its connection and streams. A fresh worker then takes its place for the retry or the
          // next call.
          if (instance.error != null) {
          	NetworkException ne = null;
          	IllegalArgumentException iae = null;

          	if (instance.error instanceof NetworkException)
          		ne = (NetworkException) instance.error;
          	else
          		iae = (IllegalArgumentException) instance.error;
            
            instance.cancelled = true;
            (new Thread(instance)).start();
           
            instance = new HttpRequestWorker();
            // Streaming downloads fail on their first error, and byte-array downloads fail on
            // their second. The error is rethrown as the NetworkException or
            // IllegalArgumentException it already was.
            if (count == 1 || byteSink != null) {
    			if (ne != null)
    				throw ne;
    			else
    				throw iae;
            }
            else {
            	try{ Thread.sleep(1000); } catch (Exception e){}
            }
          }
          else if (instance.result != null) {
        	  // Clears result and progress so the reused worker keeps no data from this call.
        	  byte[] retval = instance.result;
        	  instance.result = null;
        	  instance.progress = null;
        	  return retval;
          }
          else if (instance.byteSink != null) {
        	  // Streaming leaves result null, so a run that ended without error and with byteSink
        	  // set returns null after the parser has consumed the body.
        	  instance.progress = null;
        	  instance.byteSink = null;
        	  return null;
          }
          else {
            // No outcome was recorded; this is handled like an error, retried once and then
            // reported with code 15.
            instance.cancelled = true;
            (new Thread(instance)).start();
           
            instance = new HttpRequestWorker();
            if (count == 1) {
                throw new NetworkException(15, "unknown state", spfc_url);
            }
            else {
            	try{ Thread.sleep(1000); } catch (Exception e){}
            }
          }
        }
        count++;
      }
    }
  }


  /**
   * Marks the worker cancelled and runs it once more on a new thread. That run wakes any download
   * waiting on it and closes its connection; the download then sees a null instance and throws
   * code 8.
   */
  public static void cancelAll()
  {
    synchronized (instance_lock) {
      if (instance != null) {
        instance.cancelled = true;
        (new Thread(instance)).start();        
        instance = null;
      }
    }
  }


  private void openConnection(String spfc_url) throws NetworkException
  {
    try{
      // Each stage adds a dot to the progress message: one while connecting, two while sending the
      // body, three while awaiting the status, four on a redirect, five while reading and six when
      // finished.
      progress.setMessage(".");
      // Only creates the connection object. The request goes out on getOutputStream in
      // sendPostBody or on getResponseCode in followRedirect.
      connection = (HttpURLConnection)new URL(spfc_url).openConnection();

    }catch(Exception e){
      throw new NetworkException(1, e, spfc_url);
    }
  }


  private OutputStream sendPostBody(String spfc_params) throws NetworkException
  {
    try {
      // Caller headers replace the default, so with a header table no Content-Type is added here.
      // Without one, the UTF-8 type is set only when useUTF8 is enabled. Failures give code 11 and
      // report the original url field.
      if (requestHeaders != null) {
    	Enumeration keys = requestHeaders.keys();
    	while (keys.hasMoreElements() ) {
    	  String key = (String)keys.nextElement();
          String value  = (String)requestHeaders.get(key);
          connection.setRequestProperty(key, value);
    	}
      }
      else  {
	    if(useUtf8)
	    {
	      connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
	    }
      }
    }
    catch (Exception e) {
      throw new NetworkException(11, e, url);
    }

    if (spfc_params != null) {
      try {
        progress.setMessage("..");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        outputStream = connection.getOutputStream();
        byte[] sendData;
        // With caller headers the body is encoded as UTF-8, falling back to TextUtils.toBytes if
        // that fails; otherwise TextUtils.toBytes is used directly.
        if (requestHeaders != null){
	        try {
	          sendData = spfc_params.getBytes("UTF-8");
	        } catch (Exception e) {
	        	sendData = TextUtils.toBytes(spfc_params);
	        }
        } else {
        	sendData = TextUtils.toBytes(spfc_params);
        }
        
        outputStream.write(sendData);

      } catch (Exception e) {
        // SSL failures while sending give code 17; other send failures give code 2.
        if (e instanceof SSLException)
          throw new NetworkException(17,e, url);
        else
          throw new NetworkException(2,e, url);
      }
    }
    return outputStream;
  }


  private String followRedirect() throws NetworkException
  {
    progress.setMessage("...");

    int status = 0;
    try {
      // getResponseCode sends the request if it has not gone out yet, so connection and TLS errors
      // surface here. A message mentioning certificate becomes code 17 with retry flag 8, and
      // anything else becomes code 10.
      status = connection.getResponseCode();
    } catch (Exception e) {
      // SSL Fehler abfangen
      if(e.getMessage() != null && e.getMessage().indexOf("certificate") != -1) {
        NetworkException ne = new NetworkException(17, e, url);
        ne.setRetryFlag(8);
        throw ne;
      }
      throw new NetworkException(10, e, url);
    } catch (Throwable th) {
        throw new NetworkException(10, th.toString(), url);
      }
    
    // Statuses 301, 302, 303 and 307 are followed. A Location starting with "/" is resolved
    // against the current URL, keeping its scheme, host and port.
    if (status == HttpURLConnection.HTTP_MOVED_TEMP
        || status == HttpURLConnection.HTTP_SEE_OTHER
        || status == 307 // temporary redirect
        || status == HttpURLConnection.HTTP_MOVED_PERM)
    {
      progress.setMessage("....");
      String url;
      try {
        // The local url shadows the field; errors still report this.url, the originally requested
        // URL.
        url = connection.getHeaderField("Location");

        if (url == null) {
          throw new NetworkException(9, "redirect is null", this.url);
        }
        
        if (url.startsWith("/"))
          url=new URL(connection.getURL(), url).toString();

        // The redirect response is disconnected here because fetch replaces connection on the next
        // pass.
        connection.disconnect();

      } catch (Exception e) {
        throw new NetworkException(9, e, this.url);
      }
      return url;
    } else {
      return null;
    } 
  }


  private byte[] readResponse() throws NetworkException
  {
    progress.setMessage(".....");
    byte[] buffer = null;
    
    try
    {
      try {
        // HttpURLConnection throws FileNotFoundException for error statuses such as 404. The error
        // stream is then read so the error page body is still returned; any other failure gives
        // code 3.
        inputStream = connection.getInputStream();
      } catch (Exception e) {
        if (e instanceof FileNotFoundException == false) {
          throw new NetworkException(3, e, url);
        }
        try {
          inputStream = connection.getErrorStream();
        } catch (Exception in) {
          throw new NetworkException(3, e, url);
        }
      }

      if (byteSink == null)
      {
        int length = 0;
        try {
          length = connection.getContentLength();
        } catch (Exception e) {
          throw new NetworkException(4, e, url);
        }

        // A length of zero or below (-1 when the server sends none) is read to the end of the
        // stream in 1024-byte chunks, with each chunk's size reported through setCode.
        if (length <= 0)
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();

          try {
            byte[] data = new byte[1024];
            int read;
            while ((read = inputStream.read(data)) != -1) {
              out.write(data, 0, read);
              progress.setCode(read);
            }
            buffer = out.toByteArray();
            out.close();
          } catch(OutOfMemoryError e) {
            throw new NetworkException(16, e.toString(), url);
          } catch(Exception e) {
            throw new NetworkException(7, e, url);
          }
        }
        else
        {
          try {
            int currentLength;
            // With a known length, the array is allocated up front and filled byte by byte,
            // calling progress.clear per byte. An OutOfMemoryError while allocating or reading
            // becomes code 16.
            buffer = new byte[length];

            for (currentLength = 0; currentLength < length; currentLength++) {
              int data = inputStream.read();
              if (data != -1) {
                buffer[currentLength] = (byte)data;
                progress.clear();
                } else {
                throw new NetworkException(6, "Wrong download length: got " + currentLength + ", expected " + length, url);
                }
            }
            
          } catch(OutOfMemoryError e) {
            throw new NetworkException(16, e.toString(), url);
          } catch(Exception e) {
            throw new NetworkException(5, e, url);
          }
        }       
      }
      else
      {
        try {
          // Streaming feeds every byte to the parser and leaves buffer null. Parser
          // IllegalArgumentExceptions pass through unchanged, and other RuntimeExceptions become
          // IllegalArgumentException, the only non-network error download rethrows.
          byte[] data = new byte[1024];
          int read;
          while ((read = inputStream.read(data)) != -1) {
        	for(int i=0; i<read; ++i) {
        		this.byteSink.feedByte(data[i]);
        	}
            progress.setCode(read);
          }
        } catch (IllegalArgumentException iae) {
        	iae.printStackTrace();
        	throw iae;
        } catch (RuntimeException re) {
        	throw new IllegalArgumentException(re.getMessage());
        } catch(OutOfMemoryError e) {
          e.printStackTrace();
          throw new NetworkException(16, e.toString(), url);
        } catch(Exception e) {
          e.printStackTrace();
          throw new NetworkException(7, e, url);
        }
      }

    } finally {

      // Closes the input stream on every path; fetch's finally handles the output stream and the
      // connection.
      try{ if (inputStream != null){ inputStream.close(); } } catch(Exception e){}
      inputStream = null;
    }

    return buffer;
  }


  public void closeStreams()
  {
    // Each close is tried on its own and its failure ignored, so one failed close never skips the
    // others; every field is nulled afterwards.
    try{ if (outputStream != null){ outputStream.close(); } } catch(Exception e){}
    outputStream = null;

    try{ if (inputStream != null){ inputStream.close(); } } catch(Exception e){}
    inputStream = null;

    try{ if (connection != null){ connection.disconnect(); } } catch(Exception e){}
    connection = null;
  }


  public void run()
  {
    // A cancelled worker never fetches; it only wakes a download waiting on it and releases its
    // resources.
    if (cancelled) {
      synchronized (this){ notify(); }
      closeStreams();

    } else {

      try{
        // Any exception is stored rather than thrown so that it reaches the waiting download
        // thread.
        result = fetch(url);
      } catch (Exception e) {
        error = e;
      }
      
      synchronized (this){ notify(); }
    }

  }
}
