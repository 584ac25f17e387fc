package br.com.talbenex.safersend.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Cifra arquivos com AES/CBC/PKCS5Padding. A chave AES de 128 bits é derivada da senha com
 * PBKDF2WithHmacSHA1 (65536 iterações). O arquivo de saída contém o salt (16 bytes), o IV
 * (16 bytes) e em seguida o conteúdo cifrado. Sem arquivo de entrada (relatório sem mensagens) nada é
 * gravado.
 */
public class FileEncrypt {

	private static final int ITERATIONS = 65536;

	public void encrypt(String key, File in, File out) throws Exception {
		// A missing input is not an error. Nothing is written and out is left untouched.
		if (!in.exists()) {
			return;
		}
		// A fresh salt and IV per call means the same file and password give different output each
		// time.
		byte[] salt = SecureRandomNumber.getNextSecureRandom(16);
		byte[] iv = SecureRandomNumber.getNextSecureRandom(16);

		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] aesKey = factory.generateSecret(new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, 128)).getEncoded();

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));

		try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
			// Salt and IV are written in clear before the ciphertext. A reader needs both, plus
			// the password, to rebuild the key and cipher.
			output.write(salt);
			output.write(iv);
			// Closing the CipherOutputStream writes the final padded block. It must close before
			// the outer stream, which the nesting ensures.
			try (OutputStream cipherOutput = new CipherOutputStream(output, cipher)) {
				IOUtils.copy(input, cipherOutput);
			}
		}
	}
}
