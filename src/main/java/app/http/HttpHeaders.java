package app.http;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import app.util.ViewoneDateFormat;
import app.util.AnchorState;
import app.util.LocaleList;
import app.util.ViewoneDateFormatFactory;
import app.util.MultiValueMap;

/**
 * The header fields of a http request or response, together with the
 * status information parsed from them.
 */
public class HttpHeaders implements HeaderSource
{
//================================================================================
//== variables ===================================================================
//================================================================================
   /**
    * Collection of header fields
    */
   private MultiValueMap headers = new MultiValueMap();

   /**
    * If set, changes to the headers are ignored
    */
   private boolean disabled;

   /**
    * One instance serves every parseDate and formatDate call.
    */
   private static ViewoneDateFormat DATE_FORMAT = ViewoneDateFormatFactory.createDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

   private boolean needsParse; // flag for status line parsing;
   private String protocol; // name + version of protocol, eg. HTTP/1.0
   private int statusCode; // server-specific status code
   private String statusText; // server-specific status description
   private boolean serverError; // set when the server reported an error in the headers
   private String errorCode; // error code assigned by server
   private String errorMessage; // verbose error message from server

//================================================================================
//== constructors ================================================================
//================================================================================

   /**
    * Reads the headers of a connection.  A null connection gives empty
    * headers.
    *
    * @param    conn    The connection to a URL.
    */
   public HttpHeaders(URLConnection conn)
   {
      headers.configure(true, false);

      disabled = false;
      // Status-line parsing is deferred to the first isError, isSuccessful or getStatusText call.
      needsParse = true;

      statusCode = -1; // server specific status code
      statusText = null; // server specific status description
      protocol = null; // name + version of protocol, eg. HTTP/1.0
      serverError = false;

      if (conn != null)
      {
         // the status line at index 0 has no key
         String header;
         String key = null;
         // Reading stops at the first index for which getHeaderField returns null. Null keys are
         // stored as the empty string.
         for (int i = 0; (header = conn.getHeaderField(i)) != null; ++i)
         {
            key = conn.getHeaderFieldKey(i);
            if (key == null)
               key = "";
            headers.addValue(key, header);
         }
      }
   }

   /**
    * Creates empty headers.
    */
   public HttpHeaders()
   {
      this((URLConnection)null);
   }

//================================================================================
//== helper methods and factories ================================================
//================================================================================

   private final static ViewoneDateFormat getDateFormat()
   {
      return DATE_FORMAT;
   }

   /**
    * Parses a date in the http header format.
    */
   public final static Date parseDate(String date)
      throws ParseException
   {
      return getDateFormat().parse(date);
   }

   /**
    * Formats a date in the http header format.
    */
   public final static String formatDate(Date date)
   {
      return getDateFormat().format(date);
   }

//================================================================================

   public void addDateHeader(String name, Date date)
   {
      addHeader(name, formatDate(date));
   }

   public void setDateHeader(String name, Date date)
   {
      setHeader(name, formatDate(date));
   }

//================================================================================

   public void setIntHeader(String name, int i)
   {
      setHeader(name, Integer.toString(i));
   }

//================================================================================

   public void setHeader(String name, String s)
   {
      putHeader(name, s, false);
   }

//================================================================================

   public void setHeaderWithParams(String name, String s, String[][] pairs)
   {
      StringBuffer header = new StringBuffer();
      header.append(s);
      if (pairs != null)
      {
         for (int i = 0; i < pairs.length; ++i)
         {
            String pair[] = pairs[i];
            if (pair.length != 2)
               continue;
            if ((pair[0] == null) || (pair[1] == null))
               continue;
            // Example: "attachment" with {{"filename", "a.txt"}} becomes attachment;
            // filename="a.txt". Pairs that do not have exactly two entries, or that contain null,
            // are skipped.
            header.append("; ").append(pair[0]).append("=").append("\"").append(pair[1]).append("\"");
         }
      }
      setHeader(name, header.toString());
   }

//================================================================================

   public void addIntHeader(String name, int i)
   {
      addHeader(name, Integer.toString(i));
   }

//================================================================================

   public void addHeader(String name, String s)
   {
      putHeader(name, s, true);
   }

//================================================================================

