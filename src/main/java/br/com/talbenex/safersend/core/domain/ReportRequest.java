/*
 * Tracks a requested report: its name, file, size text, status and owning account. The named query
 * findOne loads a request by id, and creationDate defaults to the moment the object is built.
 */
package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.type.ReportStatus;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A CSV report of messages asked by an account; fileName is the encrypted file without ".enc".
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@NamedQuery(name = "findOne", query = "select r from ReportRequest r where r.id = :id")
public class ReportRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String reportName;

	private String fileName;

	/**
	 * Kept as a String, so it holds whatever text was set, not a number to sum or compare.
	 */
	private String size;

	/**
	 * Stored by ordinal by default, so changing the order of the ReportStatus constants changes
	 * what stored rows mean.
	 */
	@Enumerated
	private ReportStatus status;

	/**
	 * Set when the object is constructed; for a row loaded from the database, JPA then replaces it
	 * with the stored value.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date creationDate = new Date();

	@ManyToOne
	@JoinColumn(name = "account_id")
	private Account account;
}
