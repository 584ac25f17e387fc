/*
 * Consumes Tracking events and only persists each one through messageManager.addTracking, with no
 * member lookup, report or webhook step. Every failure is logged with its stack trace and turned
 * into an AmqpRejectAndDontRequeueException, so the broker does not redeliver the message.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.NotificationListenerManager;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.MessageManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tsp.TSPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener de Notificacao.
 * Utilizado para persistir os Trackings coletados para o servico Email Seguro.
 *
 */
public class SimpleNotificationListenerEmailSeguro implements
        NotificationListenerManager {

    /**
     * Logger.
     */
    static final Logger LOG =
            LoggerFactory.getLogger(SimpleNotificationListenerEmailSeguro.class);

    /**
     * MessageService.
     */
    @Autowired
    private MessageManager messageManager;

    /**
     * Interface para conversao de mensagens.
     */
    @Autowired
    private MessageConverter messageConverter;


    /**
     * Recebe a mensagem de e-mail com o Tracking da mensagem a ser notificado.
     * @param message Mensagem da fila em bytes.
     */
    @Override
    public void onMessage(final Message message) {
        try {
            Tracking tracking =
                    (Tracking) messageConverter.fromMessage(message);

            //Salva os dados do evento para gerar relatorios
            messageManager.addTracking(tracking);

            String method = "onMessage()";
            String logMsg = "Tracking retirado da fila e persistido.";

            // SLF4J placeholders defer formatting until debug is enabled, though tracking.getId()
            // is still called each time.
            LOG.debug("Method: {}, Message: {}, TrackingID: {}",
                    method, logMsg, tracking.getId());

        } catch (IOException e) {
            // fromMessage throws only unchecked exceptions, so these checked types can be caught
            // only because addTracking declares them; every branch logs and rejects in the same
            // way.
            LOG.error("Method: {}, ErrorMessage: {}", "onMessage()",
                    e.getMessage(), e);
            throw new AmqpRejectAndDontRequeueException(e);
        } catch (TSPException e) {
            LOG.error("Method: {}, ErrorMessage: {}", "onMessage()",
                    e.getMessage(), e);
            throw new AmqpRejectAndDontRequeueException(e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Method: {}, ErrorMessage: {}", "onMessage()",
                    e.getMessage(), e);
            throw new AmqpRejectAndDontRequeueException(e);
        } catch (Exception e) {
            // SLF4J treats the trailing argument beyond the two placeholders as the throwable and
            // prints its stack trace.
            LOG.error("Method: {}, ErrorMessage: {}", "onMessage()",
                    e.getMessage(), e);
            // This branch covers runtime failures such as a failed conversion or a cast to
            // Tracking that does not match.
            throw new AmqpRejectAndDontRequeueException(e);
        }
    }
}