   /**
    *
    *  @param    name    Key.
    *  @param    value   Value as a string.
    *  @param    add     Whether to add the value instead of replacing it.
    */
   private void putHeader(String name, String value, boolean add)
   {
      // While disabled, set and add calls are silently dropped.
      if (disabled)
      {
         return;
      }
      headers.setValue(name, value, add);
   }

//================================================================================

   public Locale getLocale()
   {
      LocaleList ll = parseLocale();
      return (ll == null) ? null : ll.getPrimaryLocale();
   }

//================================================================================

   /**
    * Retrieves the String value of a headers entry, given the header name.
    */
   public String getHeader(String name)
   {
      return headers.getValue(name);
   }

//================================================================================

   /**
    * Retrieves all values of a header, separated by commas.
    */
   public String getHeaderValues(String param)
   {
      String header;
      header = headers.getJoined(param, ",");
      return header;
   }

//================================================================================

   /**
    * Method used to get the Content-Type header value.
    *
    * @return     The Content-Type header value.
    */
   public String getContentType()
   {
      String headerValue;
      // The lookup uses the lower-case name "content-type".
      headerValue = headers.getValue("Content-Type".toLowerCase());
      return headerValue;
   }

//================================================================================

   private LocaleList parseLocale()
   {
      String spec = null;
      LocaleList ll = null;

      // X-Client-Language takes precedence over Accept-Language. With neither present, the result
      // is null.
      spec = getHeaderValues("X-Client-Language");
      if (spec == null)
         spec = getHeaderValues("Accept-Language");

      if (spec != null)
         ll = new LocaleList(spec);
      return ll;
   }

//================================================================================

   public boolean containsHeader(String name)
   {
      return (headers.containsKey(name));
   }

//================================================================================

   /**
    * Method used to get the parameter value of the header name string param.
    * This will return the first instance of that string in the header.
    *
    * @param      name       The name of the "parent" Header
    * @param      value      The name of the parameter
    * @return     The parameter value
    */
   public String getHeaderParam(String name, String value)
   {
      int i = -1;
      int j = -1;
      int k = -1;
      String param = null;
      String headerValue = getHeaderValues(name);
      if (headerValue != null)
      {
         boolean rfc5987 = false;
         j = headerValue.length();
         // A name followed by "*" marks the RFC 5987 extended form. Both lookups match the first
         // occurrence of the text anywhere in the value, not only a whole parameter name.
         i = headerValue.indexOf(value + "*");
         if (i == -1)
            i = headerValue.indexOf(value);
         else
            rfc5987 = true;

         //Locate '=' sign after position i in header value
         if (i != -1 && j > i)
         {
            k = headerValue.indexOf('=', i);
            if (rfc5987 && k != -1 && headerValue.length() > k + 1)
            {
               //Parse string like: UTF-8'en-us'%25f%24#filename.txt
               String extValue = headerValue.substring(k + 1);
               int end = extValue.indexOf(';');
               if (end != -1)
                  extValue = extValue.substring(0, end);
               StringTokenizer stz = new StringTokenizer(extValue, "' ");
               // Tokens are split on quotes and spaces, so "UTF-8''a%20b.txt" yields only "UTF-8"
               // and "a%20b.txt". The empty language produces no token, which is why the value
               // falls back to the second token.
               String callSign = null;
               String encoding = null;
               String fileName = null;

               //Charset - UTF-8
               if (stz.hasMoreTokens())
                  callSign = stz.nextToken();
               //Language - en-us
               if (stz.hasMoreTokens())
                  encoding = stz.nextToken();
               //Value - %25f%24#filename.txt
               if (stz.hasMoreElements())
                  fileName = stz.nextToken();

               if (fileName == null)
                  fileName = encoding; //No language token was given

               try
               {
                  // The value is decoded with the charset token. An unsupported charset returns
                  // the undecoded value.
                  param = (fileName == null) ? null : URLDecoder.decode(fileName, callSign);
               }
               catch (UnsupportedEncodingException e)
               {
                  param = fileName; //Failover to what was found
               }
            }
            else if (k != -1 && j > k + 1)
            {
               // k + 1 < j was checked above, so the character after '=' exists.
               char ch = headerValue.charAt(k + 1);
               if (ch == '\"')
               {
                  //Check to see if the closing quote is there.
                  int x = headerValue.indexOf('"', k + 2);
                  // Only the text between the quotes is returned. An opening quote without a
                  // closing one gives null.
                  if (x != -1 && x < j)
                     param = headerValue.substring(k + 2, x);
               }
               else
               {
                  //Check for header params seperated by a comma but find the first one
                  int m = headerValue.indexOf(',', k);
                  if (m != -1)
                     headerValue = headerValue.substring(0, m);

                  //Find the next '=' sign
                  m = headerValue.indexOf('=', k + 1);
                  // Example: "attachment; filename=a.txt size=10" is cut back to the last space
                  // before "size=" and yields "a.txt".
                  if (m != -1)
                  {
                     //This isn't the last header param so get rid of all the rest
                     String subHeader = headerValue.substring(0, m);
                     //Find the last space or semicolon and get rid of the rest of the string
                     m = Math.max(subHeader.lastIndexOf(' '), subHeader.lastIndexOf(';'));
                     if (m > k)
                        headerValue = subHeader.substring(0, m);
                  }

                  param = headerValue.substring(k + 1).trim();
               }
            }
         }
      }
      return param;
   }

//================================================================================

