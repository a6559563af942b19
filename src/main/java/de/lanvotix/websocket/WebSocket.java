/*
 * Serves one WebSocket connection that carries requests and responses in both directions. Each
 * text frame is parsed into a message. A control package with signal 1 marks that the peer is
 * closing. An incoming request runs on a pool thread and its response is sent back. An incoming
 * response is handed, by tracking id, to the thread blocked in sendGenericRequest. Closing flags
 * and the table of waiting senders change only while holding the instance lock. close() announces
 * the shutdown, drains pending work and then closes the session, and onWebSocketClose wakes any
 * remaining waiters and notifies listeners once.
 */
package de.lanvotix.websocket;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocket extends WebSocketAdapter {

  /**
   * One-slot handoff between the receiving thread and a blocked sender. Every push happens under
   * the instance lock right after the entry is removed from, or cleared out of, the waiting map,
   * so each object is pushed at most once.
   */
  private static class AwaitResponseObject {

    BlockingQueue<WebSocketMessage> q = new ArrayBlockingQueue<>(1);

    public void pushResponse(WebSocketMessage response) {
      q.offer(response);
    }

    /**
     * Blocks with no timeout until a response or a close package arrives.
     */
    public WebSocketMessage waitForResponse() throws InterruptedException {
      return q.take();
    }

  }

  /**
   * Pool thread named "websocket-executor-N", where N is the smallest free number. The number pool
   * is static and shared by every WebSocket instance. Example: with threads 1, 2 and 3 alive, if 2
   * ends, the next new thread is named 2 and the one after that 4.
   */
  private static class ExecutorThread extends Thread {

    private static PriorityQueue<Integer> threadNumbers = new PriorityQueue<>((first, second) -> Integer.compare(first, second)); // nicht synchronized, da es nur durch die synchronisierten, static-Methoden request und recycle verwendet wird
    private static int nextThreadNumber = 1;

    private synchronized static int requestThreadNumber() {
      Integer threadNumber = threadNumbers.poll();
      if (threadNumber == null) {
        threadNumber = nextThreadNumber++;
      }
      return threadNumber;
    }

    private synchronized static void recycleThreadNumber(int threadNumber) {
      threadNumbers.offer(threadNumber);
    }


    private int myThreadNumber = 0;

    public ExecutorThread(Runnable target) {
      super(target);
      myThreadNumber = requestThreadNumber();
      setName("websocket-executor-" + myThreadNumber);
    }

    @Override
    public void run() {
      try {
        // The finally returns the number even when the task throws.
        super.run();
      } finally {
        recycleThreadNumber(myThreadNumber);
      }
    }


  }

  private Logger logger = LoggerFactory.getLogger(WebSocket.class);

  /**
   * Counted down once in onWebSocketClose; awaitClosure blocks on it.
   */
  private final CountDownLatch closureLatch = new CountDownLatch(1);
  /**
   * close() waits for this to reach zero, so a sender still blocked holds close() back until it
   * gets a response or fails.
   */
  private final CountingLatch awaitResponseLatch = new CountingLatch(); // Anzahl der derzeit wartenden sendGenericRequest-Threads
  private WebSocketMessageFactory factory = new WebSocketMessageFactory();
  private boolean weClose = false; //wir haben close() aufgerufen
  private boolean remoteClose = false; //Gegenstelle hat den close eingeleitet
  private boolean awaitedExceptionReceived = false; // wurde von der Gegenstelle das Schließen während des eigenen Schließens bestätigt, war es die erwartete Exception
  /**
   * Read and written only inside synchronized(this) blocks.
   */
  private Map<UUID, AwaitResponseObject> awaitingResponseMap = new HashMap<>();
  private ThreadPoolExecutor requestExecutor;
  private List<WebSocketConnectionListener> webSocketListener = new CopyOnWriteArrayList<>();

  private WebSocketGenericRequestHandler genericRequestHandler;
  /**
   * Per-connection key/value store offered to request handlers through the three accessors below.
   */
  private Map<String, Object> sessionObjects = new HashMap<>();

  private Timer keepaliveTimer;


  public WebSocket(WebSocketGenericRequestHandler genericRequestHandler) {
    this.genericRequestHandler = genericRequestHandler;

    // A cached pool hands tasks over directly instead of queuing them. With the limits below, up
    // to 5 idle threads stay alive, others expire after 60 s, and a request arriving while 100
    // threads are busy is rejected.
    requestExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    requestExecutor.setThreadFactory(new ThreadFactory() {

      @Override
      public Thread newThread(Runnable r) {
        return new ExecutorThread(r);
      }
    });

    requestExecutor.setCorePoolSize(5);
    requestExecutor.setMaximumPoolSize(100);
    requestExecutor.setKeepAliveTime(60l, TimeUnit.SECONDS);
  }

  /**
   * Sends a ping every delay ms, starting after delay ms, on a daemon timer. The flag check runs
   * under the instance lock, so no ping follows the start of a close from either side.
   */
  public void startKeepaliveInterval(long delay) {
    keepaliveTimer = new Timer(true);
    keepaliveTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        synchronized (WebSocket.this) {
          if (!weClose && !remoteClose) {
            try {
              getSession().getRemote().sendPing(null);
            } catch (IOException e) {
              logger.error("Fehler beim Senden des Pings", e);
            }
          }
        }
      }
    }, delay, delay);
  }

  public void putSessionObject(String key, Object value) {
    sessionObjects.put(key, value);
  }

  public Object getSessionObject(String key) {
    return sessionObjects.get(key);
  }

  public Object removeSessionObject(String key) {
    return sessionObjects.remove(key);
  }




  @Override
  public void onWebSocketConnect(Session sess) {
    super.onWebSocketConnect(sess);
    fireSocketConnected();
  }

  @Override
  public void onWebSocketText(String s) {
    logger.debug("Received TEXT message: " + s);
    // The whole dispatch holds the lock, so flags and the waiting map stay consistent with close()
    // and sendGenericRequest.
    synchronized (this) {
      try {
        WebSocketMessage message = factory.buildMessage(s);

        if (message instanceof WebSocketControlPackage) {
          WebSocketControlPackage control = (WebSocketControlPackage) message;
          switch (control.getSignal()) {

            // Only outgoing requests are refused from now on; requests arriving from the peer are
            // still executed.
            case 1: // Gegenseite schließt
              logger.debug("Die Gegenseite schließt die Verbindung. Es werden keine neuen Requests von unserer Seite mehr angenommen");
              remoteClose = true;
              break;
            default:
              logger.error("Unbekanntes Control-Packet von der Gegenstelle. Signal " + control.getSignal());
              break;
          }
        } else if (message instanceof WebSocketGenericRequest) {
          WebSocketGenericRequest webSocketGenericRequest = (WebSocketGenericRequest) message;
          // Once closing has begun, the executor is already shut down, so the peer gets an error
          // response at once instead of a task.
          if (weClose) {
            WebSocketGenericResponse response = webSocketGenericRequest.derivateResponse(new GenericException("Socket shutting down"));
            try {
              getSession().getRemote().sendString(response.toStringData());
            } catch (IOException e) {
              logger.error("Fehler bei der Übertragung der Daten", e);
            }
          } else {
            try {
              // Running the handler on a pool thread lets the receiving thread return and go on
              // reading frames, including responses to this side's own requests.
              requestExecutor.execute(() -> processWebSocketGenericRequest(webSocketGenericRequest));
            } catch (RejectedExecutionException rejected) {
              logger.error("Anfrage konnte nicht zur Ausführung angenommen werden", rejected);
              WebSocketGenericResponse response = webSocketGenericRequest.derivateResponse(new GenericException("Request could not be accepted"));
              try {
                getSession().getRemote().sendString(response.toStringData());
              } catch (IOException e) {
                logger.error("Fehler bei der Übertragung der Daten", e);
              }
            }
          }
        } else if (message instanceof WebSocketGenericResponse) {
          // The entry is removed before the push, so a second response with the same tracking id
          // finds nothing and is only logged.
          AwaitResponseObject waiting = awaitingResponseMap.remove(message.getTrackingId());
          if (waiting != null) {
            waiting.pushResponse(message);
          } else {
            logger.error(String.format("Zum Response %s gibt es niemanden der auf eine Antwort wartet", message.getTrackingId().toString()));
          }
        } else {
          logger.error("Unbekannte Nachricht vom Typ " + message.getClass());
        }

      } catch (ParseException e) {
        logger.error("Formatfehler der eingegangenen Nachricht", e);
      }
    }
  }

  /**
   * Runs on a pool thread without holding the lock. Every catch branch assigns a response, so the
   * send below always has one.
   */
  protected void processWebSocketGenericRequest(WebSocketGenericRequest webSocketGenericRequest) {
    WebSocketGenericResponse response = null;
    try {
      // A GenericException, or any runtime exception, is turned into an error response for the peer.
      GenericResponse genericResponse = genericRequestHandler.handleWebSocketGenericRequest(this, webSocketGenericRequest.getRequest());
      response = webSocketGenericRequest.derivateResponse(genericResponse);
    } catch (GenericException e) {
      response = webSocketGenericRequest.derivateResponse(e);
    } catch (RuntimeException e) {
      logger.error("Fehler bei der Verarbeitung der Anfrage", e);
      response = webSocketGenericRequest.derivateResponse(new GenericException("Request processing failed"));
    }
    try {
      getSession().getRemote().sendString(response.toStringData());
    } catch (IOException e) {
      logger.error("Fehler bei der Übermittlung des Resultats", e);
    }
  }


  @Override
  public void onWebSocketClose(int statusCode, String reason) {
    synchronized (this) {
      // Status 1006 is the abnormal-closure code of the WebSocket protocol. When this side started
      // the close and the expected ClosedChannelException was seen, the close is reported as a
      // normal 1000 with no reason.
      if (weClose && statusCode == 1006 && awaitedExceptionReceived) {
        if (logger.isTraceEnabled()) {
          logger.trace(String.format("Die erwartete ClosedChannelException sowie der daraus resultierende statusCode %d wurde empfangen. Ignoriere diesen Zusammenhang und setze den statusCode auf %d", 1006, 1000));
        }
        statusCode = 1000;
        reason = null;
      }
      // Set even when the peer closed first, so later sendGenericRequest calls fail and incoming
      // requests get error replies.
      weClose = true;
      // Wartende Sender erhalten statt einer Antwort ein Control-Package und enden mit einer IOException
      awaitingResponseMap.values().forEach(waiting -> waiting.pushResponse(new WebSocketControlPackage(1)));
      awaitingResponseMap.clear();
    }
    requestExecutor.shutdown(); //setze Flag, dass keine neuen Aufgaben mehr angenommen werden - die bereits angenommenen Aufgaben werden abgearbeitet
    if (keepaliveTimer != null) {
      keepaliveTimer.cancel();
    }
    closureLatch.countDown();
    fireSocketClosed(statusCode, reason);
    // Listeners are dropped after the single close notification. The handler stays for the tasks
    // the executor still runs.
    webSocketListener.clear();
  }

  @Override
  public void onWebSocketError(Throwable cause) {
    // After this side has closed, a ClosedChannelException is expected; it is only recorded, so
    // that onWebSocketClose can report 1006 as 1000.
    if (weClose && cause instanceof ClosedChannelException) {
      awaitedExceptionReceived = true;
      if(logger.isTraceEnabled()) {
        logger.trace("Erwartete ClosedChannelException", cause);
      }
    } else {
      super.onWebSocketError(cause);
      logger.error("Fehler im Socket?", cause);
    }
  }



  /**
   * A second call returns at once without waiting. The first call sends a signal-1 control package
   * and stops the executor under the lock. Outside the lock it then waits for all blocked senders
   * and up to 30 s for running tasks, and finally closes the session with status 1000 and the
   * given reason.
   */
  public void close(String message) {
    synchronized (this) {
      if (weClose) {
        return;
      }
      weClose = true;
      WebSocketMessage control = new WebSocketControlPackage(1);
      try {
        getSession().getRemote().sendString(control.toStringData());
      } catch (IOException e) {
        logger.warn("Control-Package konnte nicht übermittelt werden", e);
      }
      requestExecutor.shutdown(); //Flag setzen, dass keine neuen Aufträge mehr angenommen werden
    }
    try {
      awaitResponseLatch.await();
    } catch (InterruptedException e) {
      //egal..wir wollen nur sichergehen, dass keine anderen Threads warten
    }
    try {
      // The result is ignored, so after 30 s the session is closed even if tasks are still
      // running.
      requestExecutor.awaitTermination(30, TimeUnit.SECONDS); //wir geben nochmal 30 Sekunden, um bereits angestoßene Jobs abzuarbeiten
    } catch (InterruptedException e) {
      logger.error("Interrupt during wait for ThreadPool-Shutdown", e);
    }
    getSession().close(1000, message);
  }


  /**
   * Returns once onWebSocketClose has run.
   */
  public void awaitClosure() throws InterruptedException {
    logger.trace("Warte auf Close von der Remote-Seite");
    closureLatch.await();
  }


  /**
   * The counter is raised before any check so close() always sees this caller, and the finally
   * lowers it on every path. The waiting entry is registered under the lock before the frame is
   * sent, so a fast response always finds it. The size limit is compared with the string's
   * character count. A response flagged as an error rethrows the peer's GenericException, and an
   * interrupt while waiting becomes an IOException.
   */
  public GenericResponse sendGenericRequest(GenericRequest request) throws GenericException, IOException {
    try {
      awaitResponseLatch.increment();
      AwaitResponseObject waiting = new AwaitResponseObject();
      WebSocketMessage message = new WebSocketGenericRequest(request);
      String msg = message.toStringData();
      synchronized (this) {
        if (weClose) {
          throw new IOException("Der Socket wurde geschlossen. Es werden keine neuen Anfragen mehr akzeptiert");
        }
        if (remoteClose) {
          throw new IOException("Der Socket wird von der Gegenseite geschlossen. Es werden keine neuen Anfragen mehr akzeptiert");
        }
        long maxMessageSize = getSession().getMaxTextMessageSize();
        if(msg.length() > maxMessageSize) {
          throw new IOException(String.format("Nachricht zu groß. Maximale Größe: %d, Nachrichtengröße: %d", maxMessageSize, msg.length()));
        }
        awaitingResponseMap.put(message.getTrackingId(), waiting);
      }
      if (logger.isTraceEnabled()) {
        logger.trace("Sende Nachricht über den Websocket: " + msg);
      }
      getSession().getRemote().sendString(msg);
      logger.trace(String.format("Warte auf Rückmeldung"));
      WebSocketMessage answer = waiting.waitForResponse();
      // Closing the socket hands over a control package instead of a response.
      if (!(answer instanceof WebSocketGenericResponse)) {
        throw new IOException("Der Socket wurde geschlossen, bevor die Antwort einging");
      }
      WebSocketGenericResponse response = (WebSocketGenericResponse) answer;
      if (logger.isTraceEnabled()) {
        logger.trace("Rückmeldung erhalten: " + response);
      }
      if (!response.isResponse()) {
        throw response.getException();
      }
      return response.getResponse();
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      awaitResponseLatch.decrement();
    }
  }



  /**
   * Duplicates are detected by identity, while removeWebSocketListener removes the first element
   * equal to the argument.
   */
  public void addWebSocketListener(WebSocketConnectionListener listener) {
    boolean isAlreadyRegistered = false;
    for (WebSocketConnectionListener l : webSocketListener) {
      if (l == listener) {
        isAlreadyRegistered = true;
        break;
      }
    }
    if (!isAlreadyRegistered) {
      webSocketListener.add(listener);
    }
  }

  public void removeWebSocketListener(WebSocketConnectionListener listener) {
    webSocketListener.remove(listener);
  }

  /**
   * Iteration runs over a snapshot of the copy-on-write list, so a listener may remove itself
   * during the callback.
   */
  private void fireSocketClosed(int statusCode, String reason) {
    for (WebSocketConnectionListener l : webSocketListener) {
      l.websocketClosed(this, statusCode, reason);
    }
  }

  private void fireSocketConnected() {
    for (WebSocketConnectionListener l : webSocketListener) {
      l.websocketConnected(this);
    }
  }

  public static interface WebSocketConnectionListener {
    void websocketClosed(WebSocket websocket, int statusCode, String reason);

    void websocketConnected(WebSocket websocket);
  }

}
