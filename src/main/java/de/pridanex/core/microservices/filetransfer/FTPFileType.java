package de.pridanex.core.microservices.filetransfer;

/**
 * FTP transfer type: ASCII (the server's default) or BINARY (TYPE I).
 */
public enum FTPFileType {
	ASCII, BINARY
}
