package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.type.MemberStatus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * User of an account; also the Spring Security principal (username = e-mail). Account,
 * authorities, customer and certificate are loaded with it, since the principal and the mail
 * workers read them after the transaction has ended.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@NamedQuery(name = "findMemberByEmail", query = "select m from Member m where m.email = :email")
public class Member implements UserDetails, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	/**
	 * Unique because it is the login name returned by getUsername and looked up by
	 * findMemberByEmail.
	 */
	@Column(unique = true)
	private String email;

	private String password;

	private String cpf;

	private String phone;

	private String activationCode;

	@Enumerated
	private MemberStatus status;

	private Boolean enableEmailNotification;

	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "account_id")
	private Account account;

	@ManyToOne
	@JoinColumn(name = "customer_id")
	private Customer customer;

	@OneToOne
	@JoinColumn(name = "smimecertificate_id")
	private SmimeCertificate smimeCertificate;

	/**
	 * Owning side of Member_Authority; adding an Authority writes only the join row and never
	 * saves the Authority itself (no cascade).
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "Member_Authority", joinColumns = @JoinColumn(name = "member_id"), inverseJoinColumns = @JoinColumn(name = "authority_id"))
	private Set<Authority> authorities = new HashSet<Authority>();

	public void addAuthority(Authority authority) {
		authorities.add(authority);
	}

	/**
	 * A new member waits for activation with a fresh code (sent by SimpleMemberManager.register),
	 * unless it was created with a status.
	 */
	@PrePersist
	void prePersist() {
		// Only a null status triggers the default; a member saved with a status keeps whatever
		// activationCode it has, possibly null.
		if (status == null) {
			status = MemberStatus.REGISTERED;
			activationCode = UUID.randomUUID().toString();
		}
	}

	@Override
	public String getUsername() {
		return email;
	}

	/**
	 * These checks always pass, so status is the only thing that blocks a login.
	 */
	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		// Only ACTIVE members may log in; REGISTERED ones fail Spring Security's enabled check
		// until their status becomes ACTIVE.
		return status == MemberStatus.ACTIVE;
	}
}
