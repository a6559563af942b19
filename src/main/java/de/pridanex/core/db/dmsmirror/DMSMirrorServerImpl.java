/*
 * Passes the plugin-facing mirror queries straight to the mirror engine: the availability check
 * and the lookups of address and letter salutations by company and id.
 */
package de.pridanex.core.db.dmsmirror;

import de.pridanex.api.db.dmsmirror.DMSMirrorServer;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddress;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetter;

/**
 * The mirror engine's view for plugins.
 */
public class DMSMirrorServerImpl implements DMSMirrorServer {

	/**
	 * The only state; each call reads the engine's current data.
	 */
	private final DMSMirrorEngine engine;

	public DMSMirrorServerImpl(DMSMirrorEngine engine) {

		this.engine = engine;
	}

	@Override
	public boolean isAvailable() {

		return engine.isMirrorAvailable();
	}

	@Override
	public MirrorSalutationAddress getSalutationAddress(short firma, short id) {

		return engine.getMirrorSalutationAddress(firma, id);
	}

	@Override
	public MirrorSalutationLetter getSalutationLetter(short firma, short id) {

		return engine.getMirrorSalutationLetter(firma, id);
	}
}
