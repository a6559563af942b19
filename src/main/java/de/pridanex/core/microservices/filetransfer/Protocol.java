package de.pridanex.core.microservices.filetransfer;

/**
 * Transfer protocol of a file-transfer job: FTP, FTP with explicit TLS, or SFTP.
 */
public enum Protocol {
	FTP, FTPS, SFTP
}
