package br.com.talbenex.safersend.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Customer (cost centre) of an account, identified by its code.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class Customer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The column has no unique constraint. Saving a Customer by itself leaves account_id null;
	 * only the account's collection links it.
	 */
	private String code;

	// Account.customers owns the account_id column; this side only reads it.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "account_id", insertable = false, updatable = false)
	private Account account;
}
