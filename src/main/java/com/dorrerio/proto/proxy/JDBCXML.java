/*
 * Turns JDBC results into WebRowSet XML and back, and builds the QUERIES XML that carries a SQL
 * string with its typed arguments. The three static methods do not depend on each other. Each one
 * catches every exception, logs it and returns an empty string or null instead of throwing.
 * getSqlXml stores a new DocumentBuilder in the shared static builder field on every call.
 */
package com.dorrerio.proto.proxy;

import com.sun.rowset.WebRowSetImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDBCXML {

 private static Log _logger = LogFactory.getLog(JDBCXML.class);
 public static ResultSet rs = null;
 public static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
 public static DocumentBuilder builder = null;

 /**
  @param Resultset rs
  @return Resultset XML
 */
 public static String getResultSetXml(ResultSet rs){

   if(_logger.isDebugEnabled()) _logger.debug("Method called");
   String resultSetXml = "";
   try{ 

     WebRowSetImpl wrs = new WebRowSetImpl();
     StringWriter writer = new StringWriter();

     if(_logger.isDebugEnabled()) _logger.debug("Converting ResultSet into XML");
     // writeXml fills the row set from rs and writes it in the WebRowSet XML format. resultSetXml
     // is assigned only after this succeeds, so a failure returns "" rather than partial text.
     wrs.writeXml(rs, writer);
     writer.close();

     resultSetXml = writer.toString();
     if(_logger.isDebugEnabled()) _logger.debug("Resultset XML is: " + resultSetXml);
   }catch(Exception ex){
   	_logger.error("Exception", ex);
   }
   return resultSetXml;
 }

 /**
   @param xml
   @return Resultset, or null if the XML could not be read
 */
 public static ResultSet getXmltoResultset(String xml){

  if(_logger.isDebugEnabled()) _logger.debug("Method called");
  WebRowSetImpl resultset = null;
   
  try{
  	  WebRowSetImpl rowSet = new WebRowSetImpl();

 	  if(_logger.isDebugEnabled()) _logger.debug("Converting follwing XML to ResultSet:" + xml);
	  StringReader reader = new StringReader(xml);
	  // readXml expects the WebRowSet format that getResultSetXml produces. The returned row set
	  // is disconnected and holds its rows in memory.
	  rowSet.readXml(reader);
	  reader.close(); 
	  resultset = rowSet;
   }catch(Exception ex){
	     _logger.error("Exception", ex);
   }

  return resultset;
 }

/**
   @param  query string ,  argument list
   @return Query XML with arguments

  Query XML format

	<QUERIES>
	<SQL>select * from pagetable_25171;</SQL>  
		<ARGUMENT id='1'>
			<TYPE>int</TYPE>
			<VALUE>13</VALUE>
		</ARGUMENT>
		<ARGUMENT id='2'>
			<TYPE>String</TYPE>
			<VALUE>sample</VALUE>
		</ARGUMENT>
	</QUERIES>

 */

 public static String getSqlXml(String sql, ArrayList arg){

   if(_logger.isDebugEnabled()) _logger.debug("Method called. sql query is: " + sql);
   String sqlXml = "";
   try{

	 builder = factory.newDocumentBuilder();
     	 Document document = builder.newDocument();
	 
	 Element rootElement = document.createElement("QUERIES");
	
	 Element element = document.createElement("SQL");
	 element.setTextContent(sql);
	 rootElement.appendChild(element);

  	 // Ids count only accepted arguments, so they stay consecutive from 1 even when an entry is
  	 // skipped.
  	 int argId = 1;
	 if(arg !=null){
		 if(_logger.isDebugEnabled()) _logger.debug("Parsing argument ...");
		 for(int i=0; i<arg.size(); i++){
	   	   String typeName = "";
	   	   String value= "";

	   	   // Each entry is "type:value". Example: "String: a:b" splits to [String, " a", b],
	   	   // giving type String and value a, and the loop then rejoins the rest to give a:b; later
	   	   // parts are not trimmed. An entry with no colon, or one like "int:" whose empty tail
	   	   // split drops, has fewer than two parts and is skipped.
	   	   String[] parts = ((String) arg.get(i)).split(":");
	   	   if(parts.length >= 2) {
	     	  	typeName = parts[0].trim();
	     		value = parts[1].trim();

       	   	  	for (int j = 2; j < parts.length; j++) {
	          		value += ":" + parts[j];
		   	  	}  

		   	  	// An int with a blank value, such as "int: ", is sent as 0.
		   	  	if (value.equals("") && typeName.equalsIgnoreCase("int")) value = "0";

			   	Element argument =  document.createElement("ARGUMENT");
				argument.setAttribute("id", String.valueOf(argId));

				Element type = document.createElement("TYPE");
				type.setTextContent(typeName);
				argument.appendChild(type);

				Element val = document.createElement("VALUE");
				val.setTextContent(value);
				argument.appendChild(val);  

				if(_logger.isDebugEnabled()) _logger.debug("Type : " + typeName + ", Value : " + value);  
			   	rootElement.appendChild(argument);
			
       	  		argId ++;
			}
         }
	}

	document.appendChild(rootElement);
	DOMSource domSource = new DOMSource(document);
	Transformer transformer = TransformerFactory.newInstance().newTransformer();
    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    	transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	// The indent-amount key sets four spaces per nesting level in the indented output.
	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

	StringWriter sw = new StringWriter();
   	transformer.transform(domSource, new StreamResult(sw)); 
	sqlXml = sw.toString();
        if(_logger.isDebugEnabled()) _logger.debug("Sql query in XML: " + sqlXml);
	}catch(Exception ex){
	   	_logger.error("Exception", ex);
	}

    	return sqlXml;
 }



 public static void main(String args[]){

   // Prints the XML for one int argument and one blank String argument; the String argument keeps
   // an empty VALUE.
   ArrayList param = new ArrayList();
   param.add("int: 13");
   param.add("String: ");
   System.out.println(getSqlXml("select * from pagetable_25171;", param));
 }


}
