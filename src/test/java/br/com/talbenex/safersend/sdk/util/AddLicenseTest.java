/*
 * Checks the license bootstrap in AddLicense. Called without arguments, it must register the J128,
 * J128MSCAPI and BC security providers. Called with a license file path, it must refuse a file
 * holding the two properties given here with a ServletException.
 */
package br.com.talbenex.safersend.sdk.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import javax.servlet.ServletException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddLicenseTest {

	private static final String LICENSE = "ORGANIZATION_NAME=Organizacao Teste\nORGANIZATION_LICENSE=AAAABBBBCCCCDDDD\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checkLicenseRegistersProviders() throws Exception {
		// Removing the providers first means the asserts below pass only if checkLicense adds
		// them; the removal changes the JVM-wide provider list for later tests.
		Security.removeProvider("J128");
		Security.removeProvider("J128MSCAPI");
		Security.removeProvider("BC");

		AddLicense.checkLicense();

		assertNotNull(Security.getProvider("J128"));
		assertNotNull(Security.getProvider("J128MSCAPI"));
		assertNotNull(Security.getProvider("BC"));
	}

	@Test
	public void checkLicenseFileIsRefused() throws Exception {
		File file = folder.newFile("license.properties");
		// The properties are written as ISO-8859-1 bytes.
		Files.write(file.toPath(), LICENSE.getBytes("ISO-8859-1"));
		try {
			AddLicense.checkLicense(file.getPath());
			fail("license accepted");
		} catch (ServletException e) {
			// The message is passed to assertTrue so a failure shows what was actually reported.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Erro na validacao da licenca"));
		}
	}
}
