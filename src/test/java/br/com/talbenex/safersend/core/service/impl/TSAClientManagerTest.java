/*
 * Runs the TSA client against the time-stamp hosts configured in the test context. One test
 * requests a token for a hash and nonce, then checks that validate accepts the matching pair and
 * rejects a changed hash or nonce with a fixed message. The other test points the first host at a
 * socket that never replies and expects the answer to come from the second host.
 */
package br.com.talbenex.safersend.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import br.com.talbenex.safersend.AbstractContextTest;

public class TSAClientManagerTest extends AbstractContextTest {

	@Autowired
	private TSAClientManager tsaClient;

	@Test
	public void validateRefusesAWrongHashOrNonce() throws Exception {
		byte[] hash = tsaClient.calculateHash("recibo".getBytes());
		// Arbitrary fixed nonce; adding one below gives a value that must not match.
		BigInteger nonce = BigInteger.valueOf(4242);
		TimeStampResponse response = tsaClient.requestTsp(hash, nonce);

		tsaClient.validate(response, hash, nonce);
		assertRefused(response, tsaClient.calculateHash("outro".getBytes()), nonce, "Erro na comparação dos hashes");
		assertRefused(response, hash, nonce.add(BigInteger.ONE), "Erro na comparação do nonce");
	}

	@Test
	public void fallsBackToTheSecondHostWhenTheFirstTimesOut() throws Exception {
		Object firstHost = ReflectionTestUtils.getField(tsaClient, "tspHost");
		// Accepts connections (the kernel does) but never answers.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			ReflectionTestUtils.setField(tsaClient, "tspHost", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			byte[] hash = tsaClient.calculateHash("recibo".getBytes());
			// Runs on another thread so a hang fails after 20 seconds with a TimeoutException
			// instead of blocking the build.
			TimeStampResponse response = Executors.newSingleThreadExecutor()
					.submit(() -> tsaClient.requestTsp(hash, BigInteger.TEN)).get(20, TimeUnit.SECONDS);

			int secondPort = URI.create((String) ReflectionTestUtils.getField(tsaClient, "tspHost2")).getPort();
			assertEquals("CN=Time-Stamp Authority 127.0.0.1:" + secondPort,
					response.getTimeStampToken().getSID().getIssuer().toString());
		} finally {
			// Restores the field because the client bean is shared by other tests using the same
			// context.
			ReflectionTestUtils.setField(tsaClient, "tspHost", firstHost);
		}
	}

	private void assertRefused(TimeStampResponse response, byte[] hash, BigInteger nonce, String reason) {
		try {
			tsaClient.validate(response, hash, nonce);
			// fail throws AssertionError, which the catch below does not take, so an accepted
			// response fails the test.
			fail("accepted");
		} catch (TSPException e) {
			assertEquals(reason, e.getMessage());
		}
	}
}
