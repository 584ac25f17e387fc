/*
 * Links a password-reset token to its member. Because member_id is not nullable, the member must
 * be set before the token is persisted, or the insert fails.
 */
package br.com.talbenex.safersend.core.domain;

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
 * Token sent to a member to reset the password.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class PasswordResetToken implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String token;

	/**
	 * Many-to-one, so a member may hold several tokens at the same time.
	 */
	@ManyToOne
	@JoinColumn(name = "member_id", nullable = false)
	private Member member;
}
