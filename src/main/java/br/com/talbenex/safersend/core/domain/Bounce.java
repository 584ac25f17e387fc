package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Bounce details of a tracking. The recipients are loaded and saved with it, so a tracking read
 * from a queue carries them whole.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
public class Bounce implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String bounceType;

	private String bounceSubType;

	/**
	 * orphanRemoval deletes a recipient row once it leaves the set; replace the contents, not the
	 * set object, or Hibernate fails the flush.
	 */
	@OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "bounce_id")
	private Set<BouncedRecipient> bouncedRecipients;

	private String timestamp;

	private String feedbackId;

	private String reportingMTA;

	private Boolean enable;
}
