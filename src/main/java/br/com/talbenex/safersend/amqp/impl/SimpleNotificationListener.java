/*
 * Handles a queued Tracking event. It stores the event, finds the SaferMessage it belongs to and
 * the Member who sent that message, then passes the event on to the report sender and the webhook
 * sender. The report is published only when the member has email notifications enabled, while the
 * webhook is published for every member found. A missing member is logged and the message still
 * completes; any other failure rejects the message without requeue.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.NotificationListenerManager;
import br.com.talbenex.safersend.amqp.NotificationReportSenderManager;
import br.com.talbenex.safersend.amqp.WebhookSenderManager;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener de Notificacao.
 *
 */
public class SimpleNotificationListener implements NotificationListenerManager {

    /**
     * Logger.
     */
    static final Logger LOG =
            LoggerFactory.getLogger(SimpleNotificationListener.class);

    /**
     * MemberService.
     */
    @Autowired
    private MemberManager memberManager;

    /**
     * MessageService.
     */
    @Autowired
    private MessageManager messageManager;

    /**
     * NotificationReportSenderManager.
     */
    @Autowired
    private NotificationReportSenderManager notificationReportSenderManager;

    /**
     * Interface para conversao de mensagens.
     */
    @Autowired
    private MessageConverter messageConverter;

    /**
     * WebhookSenderManager.
     */
    @Autowired
    private WebhookSenderManager webhookSenderManager;

    /**
     * Recebe a mensagem de e-mail com o Tracking da mensagem a ser notificado.
     * @param message Mensagem da fila em bytes.
     */
    @Override
    public void onMessage(final Message message) {
        LOG.debug("SimpleNotificationListener.onMessage() ..");

        try {
            // Conversion runs before anything is stored, so an unreadable body is rejected before
            // addTracking is called.
            Tracking tracking =
                    (Tracking) messageConverter.fromMessage(message);

            //Salva os dados do evento para gerar relatorios
            messageManager.addTracking(tracking);

            // The lookup key is the messageId of the Tracking's mail; a NoResultException here is
            // outside the inner catch and so rejects the message.
            SaferMessage saferMessage = messageManager
                    .get(tracking.getMail().getMessageId());

            try {
                Member member = memberManager.get(saferMessage.getSender());

                if (member.getEnableEmailNotification()) {
                    notificationReportSenderManager.sendNotificationReport(
                            tracking);
                }

                // Sent whatever the email-notification flag says.
                webhookSenderManager.sendWebhook(tracking);

                LOG.debug("SimpleNotificationListener.onMessage(): Event: "
                        + tracking.getNotificationType().getEvent());
            } catch (NoResultException e) {
                // Catching here keeps a missing member out of the outer catch; addTracking has
                // already run, but neither the report nor the webhook is queued.
                LOG.error(e.getMessage() + " -" + saferMessage.getSender());
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // AmqpRejectAndDontRequeueException makes the listener container reject the message
            // without putting it back on the queue, so a failing event is not redelivered in a
            // loop.
            throw new AmqpRejectAndDontRequeueException(e);
        }
    }
}
