/*
 * Contract for RFC 3161 time-stamping. Callers hash the content, request a time stamp for a file
 * or for an already computed hash with a nonce, and then validate the response against the same
 * digest and nonce.
 */
package br.com.talbenex.safersend.core.service;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public interface TSPManager {

	/**
	 * Also declares NoSuchAlgorithmException, as a hash is computed from the file; the byte-array
	 * overload takes an already computed hash.
	 */
	public TimeStampResponse requestTsp(File fileToRequestTimestamp, BigInteger nonce)
			throws IOException, TSPException, NoSuchAlgorithmException;

	public TimeStampResponse requestTsp(byte[] hashToSend, BigInteger nonce) throws IOException, TSPException;

	public byte[] calculateHash(byte[] fileToCalculateHash) throws NoSuchAlgorithmException;

	/**
	 * Reports a failed check by throwing TSPException.
	 */
	public void validate(TimeStampResponse tspResponse, byte[] digest, BigInteger nonce) throws TSPException;
}
