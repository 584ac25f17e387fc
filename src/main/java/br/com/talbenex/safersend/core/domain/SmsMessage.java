/*
 * Describes one SMS to send: its text, sender name, number, callback option and optional schedule.
 * Unlike the other entities here, the generated id is an Integer.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An SMS to send through the gateway. callbackOption: 1 = all, 2 = final, 3 = none.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class SmsMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String message;

	private String senderName;

	private String mobileNumber;

	/**
	 * A nullable Integer; nothing in this class limits it to the codes listed in the class
	 * comment.
	 */
	private Integer callbackOption;

	/**
	 * TIMESTAMP keeps the time of day, not only the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date schedule;
}
