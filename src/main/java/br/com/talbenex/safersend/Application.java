package br.com.talbenex.safersend;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Inicia o servico: carrega o contexto Spring (banco, filas, ouvintes e agendador)
 * e permanece em execucao ate ser interrompido. O perfil "emailseguro" e escolhido
 * com -Dspring.profiles.active=emailseguro.
 */
public class Application {

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		context.registerShutdownHook();
		// Joining the current thread blocks main forever; the registered shutdown hook closes the
		// context when the JVM stops.
		Thread.currentThread().join();
	}
}
