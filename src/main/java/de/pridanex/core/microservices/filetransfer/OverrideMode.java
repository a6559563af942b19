package de.pridanex.core.microservices.filetransfer;

/**
 * What an upload does with a remote file of the same name: overwrite it or skip the upload.
 */
public enum OverrideMode {
	OVERRIDE, SKIP
}
