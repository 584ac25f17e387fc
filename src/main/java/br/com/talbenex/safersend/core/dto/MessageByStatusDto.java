/*
 * Counts messages for a notification date and status, optionally tied to one message id. A caller
 * either builds it with a known total or starts at one through the id constructor and raises the
 * count with addMessageByStatus for each further match.
 */
package br.com.talbenex.safersend.core.dto;

import br.com.talbenex.safersend.core.type.MessageStatus;

import java.util.Date;

public class MessageByStatusDto {

    private String saferMessageId;

    private Date notificationDate;

    private MessageStatus status;

    private Long quantity;

    public MessageByStatusDto() {
    }

    /**
     * Without an explicit status, the count is filed under REQUEST.
     */
    public MessageByStatusDto(Date notificationDate, Long quantity) {
        this.notificationDate = notificationDate;
        this.status = MessageStatus.REQUEST;
        this.quantity = quantity;
    }

    public MessageByStatusDto(Date notificationDate, MessageStatus status, Long quantity) {
        this.notificationDate = notificationDate;
        this.status = status;
        this.quantity = quantity;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a string that names no MessageStatus
     * constant, and NullPointerException for null.
     */
    public MessageByStatusDto(Date notificationDate, String status, Long quantity) {
        this.notificationDate = notificationDate;
        this.status = MessageStatus.valueOf(status);
        this.quantity = quantity;
    }

    public MessageByStatusDto(Date notificationDate, MessageStatus status, String saferMessageId) {
        this.notificationDate = notificationDate;
        this.status = status;
        this.quantity = 1L;
        this.saferMessageId = saferMessageId;
    }

    /**
     * Unboxes quantity, so it must already be non-null, and the no-arg constructor leaves it null.
     * For example, starting from the id constructor at 1, two calls leave quantity at 3.
     */
    public void addMessageByStatus() {
        this.quantity++;
    }

    public String getSaferMessageId() {
        return saferMessageId;
    }

    public void setSaferMessageId(String saferMessageId) {
        this.saferMessageId = saferMessageId;
    }

    public Date getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(Date notificationDate) {
        this.notificationDate = notificationDate;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }
}
