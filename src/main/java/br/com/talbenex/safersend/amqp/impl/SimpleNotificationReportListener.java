/*
 * Consumes Tracking messages and passes each one to notificationManager.sendReport. Unlike the
 * notification listeners, this class only logs failures, so no exception reaches the listener
 * container and the message is never rejected.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.NotificationReportListenerManager;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.NotificationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener de Notificacao.
 *
 */
public class SimpleNotificationReportListener implements
        NotificationReportListenerManager {

    /**
     * Logger.
     */
    static final Logger logger = LoggerFactory.getLogger(
            SimpleNotificationReportListener.class);

    /**
     * NotificationManager.
     */
    @Autowired
    private NotificationManager notificationManager;

    /**
     * Interface para conversao de mensagens.
     */
    @Autowired
    private MessageConverter messageConverter;

    /**
     * Recebe a mensagem com o Tracking da mensagem a ser notificado.
     * @param message Mensagem da fila em bytes.
     */
    @Override
    public void onMessage(Message message) {
        logger.debug("SimpleNotificationReportListener.onMessage() ..");
        try  {
            Tracking tracking = (Tracking) messageConverter
                    .fromMessage(message);

            // The report call is the only side effect; the debug line after it runs only if
            // sendReport returns.
            notificationManager.sendReport(tracking);

            logger.debug("SimpleNotificationReportListener.onMessage(): Event: "
                    + tracking.getNotificationType().getEvent());
        } catch (Exception e) {
            // The full stack trace is logged, but the message is not rejected or requeued.
            logger.error(e.getMessage(), e);
        }
    }
}
