package br.com.talbenex.safersend.amqp;

import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.IOException;

/**
 * Interface Sender de notificacao.
 *
 */
public interface NotificationSenderManager {

    /**
     * Envia o objeto de notificacao para a fila de processamento.
     * @param tracking Objeto de notificacao.
     * @throws IOException Quando ocorrer erro de I/O no envio.
     */
    void sendNotification(final Tracking tracking) throws IOException;

}
