/*
 * Stores the whole MIME source of a message in one column; the one-argument constructor fills it
 * and leaves the id null until insert.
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

/**
 * MIME source of a sent message.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class SaferMessageContent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * TEXT so the full message source is not limited to the default 255-character string column.
	 */
	@Column(columnDefinition = "TEXT")
	private String mimeMessage;

	public SaferMessageContent(String mimeMessage) {
		this.mimeMessage = mimeMessage;
	}
}
