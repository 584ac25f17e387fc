/*
 * Plain data holder; Lombok @Data generates accessors, equals, hashCode and toString for the five
 * fields.
 */
package br.com.talbenex.safersend.core.dto;

import lombok.Data;

@Data
public class MessageDto {

    private String messageId;

    private String sender;

    private String recipient;

    private String subject;

    private String body;
}
