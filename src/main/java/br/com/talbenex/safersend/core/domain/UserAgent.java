/*
 * Holds the parsed fields of a user agent, each a plain String. Tracking.agent cascades all
 * operations to it, so it is saved, merged and removed with its tracking.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * User agent of an opening, as parsed by uadetector.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Entity
public class UserAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String typeName;

	private String uaName;

	private String uaProducer;

	private String uaFamily;

	private String type;

	private String osName;

	private String osFamily;

	private String osProducer;
}
