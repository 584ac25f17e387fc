/*
 * Records one audit entry as a row. The six-argument constructor fills every column but the id,
 * which stays null until the identity column assigns it on insert.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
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
 * One audited action of a logged-in member.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class Auditing implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String action;

	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	/**
	 * TEXT instead of the default 255-character string column, so long user-agent headers fit
	 * whole.
	 */
	@Column(columnDefinition = "TEXT")
	private String userAgent;

	private String name;

	private String email;

	private String ip;

	/**
	 * The arguments are mostly adjacent Strings, so swapping userAgent, name, email or ip still
	 * compiles but stores each value in the wrong column.
	 */
	public Auditing(String action, Date date, String userAgent, String name, String email, String ip) {
		this.action = action;
		this.date = date;
		this.userAgent = userAgent;
		this.name = name;
		this.email = email;
		this.ip = ip;
	}
}
