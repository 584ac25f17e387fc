package br.com.talbenex.safersend.amqp;

import br.com.talbenex.safersend.core.domain.SaferMessage;

import java.io.IOException;

/**
 * Interface Sender do SaferMessage.
 *
 */
public interface MessageSenderManager {

    /**
     * Envia a SaferMessage para a fila de processamento.
     * @param message Objeto de SaferMessage.
     * @return Codigo de rastreabilidade da mensagem.
     * @throws IOException Erro de envio do SaferMessage.
     */
    String sendMessage(final SaferMessage message) throws IOException;

}
