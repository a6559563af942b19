package de.pridanex.core.dms.cobol;

import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;

/**
 * Die Laufzeitumgebung, in der die Cobol-Programme des DMS ausgeführt werden. Ergebnisse stehen im
 * Rückgabewert und in den übergebenen Parametern.
 */
public interface InternalCobolRuntime {

	String callProgram(String program, String linkageSignature, Object[] params, String charset, boolean autoCancel) throws CobolRuntimeException;

	String callProgram(String program, String linkageSignature, CobolParameter params, String charset, boolean autoCancel) throws CobolRuntimeException;

	String callLongRunningProgram(String program, CobolParameter params, boolean autoCancel) throws CobolRuntimeException;

	void cancelProgram(String program) throws CobolRuntimeException;

	/** Meta-Abfrage VERSION: Schnittstellenversion des Programms */
	int getVersion(String program) throws CobolRuntimeException;

	boolean isRunning();

	void shutdown();

	void start();

	void unloadCVM();
}
