/*
 * Gets RFC 3161 time-stamp tokens for a SHA-256 digest over HTTP and checks each one before
 * returning it. A file or byte array is hashed by calculateHash. requestTsp then builds a
 * DER-encoded request carrying that digest, the caller's nonce and a certificate request.
 * getTimeStampResponse posts it to tspHost, parses the reply and runs validate on it. Only a
 * SocketTimeoutException from the first host leads to one retry against tspHost2 with the same
 * encoded request; every other failure, and any failure of that retry, is logged and rethrown as
 * TSPException.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.service.TSPManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class TSAClientManager implements TSPManager {

	static final Logger logger = LoggerFactory.getLogger(TSAClientManager.class);
	
	@Value("${stamp.tsp.host}")
	private String tspHost;
	
	@Value("${stamp.tsp.host2}")
	private String tspHost2;

	@Autowired
	private RestTemplate restTemplate;
	
	@Override
	public TimeStampResponse requestTsp(File file, BigInteger nonce)
			throws IOException, TSPException, NoSuchAlgorithmException {

		// Reads the whole file into memory and hashes it, so the token covers the SHA-256 digest
		// of the file bytes rather than the bytes themselves.
		return requestTsp(calculateHash(FileUtils.readFileToByteArray(file)), nonce);

	}
	
	/**
	 * Same path as the File overload but for bytes already in memory; the nonce given here is the
	 * one validate later expects back from the TSA.
	 */
	public TimeStampResponse retrieveTsp(byte[] file, BigInteger nonce) throws IOException, TSPException, NoSuchAlgorithmException {

		return requestTsp(calculateHash(file), nonce);

	}
	
	/**
	 * hash must be a SHA-256 digest, because the request labels its imprint with the SHA-256
	 * algorithm and validate compares the returned imprint byte for byte.
	 */
	@Override
	public TimeStampResponse requestTsp(byte[] hash, BigInteger nonce) throws IOException, TSPException {
		
		// Declared outside the try so the timeout handler can resend exactly the same encoded
		// request to the second host.
		byte[] request = null;
		TimeStampResponse response = null;

		try {

			TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
			timeStampRequestGenerator.setReqPolicy("1.3.6.1.4.1.601.10.3.1");
			// Asks the TSA to embed its signing certificate; validate looks the signer up among
			// the token's certificates and rejects the token when none matches.
			timeStampRequestGenerator.setCertReq(true);

			TimeStampRequest timeStampRequest = timeStampRequestGenerator.generate(TSPAlgorithms.SHA256, hash, nonce);

			request = timeStampRequest.getEncoded();
			
			// A connect or read timeout (5000 ms each) lands in the fallback below, while a failed
			// validation is a TSPException and goes to the generic handler, so a bad token from
			// the first host is not retried.
			response = getTimeStampResponse(tspHost, request, hash, nonce);

			return response;

		} catch (SocketTimeoutException e) {
		
			// primary TSA timed out: fall back to the secondary host
			try {
			
				return getTimeStampResponse(tspHost2, request, hash, nonce);
			
			}catch (Exception ei) {
				logger.error(ei.getMessage(), ei);
				throw new TSPException(ei.getMessage(), ei);
			}
		
		} catch (Exception e) {
		
			// Any non-timeout failure, including HTTP errors, parse errors and failed validation,
			// is wrapped again so callers only ever see TSPException.
			logger.error(e.getMessage(), e);
			throw new TSPException(e.getMessage(), e);
		}
	}
	
	/**
	 * Posts one DER request to host and returns the parsed response only after validate passes; a
	 * non-200 status becomes an IOException, and timeouts propagate as SocketTimeoutException for
	 * requestTsp to act on.
	 */
	private TimeStampResponse getTimeStampResponse(String host, byte[] request, byte[] hash, BigInteger nonce)
			throws Exception {

		OutputStream out = null;
		InputStream in = null;
		ASN1InputStream asn1InputStream = null;
		
		TimeStampResponse response = null;
		
		try {
			
			URL url = new URL(host);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			con.setConnectTimeout(5000);
			// a host that accepts but never answers must time out too, so the fallback to tspHost2 can run
			con.setReadTimeout(5000);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-type", "application/timestamp-query");
			con.setRequestProperty("Content-length", String.valueOf(request.length));
			
			logger.info("Conectando a " + host);
			
			out = con.getOutputStream();
			out.write(request);
			out.flush();

			// Anything other than 200 fails here before the body is read or parsed.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Received HTTP error: " + con.getResponseCode() + " - " + con.getResponseMessage());
			}

			logger.debug("Response Code: ".concat(Integer.toString(con.getResponseCode())));
			
			in = con.getInputStream();
			asn1InputStream = new ASN1InputStream(in);
			
			// Reads a single ASN.1 object from the body, which must be a TimeStampResp structure.
			response = new TimeStampResponse(TimeStampResp.getInstance(asn1InputStream.readObject()));

			validate(response, hash, nonce);
			
		} catch (Exception e) {
			
			throw e;
			
		} finally {
			
			// Closing in finally releases the streams whether the HTTP check, parsing or
			// validation threw.
			if (out != null)
				out.close();
			
			if (in != null)
				in.close();
			
			if(asn1InputStream != null)
				asn1InputStream.close();			
		}
		
		return response;
	}

	
	@Override
	public byte[] calculateHash(byte[] file) throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(file);

		return md.digest();

	}

	@Override
	public void validate(TimeStampResponse timeStampResponse, byte[] hash, BigInteger nonce) throws TSPException {

		// A non-null failure info means the TSA rejected the request; its integer bit value goes
		// into the message.
		if (timeStampResponse.getFailInfo() != null)
			throw new TSPException("Erro ao obter carimbo de tempo. [Response Error Code: "
					+ timeStampResponse.getFailInfo().intValue() + "]");

		TimeStampToken token = timeStampResponse.getTimeStampToken();
		TimeStampTokenInfo info = token.getTimeStampInfo();

		byte[] hashToken = info.getMessageImprintDigest();

		if (!Arrays.equals(hash, hashToken))
			throw new TSPException("Erro na comparação dos hashes");

		// The nonce ties the reply to this request, so a reply carrying the same digest but
		// another nonce is refused.
		if (nonce.compareTo(info.getNonce()) != 0)
			throw new TSPException("Erro na comparação do nonce");

		// the token must be signed by the time-stamping certificate it carries (certReq)
		Collection<?> certs = token.getCertificates().getMatches(token.getSID());
		if (certs.isEmpty())
			throw new TSPException("Certificado da TSA ausente no carimbo");
		try {
			// Verifies the token's signature using the first certificate whose identifier matches
			// the signer ID.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) certs.iterator().next()));
		} catch (OperatorCreationException | CertificateException e) {
			// Builder and certificate errors are wrapped so callers only handle TSPException.
			throw new TSPException(e.getMessage(), e);
		}
	}
}
