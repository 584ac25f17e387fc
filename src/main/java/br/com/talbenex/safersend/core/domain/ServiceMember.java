/*
 * Holds an account's API credential as plain username and token columns, tied to the account
 * through account_id.
 */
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
 * API credential (username and token) of an account.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class ServiceMember implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String username;

	private String token;

	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "account_id")
	private Account account;
}
