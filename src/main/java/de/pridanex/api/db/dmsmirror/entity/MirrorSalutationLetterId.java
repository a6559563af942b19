/*
 * Embedded composite key of MirrorSalutationLetter, with value-based equality and hashing over
 * firma and id.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.io.Serializable;
import java.util.Objects;
import javax.persistence.Embeddable;

/**
 * Key of a salutation of letters (Briefanrede): company and number.
 */
@Embeddable
public class MirrorSalutationLetterId implements Serializable {

	private static final long serialVersionUID = 1L;

	private short firma;
	private short id;

	public MirrorSalutationLetterId() {
	}

	public MirrorSalutationLetterId(short firma, short id) {

		this.firma = firma;
		this.id = id;
	}

	public short getFirma() {
		return firma;
	}

	public void setFirma(short firma) {
		this.firma = firma;
	}

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	/**
	 * Two keys are equal only when both firma and id match. Null or another type gives false,
	 * including a MirrorSalutationAddressId with the same values.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof MirrorSalutationLetterId)) {
			return false;
		}
		MirrorSalutationLetterId other = (MirrorSalutationLetterId) o;
		return Objects.equals(firma, other.firma) && Objects.equals(id, other.id);
	}

	/**
	 * Combines the same two fields as equals, so equal keys have equal hash codes.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(firma, id);
	}
}