   public Enumeration getHeaderNames()
   {
      return new AnchorState(headers.keySet());
   }

//================================================================================

   public Enumeration getHeaderEnumeration(String name)
   {
      return headers.getValues(name);
   }

//================================================================================

   public int getIntHeader(String name)
   {
      return headers.getInt(name);
   }

//================================================================================

   public long getLongHeader(String name)
   {
      return headers.getLong(name);
   }

//================================================================================

   public String getHeaderName(int i)
   {
      return (headers.getKeyAt(i));
   }

//================================================================================

   public String getHeaderValue(int i)
   {
      return (headers.getValueAt(i));
   }

//================================================================================

   public Map getHeaderMap()
   {
      return (headers);
   }

//================================================================================

   public void clearHeaders()
   {
      headers.clear();
   }

//================================================================================

   /**
    * Copies all headers to the request properties of a connection.
    *
    * @param      connection To Connect
    */
   public void applyTo(URLConnection connection)
   {
      Set keyset = null;
      String name = null;
      keyset = headers.keySet();
      Iterator iterator = keyset.iterator();
      while (iterator.hasNext())
      {
         name = (String)iterator.next();
         // Each name becomes one request property with its values joined by commas.
         // setRequestProperty replaces any value already set under that name.
         connection.setRequestProperty(name, headers.getJoined(name, ","));
      }
   }


//================================================================================
//== Response Status, error information
//================================================================================

   /**
    * Returns whether this instance indicates a request error, that is a
    * status code of 400 or more.
    */
   public boolean isError()
   {
      parseStatusLine();
      return (statusCode >= 400);
   }

   /**
    * Return true if the request was successful: the status code is HTTP OK
    * or unknown, and the server reported no error in the headers.
    */
   public boolean isSuccessful()
   {
      parseStatusLine();
      // A code of -1 means no status code was found, and it counts as success.
      return ((statusCode == HttpURLConnection.HTTP_OK || statusCode == -1) && !serverError);
   }

   /**
    * Server specific status description.
    */
   public String getStatusText()
   {
      parseStatusLine();
      return statusText;
   }

   /**
    * Concatenation of status code and status text, seperated by a space.
    */
   public String getStatusLine()
   {
      // This does not parse either, so before parsing it gives "-1 null".
      return statusCode + " " + statusText;
   }

