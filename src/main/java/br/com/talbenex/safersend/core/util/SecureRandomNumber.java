package br.com.talbenex.safersend.core.util;

import java.security.SecureRandom;

/**
 * Gera valores aleatórios seguros (códigos de rastreamento, Content-IDs).
 */
public final class SecureRandomNumber {

	/**
	 * One SecureRandom is shared by all callers. SecureRandom is thread-safe, so concurrent use is
	 * fine.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private SecureRandomNumber() {
	}

	/**
	 * Retorna nBytes bytes aleatórios.
	 */
	public static byte[] getNextSecureRandom(int nBytes) {
		byte[] bytes = new byte[nBytes];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Converte os bytes em hexadecimal minúsculo, dois caracteres por byte.
	 */
	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension on negative bytes. For example, byte 0xAB gives "a"
			// and then "b".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Sequência aleatória de 32 caracteres hexadecimais.
	 */
	public static String getRandomSequence() {
		// 16 random bytes become 32 hex characters.
		return toHex(getNextSecureRandom(16));
	}
}
