/*
 * Builds certificate test material with BouncyCastle: ca makes a self-signed CA, issue makes a
 * leaf certificate signed by the CA it is called on, and crl and pkcs12 export that material. The
 * static helpers policy, keyUsage, extendedKeyUsage and otherNames produce Extension objects that
 * issue copies into the builder. Every certificate gets a fresh 2048-bit RSA key pair and a serial
 * from one shared counter, and every signature uses SHA256withRSA.
 */
package br.com.talbenex.safersend.core.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test material made on the spot with BouncyCastle: a key pair with its certificate, issued by itself (CA) or by
 * another CA, plus CRL and PKCS#12 of it. No real ICP-Brasil material.
 */
public final class TestCertificates {

	/**
	 * Milliseconds in a day, 86,400,000. The long literal keeps products such as 3650 * DAY
	 * (315,360,000,000) from overflowing int.
	 */
	public static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Extended key usage OID the certificate manager tests use as S/MIME.
	 */
	public static final String SMIME_OID = "1.3.6.1.4.1.6449.1.3.5.2";

	/**
	 * Seeded with the current time and incremented atomically, so no two certificates in a run
	 * share a serial and a CRL entry matches only the certificate it names.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/**
	 * Key pair of this certificate's subject; when this instance is a CA, the private key signs
	 * what it issues.
	 */
	public final KeyPair keys;
	public final X509Certificate certificate;

	private TestCertificates(KeyPair keys, X509Certificate certificate) {
		this.keys = keys;
		this.certificate = certificate;
	}

	/** Self-signed CA, valid from yesterday for ten years. */
	public static TestCertificates ca(String name) throws Exception {
		KeyPair keys = keyPair();
		X500Principal subject = new X500Principal(name);
		// Issuer and subject are the same principal, which makes the certificate self-signed;
		// starting validity a day back keeps it valid at once.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial(), new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 3650 * DAY), subject, keys.getPublic());
		// Critical basic constraints with CA set, and key usage limited to signing certificates
		// and CRLs.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return new TestCertificates(keys, sign(builder, keys));
	}

	/** Certificate valid from yesterday for a year, issued by this CA. */
	public TestCertificates issue(String subject, Extension... extensions) throws Exception {
		return issue(subject, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), extensions);
	}

	public TestCertificates issue(String subject, Date notBefore, Date notAfter, Extension... extensions) throws Exception {
		KeyPair subjectKeys = keyPair();
		// Passing this CA's certificate makes its subject the issuer name of the new certificate.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(certificate, serial(), notBefore, notAfter,
				new X500Principal(subject), subjectKeys.getPublic());
		for (Extension extension : extensions) {
			// Copies each extension's id, criticality and value, so keyUsage stays critical and
			// the others, built through extension, stay non-critical.
			builder.addExtension(extension.getExtnId(), extension.isCritical(), extension.getParsedValue());
		}
		// Signed with the CA's keys, while the returned instance holds the new subject's keys.
		return new TestCertificates(subjectKeys, sign(builder, keys));
	}

	/** DER CRL of this CA revoking the given certificates since yesterday. */
	public byte[] crl(X509Certificate... revoked) throws Exception {
		// The issuer name comes from the CA's encoded subject, so it matches the issuer of the
		// certificates the CA signed.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - DAY));
		// This update is yesterday and the next update a week ahead, so the CRL is current when
		// the tests run.
		builder.setNextUpdate(new Date(System.currentTimeMillis() + 7 * DAY));
		for (X509Certificate cert : revoked) {
			// Each entry is dated yesterday with reason keyCompromise; called with no arguments,
			// the CRL lists nothing.
			builder.addCRLEntry(cert.getSerialNumber(), new Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise);
		}
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
	}

	/** PKCS#12 (BouncyCastle) with this key and certificate under the password. */
	public byte[] pkcs12(String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// Loading with nulls initialises an empty store, which KeyStore requires before entries
		// can be set.
		keyStore.load(null, null);
		// The alias smime and the shared entry and store password are what the tests read back;
		// the chain holds only this certificate, not the CA.
		keyStore.setKeyEntry("smime", keys.getPrivate(), password.toCharArray(), new X509Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		keyStore.store(out, password.toCharArray());
		return out.toByteArray();
	}

	public static Extension policy(String oid) throws Exception {
		return extension(Extension.certificatePolicies, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid))));
	}

	public static Extension keyUsage(int usage) throws Exception {
		// Key usage is the one extension built here as critical.
		return new Extension(Extension.keyUsage, true, new KeyUsage(usage).getEncoded());
	}

	public static Extension extendedKeyUsage(String oid) throws Exception {
		// The extended key usage value is a sequence holding the single OID.
		return extension(Extension.extendedKeyUsage, new DERSequence(new ASN1ObjectIdentifier(oid)));
	}

	/** subjectAltName with otherNames: OID, value, OID, value... (values as OCTET STRING, as ICP-Brasil does). */
	public static Extension otherNames(String... oidsAndValues) throws Exception {
		// Integer division pairs the arguments, so an odd last argument is dropped; five arguments
		// give two names.
		GeneralName[] names = new GeneralName[oidsAndValues.length / 2];
		for (int i = 0; i < names.length; i++) {
			// Each otherName is a sequence of the OID and the value as an octet string under
			// explicit tag 0.
			names[i] = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
					new ASN1ObjectIdentifier(oidsAndValues[2 * i]),
					new DERTaggedObject(true, 0, new DEROctetString(oidsAndValues[2 * i + 1].getBytes("ISO-8859-1"))) }));
		}
		return extension(Extension.subjectAlternativeName, new GeneralNames(names));
	}

	private static Extension extension(ASN1ObjectIdentifier oid, ASN1Encodable value) throws Exception {
		// Helper-built extensions are non-critical and carry the DER encoding of the value.
		return new Extension(oid, false, value.toASN1Primitive().getEncoded());
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static BigInteger serial() {
		return BigInteger.valueOf(SERIAL.incrementAndGet());
	}

	private static X509Certificate sign(X509v3CertificateBuilder builder, KeyPair issuerKeys) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}
}
