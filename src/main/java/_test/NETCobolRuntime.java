/*
 * Runs COBOL programs in a separate process by sending each call as one NETCALL line carrying a
 * JSON object with program name, meta query, charset, cancel flag and typed parameters. The
 * constructor starts a control object and checks its connection, and every public call method
 * funnels into the private callProgram, which sends through the control's primary port and waits
 * for a single reply line. An "OK " reply carries JSON whose params array is copied back into the
 * caller's array, so parameters act as in/out values, while an "ERROR " reply becomes a
 * CobolRuntimeException.
 */
package _test;

import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.InternalCobolRuntime;
import de.fernausoft.commons.JSONUtils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Über diese Klasse lassen sich Cobol-Programme in einer Cobol-Instanz
 * aufrufen.
 */
public class NETCobolRuntime implements InternalCobolRuntime {

   private Logger          logger = Logger.getLogger(NETCobolRuntime.class);

   private NETCobolControl controlPort;

   /**
    * Demo call: passes an Integer and two Strings, prints the values written back into params,
    * waits 15 seconds and shuts the runtime down in finally even if the call failed.
    */
   public static void main(String[] args) {
      NETCobolRuntime r = null;
      try {
         r = new NETCobolRuntime();
         Object[] params = new Object[] {
            0,
            "",
            ""
         };
         r.callProgram("001kund.cob", null, params, null, null, true);
         for (int i = 0; i < params.length; i++) {
            System.out.println(String.format("params[%d] = %s", i, params[i]));
         }
         Thread.sleep(15000);
      } catch (IOException e) {
         e.printStackTrace();
      } catch (CobolRuntimeException e) {
         e.printStackTrace();
      } catch (InterruptedException e) {
         e.printStackTrace();
      } finally {
         if (r != null) {
            r.shutdown();
         }
      }
   }

   /**
    * Konstruiert einen neuen Cobol-Process zur Ausführung eines Cobol-Programms
    * 
    * @throws IOException
    */
   public NETCobolRuntime() throws IOException {
      // The control is started and its connection checked here, so the start method below has
      // nothing left to do.
      controlPort = new NETCobolControl();
      this.controlPort.start();
      this.controlPort.waitForConnection();
   }

   @Override
   public String callProgram(final String program, String linkageSignature,
         final Object[] params, final String charset, final boolean autoCancel)
         throws de.pridanex.api.cobol.CobolRuntimeException {
      // Delegates with metaString null, i.e. a normal program call rather than a meta query.
      return callProgram(program, linkageSignature, params, null, charset, autoCancel);
   }

   @Override
   public String callProgram(String program, String linkageSignature, CobolParameter params, String charset, boolean autoCancel)
         throws CobolRuntimeException {
      // Passes the array from getParameter, so values written back land in that array.
      return callProgram(program, linkageSignature, params.getParameter(), null, charset, autoCancel);
   }

   @Override
   public String callLongRunningProgram(String program, CobolParameter params, boolean autoCancel)
         throws CobolRuntimeException {
      return null;
   }

   @Override
   public void cancelProgram(String program) throws CobolRuntimeException {
      // Macht nichts ...
   }

   @Override
   public int getVersion(String program) throws CobolRuntimeException {
      // Meta query with no parameters and metaString VERSION; the result must trim to a decimal
      // integer, e.g. " 3 " gives 3, while "v3" or a null result throws.
      String result = callProgram(program, null, null, "VERSION", null, true);
      if (result != null) {
         result = result.trim();
         try {
            return Integer.parseInt(result);
         } catch (NumberFormatException e) {
            final String msg = "Die Antwort auf die META-Abfrage (VERSION) war nicht numerisch: " + result;
            this.logger.error(msg);
            throw new CobolRuntimeException(-1, msg);
         }
      } else {
         final String msg = "Die Antwort auf die META-Abfrage (VERSION) war leer";
         this.logger.error(msg);
         throw new CobolRuntimeException(-1, msg);
      }
   }

   @Override
   public boolean isRunning() {
      return false;
   }

   @Override
   public void shutdown() {
      System.out.println("NETCobolRuntime: Shutdown");
      this.controlPort.shutdown();
   }

   @Override
   public void start() {
      // Startet eh bei Erzeugung ...
   }

   @Override
   public void unloadCVM() {
      // Und wenn's denn so wäre .... tut's aber nicht
   }

