/*
 * Tests JDBCXML's three conversions: SQL plus typed arguments to XML, a live JDBC ResultSet to
 * webRowSet XML and back, and malformed XML. The SQL XML is read with the JDK's DOM parser, so the
 * checks rest on elements and attributes, not on formatting.
 */
package com.dorrerio.proto.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JDBCXMLTest {

  @Test public void sqlXmlNumbersTheArgumentsItKeeps() throws Exception {
    // Four arguments go in and three come out. "String:" with no value is dropped, "String: a:b "
    // keeps the inner colon and trailing space, and "int: " becomes 0. Ids number only the kept
    // arguments, 1 to 3 with no gap.
    ArrayList args = new ArrayList(Arrays.asList("int: 13", "String:", "String: a:b ", "int: "));
    String xml = JDBCXML.getSqlXml("select * from item where id = ?", args);

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    assertEquals("select * from item where id = ?", doc.getElementsByTagName("SQL").item(0).getTextContent());
    NodeList arguments = doc.getElementsByTagName("ARGUMENT");
    String[][] expected = {{"1", "int", "13"}, {"2", "String", "a:b "}, {"3", "int", "0"}};
    assertEquals(expected.length, arguments.getLength());
    for (int i = 0; i < expected.length; i++) {
      Element argument = (Element) arguments.item(i);
      assertEquals(expected[i][0], argument.getAttribute("id"));
      assertEquals(expected[i][1], argument.getElementsByTagName("TYPE").item(0).getTextContent());
      assertEquals(expected[i][2], argument.getElementsByTagName("VALUE").item(0).getTextContent());
    }
  }

  @Test public void resultSetXmlGivesTheSameRowsBack() throws Exception {
    // Closing the connection at the end of the try discards this in-memory H2 database.
    try (Connection db = DriverManager.getConnection("jdbc:h2:mem:jdbcxml")) {
      Statement statement = db.createStatement();
      statement.execute("create table item (id int, name varchar(20))");
      statement.execute("insert into item values (1, 'apple'), (2, 'pear'), (3, 'plum')");

      // Without "order by id" the row order, and so the expected string, would not be fixed.
      String xml = JDBCXML.getResultSetXml(statement.executeQuery("select id, name from item order by id"));
      ResultSet rows = JDBCXML.getXmltoResultset(xml);
      String seen = "";
      while (rows.next())
        seen += rows.getInt("id") + " " + rows.getString("name") + ";";
      assertEquals("1 apple;2 pear;3 plum;", seen);
    }
  }

  @Test public void malformedXmlGivesNoResultSet() {
    // An unclosed document gives null instead of throwing.
    assertNull(JDBCXML.getXmltoResultset("<webRowSet><data>"));
  }
}
