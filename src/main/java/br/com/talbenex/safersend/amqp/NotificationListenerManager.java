package br.com.talbenex.safersend.amqp;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

/**
 * Interface Listener de Notificacao.
 *
 */
public interface NotificationListenerManager extends MessageListener {

    /**
     * Listener da notificacao recebido atraves de filas.
     * @param message Objeto de mensagem a ser recebida.
     */
    public void onMessage(final Message message);
}
