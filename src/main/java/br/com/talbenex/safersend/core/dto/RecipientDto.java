/*
 * Holds the status and diagnostic code of one bounced or dropped recipient, with accessors
 * generated by Lombok.
 */
package br.com.talbenex.safersend.core.dto;

import lombok.Data;

@Data
public class RecipientDto {

    private String status;

    private String diagnosticCode;
}