   private String callProgram(String program, String linkageSignature,
         Object[] params, String metaString, String charset, boolean autoCancel)
               throws CobolRuntimeException {
      // A null array counts as no parameters, so the reply must then return zero parameters too.
      if (params == null) {
         params = new Object[0];
      }
      try {
         // Parameter vorbereiten, inkl. Remote-Charset und evtl. Metainformation
         final JSONObject remoteNETCobolParams = new JSONObject();
         remoteNETCobolParams.put("prog", program);
         // JSONObject.put with a null value removes the key, so meta and charset are absent from
         // the JSON when they are null.
         remoteNETCobolParams.put("meta", metaString);
         remoteNETCobolParams.put("charset", charset);
         remoteNETCobolParams.put("cancel", autoCancel);
         JSONArray cobolParams = new JSONArray();
         remoteNETCobolParams.put("params", cobolParams);

         // Each parameter becomes an object with a type name and a matching value key at its
         // position, e.g. Integer 0 becomes {"type":"Integer","value-integer":0}.
         for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            JSONObject cobolParam = new JSONObject();
            cobolParams.put(cobolParam);
            if (param instanceof Integer) {
               final Integer v = (Integer) param;
               cobolParam.put("type", "Integer"); // Wir wissen, welche Unterklasse vorliegt, brauchen hier aber keine
                                                  // Typunterscheidung
               cobolParam.put("value-integer", v);
            } else if (param instanceof String) {
               final String v = (String) param;
               cobolParam.put("type", "String"); // Wir wissen, welche Unterklasse vorliegt, brauchen hier aber keine
                                                  // Typunterscheidung
               cobolParam.put("value-string", v);
            } else if (param instanceof Double) {
               final Double v = (Double) param;
               cobolParam.put("type", "Double"); // Wir wissen, welche Unterklasse vorliegt, brauchen hier aber keine
                                                  // Typunterscheidung
               cobolParam.put("value-double", v);
            } else if (param instanceof Long) {
               final Long v = (Long) param;
               cobolParam.put("type", "Long"); // Wir wissen, welche Unterklasse vorliegt, brauchen hier aber keine
                                                  // Typunterscheidung
               cobolParam.put("value-long", v);
            } else if (param instanceof Boolean) {
               final Boolean v = (Boolean) param;
               cobolParam.put("type", "Boolean"); // Wir wissen, welche Unterklasse vorliegt, brauchen hier aber keine
                                                  // Typunterscheidung
               cobolParam.put("value-boolean", v);
            } else {
               // Any other type is rejected before anything is sent; this IllegalArgumentException
               // is not caught below.
               throw new IllegalArgumentException(String.format(
                     "Parameter %d hat den nicht unterstützten Datentyp %s", i, param.getClass()));
            }
         }

         // One request line, one reply line: this blocks until the reply arrives or the connection
         // fails.
         String result = this.controlPort.getPrimaryPort().send("NETCALL " + remoteNETCobolParams.toString());
         String returnString = null;

         System.out.println(result);
         // Reply format is "OK " followed by JSON with result and params; substring(3) strips the
         // prefix.
         if (result.startsWith("OK ")) {
            JSONObject resultData = new JSONObject(result.substring(3));
            returnString = JSONUtils.getStringOrNull(resultData, "result");
            cobolParams = JSONUtils.getJSONArrayOrNull(resultData, "params");
            // Parameters are written back by position, so the reply must hold exactly as many as
            // were sent.
            if (cobolParams.length() != params.length) {
               throw new CobolRuntimeException("Von der NETCobolRuntime wurden abweichende Parameter zurück gesendet " +
                  "als vormals eingegeben wurden");
            }
            // Each reply entry overwrites params[i] with the type it names, which need not match
            // the type originally sent.
            for (int i = 0; i < cobolParams.length(); i++) {
               final JSONObject parameter = cobolParams.getJSONObject(i);
               switch (parameter.getString("type")) {
                  case "String":
                     params[i] = JSONUtils.getStringOrNull(parameter, "value-string");
                     break;
                  case "Integer":
                     params[i] = JSONUtils.getIntegerOrNull(parameter, "value-integer");
                     break;
                  case "Boolean":
                     params[i] = JSONUtils.getBooleanOrNull(parameter, "value-boolean");
                     break;
                  case "Double":
                     params[i] = JSONUtils.getDoubleOrNull(parameter, "value-double");
                     break;
                  case "Long":
                     params[i] = JSONUtils.getLongOrNull(parameter, "value-long");
                     break;
                  default:
                     throw new CobolRuntimeException("Parameter " + i + " unbekannter Datentyp " + parameter.getString("type"));
               }
            }
         } else if (result.startsWith("ERROR ")) {
            // substring(6) drops the "ERROR " prefix and keeps only the message.
            throw new CobolRuntimeException(result.substring(6));
         } else {
            throw new CobolRuntimeException(result); // Sollte nicht vorkommen
         }
         return returnString;
      } catch (final IOException e) {
         // Connection failures from send surface as a CobolRuntimeException wrapping the
         // IOException.
         throw new CobolRuntimeException(e);
      }
   }

}
