package de.lanvotix.websocket;

/**
 * Zähler, auf dessen Stand 0 gewartet werden kann.
 */
public class CountingLatch {

	private int count = 0;

	public synchronized void increment() {

		count++;
	}

	public synchronized void decrement() {

		count--;
		if (count <= 0) {
			notifyAll();
		}
	}

	/** Kehrt zurück, sobald der Zähler 0 ist */
	public synchronized void await() throws InterruptedException {

		while (count > 0) {
			wait();
		}
	}
}
