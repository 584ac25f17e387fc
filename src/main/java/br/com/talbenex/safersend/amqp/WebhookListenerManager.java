package br.com.talbenex.safersend.amqp;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

/**
 * Interface Listener de webhook.
 *
 */
public interface WebhookListenerManager extends MessageListener {

    /**
     * Listener de webhook.
     * @param message Objeto de mensagem a ser recebida.
     */
    public void onMessage(final Message message);
}
