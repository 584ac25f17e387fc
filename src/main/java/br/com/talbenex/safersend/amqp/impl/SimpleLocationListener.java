/*
 * Consumes queued Tracking messages, turns the recipient's remote address into continent, country
 * and city names, and saves them back on the Tracking. onMessage converts the AMQP body with the
 * injected messageConverter and passes the result to setLocation. setLocation asks maxMindManager
 * for a JSON tree, reads the three names out of it, sets them on the Tracking and calls
 * trackingManager.update. Failures in either method are logged and not rethrown, so no exception
 * from this class reaches the listener container.
 */
package br.com.talbenex.safersend.amqp.impl;

import br.com.talbenex.safersend.amqp.LocationListenerManager;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.MaxMindManager;
import br.com.talbenex.safersend.core.service.TrackingManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.util.concurrent.ExecutionError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Listener para atualizacao da localizacao do Tracking.
 *
 */
public class SimpleLocationListener implements LocationListenerManager {

    /**
     * Logger.
     */
    static final Logger LOG =
            LoggerFactory.getLogger(SimpleLocationListener.class);

    /**
     * TrackingManager.
     */
    @Autowired
    private TrackingManager trackingManager;

    /**
     * Conversor de mensagens.
     */
    @Autowired
    private MessageConverter messageConverter;

    /**
     * Consulta de informacoes do MaxMind.
     */
    @Autowired
    private MaxMindManager maxMindManager;

    /**
     * Recebe o objeto de localizacao para persistir no sistema.
     * @param message Mensagem da fila em bytes.
     */
    @Override
    public void onMessage(final Message message) {
        try {
            // The cast assumes the converter returns a Tracking; any other type raises
            // ClassCastException, which the catch below only logs.
            Tracking tracking = (Tracking) messageConverter
                    .fromMessage(message);

            this.setLocation(tracking);
        } catch (Exception e) {
            // Only the exception text is logged and nothing is rethrown, so a message that fails
            // to convert or update still returns normally to the container.
            LOG.error(e.getMessage());
        }
    }

    /**
     * Realiza a persistencia das informacoes geograficas do destinatario do
     * envio.
     * @param trk Informacoes relacionadas a mensagem e transacao.
     */
    public void setLocation(final Tracking trk) {
        try {
            // A Tracking with no remote address is skipped and never updated.
            if (trk != null && trk.getRemoteAddress() != null) {
                String continent;
                String country;
                String city;

                // A null result skips the update, so the stored location fields keep whatever
                // values they had before.
                JsonNode node = maxMindManager.getInfo(trk.getRemoteAddress());

                if (node != null) {
                    JsonNode continentNode = null;
                    JsonNode countryNode = null;
                    JsonNode cityNode = null;

                    try {

                        // path() does not return null: a missing key yields a missing node whose
                        // asText() is empty, so an absent continent, country or city becomes an
                        // empty string instead of failing.
                        continentNode = node.path("continent");
                        continentNode = continentNode.path("names");
                        continentNode = continentNode.path("pt-BR");

                        countryNode = node.path("country");
                        countryNode = countryNode.path("names");
                        countryNode = countryNode.path("pt-BR");

                        cityNode = node.path("city");
                        cityNode = cityNode.path("names");
                        // City is read from the "en" names, while continent and country are read
                        // from the "pt-BR" names.
                        cityNode = cityNode.path("en");

                    } catch (ExecutionError e) {
                        continentNode = null;
                        countryNode = null;
                        cityNode = null;
                    }

                    // Example: a tree with country.names."pt-BR" = "Brasil" and no city key sets
                    // country to "Brasil" and city to "".
                    continent = StringUtils
                            .isEmpty(continentNode.asText()) ? ""
                            : continentNode.asText();
                    country = StringUtils
                            .isEmpty(countryNode.asText()) ? ""
                            : countryNode.asText();
                    city = StringUtils
                            .isEmpty(cityNode.asText()) ? ""
                            : cityNode.asText();

                    trk.setContinent(continent);
                    trk.setCountry(country);
                    trk.setCity(city);

                    // All three fields are set before this single call, so one update carries the
                    // whole location.
                    trackingManager.update(trk);
                }
            }
        } catch (Exception e) {
            // The Tracking id is included so the failed lookup can be matched to its record; the
            // exception stops here and does not reach onMessage.
            StringBuilder sb = new StringBuilder(
                    "Erro ao atualizar detalhes do IP.");
            sb.append(" --- Dados do Tracking --- ");
            sb.append("Id: ");
            sb.append(trk.getId());
            sb.append("Erro: ");
            sb.append(e.getMessage());
            sb.append("Pilha do erro: ");
            sb.append(e.getStackTrace());

            LOG.error(sb.toString());
        }
    }
}
