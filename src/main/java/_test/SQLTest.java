/*
 * Prints every row of the srv_property table inside a transaction, on a connection from
 * Utils.createConnection. SQL errors from the query are printed inside the callback, and errors
 * from the transaction helper are printed in main.
 */
package _test;

import de.pridanex.core.db.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLTest {

   public static void main(String[] args) {
      try {
         SQLUtils.doInTransactionVoid(Utils::createConnection, c -> {
            try(Statement s = c.createStatement()) {
               ResultSet rs = s.executeQuery("SELECT id, property_key, property_value from srv_property");
               while(rs.next()) {
                  // col++ walks columns 1, 2 and 3 in argument order, matching id, property_key
                  // and property_value in the SELECT.
                  int col = 1;
                  System.out.println(String.format("id:%d, key:%s, value:%s",
                     rs.getInt(col++), rs.getString(col++), rs.getString(col++)));
               }
            } catch (SQLException e1) {
               e1.printStackTrace();
            }
         });
      } catch (SQLException e) {
         e.printStackTrace();
      }
   }

}
