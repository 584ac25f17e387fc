/*
 * Maps one webhook registration to a row: a callback URL, the NotificationType it listens for and
 * the owning account through account_id. The named query findAccountWebhookById loads a
 * registration by its id.
 */
package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.type.NotificationType;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * URL that an account registered to receive the notifications of one event type.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@NamedQuery(name = "findAccountWebhookById", query = "select a from AccountWebhook a where a.id = :id")
public class AccountWebhook implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String url;

	/**
	 * With no EnumType given, the enum is stored by ordinal, so reordering or inserting
	 * NotificationType constants changes what existing rows mean.
	 */
	@Enumerated
	private NotificationType notificationType;

	@ManyToOne
	@JoinColumn(name = "account_id")
	private Account account;
}
