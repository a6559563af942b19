/*
 * Runs DMS COBOL programs through one InternalCobolRuntime, which the constructor creates as a
 * LocalACUCobolRuntime and initEngine starts. Every public callProgram overload goes to the
 * private callProgram, which fills in the charset and hands a lambda to call(). call() either runs
 * that lambda on the caller's thread or, when the time limit is enabled, runs it on a daemon pool
 * thread and waits up to the limit, cancelling the program when time runs out. getMetaVersion, and
 * through it genericRequest, use the same path, while callLongRunningProgram goes to the runtime
 * directly. Shutdown stops the runtime first and then interrupts the pool threads.
 */
package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.globals.CobolProgramDefinition;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolRuntimeTimoutException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.statics.Environment;

/**
 * Cobol-Engine des DMS. Die Runtime wird über cobol.engine gewählt (LocalCobolRuntime = ACUCOBOL im
 * Prozess); Aufrufe laufen mit Zeitlimit (mindestens cobol.execution.timeout.minimum), sofern
 * cobol.execution.timeout.enabled gesetzt ist.
 */
public class DefaultCobolEngine extends AbstractServerEngine implements CobolEngine {

	private static final Logger logger = Logger.getLogger(DefaultCobolEngine.class);

	/** Zeichensatz der Cobol-Daten, wenn der Aufruf keinen angibt */
	public static final String DEFAULT_CHARSET = "IBM850";

