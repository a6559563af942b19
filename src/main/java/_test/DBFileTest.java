/*
 * Builds a DatabaseFileContext over an anonymous Database. Only three kinds of member in that
 * Database do real work: getConnection, which delegates to Utils.createConnection, and the three
 * close methods. Every property, serial, sequencer, file server and config method fails at once.
 * The close methods all funnel into _internalCloseResources with flag 0, 1 or 2 and pass no
 * autocommit change.
 */
package _test;

import de.kfz3000plus.shared.db.Database;
import de.kfz3000plus.shared.db.DatabaseConfig;
import de.kfz3000plus.shared.db.DatabaseException;
import de.kfz3000plus.shared.db.file.DatabaseFileContext;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.utils.Sequencer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBFileTest
{

  public static void main(String[] args)
  {

    new DatabaseFileContext(new Database()
    {
      
      // Methods whose signature declares DatabaseException throw it. The others throw an unchecked
      // RuntimeException, because they declare no checked exception.
      @Override
      public void setProperty(String module, String key, String value) throws DatabaseException
      {
        throw new DatabaseException("Not implemented");
      }
      
      @Override
      public Sequencer getSequencer(String name, int startValue)
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public Sequencer getSequencer(String name)
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public String getProperty(String module, String key, String defaultValue) throws DatabaseException
      {
        throw new DatabaseException("Not implemented");
      }
      
      @Override
      public String getProperty(String module, String key) throws DatabaseException
      {
        throw new DatabaseException("Not implemented");
      }
      
      @Override
      public int getNextSerial(String name) throws DatabaseException
      {
        throw new DatabaseException("Not implemented");
      }
      
      @Override
      public DatabaseFileServer getFileServer(String serviceName)
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public DatabaseFileServer getFileServer()
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public DatabaseConfig getDatabaseConfig(String moduleName)
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public DatabaseConfig getDatabaseConfig()
      {
        throw new RuntimeException("Not implemented");
      }
      
      @Override
      public Connection getConnection() throws SQLException
      {
        // Each call returns whatever Utils.createConnection opens. Closing it is left to the close
        // methods below.
        return Utils.createConnection();
      }
      
      @Override
      public void deleteProperty(String module, String key) throws DatabaseException
      {
        throw new DatabaseException("Not implemented");
      }
      
      @Override
      public void closeResources(Object... resources)
      {
        // Flag 0 closes only. Pending work on open connections is neither committed nor rolled
        // back explicitly.
        _internalCloseResources(0, null, resources);
      }
      
      @Override
      public void commitAndCloseResources(Object... resources)
      {
        // Flag 1 commits each open connection before closing it.
        _internalCloseResources(1, null, resources);
      }
      
      @Override
      public void rollbackAndCloseResources(Object... resources)
      {
        // Flag 2 rolls back each open connection before closing it.
        _internalCloseResources(2, null, resources);
      }

      /**
       * Führt ein close() an allen übergebenen Objekten durch.<br>
       * Die übergebenen Objekte können NULL sein.<br>
       * <br>
       * Wenn das commitRollbackFlag<br>
       * <br>
       * <b>0</b> ist, dann wird weder commit noch rollback an der Connection verwendet.<br>
       * <br>
       * <b>1</b> ist, dann wird ein <u>commit</u> an der Connection verwendet.<br>
       * <br>
       * <b>2</b> ist, dann wird ein <u>rollback</u> an der Connection verwendet.<br>
       * 
       * @param resources
       */
      private void _internalCloseResources(int commitRollbackFlag, Boolean newAutocommitValue, Object... resources)
      {

        // The flag is checked before any resource is touched. A value such as 3 throws, and
        // nothing in the list gets closed.
        if (commitRollbackFlag < 0 || commitRollbackFlag > 2)
        {
          throw new IllegalArgumentException("commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);
        }

        // Resources are handled in the order given. Null entries are skipped, and objects that are
        // not a Connection, PreparedStatement or ResultSet are ignored without error.
        for (Object res : resources)
        {
          if (res != null)
          {
      
            if (res instanceof Connection)
            {
              Connection con = (Connection)res;
              // If commit or rollback throws, the connection is still closed, and the loop
              // still goes on with the remaining resources.
              try
              {
                // An already closed connection gets no commit, rollback or second close.
                if (!con.isClosed())
                {
                  // Flag 0 matches no case, so control goes straight on to the autocommit step and
                  // close.
                  switch (commitRollbackFlag)
                  {
                    case 1:
                      con.commit();
                      break;
                    case 2:
                      con.rollback();
                      break;
                  }
      
                  // Runs after commit or rollback so the transaction ends first. All three callers
                  // pass null, so this step is skipped for them.
                  if (newAutocommitValue != null)
                  {
                    con.setAutoCommit(newAutocommitValue);
                  }
      
                  con.close();
                }
              }
              catch (SQLException ignore)
              {
                try
                {
                  con.close();
                }
                catch (SQLException ignoreClose)
                {
                  ;
                }
              }
            }
            else if (res instanceof PreparedStatement)
            {
              PreparedStatement ps = (PreparedStatement)res;
              try
              {
                // A ResultSet is closed along with its statement, so a ResultSet passed after its
                // statement is found closed and skipped.
                if (!ps.isClosed())
                {
                  ps.close();
                }
              }
              catch (SQLException ignore)
              {
                ;
              }
            }
            else if (res instanceof ResultSet)
            {
              ResultSet rs = (ResultSet)res;
              try
              {
                if (!rs.isClosed())
                {
                  rs.close();
                }
              }
              catch (SQLException ignore)
              {
                ;
              }
            }
      
          }
        }
      }
    });

    
  }
  
}
