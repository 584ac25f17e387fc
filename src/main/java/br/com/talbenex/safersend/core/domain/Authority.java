/*
 * Stores a role as a row whose name is also the Spring Security authority string; the column is
 * unique and not null, so each role name exists once.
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

import org.springframework.security.core.GrantedAuthority;

/**
 * Role of a member, named as in MemberAuthority (ROLE_ADMIN, ROLE_OPERATOR, ROLE_USER).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class Authority implements GrantedAuthority, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(unique = true, nullable = false)
	private String name;

	/**
	 * Returns the stored name unchanged, so it must already carry any prefix that role checks
	 * expect.
	 */
	@Override
	public String getAuthority() {
		return name;
	}
}
