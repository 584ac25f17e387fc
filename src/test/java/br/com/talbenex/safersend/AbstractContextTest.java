package br.com.talbenex.safersend;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.icegreen.greenmail.util.GreenMail;

import standin.StandIns;

/**
 * Base dos testes que passam pelo contexto do servico (PostgreSQL e RabbitMQ da maquina),
 * com os substitutos locais (Mailgun, carimbo do tempo, SMTP) em execucao.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class AbstractContextTest {

	protected static GreenMail smtp;

	/**
	 * Runs once per test class, before the Spring context is loaded. Services that connect at
	 * startup find StandIns already running, and smtp is set for every test.
	 */
	@BeforeClass
	public static void startStandIns() throws Exception {
		smtp = StandIns.start();
	}
}
