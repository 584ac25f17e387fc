package br.com.talbenex.safersend.core.dto;

import br.com.talbenex.safersend.core.type.MessageStatus;

import java.util.Date;

/**
 * The class named by the statistics JPQL ("select new ...MessageByStatus(...)"); it only exposes
 * the constructors of MessageByStatusDto.
 */
public class MessageByStatus extends MessageByStatusDto {

    /**
     * JPQL picks the constructor by the selected types, so each select shape needs its own
     * overload; removing one breaks that query when it is built.
     */
    public MessageByStatus(Date notificationDate, Long quantity) {
        super(notificationDate, quantity);
    }

    public MessageByStatus(Date notificationDate, MessageStatus status, Long quantity) {
        super(notificationDate, status, quantity);
    }

    public MessageByStatus(Date notificationDate, String status, Long quantity) {
        super(notificationDate, status, quantity);
    }

    public MessageByStatus(Date notificationDate, MessageStatus status, String saferMessageId) {
        super(notificationDate, status, saferMessageId);
    }
}
