package de.lanvotix;

/**
 * Fehlercodes, die eine GenericException mitführt und die zur Gegenstelle übertragen werden.
 */
public enum ErrorCode {

	UNSPECIFIED,
	NO_SUCH_METHOD,
	PARAMETER_MISSING,
	PARAMETER_FORMAT_ERROR,
	OSB400;

	/** Code zum Namen, null bei unbekanntem Namen */
	public static ErrorCode from(String code) {

		for (ErrorCode errorCode : values()) {
			if (errorCode.name().equals(code)) {
				return errorCode;
			}
		}
		return null;
	}
}
