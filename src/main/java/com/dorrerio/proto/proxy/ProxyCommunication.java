/*
 * Carries the proxy's HTTP exchange with an HPD controller: it asks whether a call should be
 * recorded, simulated or forwarded, and passes request and response XML back and forth. The
 * constructor first sets URLPath to the controller base, taken from config.ini or from hpd.conf,
 * and then appends the path, proto and version query, so these two steps must stay in that order.
 * sendRequestToHPD posts the request and turns the status code into a mode. It also keeps the
 * Set-Cookie and Backend-Location headers and, for simulation, the body. sendResponseToHPD later
 * sends that cookie back, so it belongs after a request on the same object.
 * sendRequestToRealService is separate and posts a serialized Java object to any URL.
 */
package com.dorrerio.proto.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyCommunication {

 private static Log _logger = LogFactory.getLog(ProxyCommunication.class);
 /**
  * Starts as simulate and is replaced by the configured proxyMode when loadConfProperty runs; the
  * no-argument constructor keeps this default.
  */
 public int proxyMode = PROXY_VM_SIMULATE;
 public String URL = "";
 public String proto = "";
 public String version = "";
 public String ResponseXMl = null;
 public String URLPath = "";
 /**
  * Filled from Set-Cookie by sendRequestToHPD and sent as Cookie by sendResponseToHPD; it is null
  * when the response had no such header.
  */
 public String CavReqIDCookie = "";
 public String BackendParameter = "";
 /**
  * Shared by both HPD calls, and each call replaces them.
  */
 URL url;
 URLConnection urlConn ;

 /**
  * The send methods also return these values for 301, 200 and 307; any other outcome returns 0,
  * which equals recording.
  */
 public static final int PROXY_VM_RECORDING = 0;    //pass-through
 public static final int PROXY_VM_SIMULATE  = 1;    //simulate, return virtual result
 public static final int PROXY_VM_FORWARD   = 2;    //forward to backend.


 public ProxyCommunication(){

 }	
 

 public ProxyCommunication(String URL, String proto, String version){
  loadConfProperty();

  this.URL = URL;
  this.proto = proto;
  this.version = version;

  URLPath += URL + "/" + proto + "?version=" + version;
  _logger.info("Protoproxy: URL is = " + URLPath);
 }

 public void loadConfProperty(){
  Config conf = new Config();

  String controllerURL = Config.getValue("netfunction.proto.proxy.controllerURL");
  if(controllerURL.equals("")){
    String HPD_IP = conf.getKeywordValueFromActiavtedHPD("HPD_SERVER_ADDRESS");
    if(HPD_IP.equals(""))
      HPD_IP = "127.0.0.1";

   _logger.info("Protoproxy: HPD IP = " + HPD_IP);

    String HPD_Port = conf.getKeywordValueFromActiavtedHPD("HPD_PORT");
    //Removing second port number imgcap if exist.
    if(HPD_Port.indexOf(",") > -1){
      // HPD_PORT may list two ports; "8080,8443" keeps 8080.
      HPD_Port = HPD_Port.substring(0, HPD_Port.indexOf(","));
    }
    _logger.info("Protoproxy: HPD Port = " + HPD_Port);
    URLPath = "http://" + HPD_IP + ":" + HPD_Port;
  }
  else{
     URLPath = controllerURL;
  }
  _logger.info("Protoproxy: URL for HPD = " + URLPath);

  String proxyMode = Config.getValue("netfunction.proto.proxy.proxyMode");
  if(!proxyMode.equals(""))
    this.proxyMode = Integer.parseInt(proxyMode.trim());
  _logger.info("Protoproxy: default proxy mode = " + this.proxyMode);
 }

 /**
  @param Request xml
  @return Status code (Redirection(301), OK(200), Temporary Redirect(307))

  method contect with HPD using URL and send xml, store the response status code and
	check is there have cookie value.
 */
 public int sendRequestToHPD(String xmlString){
  if(_logger.isDebugEnabled()) _logger.debug("Method called. Request = " + xmlString);
  int returnStatus = 0;
  try{
       url = new URL(URLPath + "&msg=request");
       if(_logger.isDebugEnabled()) _logger.debug("Making connection to HPD using URL = " + url.toString());
       urlConn = url.openConnection();
       if(_logger.isDebugEnabled()) _logger.debug("Connection is made");

       urlConn.setDoInput(true);
       // Turning on output makes HttpURLConnection send a POST, with the XML as the body in the
       // platform default charset.
       urlConn.setDoOutput(true);
       urlConn.setUseCaches(false);

	   OutputStream os =  urlConn.getOutputStream();
       os.write(xmlString.getBytes());
       os.flush();
       if(_logger.isDebugEnabled()) _logger.debug("Request send to following URL = " + URLPath + "&msg=request");  

       // For a non-HTTP connection no status is read, and the method returns 0.
       if (urlConn instanceof HttpURLConnection) {
         HttpURLConnection con = (HttpURLConnection) urlConn;
         // Set before the status or headers are read, so a 301 or 307 comes back as-is instead of
         // being followed; those codes are the answer itself.
         con.setInstanceFollowRedirects(false);
         if(_logger.isDebugEnabled()) _logger.debug("Follow redirection = " + HttpURLConnection.getFollowRedirects());

         // getHeaderField returns null when the header is missing, and the last value when several
         // Set-Cookie headers arrive.
         CavReqIDCookie = con.getHeaderField("Set-Cookie");
         if(_logger.isDebugEnabled()) _logger.debug("Cookie value in the response is (Set-Cookie header) = " + CavReqIDCookie);

         BackendParameter = con.getHeaderField("Backend-Location");
         if(_logger.isDebugEnabled()) _logger.debug("Backend-Location value in the response (Backend-Location header) = " + BackendParameter);

         int responseCode = con.getResponseCode();
         if(_logger.isDebugEnabled()) _logger.debug("Response status code is = " + responseCode);

         if(responseCode == 301){ //Redirected mode
           returnStatus = PROXY_VM_RECORDING;
         }else if(responseCode == 200){ // Simulate mode, get virtualized result from VM
           returnStatus = PROXY_VM_SIMULATE;
         }else if (responseCode == 307){ //Temporary redirect, forwarding to back end
           returnStatus = PROXY_VM_FORWARD;
         }else{
		   _logger.warn("Unexpected response status code " + responseCode);
         }
      }

     // Only a 200 body is read. Otherwise ResponseXMl keeps the result of an earlier simulated
     // call, or null.
     if(returnStatus == PROXY_VM_SIMULATE){
       InputStream is = urlConn.getInputStream();
       String lineSeparator = System.getProperty("line.separator");
  
       BufferedReader reader = new BufferedReader(new InputStreamReader(is));
       String line = "";
       String responseText = "";
       line = reader.readLine();

    while (line != null) {
      // Every line, the last one included, ends with the platform line separator, so line endings
      // may differ from what the controller sent.
      responseText += line + lineSeparator;
      line = reader.readLine();
    }

   reader.close();
   is.close();
   ResponseXMl = responseText;
 }

 } catch (MalformedURLException e) {
   // Errors are only logged, and the status read so far is returned; a failure before the status
   // arrives gives 0.
   _logger.error("Exception", e);
 } catch (IOException e) {
  _logger.error("Exception", e);
 }
  if(_logger.isDebugEnabled()) _logger.debug("Returning status code to caller " + returnStatus);
  return returnStatus;
 }

 public int sendResponseToHPD(String xmlString){
   if(_logger.isDebugEnabled()) _logger.debug("Method called. Response = " + xmlString);
   int returnStatus = 0;
   try{
       url = new URL(URLPath + "&msg=response");
       if(_logger.isDebugEnabled()) _logger.debug("Making connection to HPD using URL = " + url.toString());
       urlConn = url.openConnection();
       if(_logger.isDebugEnabled()) _logger.debug("Connection is made");

       urlConn.setDoInput(true);
       urlConn.setDoOutput(true);
       urlConn.setUseCaches(false);

       //Setting cookie in out going request
       if(_logger.isDebugEnabled()) _logger.debug("Setting cookie value in the request (Cookie header) = " + CavReqIDCookie);
       // Sends back the cookie taken from the last sendRequestToHPD response; before any request
       // it is the empty string.
       urlConn.setRequestProperty("Cookie", this.CavReqIDCookie);

       OutputStream os =  urlConn.getOutputStream();
       os.write(xmlString.getBytes());
       os.flush();
   
       if (urlConn instanceof HttpURLConnection) {
         HttpURLConnection con = (HttpURLConnection) urlConn;
         int responseCode = con.getResponseCode();
         if(_logger.isDebugEnabled()) _logger.debug("Response status code is = " + responseCode);
    // Same mapping as in sendRequestToHPD, written as bare numbers; no body is read here.
    if(responseCode == 301){
           				  returnStatus = 0;
    }else if(responseCode == 200){
           				 returnStatus = 1;
            	  }else if (responseCode == 307){
           				  returnStatus = 2;
            	  }else{
						  _logger.warn("Unexpected response status code " + responseCode);
            	}
       	}
 } catch (MalformedURLException e) {
   _logger.error("Exception", e);
 } catch (IOException e) {
  _logger.error("Exception", e);
 }
  if(_logger.isDebugEnabled()) _logger.debug("Returning status code to caller " + returnStatus);
  return returnStatus;
 }

 public String getVirtualResultXML(){
   if(_logger.isDebugEnabled()) _logger.debug("Method called");
   // Body stored by the last simulated sendRequestToHPD, or null if there has been none.
   return ResponseXMl;
 }
 
 public String getBackenedParameters(){
   if(_logger.isDebugEnabled()) _logger.debug("Method called");
   // Backend-Location value from the last request: null if the header was absent, and "" before
   // any request.
   return BackendParameter;
 }

 public int getProxyMode(){
  if(_logger.isDebugEnabled()) _logger.debug("Method called");
  return proxyMode;
 }


   
   
  /**
   * serviceURL is the full target URL, and header values must be Strings. The body is
   * Java-serialized, so it must be Serializable and the receiver must read it with
   * ObjectInputStream. Returns the response stream whatever the status code, or null when no
   * connection was opened or the server answers with an error status.
   */
  public InputStream sendRequestToRealService(String serviceURL, Map header, Object body) {
    if(_logger.isDebugEnabled()) _logger.debug("Method called. Request = " + serviceURL);
    URL url = null;
    // The local url and urlConn hide the fields, so this call leaves the state used by the HPD
    // methods untouched.
    URLConnection urlConn = null;
    int returnStatus = 0;
    try {
      url = new URL(serviceURL);
      if (_logger.isDebugEnabled())
        _logger.debug("Making connection to HPD using URL = " + url.toString());
      urlConn = url.openConnection();
      if (_logger.isDebugEnabled()) _logger.debug("Connection is made");

      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
      urlConn.setUseCaches(false);

      for (Iterator iterator = header.keySet().iterator(); iterator.hasNext();) {
        String name = (String) iterator.next();
        if (_logger.isDebugEnabled())
          _logger.debug("Adding Header " + name + " - " + header.get(name));
        // Each value is cast to String; a non-String value throws ClassCastException, which the
        // catch below only logs.
        urlConn.addRequestProperty(name, (String) header.get(name));
      }
      OutputStream os = urlConn.getOutputStream();
      // The body is written with Java serialization on top of the raw request stream, starting
      // with its stream header.
      ObjectOutputStream objOs = new ObjectOutputStream(os);
      objOs.writeObject(body);
      objOs.flush();
      os.flush();
      System.out.println("Protoproxy: Request send to following URL = " + serviceURL);

      if (urlConn instanceof HttpURLConnection) {
        HttpURLConnection con = (HttpURLConnection) urlConn;
        int responseCode = con.getResponseCode();
        if (_logger.isDebugEnabled())
          _logger.debug("Response status code is = " + responseCode);
        if (responseCode == 301) {
          returnStatus = 0;
        } else if (responseCode == 200) {//Simulate mode, get virtualized result from VM
          returnStatus = 1;
        } else if (responseCode == 307) { // Redirected
          returnStatus = 2;
        } else {
          _logger.warn("Unexpected response status code " + responseCode);
        }
      }
    } catch (Exception e) {
      _logger.error("Exception", e);
      e.printStackTrace(); //DEBUG
    }

    // Runs even after the first block failed, so a partly set-up connection may still be asked for
    // its response.
    try {
      if (null == urlConn)
        return null;
      return urlConn.getInputStream();
    } catch (IOException e) {
      _logger.error("Exception", e);
      return null;
    }
  }
	 

 public static void main(String args[]){
  // Needs a reachable controller; prints the configured mode and then the status for one sample
  // query.
  ProxyCommunication proto = new ProxyCommunication("/dorrerio/proto/vertualize", "jdbc", "1.0");
  System.out.println(proto.getProxyMode());
  int status = proto.sendRequestToHPD("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><QUERIES>    <SQL>select * from pagetable_25171;</SQL></QUERIES>");
  System.out.println(status);
 }
}
