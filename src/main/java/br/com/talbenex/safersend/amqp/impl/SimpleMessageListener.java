package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.MessageListenerManager;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MailManager;

import com.google.common.base.Strings;

import java.net.URI;

import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Esta classe foi implementada para processar mensagens de email
 * recebido atraves da fila de email. Cada email recebido, valida se o cliente
 * existe e, depois de validado, a mensagem e enviada para o servico
 * de envio.
 *
 */
public class SimpleMessageListener implements MessageListenerManager {

    static final Logger logger = LoggerFactory.getLogger(
            SimpleMessageListener.class);

    @Autowired
    private MailManager mailManager;

    @Autowired
    private CustomerManager customerManager;

    @Autowired
    private AccountManager accountManager;

    @Autowired
    private SimpleNotificationSender notificationSender;

    @Autowired
    private MessageConverter messageConverter;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Recebe mensagem de e-mail para o sistema.
     * @param message Mensagem da fila.
     */
    @Override
    public void onMessage(final Message message) {
        logger.debug("SimpleMessageListener.onMessage() ..");
        // Any failure is logged and rethrown as AmqpRejectAndDontRequeueException. The container
        // then rejects the message without putting it back on the queue.
        try {

            SaferMessage saferMessage =
                    (SaferMessage) messageConverter.fromMessage(message);

            // Runs before sending so the customer is registered first. If this throws, the mail is
            // not sent and the message is rejected.
            verifyCustomer(saferMessage);

            mailManager.send(saferMessage);

            // The guard avoids building the log string when debug is off.
            if (logger.isDebugEnabled()) {
                logger.debug("SimpleMessageListener.onMessage(): Received message: "
                        + saferMessage.getTraceabilityCode());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new AmqpRejectAndDontRequeueException(e);
        }
    }

    /**
     * Verifica no MS-Supressao se o email do destinatario existe no seu
     * banco de dados com status de desativado ou outro topico que
     * possa ser inserir naquele MS.
     * @param recipient Endereco eletronico a ser verificado.
     * @return Boolean
     */
    private Boolean isRecipientBlocked(final String recipient) {
        Boolean isBlocked;
        String response = "";
        URI url = UriComponentsBuilder.fromHttpUrl(suppressionApiUrl)
                .pathSegment("blockedAddresses")
                .queryParam("address", recipient)
                .build()
                .toUri();
        try {
            response = restTemplate
                    .getForObject(url, String.class);

            logger.debug(">>> Retorno da consulta à blacklist: " + response + " <<<");
        } catch (ResourceAccessException e) {
            logger.error(e.getMessage(), e);
        }

        if (Strings.isNullOrEmpty(response)) {
            isBlocked = Boolean.FALSE;
        } else {
            isBlocked = Boolean.TRUE;
        }

        return isBlocked;
    }

    /**
     * Verifica se o cliente existe na base de dados a partir do codigo do
     * cliente, caso contrario, registra o cliente.
     * @param message Mensagem recebida.
     */
    private void verifyCustomer(final SaferMessage message) {
        // Messages with no customer, or with an empty customer code, skip the check entirely.
        if (message.getCustomer() != null
                && !Strings.isNullOrEmpty(
                message.getCustomer().getCode())) {

            try {
                // The result is discarded. The call only serves to raise NoResultException when no
                // customer has this code.
                customerManager
                        .getByCode(
                                message.getCustomer().getCode());
            } catch (NoResultException ex) {
                // A new customer requires the message to carry an account. Any exception from the
                // lookup other than NoResultException propagates and rejects the message.
                accountManager
                        .addCustomer(message.getAccount().getId(),
                                message.getCustomer());

                logger.info(String.format("Novo cliente - código: %1$s",
                        message.getCustomer().getCode()));
            }
        }
    }

    @Value("${suppression.api.url}")
    private String suppressionApiUrl;
}
