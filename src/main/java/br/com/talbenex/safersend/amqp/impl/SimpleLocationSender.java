package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.LocationSenderManager;
import br.com.talbenex.safersend.core.domain.Tracking;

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
 * Sender para enfileirar os dados necessarios para atualizar a localizacao do
 * Tracking do envio.
 *
 */
public class SimpleLocationSender implements LocationSenderManager {

    /**
     * Logger.
     */
    static final Logger LOG =
            LoggerFactory.getLogger(SimpleLocationSender.class);

    /**
     * Template para conexão com a fila de locations.
     */
    @Autowired
    private AmqpTemplate amqpLocationTemplate;

    /**
     * Enfileira o tracking para atualizar dados atraves de um listener.
     * @param trk Objeto Tracking.
     * @throws IOException Quando ocorrer erro na serializacao do objeto.
     */
    @Override
    public void sendTracking(final Tracking trk) throws IOException {
        MessageProperties props = new MessageProperties();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The ObjectOutputStream constructor writes the stream header at once, so the stream is
        // built before the try block.
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);

        try {
            // SerializerMessageConverter only deserializes bodies with this content type. With any
            // other type listeners get raw bytes, and their cast to Tracking fails.
            props.setContentType(
                    "application/x-java-serialized-object");
            objectStream.writeObject(trk);
            objectStream.flush();
            // Closing before toByteArray pushes all buffered object data into the byte array.
            objectStream.close();

            byte[] byteMsg  = byteStream.toByteArray();

            Message amqpMessage = new Message(byteMsg, props);

            amqpLocationTemplate.send(amqpMessage);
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
