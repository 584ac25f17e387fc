package br.com.talbenex.safersend.amqp;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

/**
 * Interface Listener do SaferMessage.
 *
 */
public interface MessageListenerManager extends MessageListener {

    /**
     * Listener da mensagem de email recebida atraves de filas.
     * @param message Objeto de mensagem a ser recebida.
     */
    public void onMessage(final Message message);
}
