package de.pridanex.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serverweite Sperre für Abläufe, die nicht gleichzeitig mit dem DMS-Abgleich laufen dürfen.
 */
public class LockContext {

	private static final Lock sharedLock = new ReentrantLock();

	public static Lock getSharedLock() {

		return sharedLock;
	}
}
