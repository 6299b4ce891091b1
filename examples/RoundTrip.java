// The library's one example: it plays the JDBC proxy that calls this library. It sends one query
// to HPD twice and acts on each answer: record (run it on H2 and report the result), simulate
// (print the rows HPD sent back) or forward (send it to the real service HPD names).
import com.dorrerio.proto.proxy.JDBCXML;
import com.dorrerio.proto.proxy.ProxyCommunication;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RoundTrip {

  public static void main(String[] args) throws Exception {
    // H2 keeps a "mem:" database only while a connection to it stays open, so this one connection
    // holds the item table for the whole run.
    Connection db = DriverManager.getConnection("jdbc:h2:mem:roundtrip");
    db.createStatement().execute("create table item (id int primary key, name varchar(20))");
    db.createStatement().execute("insert into item values (1, 'apple'), (2, 'pear'), (3, 'plum')");

    String sql = "select id, name from item where id > ?";
    int minId = 0;
    // Each argument is a "type: value" string; JDBCXMLTest shows getSqlXml turning "int: 13" into
    // TYPE int and VALUE 13.
    ArrayList arguments = new ArrayList();
    arguments.add("int: " + minId);

    for (int pass = 1; pass <= 2; pass++) {
      // A new ProxyCommunication is built on each pass, and its three arguments become the request
      // URI path/jdbc?version=1.0&msg=request.
      ProxyCommunication hpd = new ProxyCommunication("/dorrerio/proto/vertualize", "jdbc", "1.0");
      int mode = hpd.sendRequestToHPD(JDBCXML.getSqlXml(sql, arguments));
      System.out.println("pass " + pass + ": HPD answered mode " + mode);

      if (mode == ProxyCommunication.PROXY_VM_RECORDING) {
        PreparedStatement statement = db.prepareStatement(sql);
        // Binds the same value that was sent to HPD as "int: 0", so the result reported below
        // matches the query HPD was told about.
        statement.setInt(1, minId);
        // The result goes back as webRowSet XML, and ProxyCommunicationTest shows it posted with
        // msg=response and the cookie kept from the request.
        hpd.sendResponseToHPD(JDBCXML.getResultSetXml(statement.executeQuery()));
        System.out.println("  ran the query on H2 and reported its result to HPD");
      } else if (mode == ProxyCommunication.PROXY_VM_SIMULATE) {
        ResultSet rows = JDBCXML.getXmltoResultset(hpd.getVirtualResultXML());
        while (rows.next())
          System.out.println("  " + rows.getInt("id") + " " + rows.getString("name"));
      } else {
        Map header = new HashMap();
        header.put("X-Proxy-Pass", String.valueOf(pass));
        // The URL is the Backend-Location header HPD sent with its 307, and the SQL string travels
        // Java-serialized as the body along with the X-Proxy-Pass header.
        InputStream answer = hpd.sendRequestToRealService(hpd.getBackenedParameters(), header, sql);
        System.out.print(new String(answer.readAllBytes()));
      }
    }
  }
}
