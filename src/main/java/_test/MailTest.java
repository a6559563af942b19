/*
 * Builds a multipart test mail and sends it through an SMTPServer set up for SSL on port 465. When
 * sending fails, it prints either the SMTP command and return code or the invalid, sent and unsent
 * address lists. Before the message is created, SpooledMail.Factory is given a spool directory and
 * a MimeMessageFactory. The TransportListener and ConnectionListener callbacks only print the
 * event they receive.
 */
package _test;

import com.sun.mail.smtp.SMTPSendFailedException;

import de.pridanex.core.mail.ConfigurationException;
import de.pridanex.core.mail.MimeMessageFactory;
import de.pridanex.core.mail.SMTPConnectionSecurity;
import de.pridanex.core.mail.SMTPServer;
import de.pridanex.core.mail.SpooledMail;
import de.fernausoft.commons.crypt.CrypterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailTest implements TransportListener, ConnectionListener
{
  
  private Transport transport = null;
  private Session session = null;

  /**
   * These callbacks print only for a Transport that has this object registered as a listener.
   */
  @Override
  public void messageDelivered(TransportEvent e)
  {
    System.out.println("messageDelivered");
    System.out.println(e);
    
  }

  @Override
  public void messageNotDelivered(TransportEvent e)
  {
    System.out.println("messageNotDelivered");
    System.out.println(e);
    
  }

  @Override
  public void messagePartiallyDelivered(TransportEvent e)
  {
    System.out.println("messagePartiallyDelivered");
    System.out.println(e);
  }

  @Override
  public void opened(ConnectionEvent e)
  {
    System.out.println("opened " + e);
  }

  @Override
  public void disconnected(ConnectionEvent e)
  {
    System.out.println("disconnected " + e);
  }

  @Override
  public void closed(ConnectionEvent e)
  {
    System.out.println("closed " + e);
  }

  private MimeMessage createDummyMessage() throws AddressException, MessagingException
  {

    // A MimeMessage may be built with a null Session; the addresses, subject and content are set
    // without one.
    MimeMessage msg = new MimeMessage((Session)null);
    msg.setRecipient(Message.RecipientType.TO, new InternetAddress("recipient@mail.example"));
    msg.setFrom(new InternetAddress("sender@mail.example"));
    msg.setSubject("Testmail");

    // With no subtype given, MimeMultipart is multipart/mixed. Here it holds a single plain text
    // part.
    MimeMultipart multi = new MimeMultipart();

    BodyPart textBodyPart = new MimeBodyPart();
    textBodyPart.setText("Das ist der Nachrichteninhalt");
    multi.addBodyPart(textBodyPart);
    msg.setContent(multi);

    return msg;
  }
  
  private void saveMessage(Message message, File file) throws FileNotFoundException, IOException, MessagingException 
  {
    // Writes the complete message, headers and body in MIME form, into the file.
    message.writeTo(new FileOutputStream(file));
  }
  
  public void sendMessage(MimeMessage message) throws MessagingException, CrypterException, ConfigurationException
  {

    SMTPServer smtpServer = null;
    // connect must succeed before sendMessage. A failure in either call propagates to main as
    // MessagingException, ConfigurationException or CrypterException.
    smtpServer = SMTPServer.Parse("smtp.mail.example", 465, SMTPConnectionSecurity.SSL, false, true, "SMTP_USERNAME", "SMTP_PASSWORD");
    smtpServer.connect();
    smtpServer.sendMessage(message);
    System.out.println("Senden abgeschlossen");
  }

  public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException, MessagingException
  {
    
    // Same log4j check as in the other test mains: it only warns and never stops the run.
    String log4jLocation = System.getProperty("log4j.configuration");
    if (log4jLocation == null)
    {
      System.err.println("Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
    }
    else
    {
      try
      {
        final URI uri = new URI(log4jLocation);
        final File f = new File(uri);
        if (!f.exists())
        {
          System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
        }
      }
      catch (Exception e)
      {
        System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
        e.printStackTrace();
      }
    }
    
    MailTest mailTest = new MailTest();

    // Set up before any mail is built or sent. The stream variant rebuilds a message from stored
    // MIME data, and both variants use no Session.
    SpooledMail.Factory.Setup(new File("spool"), new MimeMessageFactory()
    {

      @Override
      public MimeMessage createMimeMessage()
      {
        return new MimeMessage((Session)null);
      }

      @Override
      public MimeMessage createMimeMessage(InputStream is) throws MessagingException
      {
        return new MimeMessage(null, is);
      }

    });

    MimeMessage msg = mailTest.createDummyMessage();
    
    try
    {
      mailTest.sendMessage(msg);
    }
    catch (MessagingException e)
    {
      // SMTPSendFailedException is a subclass of SendFailedException, so it has to be tested first
      // or the next branch would catch it.
      if (e instanceof SMTPSendFailedException)
      {
        SMTPSendFailedException smtpException = (SMTPSendFailedException)e;
        System.err.println(smtpException.getCommand());
        System.err.println(smtpException.getReturnCode());
      }
      else if (e instanceof SendFailedException)
      {
        SendFailedException e2 = (SendFailedException)e;
        e2.printStackTrace();

        System.out.println("Es folgenden die Ungültigen Adressen:");
        // Each address getter may return null when there are no addresses of that kind, hence the
        // checks.
        if (e2.getInvalidAddresses() != null)
        {
          for (Address adr : e2.getInvalidAddresses())
          {
            System.out.println("\t" + adr.toString());
          }
         
        }

        System.out.println("Es folgenden die gültigen gesendeten Adressen:");
        if (e2.getValidSentAddresses() != null)
        {
          for (Address adr : e2.getValidSentAddresses())
          {
            System.out.println("\t" + adr.toString());
          }
         
        }

        System.out.println("Es folgenden die gültigen ungesendeten Adressen:");
        if (e2.getValidUnsentAddresses() != null)
        {
          for (Address adr : e2.getValidUnsentAddresses())
          {
            System.out.println("\t" + adr.toString());
          }
          
        }
        
      }
      else
      {
        e.printStackTrace();
      }
    }
    catch (ConfigurationException e)
    {
      e.printStackTrace();
    }
    catch (CrypterException e)
    {
      e.printStackTrace();
    }
    
    // JavaMail delivers transport and connection events on a separate thread. The one-second pause
    // gives queued events time to print before main ends.
    try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
    
    System.out.println("Beende");
    
    
  }

}
