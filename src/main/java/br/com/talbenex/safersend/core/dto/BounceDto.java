/*
 * Lombok @Data supplies accessors, equals, hashCode and toString for both fields.
 */
package br.com.talbenex.safersend.core.dto;

import lombok.Data;

@Data
public class BounceDto {

    private String type;

    private RecipientDto recipient;
}
