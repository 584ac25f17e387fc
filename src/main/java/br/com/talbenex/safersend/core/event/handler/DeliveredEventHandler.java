/*
 * Sends a delivery tracking to the webhook of the sender's account. onEvent reloads the message by
 * its id and finds the stored tracking with the same notification time. It copies that tracking's
 * id onto the event's tracking, then resolves the sender member's account and that account's
 * webhooks. The first webhook whose event name equals the tracking's receives one JSON POST built
 * from WebhookNotificationDto. Every failure is logged and swallowed, so callers never see an
 * exception.
 */
package br.com.talbenex.safersend.core.event.handler;

import br.com.talbenex.safersend.core.domain.AccountWebhook;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.dto.WebhookNotificationDto;
import br.com.talbenex.safersend.core.event.DeliveredEvent;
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

@Component
public class DeliveredEventHandler implements Handler<DeliveredEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeliveredEventHandler.class);

	@Autowired
	private MessageManager messageManager;

	@Autowired
	private MemberManager memberManager;

	@Autowired
	private WebhookManager webhookManager;

	@Override
	public void onEvent(DeliveredEvent event) {

		// This outer catch means the handler never throws. A message, member or account that
		// cannot be found usually surfaces here as a NullPointerException and is only logged.
		try {

			Tracking refreshedTracking = null;
			AccountWebhook webhookFound = null;

			Tracking trackEvent = event.getTracking();

			// The message is reloaded by its id so that its stored trackings can be compared with
			// the incoming one.
			SaferMessage saferMessage = messageManager.get(trackEvent.getMail().getMessageId());
			// Matching is on equal millisecond times, and the first hit wins. For example, a
			// stored time of 8000 ms matches an incoming 8000 but not 8001.
			for (Tracking trk : saferMessage.getTrackings()) {
				if (trk.getNotificationDate().getTime() == trackEvent.getNotificationDate().getTime()) {
					refreshedTracking = trk;
					break;
				}
			}

			// With no match, the event's tracking keeps whatever id it already had, and the
			// payload carries that id.
			if (refreshedTracking != null) {
				trackEvent.setId(refreshedTracking.getId());
			}

			// Webhooks are found through the account of the member who sent the message.
			Member member = memberManager.get(saferMessage.getSender());

			long accountId = member.getAccount().getId();
			List<AccountWebhook> webhooks = webhookManager.getByAccount(accountId);

			// An account with no webhooks ends the handler quietly.
			if (!webhooks.isEmpty()) {

				for (AccountWebhook w : webhooks) {
					// The comparison uses the event name of the tracking's own notification type.
					// When several webhooks match, only the first in list order is used, so there
					// is at most one POST.
					if (Objects.equals(w.getNotificationType().getEvent(), trackEvent.getNotificationType().getEvent())) {
						webhookFound = w;
						break;
					}
				}

				if (webhookFound != null) {

					WebhookNotificationDto notificationDto = new WebhookNotificationDto(saferMessage, trackEvent);

					RestTemplate restTemplate = new RestTemplate();

					ObjectMapper mapper = new ObjectMapper();
					// Null fields are left out of the JSON payload instead of being written as
					// null.
					mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
					String jsonNotification = mapper.writeValueAsString(notificationDto);

					LOGGER.info("[Thread #{}] Realizando o webhook do evento '{}' para a url '{}'.", Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl());
					LOGGER.info("[Thread #{}] Payload do webhook:'{}'", Thread.currentThread().getId(), jsonNotification);

					try {

						HttpHeaders headers = new HttpHeaders();
						headers.setContentType(MediaType.APPLICATION_JSON);

						HttpEntity<String> notification = new HttpEntity<>(jsonNotification, headers);
						// The call blocks until the endpoint replies, so a slow URL delays this
						// handler's caller.
						ResponseEntity<String> response = restTemplate.exchange(webhookFound.getUrl(), HttpMethod.POST, notification, String.class);

						HttpStatus status = response.getStatusCode();

						// Any 2xx status, such as 201 or 204, counts as success.
						if (status.is2xxSuccessful()) {
							LOGGER.info("[Thread #{}] Realizado o webhook do evento '{}' para a url '{}' com sucesso.", Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl());
						} else {
							LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: {}", Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl(),
									status);
						}

					} catch (HttpClientErrorException httpEx) {
						// RestTemplate's default error handler throws this for 4xx replies, and
						// only the reason phrase is logged.
						LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: '{}'", Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl(),
								httpEx.getStatusCode().getReasonPhrase());
					} catch (Exception ex) {
						// Other failures, such as 5xx replies or connection errors, are logged by
						// message and are not retried.
						LOGGER.error("[Thread #{}] Webhook do evento '{}' para a url '{}' com falha. Erro: '{}'", Thread.currentThread().getId(), event.getNotificationType().getEvent(), webhookFound.getUrl(),
								ex.getLocalizedMessage());
					}

				}

			}

		} catch (Exception ex) {
			// The stack trace is logged, and the event is neither retried nor rethrown.
			LOGGER.error(ex.getLocalizedMessage(), ex);
		}
	}

}
