/*
 * Stores the delivery details of a tracking. The timestamp is kept as a String, so nothing here
 * parses it or converts its time zone.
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

/**
 * Delivery details of a tracking.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
public class Delivery implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String timestamp;

	/**
	 * A Long wrapper, so a missing processing time stays null rather than becoming zero.
	 */
	private Long processingTimeMillis;

	/**
	 * TEXT so that recipient lists and full SMTP replies are not cut to the default string length.
	 */
	@Column(columnDefinition = "TEXT")
	private String recipients;

	@Column(columnDefinition = "TEXT")
	private String smtpResponse;

	private String reportingMTA;
}
