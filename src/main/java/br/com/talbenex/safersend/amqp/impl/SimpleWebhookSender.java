/*
 * Serializes a Tracking with standard Java object serialization and publishes the bytes as one
 * AMQP message through the injected template, logging the notification event once the send has
 * returned.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.WebhookSenderManager;
import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SimpleWebhookSender implements WebhookSenderManager{

	final static Logger logger = LoggerFactory.getLogger(SimpleWebhookSender.class);

	@Autowired
	private AmqpTemplate amqpWebhookTemplate;

	public void sendWebhook(final Tracking tracking) throws IOException {
		logger.debug("SimpleWebhookSender.sendWebhook() ...");
		MessageProperties properties = new MessageProperties();
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The ObjectOutputStream constructor writes the serialization header into byteStream at
		// once, so a failure there throws before any message is built or sent.
		ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

		try{
			// This content type tells consumers to read the body as a serialized Java object.
			properties.setContentType("application/x-java-serialized-object");
			objectStream.writeObject(tracking);		
			objectStream.flush();		
			// Flushing and closing push all buffered object data into byteStream, so toByteArray
			// below sees the complete serialized Tracking.
			objectStream.close();		
			byte[] bytes = byteStream.toByteArray();	
			Message message = new Message(bytes, properties);
			this.amqpWebhookTemplate.send(message);
			// Reached only if serialization and send both succeed; any exception skips this log
			// and propagates to the caller.
			logger.debug("SimpleWebhookSender.sendWebhook(): Event: " + tracking.getNotificationType().getEvent());
		} finally{
			// Runs whether or not the send succeeded.
			if (byteStream != null){
				byteStream.close();
			}
			if (objectStream != null){
				objectStream.close();
			}
		}
	}
}
