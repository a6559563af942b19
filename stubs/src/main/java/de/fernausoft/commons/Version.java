package de.fernausoft.commons;

/**
 * Stand-in for the fernausoft commons version (major.minor.revision), which no registry serves.
 */
public class Version implements Comparable<Version> {

	private final int major, minor, revision;

	public Version(int major, int minor, int revision) {

		this.major = major;
		this.minor = minor;
		this.revision = revision;
	}

	/** "12", "12.2" or "12.2.1"; a missing part is 0. */
	public static Version parseString(String text) throws VersionFormatException {

		if (text == null || !text.trim().matches("\\d+(\\.\\d+){0,2}")) {
			throw new VersionFormatException("Ungültige Version: " + text);
		}
		String[] parts = text.trim().split("\\.");
		int[] n = new int[3];
		for (int i = 0; i < parts.length; i++) {
			n[i] = Integer.parseInt(parts[i]);
		}
		return new Version(n[0], n[1], n[2]);
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	public boolean isNewer(Version other) {
		return compareTo(other) > 0;
	}

	public boolean isOlder(Version other) {
		return compareTo(other) < 0;
	}

	@Override
	public int compareTo(Version o) {

		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		return c != 0 ? c : Integer.compare(revision, o.revision);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revision;
	}
}
