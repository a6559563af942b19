/*
 * Comparable version number made of six integer parts, compared in the order major, minor,
 * revision, phase, phase level, build. parseString reads up to four dotted numbers; phase and
 * phase level are set only through setters or the copy constructor. equals and hashCode use the
 * same six parts as compareTo, so equal versions hash alike, while toString shows only the first
 * three.
 */
package de.pridanex.api.plugin;

import java.util.Objects;

/**
 * Version major.minor.revision with phase, phase level and build, ordered in that sequence.
 */
public class Version implements Comparable<Version> {

	private int major, minor, revision, phaseInt, phaselevel, build;

	public Version() {
	}

	public Version(int major, int minor, int revision) {
		
		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	public Version(Version copyFrom) {
		
		this(copyFrom.major, copyFrom.minor, copyFrom.revision);
		this.phaseInt = copyFrom.phaseInt;
		this.phaselevel = copyFrom.phaselevel;
		this.build = copyFrom.build;
	}

	/**
	 * Parses "major[.minor[.revision[.build]]]"; a missing part is 0.
	 */
	public static Version parseString(String text) {
		
		// Parts beyond the fourth are ignored, and a part that is not a number throws
		// NumberFormatException. For example, "2.1" gives 2.1.0 with build 0, and "1.2.3.4.5"
		// gives 1.2.3 with build 4.
		String[] parts = text.trim().split("\\.");
		int[] numbers = new int[4];
		
		for(int i = 0; i < parts.length && i < numbers.length; i++) {
			
			numbers[i] = Integer.parseInt(parts[i].trim());
		}
		
		Version version = new Version(numbers[0], numbers[1], numbers[2]);
		version.build = numbers[3];
		
		return version;
	}

	public boolean isNewer(Version other) {
		
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(Version o) {
		
		int[] a = {major, minor, revision, phaseInt, phaselevel, build};
		int[] b = {o.major, o.minor, o.revision, o.phaseInt, o.phaselevel, o.build};
		
		// The first part that differs decides the result. 1.2.0 against 1.10.0 stops at minor,
		// where 2 < 10, so 1.2.0 is older; versions equal in all six parts compare as 0.
		for(int i = 0; i < a.length; i++) {
			
			if(a[i] != b[i]) {
				
				return Integer.compare(a[i], b[i]);
			}
		}
		
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		
		return Objects.hash(major, minor, revision, phaseInt, phaselevel, build);
	}

	@Override
	public String toString() {
		
		return major + "." + minor + "." + revision;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public int getPhaseInt() {
		return phaseInt;
	}

	public void setPhaseInt(int phaseInt) {
		this.phaseInt = phaseInt;
	}

	public int getPhaselevel() {
		return phaselevel;
	}

	public void setPhaselevel(int phaselevel) {
		this.phaselevel = phaselevel;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}
}
