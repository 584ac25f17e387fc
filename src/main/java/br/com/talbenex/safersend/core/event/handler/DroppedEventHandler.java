/*
 * Forwards a dropped-message tracking event to the sender account's webhook. onEvent loads the
 * stored message by the tracking's mail id and copies the id of the stored tracking with the same
 * notification time onto the event's tracking. It then resolves the sender member and account and
 * picks the first account webhook whose event type equals the tracking's. The message and tracking
 * are POSTed as JSON to that URL and the outcome is logged; exceptions are logged, never rethrown.
 */
package br.com.talbenex.safersend.core.event.handler;

import br.com.talbenex.safersend.core.domain.AccountWebhook;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.dto.WebhookNotificationDto;
import br.com.talbenex.safersend.core.event.DroppedEvent;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.WebhookManager;

import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean with field-injected managers, so an instance built with new has all three left null.
 */
@Component
public class DroppedEventHandler implements Handler<DroppedEvent> {
	private static final Logger LOGGER = LoggerFactory.getLogger(DroppedEventHandler.class);

	@Autowired
	private MessageManager messageManager;
	
	@Autowired
	private MemberManager memberManager;
	
	@Autowired
	private WebhookManager webhookManager;
	
	@Override
	public void onEvent(DroppedEvent event) {
		try {
			// Both stay null when nothing matches, and the null checks below then skip the id copy
			// or the delivery.
			Tracking refreshedTracking = null;
			AccountWebhook webhookFound = null;
			
			Tracking trackEvent = event.getTracking();
			// If this lookup or the member lookup yields null, the next dereference throws a
			// NullPointerException that the outer catch logs, and nothing is sent.
			SaferMessage saferMessage = messageManager.get(trackEvent.getMail().getMessageId());
			
			//Recuperación del id del nuevo tracking generado
			for (Tracking trk : saferMessage.getTrackings()) {
				// Exact equality of getTime() values: a stored tracking at 1700 matches an event
				// at 1700 but not one at 1701, and the first match wins.
				if (trk.getNotificationDate().getTime() == trackEvent.getNotificationDate().getTime()) {
					refreshedTracking = trk;
					break;
				}
			}
			
			if (refreshedTracking != null) {
				// Runs before trackEvent goes into the DTO, so the payload carries the stored id;
				// without a match the tracking keeps its own id.
				trackEvent.setId(refreshedTracking.getId());
			}
			
			Member member = memberManager.get(saferMessage.getSender());
			
			//Obtener lista de webhooks a la cual el mensaje pertenece
			long accountId = member.getAccount().getId();
			List<AccountWebhook> webhooks = webhookManager.getByAccount(accountId);
			
			if (!webhooks.isEmpty()) {
				for (AccountWebhook w : webhooks) {
					// Objects.equals treats two null event types as equal; only the first match in
					// list order is used, so later webhooks for the same event get nothing.
					if (Objects.equals(w.getNotificationType().getEvent(), trackEvent.getNotificationType().getEvent())) {
						webhookFound = w;
						break;
					}
				}
				
				if (webhookFound != null) {
					//Objeto con la información del tracking
					WebhookNotificationDto notificationDto = new WebhookNotificationDto(saferMessage, trackEvent);
					
					RestTemplate restTemplate = new RestTemplate();
					
					ObjectMapper mapper = new ObjectMapper();
					// Null DTO fields are omitted from the JSON; a serialization failure on the
					// next step is outside the inner try and reaches the outer catch before any
					// delivery log.
					mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
					
					//Información del notificationDto en json
					String jsonNotification = mapper.writeValueAsString(notificationDto);
					
					// The logged event type comes from the event itself, while the match above
					// used the tracking's type.
					LOGGER.info("[Thread #{}] Realizando o webhook do evento '{}' para a url '{}'.", 
							Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl());
					LOGGER.info("[Thread #{}] Payload do webhook:'{}'", Thread.currentThread().getId(), jsonNotification);
					
					try {
						HttpHeaders headers = new HttpHeaders();
						headers.setContentType(MediaType.APPLICATION_JSON);
						
						HttpEntity<String> notification = new HttpEntity<String>(jsonNotification, headers);
						
						// Any 2xx status, including 201 or 204, counts as success below.
						ResponseEntity<String> response = restTemplate.exchange(webhookFound.getUrl(), HttpMethod.POST, 
								notification, String.class);
						
						HttpStatus status = response.getStatusCode();
						
						// With RestTemplate's default error handler, 4xx replies arrive as
						// HttpClientErrorException and 5xx in the generic catch, so this else only
						// sees other non-2xx codes.
						if (status.is2xxSuccessful()) {
							LOGGER.info("[Thread #{}] Realizado o webhook do evento '{}' para a url '{}' com sucesso.", 
									Thread.currentThread().getId(), event.getNotificationType().getEvent(), 
									webhookFound.getUrl());
						} else {
							LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: {}", 
									Thread.currentThread().getId(), event.getNotificationType().getEvent(), 
									webhookFound.getUrl(),status);
						}
					} catch (HttpClientErrorException httpEx) {
						LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: '{}'", 
								Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl(),
								httpEx.getStatusCode().getReasonPhrase());
					} catch (Exception ex) {
						// Connection failures and 5xx replies land here; like 4xx they are logged
						// once, with no retry.
						LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: '{}'", 
								Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl(),
								ex.getLocalizedMessage());
					}
				}
			}
		} catch (Exception ex) {
			// Logs the message text and the stack trace, without the event being handled.
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}
}
