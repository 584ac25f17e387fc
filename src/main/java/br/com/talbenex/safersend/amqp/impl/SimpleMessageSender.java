/*
 * Serializes a SaferMessage with Java object serialization, publishes the bytes through
 * amqpMailTemplate and returns the message's traceability code. The content type set on the
 * message is what lets a serialization-based converter on the consuming side rebuild the object.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.MessageSenderManager;
import br.com.talbenex.safersend.core.domain.SaferMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sender utilizado pelo controlador para enviar o email a ser processado.
 *
 */
public class SimpleMessageSender implements MessageSenderManager {

    /**
     * Logger.
     */
    static final Logger logger =
        LoggerFactory.getLogger(SimpleMessageSender.class);

    /**
     * send is called without an exchange or routing key, so the destination comes from how this
     * template bean is configured.
     */
    @Autowired
    private AmqpTemplate amqpMailTemplate;

    /**
     * Objeto de envio de mensagem.
     * @param message Objeto de email customizado.
     * @return Codigo de rastreabilidade da mensagem.
     * @throws IOException Quando ocorrer erro na serializacao do objeto.
     */
    @Override
    public String sendMessage(final SaferMessage message) throws IOException {
        logger.debug("SimpleSender.sendMessage() ..");
        MessageProperties props = new MessageProperties();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

        try {
            props.setContentType(
                    "application/x-java-serialized-object");
            // If the message graph holds a non-serializable object, writeObject throws
            // NotSerializableException, an IOException, which reaches the caller before anything
            // is sent.
            objectStream.writeObject(message);
            objectStream.flush();
            // Flushing and closing before toByteArray moves the serializer's buffered block data
            // into the array; reading it earlier could give a truncated stream.
            objectStream.close();

            byte[] byteMsg  = byteStream.toByteArray();

            Message amqpMessage = new Message(byteMsg, props);

            amqpMailTemplate.send(amqpMessage);

            logger.debug("SimpleSender.sendMessage(): Sent message: "
                    + message.getTraceabilityCode());

            // The code is read from the message itself and not generated here; if it is null, null
            // is returned.
            return message.getTraceabilityCode();
        } finally {
            if (byteStream != null) {
                byteStream.close();
            }
            if (objectStream != null) {
                objectStream.close();
            }
        }
    }
}
