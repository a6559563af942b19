package _test.service.manufacturer.ford;

import java.io.IOException;
import java.util.Properties;

import org.apache.wss4j.common.crypto.PasswordEncryptor;
import org.apache.wss4j.common.ext.WSSecurityException;

import de.pridanex.core.service.manufacturer.ford.fhdsales.FHDSalesMerlin;

/**
 * Test programs: WSS4J crypto over key and trust store held in memory, as the FHDSales port uses it.
 */
public class MyMerlin extends FHDSalesMerlin {

	public MyMerlin(Properties properties, ClassLoader loader, PasswordEncryptor passwordEncryptor) throws WSSecurityException, IOException {
		super(properties, loader, passwordEncryptor);
	}
}
