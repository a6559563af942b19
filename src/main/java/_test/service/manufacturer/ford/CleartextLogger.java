package _test.service.manufacturer.ford;

/**
 * Test programs: prints each SOAP message in clear text to the console.
 */
public class CleartextLogger extends de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger {

	@Override
	protected void log(String message, boolean outbound) {
		System.out.println((outbound ? "Request" : "Response") + " (cleartext):");
		System.out.println(message);
	}
}
