package de.pridanex.core.dms.cobol;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.engine.ServerEngine;

/**
 * Ruft die Cobol-Programme des DMS auf (mit Zeitlimit) und stellt generische Anfragen an das DMS.
 * Die Rückgabe der callProgram-Methoden ist das Ergebnis des Programms; Ausgaben stehen in den Parametern.
 */
public interface CobolEngine extends ServerEngine {

	InternalCobolRuntime getRuntime();

	CobolProxy getCobolProxy();

	CobolFileCacheContext getCobolFileCacheContext();

	/** Meta-Abfrage VERSION eines Programms */
	int getMetaVersion(String program) throws CobolRuntimeException;

	GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException;

	String callProgram(String program, CobolParameter params) throws CobolRuntimeException;

	String callProgram(String program, CobolParameter params, int timeout) throws CobolRuntimeException;

	String callProgram(String program, CobolParameter params, int timeout, boolean autoCancel) throws CobolRuntimeException;

	String callProgram(String program, String linkageSignature, CobolParameter params, int timeout) throws CobolRuntimeException;

	String callProgram(String program, CobolParameter params, String charset) throws CobolRuntimeException, UnsupportedEncodingException;

	/** Ohne Zeitlimit */
	String callLongRunningProgram(String program, CobolParameter params) throws CobolRuntimeException;

	/**
	 * Zwischenspeicher je Programm und Firma für Daten, die aus DMS-Dateien gelesen wurden.
	 */
	public static class CobolFileCacheContext {

		private final Map<String, CobolFileCacheLastModificationTime> caches = new ConcurrentHashMap<>();

		public Object getCobolFileCache(String program, int company) {

			return caches.get(program + "#" + company);
		}

		public void putCobolFileTimestamps(String program, int company, CobolFileCacheLastModificationTime cache) {

			caches.put(program + "#" + company, cache);
		}
	}
}
