/*
 * Maps a row of mirror_salutation_letter to a JPA entity pairing a composite key of company and
 * number with the anrede text. The key object given to the constructor or setId is kept by
 * reference, so changing it later changes this entity's identity.
 */
package de.pridanex.api.db.dmsmirror.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A salutation of letters (Briefanrede) of the DMS in the mirror.
 */
@Entity
@Table(name = "mirror_salutation_letter")
public class MirrorSalutationLetter {

	@EmbeddedId
	private MirrorSalutationLetterId id;
	private String anrede;

	public MirrorSalutationLetter() {
	}

	public MirrorSalutationLetter(MirrorSalutationLetterId id) {

		this.id = id;
	}

	public MirrorSalutationLetterId getId() {
		return id;
	}

	public void setId(MirrorSalutationLetterId id) {
		this.id = id;
	}

	public String getAnrede() {
		return anrede;
	}

	public void setAnrede(String anrede) {
		this.anrede = anrede;
	}
}
