/*
 * Smoke test that the context starts five running AMQP listener containers, each with an active
 * consumer, and that the database holds the count_devices function and the safermessage table.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class ApplicationTest extends AbstractContextTest {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private DataSource dataSource;

	@Test
	public void startsListenersSchemaAndFunction() {
		Map<String, SimpleMessageListenerContainer> containers = context.getBeansOfType(SimpleMessageListenerContainer.class);
		// The count must match the listener containers defined in the context; adding or removing
		// one breaks this check.
		assertEquals(5, containers.size());
		for (SimpleMessageListenerContainer container : containers.values()) {
			assertTrue(container.isRunning());
			assertTrue(container.getActiveConsumerCount() > 0);
		}
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The ::int cast turns the PostgreSQL bigint count into a value that maps to Integer.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*)::int from pg_proc where proname = 'count_devices'", Integer.class));
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*)::int from information_schema.tables where table_name = 'safermessage'", Integer.class));
	}
}
