/*
 * Read access to the mirror for plugins: isAvailable reports whether the mirror can be used, and
 * two lookups return salutation records by a short firma and id.
 */
package de.pridanex.api.db.dmsmirror;

import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddress;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetter;

/**
 * The mirror as plugins see it.
 */
public interface DMSMirrorServer {

	boolean isAvailable();

	MirrorSalutationAddress getSalutationAddress(short firma, short id);

	MirrorSalutationLetter getSalutationLetter(short firma, short id);
}
