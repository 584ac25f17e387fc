/*
 * Loads an organization's J128 license from a properties file or stream, then registers the J128,
 * J128 MSCAPI and Bouncy Castle security providers and the library's name and attribute
 * registrations. The static loaded flag makes the file and stream entry points skip both steps
 * once a call has finished them. The flag is set only after both steps succeed, so a failed
 * attempt can be retried. Calling the no-argument checkLicense on its own registers the providers
 * without loading any license.
 */
package br.com.talbenex.safersend.sdk.util;

import br.com.esec.j128.J128;
import br.com.esec.j128.mscapi.J128MSCAPI;
import br.com.esec.license.License;
import br.com.esec.pkcs.pkcs11.sc.OpencardProperties;
import br.com.esec.pkcs.pkcs9.SigningTimeAttribute;
import br.com.esec.sdk.certificate.ICPBrasilInformations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

import javax.servlet.ServletException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilitaria para carga da licenca J128 de uma organizacao.
 */
public class AddLicense {
	
    static final Logger logger = LoggerFactory.getLogger(AddLicense.class);

	private static boolean loaded = false;
	
	public static void checkLicense(String fileName) throws ServletException {
		if (!loaded) {
			loadLicense(fileName);
			checkLicense();
			loaded = true;
		}
	}
	
	public static void checkLicense(InputStream licenseFile) throws ServletException {
			if (!loaded) {
				loadLicense(licenseFile);
				checkLicense();
				loaded = true;
			}
		}
	
	public static void checkLicense() throws ServletException {
		// carrega as licenças da J128 em memória
		ICPBrasilInformations.registerOtherNames();
		
		// Each provider is looked up by name first, so repeated calls do not add duplicate
		// entries.
		if (Security.getProvider("J128") == null) {
			Security.addProvider(new J128());
		}
		if (Security.getProvider("J128MSCAPI") == null) {
			Security.addProvider(new J128MSCAPI());
		}
		
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		OpencardProperties.getInstance();
		ICPBrasilInformations.registerOtherNames();
		SigningTimeAttribute.register();
	}
	
	private static void loadLicense(InputStream licenseFile) throws ServletException {
		Properties prop = new Properties();
		try {
			// A read failure is wrapped in ServletException, the only checked exception these
			// methods throw.
			prop.load(licenseFile);
		}catch (IOException e) {
			throw new ServletException("Erro ao carregar arquivo de licença'", e);
		}
		
		// Both keys must be present; a value made only of spaces counts as absent and is rejected
		// below.
		String orgName = prop.getProperty("ORGANIZATION_NAME");
		String orgLicense = prop.getProperty("ORGANIZATION_LICENSE");

		// Validando licenca
		if (orgName == null || orgName.trim().equals("")) {
			throw new ServletException("O arquivo de licenca deve possuir um campo chamado 'ORGANIZATION_NAME' contendo o nome da " +
					"organizacao para a qual a licenca foi gerada (Ex.: ORGANIZATION_NAME=<Nome da Organizacao>)");
		}
		if (orgLicense == null || orgLicense.trim().equals("")) {
			throw new ServletException("O arquivo de licenca deve possuir um campo chamado 'ORGANIZATION_LICENSE' contendo " +
					"o conteudo da licenca gerada para a organizacao (Ex.: ORGANIZATION_LICENSE=<Licenca da Organizacao>)");
		}
		try {
			License.addLicense(orgName, orgLicense);
		} catch (Exception e) {
			// Only the library exception's message is kept; its type and stack trace are dropped.
			throw new ServletException("Erro na validacao da licenca: " + e.getMessage());
		}
		logger.info("Licenciado para: " + orgName);
	}
	
	private static void loadLicense(String fileName) throws ServletException {

		File f = new File(fileName);
		
		// A missing path is reported before the file is opened. FileNotFoundException can still
		// occur, for example when the path is a directory or cannot be read.
		if (!f.exists()) {
			throw new ServletException("Arquivo de Licenca nao encontrado: '" + fileName + "'");
		}
		
		try {
			loadLicense(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			throw new ServletException("Erro ao acessar arquivo '" + fileName + "'"+ e.getMessage());
		} 
	}
}
