/*
 * Consumes Tracking messages and hands each one to eventDispatcher.dispatch. Unlike the other
 * listeners, it builds its own SerializerMessageConverter instead of using an injected converter.
 * Any failure is only logged, so the container never sees an exception from this class.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.WebhookListenerManager;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.event.EventDispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.SerializerMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener para Webhook.
 *
 */
public class SimpleWebhookListener implements WebhookListenerManager {

    /**
     * Logger.
     */
    static final Logger logger = LoggerFactory.getLogger(
            SimpleWebhookListener.class);

    /**
     * EventDispatcher para enviar ao webhook.
     */
    @Autowired
    private EventDispatcher eventDispatcher;

    /**
     * Recebe a mensagem com o Tracking da mensagem a ser notificado.
     * @param message Mensagem da fila em bytes.
     */
    @Override
    public void onMessage(final Message message) {
        logger.debug("SimpleWebhookListener.onMessage() ..");
        try {
            // SerializerMessageConverter deserializes the body only when its content type is
            // application/x-java-serialized-object; other content types come back as a String or
            // byte array, and the cast to Tracking then fails into the catch below.
            SerializerMessageConverter converter =
                    new SerializerMessageConverter();
            Tracking tracking = (Tracking) converter.fromMessage(message);

            eventDispatcher.dispatch(tracking);

            logger.debug("SimpleWebhookListener.onMessage(): Event: "
                    + tracking.getNotificationType().getEvent());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
