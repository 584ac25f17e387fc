// Stand-in for an RFC 3161 time-stamp authority over HTTP, signing with a key and certificate made at start.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

public class TimeStampServer {

	/** Policy under which the tokens are issued: the one the worker asks for. */
	public static final String POLICY = "1.3.6.1.4.1.601.10.3.1";

	/**
	 * Serves on 127.0.0.1:port, any path: a POST of application/timestamp-query is answered with an
	 * application/timestamp-reply (SHA-1/SHA-2 imprints; serial numbers 1, 2, ...).
	 */
	public static HttpServer start(int port) throws Exception {
		// Key pair and self-signed certificate are made anew on every start, so tokens from one
		// run do not verify against the certificate of a later run and chain to no trusted root,
		// unlike a real authority, whose certificate is issued by a CA and kept across restarts.
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		KeyPair keys = keyGen.generateKeyPair();
		X500Name name = new X500Name("CN=Time-Stamp Authority 127.0.0.1:" + port);
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 10L * 365 * 24 * 3600 * 1000), name,
				keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		ASN1ObjectIdentifier policy = new ASN1ObjectIdentifier(POLICY);
		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				policy);
		tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		TimeStampResponseGenerator responseGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED,
				Collections.singleton(policy));
		AtomicLong serial = new AtomicLong();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())
					|| !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			byte[] reply;
			try (InputStream in = exchange.getRequestBody()) {
				TimeStampResponse response;
				try {
					TimeStampRequest request = new TimeStampRequest(in);
					response = responseGen.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
				} catch (IOException e) {
					response = responseGen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
							"pedido de carimbo de tempo malformado");
				}
				reply = response.getEncoded();
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}
}
