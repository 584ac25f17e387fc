package br.com.talbenex.safersend.amqp;

import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.IOException;

/**
 * Interface Sender do Tracking.
 *
 */
public interface LocationSenderManager {

    /**
     * Envia o Tracking para a fila de processamento.
     * @param tracking Objeto de Tracking a ser processado.
     * @throws IOException Quando ocorrer erro de I/O no envio.
     */
    void sendTracking(final Tracking tracking) throws IOException;

}
