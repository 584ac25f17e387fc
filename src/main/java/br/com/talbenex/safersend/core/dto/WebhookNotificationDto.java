/*
 * Builds the JSON payload of a webhook notification from a stored message and one of its tracking
 * events. The constructor copies the message fields into a MessageDto and the event into a
 * TrackingDto, then adds only the extra data that matches the event's notification type. Jackson
 * leaves out null fields, so an object built from a null message or null tracking serializes with
 * just its timestamp.
 */
package br.com.talbenex.safersend.core.dto;

import br.com.talbenex.safersend.core.domain.Bounce;
import br.com.talbenex.safersend.core.domain.BouncedRecipient;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;

import com.google.common.base.Strings;

import java.util.Date;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@Data
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WebhookNotificationDto {

    private MessageDto message;

    private TrackingDto tracking;

    /**
     * Set when the object is constructed, not when the event happened; the event time goes into
     * tracking.timestamp.
     */
    private Date timestamp = new Date();

    private String type;

    public WebhookNotificationDto(SaferMessage saferMessage, Tracking tracking) {
        if (saferMessage != null && tracking != null) {
            this.message = new MessageDto();
            // The HTML body wins over plain text, and when both are null or empty the body stays
            // unset.
            if (!Strings.isNullOrEmpty(saferMessage.getBodyHtml())) {
                this.message.setBody(saferMessage.getBodyHtml());
            } else if (!Strings.isNullOrEmpty(saferMessage.getBodyText())) {
                this.message.setBody(saferMessage.getBodyText());
            }
            this.message.setMessageId(saferMessage.getId());
            this.message.setRecipient(saferMessage.getRecipient());
            this.message.setSender(saferMessage.getSender());
            this.message.setSubject(saferMessage.getSubject());

            this.tracking = new TrackingDto();
            this.tracking.setTrackingId(tracking.getId());
            this.tracking.setEvent(tracking.getNotificationType().getEvent());
            this.tracking.setTimestamp(tracking.getNotificationDate());

            // The top-level type and tracking.event carry the same string.
            type = tracking.getNotificationType().getEvent();

            // Notification types with no case here get only id, event and timestamp in tracking.
            switch (tracking.getNotificationType()) {
                case OPEN:
                    this.tracking.setUserAgent(tracking.getUserAgent());
                    this.tracking.setRemoteAddr(tracking.getRemoteAddress());
                    break;
                case DELIVERED:
                    this.tracking.setPayload(tracking.getPayload());
                    break;
                case DROPPED:
                    // Without a Bounce record, dropped stays null and is omitted from the JSON.
                    if (tracking.getBounce() != null) {
                        Bounce bounce = tracking.getBounce();
                        DroppedDto droppedDto = new DroppedDto();
                        // findFirst().get() requires at least one bounced recipient, or it throws
                        // NoSuchElementException; only the first recipient is reported even when
                        // several bounced.
                        BouncedRecipient recipient = bounce.getBouncedRecipients().stream().findFirst().get();
                        RecipientDto recipientDto = new RecipientDto();
                        recipientDto.setDiagnosticCode(recipient.getDiagnosticCode());
                        recipientDto.setStatus(recipient.getStatus());
                        droppedDto.setType(bounce.getBounceType());
                        droppedDto.setRecipient(recipientDto);
                        this.tracking.setDropped(droppedDto);
                    }
                    break;
                // Same mapping as DROPPED, but the result is stored in the bounce field instead of
                // dropped.
                case BOUNCE:
                    if (tracking.getBounce() != null) {
                        Bounce bounce = tracking.getBounce();
                        BounceDto bounceDto = new BounceDto();

                        BouncedRecipient recipient = bounce.getBouncedRecipients().stream().findFirst().get();
                        RecipientDto recipientDto = new RecipientDto();
                        recipientDto.setDiagnosticCode(recipient.getDiagnosticCode());
                        recipientDto.setStatus(recipient.getStatus());
                        bounceDto.setType(bounce.getBounceType());
                        bounceDto.setRecipient(recipientDto);
                        this.tracking.setBounce(bounceDto);
                    }
                    break;
            }
        }
    }
}
