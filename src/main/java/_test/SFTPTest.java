/*
 * Uploads one local file over SFTP with password login, then prints the remote working directory
 * and its listing. connect opens an SSH session; main then opens an sftp channel, writes the file
 * under the same name, lists the directory and disconnects. Any failure along the way is printed,
 * not rethrown.
 */
package _test;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import de.pridanex.api.spool.ProcessingException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SFTPTest {

	public static void main(String[] args) {
		
		File path = new File("/home/tester/Downloads");
		
		try {
   		      String sftpUsername = "SFTP_USERNAME";
   		      String sftpPassword  = "SFTP_PASSWORD";
   		      String sftpServer = "sftp.example";
   		      String sftpPath = "/";
   		      int sftpPort = 22;
   		      
		      if (!sftpPath.endsWith("/"))
		          sftpPath += "/";
		      // Missing or empty credentials stop the run before any connection is attempted.
		      if(sftpUsername == null || sftpPassword == null || "".equals(sftpUsername) || "".equals(sftpPassword) ){
		         throw new ProcessingException("Es wurden noch keine Logindaten für den SFTP-Server gesetzt. Die Daten können nicht gesendet werden!");
		      }
		      
		      // Anmelden
		      Session sshSession = connect(sftpServer, sftpUsername, sftpPassword, sftpPort);
		      try {
		      String remoteFilename = "test";
		      // The whole file is read into memory first, then streamed from that byte array to
		      // the channel.
		      final BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(Utils.readFileContentAsByteArray(new File(path,remoteFilename))));
		      ChannelSftp channelSftp = (ChannelSftp) sshSession.openChannel("sftp");
        	  channelSftp.connect();

        	  System.out.println(channelSftp.pwd());
        	  Vector<?> v = null;
        	  
        	  // put writes relative to the channel's current directory, the one pwd printed above.
        	  channelSftp.put(in, remoteFilename);
        	  v = channelSftp.ls(channelSftp.pwd());
        	  for(Object o : v) {
      	         System.out.println(o);
              }
        	  in.close();
        	  channelSftp.disconnect();
		      } finally {
		          // Disconnecting the session also closes its open channels.
		          sshSession.disconnect();
		      }
        	  
        	  
		} catch (JSchException | ProcessingException | IOException | SftpException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Verbindung zum Server aufbauen
     * 
     * @param host Serverdomäne
     * @param user Benutzer
     * @param pass Passwort
     * @param port Port
     * @return Session
     * @throws JSchException
     */
    private static Session connect(String host, String user, String pass, int port) throws JSchException {
    	JSch jsch = new JSch();
        // known_hosts in the user's home .ssh directory is loaded only if it exists.
        final File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile())
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        final Session connection = jsch.getSession(user, host, port);
        if (pass != null)
            connection.setPassword(pass);
        final Hashtable<String, String> config = new Hashtable<>();
        // With strict checking, a host key not listed in known_hosts makes connect fail instead of
        // being accepted.
        config.put("StrictHostKeyChecking", "yes");
        connection.setConfig(config);
        // Timeout in milliseconds, i.e. 60 seconds.
        connection.connect(60000);
        return connection;
    }
    
    
}
