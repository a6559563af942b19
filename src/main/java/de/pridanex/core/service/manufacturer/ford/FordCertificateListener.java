package de.pridanex.core.service.manufacturer.ford;

/**
 * Told when the dealer's own certificate of the Ford service changed.
 */
public interface FordCertificateListener {

	void certificateUpdated();
}
