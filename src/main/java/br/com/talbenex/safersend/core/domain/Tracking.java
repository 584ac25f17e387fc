package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.event.Event;
import br.com.talbenex.safersend.core.type.NotificationType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One event (request, delivery, bounce, complaint, drop, opening...) of a SaferMessage, which
 * owns the safermessage_id column. It travels Java-serialised through the queues, so its parts
 * are loaded and saved with it.
 */
@Getter
@Setter
@ToString(exclude = "payload")
@NoArgsConstructor
@Entity
public class Tracking implements Event, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date notificationDate;

	@Enumerated
	private NotificationType notificationType;

	@Column(columnDefinition = "TEXT")
	private String userAgent;

	private String remoteAddress;

	/**
	 * Kept out of toString, so logging a tracking never prints this possibly long text.
	 */
	@Column(columnDefinition = "TEXT")
	private String payload;

	private String continent;

	private String country;

	private String city;

	/**
	 * Cascade ALL: each part follows the tracking through save, merge and delete, so it belongs to
	 * one tracking only.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "mail_id")
	private Mail mail;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "delivery_id")
	private Delivery delivery;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "bounce_id")
	private Bounce bounce;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "complaint_id")
	private Complaint complaint;

	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "agent_id")
	private UserAgent agent;

	// Saved beforehand by TimeStampTrackingManager (possibly in another transaction), so it is
	// merged with the tracking but never cascaded a persist, which would fail on a detached one.
	@OneToOne(cascade = { CascadeType.MERGE, CascadeType.REFRESH })
	@JoinColumn(name = "timestamptracking_id")
	private TimeStampTracking timeStampTracking;

	/**
	 * notificationType, mail and the other parts stay null until the caller sets them.
	 */
	public Tracking(Date notificationDate, String userAgent, String remoteAddress, UserAgent agent) {
		this.notificationDate = notificationDate;
		this.userAgent = userAgent;
		this.remoteAddress = remoteAddress;
		this.agent = agent;
	}
}