	private final ServerContext serverContext;
	private final InternalCobolRuntime runtime;
	private final CobolProxy cobolProxy = new CobolProxy(this);
	private final CobolFileCacheContext cobolFileCacheContext = new CobolFileCacheContext();
	/**
	 * A cached pool starts a new thread for each concurrent call when none is idle and reuses idle
	 * ones. The threads are daemons, so pending COBOL calls do not keep the JVM from exiting. The
	 * pool is used only when the time limit is enabled.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "CobolCall");
		thread.setDaemon(true);
		return thread;
	});

	public DefaultCobolEngine(ServerContext serverContext) throws EngineException {

		this.serverContext = serverContext;
		// Only the value LocalCobolRuntime is accepted; any other value, null included, makes
		// construction fail with EngineException.
		String engine = serverContext.getServerProperties().getString(Environment.COBOL_RUNTIME_ENGINE);
		if (!"LocalCobolRuntime".equals(engine)) {
			throw new EngineException("Die Cobol-Runtime '" + engine + "' ist nicht verfügbar");
		}
		String dmsPath = serverContext.getServerConfig().getString("dms.path");
		// An unset or empty dms.path passes null to the runtime instead of a File.
		runtime = new LocalACUCobolRuntime(dmsPath == null || dmsPath.isEmpty() ? null : new File(dmsPath));
	}

	@Override
	public String getEngineName() {

		return "CobolEngine";
	}

	@Override
	public String getEngineDescription() {

		return "Führt die Cobol-Programme des DMS aus";
	}

	/**
	 * Startet die Runtime schon hier, damit das DMS beim Start der DMS-Engine bereits abgefragt werden kann.
	 */
	@Override
	public void initEngine() throws EngineException, StateException {

		// If the runtime does not come up, the thrown exception leaves the state at INITIALIZING.
		setEngineState(EngineState.INITIALIZING);
		runtime.start();
		if (!runtime.isRunning()) {
			throw new EngineException("Die Cobol-Runtime konnte nicht gestartet werden");
		}
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {

		// Nothing is left to start here, because the runtime has been running since initEngine.
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {

		// The runtime stops first; shutdownNow then interrupts pool threads still in a call. Any
		// timed call made afterwards is rejected by the executor with RejectedExecutionException.
		runtime.shutdown();
		executor.shutdownNow();
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public boolean isRunning() {

		// Reports the runtime rather than the engine state, so it can be true right after
		// initEngine, before STARTED.
		return runtime.isRunning();
	}

	@Override
	public InternalCobolRuntime getRuntime() {

		return runtime;
	}

	@Override
	public CobolProxy getCobolProxy() {

		return cobolProxy;
	}

	@Override
	public CobolFileCacheContext getCobolFileCacheContext() {

		return cobolFileCacheContext;
	}

	@Override
	public int getMetaVersion(String program) throws CobolRuntimeException {

		// Goes through call() with timeout 0, so when the limit is enabled the configured minimum
		// applies.
		return call(program, 0, () -> runtime.getVersion(program));
	}

	/**
	 * Die Anfrage geht als JSON an genericRequest.cob; die Antwort ist {"response":{...}} oder {"error":{...}}.
	 */
	@Override
	public GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException {

		int version = getMetaVersion(CobolProgramDefinition.GenericRequest);
		// DMS programs below the required interface version are rejected before any request is
		// sent.
		if (version < CobolProgramDefinition.GenericRequest$VERSION) {
			throw new CobolRuntimeException("Das DMS unterstützt keine generischen Anfragen (Version " + version + ")");
		}
		CobolParameter params = new CobolParameter("request");
		params.setParameter("request", request.toString());
		// A single parameter named request carries the request's string form; no charset is given,
		// so IBM850 is used.
		String answer = callProgram(CobolProgramDefinition.GenericRequest, null, params, 0, null, false);
		if (answer == null) {
			throw new CobolRuntimeException("Keine Antwort auf die Anfrage " + request.getTarget() + "/" + request.getMethod());
		}
		// The answer is trimmed, so surrounding whitespace in the returned text does not reach
		// parseFrom.
		return GenericResponse.parseFrom(answer.trim());
	}

	@Override
	public String callProgram(String program, CobolParameter params) throws CobolRuntimeException {

		return callProgram(program, null, params, 0, null, false);
	}

	@Override
	public String callProgram(String program, CobolParameter params, int timeout) throws CobolRuntimeException {

		return callProgram(program, null, params, timeout, null, false);
	}

	@Override
	public String callProgram(String program, CobolParameter params, int timeout, boolean autoCancel) throws CobolRuntimeException {

		return callProgram(program, null, params, timeout, null, autoCancel);
	}

	@Override
	public String callProgram(String program, String linkageSignature, CobolParameter params, int timeout) throws CobolRuntimeException {

		return callProgram(program, linkageSignature, params, timeout, null, false);
	}

	@Override
	public String callProgram(String program, CobolParameter params, String charset) throws CobolRuntimeException, UnsupportedEncodingException {

		// Checked here so an unknown charset fails as UnsupportedEncodingException before any
		// COBOL call; a syntactically illegal name makes Charset.isSupported throw
		// IllegalCharsetNameException instead.
		if (!Charset.isSupported(charset)) {
			throw new UnsupportedEncodingException(charset);
		}
		return callProgram(program, null, params, 0, charset, false);
	}

	@Override
	public String callLongRunningProgram(String program, CobolParameter params) throws CobolRuntimeException {

		// Bypasses call(), so there is no time limit and no cancel; the runtime is always called
		// with autoCancel false.
		return runtime.callLongRunningProgram(program, params, false);
	}

	private String callProgram(String program, String linkageSignature, CobolParameter params, int timeout, String charset, boolean autoCancel) throws CobolRuntimeException {

		// A null charset falls back to IBM850. cs is a separate, effectively final variable so the
		// lambda can capture it.
		String cs = charset != null ? charset : DEFAULT_CHARSET;
		return call(program, timeout, () -> runtime.callProgram(program, linkageSignature, params, cs, autoCancel));
	}

	/**
	 * Works like Supplier but may throw the checked CobolRuntimeException, so runtime calls can be
	 * passed as lambdas.
	 */
	private interface CobolCall<T> {

		T call() throws CobolRuntimeException;
	}

	/**
	 * Führt den Aufruf mit dem Zeitlimit aus; nach Ablauf wird das Programm abgebrochen.
	 */
	private <T> T call(String program, int timeout, CobolCall<T> call) throws CobolRuntimeException {

		// With the limit disabled, the call runs directly on the caller's thread and the timeout
		// argument is ignored.
		if (!serverContext.getServerProperties().getBoolean(Environment.COBOL_EXECUTION_TIMEOUT_ENABLED)) {
			return call.call();
		}
		// The caller's timeout, in milliseconds, can only raise the configured minimum: timeout
		// 5000 with minimum 30000 waits 30000 ms, and timeout 60000 waits 60000 ms.
		long limit = Math.max(timeout, serverContext.getServerProperties().getLong(Environment.COBOL_EXECUTION_TIMEOUT_MINIMUM));
		// call::call adapts to Callable, so a thrown CobolRuntimeException reaches this thread
		// wrapped in ExecutionException.
		Future<T> future = executor.submit(call::call);
		try {
			return future.get(limit, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the pool thread, and then the runtime is asked to cancel the
			// program. If cancelProgram itself throws, that exception propagates instead of the
			// timeout exception.
			future.cancel(true);
			runtime.cancelProgram(program);
			logger.error("Zeitüberschreitung beim Aufruf von " + program + " nach " + limit + " ms");
			throw new CobolRuntimeTimoutException("Das Programm " + program + " wurde nach " + limit + " ms abgebrochen");
		} catch (ExecutionException e) {
			// A CobolRuntimeException from the call, subclasses included, is rethrown unchanged;
			// any other cause is wrapped.
			if (e.getCause() instanceof CobolRuntimeException) {
				throw (CobolRuntimeException) e.getCause();
			}
			throw new CobolRuntimeException("Fehler beim Aufruf von " + program, e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which was cleared when InterruptedException was thrown,
			// so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new CobolRuntimeException("Aufruf von " + program + " unterbrochen", e);
		}
	}
}