   /**
    * The body runs once, because needsParse is cleared at the end; header changes made afterwards
    * are not re-parsed. The status line is taken from index 0.
    */
   private void parseStatusLine()
   {
      /*
       * The status line is the value at index 0 when its name is empty, else the name at
       * index 0 when its value is empty.
       */
      String statusLine = null;
      if (needsParse)
      {
         String status = getHeaderValue(0);
         String key = getHeaderName(0);
         if (key == null || key.length() == 0)
            statusLine = status;
         else if (status == null || status.trim().length() == 0)
            statusLine = key;
      }
      else
         return;

      String protocol = null;
      String statusCodeStr = null;
      String start = null;

      int spaceIndex = 0;
      int lastIndex = 0;

      if (statusLine != null)
      {
         spaceIndex = statusLine.indexOf(" ");
         if (spaceIndex != -1)
         {
            protocol = statusLine.substring(lastIndex, spaceIndex);
            lastIndex = spaceIndex + 1;
         }

         if (lastIndex < statusLine.length())
         {
            spaceIndex = statusLine.indexOf(" ", lastIndex);
            if (spaceIndex != -1)
            {
               statusCodeStr = statusLine.substring(lastIndex, spaceIndex);
               lastIndex = spaceIndex + 1;
            }
         }

         if (lastIndex < statusLine.length())
         {
            start = statusLine.substring(lastIndex);
         }

         boolean failed = false;

         // Try parsing - status code normally comes second
         try
         {
            this.protocol = protocol;
            // Integer.parseInt(null) throws NumberFormatException, so a line without a second
            // space falls through to the reversed order. Example: "HTTP/1.1 200 OK" gives protocol
            // "HTTP/1.1", code 200 and text "OK". "200 HTTP/1.1 OK" fails here and gives the same
            // result below.
            statusCode = Integer.parseInt(statusCodeStr == null ? null : statusCodeStr.trim());
            statusText = start;
         }
         catch (NumberFormatException e)
         {

            // Got exception, so try it opposite way
            try
            {
               statusCode = Integer.parseInt(protocol);
               this.protocol = statusCodeStr;
               statusText = start;
            }
            catch (NumberFormatException npe)
            {

               // Mark for second-level parsing below.
               failed = true;
            }
         }
         // This is true only when neither order produced a code, since a failed parseInt leaves
         // statusCode untouched.
         boolean statusFailed = (statusCode != -1) ? false : true;

         // A protocol without "http" sends even a successfully parsed line to the token fallback.
         // The fallback keeps a code already found but replaces the protocol and text.
         if (this.protocol == null || this.protocol.toLowerCase(Locale.ENGLISH).indexOf("http") == -1)
         {
            failed = true;
         }

         if (failed)
         {
            // Example: "foo 404 Bar" keeps code 404. It takes "Bar" as the protocol because no
            // token contains "http", and sets the text to the whole line.
            StringTokenizer st = new StringTokenizer(statusLine, " ");
            String tokenArray[] = new String[st.countTokens()];

            // Initialize and fill the array
            int index = 0;
            while (st.hasMoreTokens())
            {
               tokenArray[index++] = st.nextToken();
            }

            // Use the first token that parses as an integer as status code.
            if (statusFailed)
            {
               for (int i = 0; i < tokenArray.length; ++i)
               {
                  try
                  {
                     statusCode = Integer.parseInt(tokenArray[i]);
                     break;
                  }
                  catch (NumberFormatException npe)
                  {}
               }
            }

            // Use the first token that names the protocol, else the last one.
            for (int i = 0; i < tokenArray.length; ++i)
            {
               this.protocol = tokenArray[i];
               if (this.protocol.toLowerCase(Locale.ENGLISH).indexOf("http") != -1)
                  break;
            }

            // For the text just capture whole line
            statusText = statusLine;
         }
      }

      // Multiple X-Server-Error values are joined with commas and replace the status text.
      String temp = getHeaderValues("X-Server-Error");
      if (temp != null)
      {
         serverError = true;
         statusText = temp;
      }

      temp = getHeader("X-Server-Error-Code");
      if (temp != null)
      {
         serverError = true;
         // The value is split at the first space: "500 Internal failure" gives errorCode "500" and
         // errorMessage "Internal failure". A value without a space leaves errorCode null and
         // becomes the whole errorMessage.
         spaceIndex = temp.indexOf(" ");
         lastIndex = 0;
         if (spaceIndex != -1)
         {
            errorCode = temp.substring(lastIndex, spaceIndex);
            lastIndex = spaceIndex + 1;
         }
         if (lastIndex < temp.length())
         {
            errorMessage = temp.substring(lastIndex);
         }
      }

      needsParse = false;
   }

   /**
    * Dump for debugging only.  No hard guarantees about form.
    */
   public String toString()
   {
      return headers.toString();
   }

   /**
    * Error code reported by the server or null if none.
    */
   public String getErrorCode()
   {
      return errorCode;
   }
   
   /**
    * A text description of the error reported by the server.
    */
   public String getErrorMessage()
   {
      return errorMessage;
   }
}
