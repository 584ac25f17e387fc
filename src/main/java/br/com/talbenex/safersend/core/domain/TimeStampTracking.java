package br.com.talbenex.safersend.core.domain;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * RFC 3161 time stamp of a tracking: the stamped data, its hash, the token of the authority
 * (nonce and serial number as decimal text) and the stamp image drawn from it.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@NamedQuery(name = "findTimeStampTrackingByNonce", query = "select t from TimeStampTracking t where t.nonce = :nonce")
public class TimeStampTracking implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Compared as text by findTimeStampTrackingByNonce, so lookups must pass the same decimal form
	 * that was stored.
	 */
	private String nonce;

	private byte[] hash;

	/**
	 * Decimal text, so a serial number beyond the range of long is kept whole.
	 */
	private String serialNumber;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timeTracking;

	private byte[] requestData;

	private byte[] token;

	private byte[] timeStampImage;

	/**
	 * The arrays are kept as given, not copied; changing one afterwards changes this record.
	 */
	public TimeStampTracking(String nonce, byte[] hash, String serialNumber, Date timeTracking, byte[] requestData,
			byte[] token, byte[] timeStampImage) {
		this.nonce = nonce;
		this.hash = hash;
		this.serialNumber = serialNumber;
		this.timeTracking = timeTracking;
		this.requestData = requestData;
		this.token = token;
		this.timeStampImage = timeStampImage;
	}
}
