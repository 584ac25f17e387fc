package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Mail part of a tracking: messageId is the id of the SaferMessage it refers to.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
public class Mail implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Matched to a SaferMessage by value only; no foreign key ties the two, so a missing message
	 * goes unnoticed here.
	 */
	private String messageId;
}
