/*
 * A control thread listens on TCP port 4711 and runs a line-based UTF-8 handshake with each
 * client. It expects "OK", starts a NETCobolProcess and announces its port as "PORT n". It then
 * expects "OK" again and waits until that process is connected. After that, every line received is
 * queued in receivedLines and waiting threads are notified. Other threads use waitForConnection to
 * block until this succeeds or fails, and use shutdown or close to stop it. All of these
 * coordinate through this object's monitor.
 */
package _test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Queue;

class NETCobolControl extends Thread implements Closeable
{

  private ServerSocket serverSocket;
  private Socket connectedSocket;
  private BufferedReader input;
  private BufferedWriter output;
  private NETCobolProcess primaryPort;
  private boolean running;
  private Queue<String> receivedLines;
  /**
   * Holds the last I/O failure of the run loop. waitForConnection passes it on as the cause.
   */
  private IOException ex;

  public NETCobolControl() throws IOException
  {
    super("NETCobol ControlThread");
    
    this.running = true;
    this.receivedLines = new LinkedList<String>();
    // The port is bound in the constructor, so a port already in use makes construction throw.
    this.serverSocket = new ServerSocket(4711);
  }

  NETCobolProcess getPrimaryPort()
  {
    return this.primaryPort;
  }
  
  @Override
  public void run()
  {
    
    while (running)
    {
      synchronized (this)
      {
        try
        {
          
          // accept gives up after 10 seconds. The SocketTimeoutException is an IOException, so it
          // reaches the catch below, clears running and ends the thread.
          serverSocket.setSoTimeout(10000);
          connectedSocket = serverSocket.accept();
          
          System.out.println("Control-Socket: Neue Verbindung aufgenommen");
  
          /*
           * Ein- und Ausgabe laufen über UTF-8
           */
          input = new BufferedReader(new InputStreamReader(connectedSocket.getInputStream(), Charset.forName("UTF8")));
          output = new BufferedWriter(new OutputStreamWriter(connectedSocket.getOutputStream(), Charset.forName("UTF8")));
          
          /*
           * Auf Gegenstelle warten, handshaken...
           */
          String line = input.readLine();
  
          System.out.println("Control-Socket: Empfangene Daten: " + line);
          // null means the peer closed the stream before sending anything.
          if (line == null)
          {
            throw new IOException("Verbindung wurde unterbrochen");
          }
          else if (!line.equals("OK"))
          {
            /*
             * Wir antworten in diesem Fall nicht mehr!!
             */
            throw new IOException("Unbekannte Gegenstelle");
          }
  
          /*
           * Gegenseite signalisiert OK. Wir starten nun die Verbindung für
           * die tatsächliche Kommunikation
           */
          System.out.println("Control-Socket: OK empfangen");
          System.out.println("Control-Socket: Starte neuen ProxyPort");
          
          primaryPort = new NETCobolProcess();
          primaryPort.start();
  
          /*
           * Nachricht mit neuem Port ankündigen
           */
          int port = primaryPort.getListenPort();
          // Lines are CRLF-terminated, and flush is needed because the writer is buffered.
          output.write("PORT " + port + "\r\n");
          output.flush();
  
          /*
           * Von Gegenseite wird jetzt OK erwartet
           */
          line = input.readLine();
          if (line == null)
          {
            throw new IOException("Verbindung wurde unterbrochen");
          }
          else if (!line.equals("OK"))
          {
            /*
             * Wir antworten in diesem Fall nicht mehr!!
             */
            throw new IOException("Unbekannte Gegenstelle");
          }
          
          System.out.println("Control-Socket: Gegenstelle meldet OK zum Start eines neuen ProxyPorts");
          /*
           * OK. Die Datenverbindung sollte jetzt starten! Wir warten noch,
           * bis der Prozess wirklich auf ACCEPT läuft
           */
          primaryPort.waitForConnection();
  
          System.out.println("Control-Socket: ProxyPort erfolgreich gestartet und verbunden");
          System.out.println("Control-Socket: Bereit zur Übermittlung von Nachrichten!");
        }
        catch (IOException _ex)
        {
          ex = _ex;
          this.running = false;
          _ex.printStackTrace();
        }
        finally
        {
          // Wakes waiters after success or failure. connectedSocket is set right after accept, but
          // waiters only see it once the monitor is released.
          notifyAll();
        }
      }
  
      try
      {
        /*
         * Wir warten auf Nachricht von der anderen Seite
         */
        while (running)
        {
          System.out.println("Control-Socket: Warte auf Nachricht von der Gegenseite");
          // Reading runs outside the monitor, so shutdown can take the lock and write SHUTDOWN
          // while this call is blocked.
          String receivedLine = input.readLine();
          if (receivedLine == null)
          {
            throw new IOException("Verbindung wurde unterbrochen");
          }
            
          synchronized (this)
          {
            this.receivedLines.offer(receivedLine);
            notifyAll();
          }
        }
      }
      catch (IOException _ex)
      {
        this.ex = _ex;
        _ex.printStackTrace();
      }
      finally
      {
        // Resetting connectedSocket to null makes waitForConnection block again until the next
        // client connects, as long as running is still true.
        synchronized (this)
        {
          if (connectedSocket != null) try { connectedSocket.close(); } catch (IOException ignore) { }
          if (primaryPort != null) try { primaryPort.close(); } catch (IOException ignore) { }
          connectedSocket = null;
          primaryPort = null;
          input = null;
          output = null;
          notifyAll();
        }
      }
    }
  }
  
  void waitForConnection() throws IOException
  {
    try
    {
      synchronized (this)
      {
        // Returns once a socket is connected. If running was cleared by shutdown rather than by a
        // failure, ex may be null as the cause.
        while (running && connectedSocket == null)
        {
          wait();
        }
        
        if (!running)
        {
          throw new IOException("Verbindung fehlgeschlagen", ex);
        }
      }
    }
    catch (InterruptedException e)
    {
      throw new IOException(e);
    }
  }
  
  synchronized void shutdown()
  {

    System.out.println("Control-Socket: Shutdown");
    
    // Repeated calls return early, so close can follow an earlier shutdown.
    if (!running)
    {
      return;
    }
    running = false;
    
    /*
     * Bestehende Verbindungen werden bereits jetzt geschlossen
     */
    if (primaryPort != null) primaryPort.shutdown();
    
    try
    {
      System.out.println("Control-Socket: Führe SHUTDOWN aus");
      // output is null when no client is connected, and then nothing is sent.
      if (output != null)
      {
        output.write("SHUTDOWN\r\n");
        output.flush();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void close() throws IOException
  {
    shutdown();
    // Closing the server socket makes a pending accept throw, which ends the run loop.
    serverSocket.close();
  }
  
}
