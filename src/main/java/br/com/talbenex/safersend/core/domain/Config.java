package br.com.talbenex.safersend.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One setting of an account: a key of ConfigKeyType (or an e-mail type) and its value.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class Config implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String configKey;

	/**
	 * TEXT so a value is not held to the default column length.
	 */
	@Column(columnDefinition = "TEXT")
	private String value;

	// Lazy: a loaded account would cascade persist through its configs at flush and undo a delete.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "account_id")
	private Account account;

	/**
	 * The account is left null; link it before saving or the row gets no account_id.
	 */
	public Config(String configKey, String value) {
		this.configKey = configKey;
		this.value = value;
	}
}
