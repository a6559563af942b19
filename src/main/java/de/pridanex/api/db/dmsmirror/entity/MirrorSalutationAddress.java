/*
 * Maps a row of mirror_salutation_address to a JPA entity pairing a composite key of company and
 * number with the anrede text. The key object given to the constructor or setId is kept by
 * reference, so changing it later changes this entity's identity.
 */
package de.pridanex.api.db.dmsmirror.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A salutation of the address (Anrede) of the DMS in the mirror.
 */
@Entity
@Table(name = "mirror_salutation_address")
public class MirrorSalutationAddress {

	@EmbeddedId
	private MirrorSalutationAddressId id;
	private String anrede;

	public MirrorSalutationAddress() {
	}

	public MirrorSalutationAddress(MirrorSalutationAddressId id) {

		this.id = id;
	}

	public MirrorSalutationAddressId getId() {
		return id;
	}

	public void setId(MirrorSalutationAddressId id) {
		this.id = id;
	}

	public String getAnrede() {
		return anrede;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}
}
