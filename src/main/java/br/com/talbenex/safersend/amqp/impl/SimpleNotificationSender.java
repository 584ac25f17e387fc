/*
 * Java-serializes a Tracking and publishes it through amqpNotificationTemplate with the
 * serialized-object content type, so a consumer using SerializerMessageConverter can rebuild it.
 * Any IOException from serialization reaches the caller before send is called.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.NotificationSenderManager;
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

/**
 * Sender inicial da notificacao.
 *
 */
@Service
public class SimpleNotificationSender implements NotificationSenderManager {

    /**
     * Logger.
     */
    static final Logger logger =
            LoggerFactory.getLogger(SimpleNotificationSender.class);

    /**
     * Template para conexão com fila de notificação.
     */
    @Autowired
    private AmqpTemplate amqpNotificationTemplate;

    /**
     * Enviar notificacao para fila.
     * @param tracking Objeto de notificacao.
     * @throws IOException Quando ocorrer erro na serializacao do objeto.
     */
    @Override
    public void sendNotification(final Tracking tracking) throws IOException {
        logger.debug("SimpleNotificationSender.sendNotification() ...");
        MessageProperties props = new MessageProperties();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Creating the ObjectOutputStream writes the stream header into byteStream right away, so
        // it can throw IOException before the try block.
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

        try {
            props.setContentType(
                    "application/x-java-serialized-object");
            // A non-serializable field in the Tracking graph makes this throw
            // NotSerializableException, and nothing is sent.
            objectStream.writeObject(tracking);
            objectStream.flush();
            // Closing flushes the remaining block data, so toByteArray below sees the complete
            // stream.
            objectStream.close();

            byte[] byteMsg  = byteStream.toByteArray();

            Message message = new Message(byteMsg, props);

            // The exchange and routing key come from how amqpNotificationTemplate is configured,
            // since none are passed here.
            amqpNotificationTemplate.send(message);

            // This line runs only after send returns, so a logged event has already been handed to
            // the template.
            logger.debug("SimpleNotificationSender.sendNotification(): Event: "
                    + tracking.getNotificationType().getEvent());
        } finally {
            if (byteStream != null) {
                byteStream.close();
            }
            if (objectStream != null) {
                objectStream.close();
            }
        }
    }
}
