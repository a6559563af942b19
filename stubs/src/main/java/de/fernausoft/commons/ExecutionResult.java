package de.fernausoft.commons;

/**
 * Stand-in for the fernausoft commons result of a finished child process, which no registry serves.
 */
public class ExecutionResult {

	private final int exitCode;
	private final String outputString;
	private final String mergedOut;

	public ExecutionResult(int exitCode, String outputString, String mergedOut) {

		this.exitCode = exitCode;
		this.outputString = outputString;
		this.mergedOut = mergedOut;
	}

	public int getExitCode() {
		return exitCode;
	}

	/** Standard output only. */
	public String getOutputString() {
		return outputString;
	}

	/** Standard output and error output. */
	public String getMergedOut() {
		return mergedOut;
	}
}
