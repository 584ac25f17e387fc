package br.com.talbenex.safersend.amqp;

import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.IOException;

/**
 * Interface Sender de Webhook.
 *
 */
public interface WebhookSenderManager {

    /**
     * Envia o objeto de notificacao para a fila de processamento.
     * @param tracking Instancia de tracking a ser notificada.
     * @throws IOException Quando ocorrer erro de I/O no envio.
     */
    void sendWebhook(final Tracking tracking) throws IOException;

}
