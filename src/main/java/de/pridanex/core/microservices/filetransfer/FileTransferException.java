package de.pridanex.core.microservices.filetransfer;

/**
 * A file-transfer job was refused or failed at the remote side.
 */
public class FileTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileTransferException(String message) {

		super(message);
	}

	public FileTransferException(String message, Throwable cause) {

		super(message, cause);
	}
}
