/*
 * Holds one recipient of a bounce with its status and diagnostic text. It has no back-reference:
 * the bounce_id column is filled from the Bounce side's one-to-many join.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
public class BouncedRecipient implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String status;

	@Column(columnDefinition = "TEXT")
	private String diagnosticCode;
}
