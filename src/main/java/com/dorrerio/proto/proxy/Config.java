/*
 * Reads the proxy's settings from a Java properties file, config.ini, and reads key-value lines
 * from an hpd.conf file under a separate root directory. All settings state is static and is
 * filled lazily. getBasePath fixes the work directory once and sets setupMode, pathToConfig picks
 * the folder from that mode, and getValue or addConfigParam load the file on first use. After
 * loading, configProp is reused, so later edits to the file are not seen unless loadConfigFile
 * runs again. The instance methods scan hpd.conf line by line and return the second
 * space-separated token of the first line that contains a keyword.
 */
package com.dorrerio.proto.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {

 private static Log _logger = LogFactory.getLog(ProxyCommunication.class);           
 static Properties configProp = null;
 static String className = "Config";
 /**
  * Cached by the first getBasePath call, so NS_WDIR is read only once per JVM.
  */
 static String workPath = null;
 static String hpdRootPath = null;
 
 /**
  * 0 when NS_WDIR is set and 1 when the fixed fallback directory is used; only getBasePath changes
  * it.
  */
 static int setupMode = 0;
 

 public static String getBasePath() {
 	if(workPath != null)
 	  return workPath;

 	String osName = System.getProperty("os.name").trim().toLowerCase();
        workPath = System.getProperty("NS_WDIR");

        // Example: without NS_WDIR on Linux the settings file becomes
        // /tmp/protoProxy/config/config.ini; with NS_WDIR=/opt/w it is
        // /opt/w/webapps/sys/config.ini.
        if(workPath == null) {	//Work dir is not set. It is protoproxy setup case
			setupMode = 1;
          if (osName.startsWith("win")) {
             workPath = "C:/home/dorrerio/work";
          } else {
             workPath = "/tmp/protoProxy";
          }
        } 
		if (_logger.isDebugEnabled()) _logger.debug("Config: " + workPath);

        return workPath;
    } 

	public static String getHPDRootPath(){
    if(hpdRootPath != null)
      return hpdRootPath;
    String osName = System.getProperty("os.name").trim().toLowerCase();
    // HPD_ROOT is a JVM system property, not an environment variable, and the result is cached
    // like workPath.
    hpdRootPath = System.getProperty("HPD_ROOT");
    if(hpdRootPath == null) {
      if (osName.startsWith("win")) 
        hpdRootPath = "C:/var/www/hpd";
      else
        hpdRootPath = "/var/www/hpd";
    }
    return hpdRootPath;
  } 

    public static String pathToConfig() {
    	 
		// Must run before setupMode is tested, because getBasePath is what sets it.
		String workPath = getBasePath();
	 
		if(setupMode == 0)
	 		workPath = workPath + "/webapps/sys/";
		else
	 		workPath = workPath + "/config/";
		return workPath;
    }

    public static void loadConfigFile() { 
	 try {
	      // A fresh empty Properties replaces any earlier one, so a reload drops values added
	      // through addConfigParam, and a missing file leaves every key empty.
	      configProp = new Properties();
	      String filePath  = pathToConfig() +"config.ini";
	      _logger.info("Config file = " + filePath);
	      File file = new File(filePath);		
	      if (file.exists()) {
	        try (FileInputStream fis = new FileInputStream(file)) {
	          configProp.load(fis);
	        }
	      }
	  } catch(Exception ex) {
	      // Errors are only printed; configProp stays non-null, possibly partly filled, so
	      // getValue keeps working.
	      System.out.println("Exception in loadConfigFile() - "+ex);
	  } 
    }
   
   public static String getValue(String confStr) {
    	if(configProp == null)
        		loadConfigFile();

    	String value = configProp.getProperty(confStr);	 //Reading from property

        // A missing key comes back as an empty string, never null, and the value is trimmed, so
        // callers test with equals("").
        if(value == null) {
                value = "";
        }  

		_logger.info("Conf value for "+confStr+" = "+value);	
		
        return value.trim();
    }

    public static void addConfigParam(String name, String value) {
    	if(configProp == null)
        	loadConfigFile();
   
		
		// Held in memory only; nothing is written back to config.ini.
		configProp.setProperty(name, value);
	}
	
 /**
  * Returns every line in file order, or null if the file is absent or reading fails. With
  * IgnoreComments, lines starting with # and empty lines are dropped, but lines holding only
  * spaces are kept.
  */
 public Vector readFile(String filePath, boolean IgnoreComments)
  { 
   _logger.info("readFile() Method called. FIle Name = " + filePath);
   FileInputStream fis;
   String record;
   Vector accumulator ;
   BufferedReader buffer;
   try
    {
     accumulator = new Vector();
     File fp = openFile(filePath);

     if(!fp.exists())
      {
       System.out.println("File not found, filename - "+filePath);
       return null;
      }

     fis = new FileInputStream(filePath);
     buffer = new BufferedReader(new InputStreamReader(fis));

     while ((record = buffer.readLine()) != null)
      {
        //ignore comments if true is passed
      	if ( (IgnoreComments && record.startsWith("#")) ||
         	 (IgnoreComments && record.length() == 0 ) )
      	{
       		continue; //skip comment if passing true
      	}
         accumulator.addElement(record);
      }

     buffer.close();
     fis.close();
    }
    catch(Exception e)
     {
      System.out.println("Exception - "+e);
      return null;
     }
   return accumulator;
  }

 public String getKeywordValueFromActiavtedHPD(String keyword)
 {
   System.out.println("getKeywordValueFromActiavtedHPD, Method Start for keyword =  "+ keyword);
  try{
    Vector records = readFile(getHPDRootPath()+"/.hpd_sp/hpd.conf", true);
    if(records == null) {
        System.out.println("Info - .hpd_sp/hpd.conf file not found. Proxy may not be running in netfunction controller");
        return "";
    }

    String [] brokenData = null;
    for(int i = 0;i < records.size();i++){
      // indexOf matches the keyword anywhere in the line, so the first line containing it wins,
      // even when it is part of a longer name. For the line "HPD_PORT 8080,8443" the tokens are
      // [HPD_PORT, 8080,8443] and 8080,8443 is returned. A tab-separated line stays one token and
      // gives "".
      int keywordIndex = records.elementAt(i).toString().indexOf(keyword);
      if(keywordIndex > -1){
         brokenData = strToArrayData(records.elementAt(i).toString(), " ");
         if(brokenData != null && brokenData.length > 1){
            return brokenData[1];
         }else{
           return "";
         }
      }
    }
  }catch(Exception e){
    System.out.println(e);
    return "";
    }
  return "";
 }
 private File openFile(String filePath)
  {
   File fp;
   try
    {
     fp = new File(filePath);
     return fp;
    }catch(Exception e){
      System.out.println("Exception - "+e);
      return null;
     }
  }

/**
 * Every character of delimiter splits, and runs of delimiters give no empty tokens: "a  b" split
 * on " " yields ["a","b"].
 */
public static String[] strToArrayData(String dataString, String delimiter)
  {
    StringTokenizer st = null;
    String [] data = null;
    
    try
    {
      st = new StringTokenizer(dataString, delimiter);
      data = new String[st.countTokens()];

      int i = 0;
      while(st.hasMoreTokens())
      {
       data[i] = st.nextToken(); 
       i++;
      }
     }catch(Exception e){
       System.out.println("Exception in change from string to array -"+e);
       return null;
      }
     return data;
  }
 
 public static void main(String a[]) {
	// Run alone to print the two settings the proxy reads, as found in config.ini.
	System.out.println("controllerURL is " + getValue("netfunction.proto.proxy.controllerURL"));
	System.out.println("proxyMode is " + getValue("netfunction.proto.proxy.proxyMode"));
 } 
}
