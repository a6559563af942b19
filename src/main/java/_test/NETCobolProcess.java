/*
 * Runs a background thread that listens on a server socket bound to a free port, accepts one peer
 * at a time and requires the peer's first line to be "OK" before reading its further lines into a
 * queue. Callers use send to write one CRLF-terminated line and block on this object's monitor
 * until the reader thread queues a reply or the connection is dropped. The monitor guards the
 * socket, streams, queue and running flag, and the semaphore also keeps send and shutdown from
 * running at the same time. Failures seen by the reader thread are kept in ex and attached to
 * exceptions thrown by later calls.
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
import java.util.concurrent.Semaphore;

class NETCobolProcess extends Thread implements Closeable {

    /**
     * Shared by all instances; each constructor increments it only to give its thread a distinct
     * name.
     */
    private static int ThreadCount = 0;

    private ServerSocket       serverSocket;
    private Socket             connectedSocket;
    private BufferedReader     input;
    private BufferedWriter     output;

    private boolean            running       = true;
    /**
     * Single permit, so at most one send or shutdown runs at a time and one caller's reply cannot
     * be taken by another.
     */
    private Semaphore          caller        = new Semaphore(1);
    /**
     * Filled by the reader thread and drained by send, always under this object's monitor.
     */
    private Queue<String>      receivedLines = new LinkedList<>();

    /**
     * Last failure seen by the reader thread, passed as the cause of exceptions from send and
     * waitForConnection.
     */
    private IOException       ex; 

    public NETCobolProcess() throws IOException {
        super("NETCobolProcess-" + (++ThreadCount));
        // Port 0 lets the system pick a free port, which getListenPort reports to whoever must
        // connect.
        this.serverSocket = new ServerSocket(0);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        while (this.running) {
            synchronized (this) {
                try {
                    // Each accept waits at most 10 seconds; a timeout raises an IOException, which
                    // ends the outer loop for good like any other setup failure.
                    this.serverSocket.setSoTimeout(10000);
                    this.connectedSocket = this.serverSocket.accept();
                    this.input = new BufferedReader(
                        new InputStreamReader(this.connectedSocket.getInputStream(), Charset.forName("UTF8")));
                    this.output = new BufferedWriter(
                        new OutputStreamWriter(this.connectedSocket.getOutputStream(), Charset.forName("UTF8")));
                    final String line =
                        this.input.readLine();
                    // Handshake: the first line must be exactly OK, and a null line at end of
                    // stream fails it as well.
                    if (!"OK".equals(line)) {
                        throw new IOException("Unbekannte Gegenstelle");
                    }
                } catch (final IOException e) {
                    this.ex = e;
                    this.running = false;
                    e.printStackTrace();
                }
            }
            // After a setup failure running is false, so this loop is skipped, but the finally
            // block still closes the socket and wakes any waiting send.
            try {
                while (this.running) {
                    final String receivedLine = this.input.readLine();
                    if (receivedLine == null) {
                        break;
                    }
                    synchronized (this) {
                        // At end of stream readLine returns null, which ends this connection
                        // instead of being queued.
                        this.receivedLines.offer(receivedLine);
                        // Wakes a send that is waiting for its reply.
                        notifyAll();
                    }
                }
            } catch (final IOException e) {
                this.ex = e;
                e.printStackTrace();
            } finally {
                // Ausfall irgendeiner Verbindung behandeln wir 1:1 wie einen Ausfall der Gegenstelle
                // Sockets schließen und auf null setzen.

                synchronized (this) {
                    if (this.connectedSocket != null) {
                        try {
                            this.connectedSocket.close();
                        } catch (final IOException e) {
                        }
                    }
                    // Clearing connectedSocket lets a waiting send see that its socket is gone,
                    // leave its loop and return null from the empty queue; the outer loop then
                    // accepts a new peer if still running.
                    this.connectedSocket = null;
                    this.input = null;
                    this.output = null;
                    notifyAll();
                }
            }
        }
        // Reached only once running is false, after a setup failure or a shutdown.
        try {
            this.serverSocket.close();
        } catch (final IOException e) {
        }
    }

    int getListenPort() throws IOException {
        return this.serverSocket.getLocalPort();
    }

    /**
     * Sends one line and returns the next line the peer sends back, or null if the connection
     * drops first. wait releases the monitor so the reader thread can offer the reply, and the
     * captured socket tells a dropped connection apart from a reply that is still pending.
     */
    String send(final String msg) throws IOException {
        try {
            this.caller.acquire();
            try {
                synchronized (this) {
                    if (!this.running) {
                        throw new IOException("Verbindung inaktiv", this.ex);
                    }
                    try {
                        final Socket socket = this.connectedSocket;
                        // Clears stale lines so that only a line received after this write counts
                        // as the reply.
                        this.receivedLines.clear();
                        this.output.write(msg + "\r\n");
                        this.output.flush();
                        while (this.receivedLines.isEmpty() && this.connectedSocket == socket) {
                            wait();
                        }
                        return this.receivedLines.poll();
                    } catch (final IOException e) {
                        throw new IOException("Übermittlung fehlgeschlagen", e);
                    }
                }
            } finally {
                this.caller.release();
            }
        } catch (final InterruptedException e) {
            // Thrown when interrupted while waiting for the permit or the reply; the cause given
            // is the last stored connection failure, not the interrupt.
            throw new IOException("Übermittlung fehlgeschlagen", ex);
        }
    }

    /**
     * Takes the permit so it cannot interleave with a running send, marks the process stopped and
     * asks the peer to end with a SHUTDOWN line. A second call returns at once because running is
     * already false.
     */
    void shutdown() {
        System.out.println("ProxyPort: Shutdown");
        try {
            this.caller.acquire();
            // blockierend. solange wird gewartet bis send oder close fertig sind.
            try {
                synchronized (this) {
                    if (!this.running) {
                        return;
                    }
                    this.running = false;
                    try {
                        System.out.println("ProxyPort: Führe SHUTDOWN aus");
                        this.output.write("SHUTDOWN\r\n");
                        this.output.flush();
                    } catch (IOException e) {
                       // Ohne Gegenstelle ...
                       e.printStackTrace();
                    }
                }
            } finally {
                this.caller.release();
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Being synchronized, it waits while the reader thread holds the monitor during accept and
     * handshake, then throws if that setup failed; if the thread has not entered setup yet, it
     * returns at once.
     */
    synchronized void waitForConnection() throws IOException {
        if (!this.running) {
            throw new IOException("Verbindung fehlgeschlagen", ex);
        }
    }

    @Override
    public void close() throws IOException {
       // Closing is the same as shutdown.
       this.shutdown();
    }

}
