package br.com.talbenex.safersend.amqp;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

/**
 * Interface Listener do Tracking.
 *
 */
public interface LocationListenerManager extends MessageListener {

    /**
     * Listener de tracking.
     * @param message Objeto de mensagem a ser recebida.
     */
    public void onMessage(final Message message);
}
