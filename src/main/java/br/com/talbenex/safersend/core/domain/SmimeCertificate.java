package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * PKCS#12 keystore with a member's S/MIME signing certificate. The passphrase is stored encrypted
 * (jasypt type "encryptedString" of the package-info).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
public class SmimeCertificate implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Raw keystore bytes that only open with the passphrase below; change the two together.
	 */
	private byte[] certificate;

	@Type(type = "encryptedString")
	private String passphrase;
}
