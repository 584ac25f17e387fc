/*
 * Publishes a Tracking by Java-serializing it into an AMQP message and sending it through
 * amqpNotificationReportTemplate. It implements the NotificationReportSenderManager that
 * SimpleNotificationListener calls when the sender has email notifications enabled. Serialization
 * errors surface to the caller as IOException before anything is sent.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.NotificationReportSenderManager;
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
 * Sender para o TrackingReport.
 *
 */
@Service
public class SimpleNotificationReportSender implements
        NotificationReportSenderManager {

    /**
     * Logger.
     */
    static final Logger logger =
            LoggerFactory.getLogger(SimpleNotificationReportSender.class);

    /**
     * Template para conexão com fila de notificação.
     */
    @Autowired
    private AmqpTemplate amqpNotificationReportTemplate;

    /**
     * Enviar notificacao para fila.
     * @param tracking Objeto de notificacao.
     * @throws IOException Quando ocorrer erro na serializacao do objeto.
     */
    @Override
    public void sendNotificationReport(final Tracking tracking)
            throws IOException {
        logger.debug("SimpleNotificationReportSender.sendNotification() ...");
        MessageProperties props = new MessageProperties();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The ObjectOutputStream constructor already writes the serialization header into
        // byteStream, so those bytes are part of the payload.
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

        try {
            // This content type is what SerializerMessageConverter checks before deserializing the
            // body back into an object.
            props.setContentType(
                    "application/x-java-serialized-object");
            objectStream.writeObject(tracking);
            objectStream.flush();
            // Flush and close before toByteArray so the serializer's buffered block data is in the
            // array.
            objectStream.close();

            byte[] byteMsg  = byteStream.toByteArray();

            Message message = new Message(byteMsg, props);

            // No routing arguments are given, so the destination comes from how this template bean
            // is configured.
            amqpNotificationReportTemplate.send(message);

            logger.debug("SimpleNotificationReportSender.sendNotificationReport(): Event: "
                    + tracking.getNotificationType().getEvent());
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so this finally block matters mainly
            // for the object stream when writeObject throws partway through.
            if (byteStream != null) {
                byteStream.close();
            }
            if (objectStream != null) {
                objectStream.close();
            }
        }
    }
}
