/*
 * Stores and queries SaferMessage records through a DAO built on the injected EntityManager, and
 * records status changes as Tracking entries. The tracking methods load a message, set a new
 * status and attach a Tracking before saving. For email events the new status comes from sending
 * an event to the current MessageStatus. The four-argument opening path also creates a time-stamp
 * record and stamp image, but only while the message has none for OPEN, and queues the tracking
 * for the location sender after commit. The query methods build JPQL with optional filters, bind
 * only the parameters whose clauses were appended, and widen date bounds to whole days through
 * adjustDate. The dao field is set only in setEntityManager, so the container must call it before
 * any other method runs.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.amqp.LocationSenderManager;
import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Bounce;
import br.com.talbenex.safersend.core.domain.BouncedRecipient;
import br.com.talbenex.safersend.core.domain.Delivery;
import br.com.talbenex.safersend.core.domain.Mail;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.TimeStampTracking;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.domain.UserAgent;
import br.com.talbenex.safersend.core.dto.MessageByStatusDto;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.StampProducer;
import br.com.talbenex.safersend.core.service.TimeStampTrackingManager;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.zenvia.client.response.CallbackMtRequest;

import com.google.common.base.Strings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.bouncycastle.tsp.TSPException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Services related to messages management
 */
@Service
@Transactional
public class SimpleMessageManagerEmailSeguro implements MessageManager {
	
	static final Logger logger = LoggerFactory.getLogger(SimpleMessageManagerEmailSeguro.class);	
	/**
	 * FastDateFormat is thread-safe, so one static instance serves all requests; the Z pattern
	 * letter writes the zone as a numeric offset. Its only use is the "date" header entry in the
	 * four-argument addOpeningTracking.
	 */
	static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Null until setEntityManager runs; every persistence and query method goes through it.
	 */
	private DAO<SaferMessage> dao;
	
	/**
	 * Turns a time-stamp record's time and serial number into the stamp image returned by the
	 * four-argument addOpeningTracking.
	 */
	@Autowired
	private StampProducer stampProducer;

	/**
	 * Creates time-stamp records for deliveries (addTracking) and first opens (four-argument
	 * addOpeningTracking).
	 */
	@Autowired
	private TimeStampTrackingManager timeStampTrackingManager;
	
	/**
	 * Used only inside the after-commit callback registered by the four-argument
	 * addOpeningTracking.
	 */
	@Autowired
	private LocationSenderManager locationSenderManager;
	
	/**
	 * Every call throws UnsupportedOperationException, whatever the tracking passed.
	 */
	@Override
	public void sendReport(Tracking trk) {
		throw new UnsupportedOperationException("Method 'sendReport' desta classe não deve ser utilizado.");
	}
	
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<SaferMessage>(entityManager, SaferMessage.class);
	}
	
	/**
	 * rollbackFor=Exception makes checked exceptions roll back as well; Spring's default rolls
	 * back only on unchecked ones.
	 */
	@Transactional(rollbackFor=Exception.class)
	public void add(SaferMessage message) {
		dao.add(message);
	}
	
	@Transactional(rollbackFor=Exception.class)
	public void update(SaferMessage message) {
		dao.update(message);
	}
		
	/**
	 * Loads the message by the id in trk's Mail, so trk.getMail() must be set and name an existing
	 * message, or get throws NoResultException. The new status is computed before the tracking is
	 * attached, and both are saved by one update.
	 */
	public void addTracking(Tracking trk) throws IOException, TSPException, NoSuchAlgorithmException {
		SaferMessage message = this.get(trk.getMail().getMessageId());
		// sendEvent on the current status yields the next status for this notification's event.
		MessageStatus status = message.getStatus().sendEvent(trk.getNotificationType().getEvent());
		message.setStatus(status);
		// Compares event strings rather than enum constants; StringUtils.equals is null-safe. A
		// notification whose event equals DELIVERED's event gets a time-stamp record before the
		// tracking is attached.
		if (StringUtils.equals(MessageStatus.DELIVERED.getEvent(), trk.getNotificationType().getEvent())) {
			timeStampTrackingManager.createTimeStampTracking(trk);
		}
		message.addTracking(trk);
		this.update(message);
	}


	/**
	 * Builds a Tracking from an SMS callback and stores the given status directly, without going
	 * through sendEvent. Statuses other than DELIVERED, REQUEST and BOUNCE keep the initial OPEN
	 * notification type. A null status throws NullPointerException at the first equals.
	 */
	@Override
	public void addSmsTracking(SaferMessage message, MessageStatus status, CallbackMtRequest callback) throws IOException, TSPException, NoSuchAlgorithmException {
		Tracking trk = new Tracking();
		
		trk.setNotificationType(NotificationType.OPEN);
		trk.setNotificationDate(new Date());
		
		if(status.equals(MessageStatus.DELIVERED)) {
			Delivery delivery = new Delivery();
			// The timestamp is LocalDateTime.toString(): local ISO text with no zone, unlike the
			// offset-bearing dateFormat used for opens.
			delivery.setTimestamp(LocalDateTime.now().toString());
			trk.setNotificationType(NotificationType.DELIVERED);
			trk.setDelivery(delivery);
		}else if(status.equals(MessageStatus.REQUEST)) {
			trk.setNotificationType(NotificationType.REQUEST);
		}else if(status.equals(MessageStatus.BOUNCE)) {
			// The callback is read only in this branch, so it may be null for the other statuses.
			Bounce bounce = new Bounce();
			bounce.setBounceType(callback.getStatusDetailMessage());
			bounce.setTimestamp(LocalDateTime.now().toString());
			
			// A single bounced recipient carries the callback's status and status detail; the
			// bounce type takes the detail message.
			BouncedRecipient bouncedRecipient = new BouncedRecipient();
			bouncedRecipient.setStatus(callback.getStatus());
			bouncedRecipient.setDiagnosticCode(callback.getStatusDetail());
			
			Set<BouncedRecipient> bouncedRecipients = new HashSet<BouncedRecipient>();
			bouncedRecipients.add(bouncedRecipient);
			bounce.setBouncedRecipients(bouncedRecipients);
			
			trk.setNotificationType(NotificationType.BOUNCE);
			trk.setBounce(bounce);
		}
		
		message.setStatus(status);
		// The message may have been read in an earlier transaction: its lazy trackings are
		// reached through the copy merged into this one.
		dao.update(message).addTracking(trk);
	}
		
	/**
	 * Looks the message up by traceability code. getSingleResult throws NoResultException when no
	 * message has it and NonUniqueResultException when several do. The status advances with OPEN's
	 * event, the browser string is parsed into a UserAgent, and no time stamp is made.
	 */
	public void addOpeningTracking(String traceabilityCode, String userAgent, String ip) throws Exception {
		SaferMessage message = this.getByTraceabilityCode(traceabilityCode);
		MessageStatus status = message.getStatus().sendEvent(MessageStatus.OPEN.getEvent());
		message.setStatus(status);
		Tracking trk = new Tracking(new Date(), userAgent, ip, createUserAgent(userAgent));
		trk.setNotificationType(NotificationType.OPEN);
		message.addTracking(trk);
		this.update(message);
	}
	
	/**
	 * Returns the stamp image for this open. It is null when stamping fails before the image is
	 * produced. requestHeader must be mutable, since entries are added to it. The open tracking
	 * and new status are applied before stamping, so they are saved even if stamping fails.
	 */
	public byte[] addOpeningTracking(String traceabilityCode, String userAgent, String ip, Map<String, String> requestHeader) {
		// One instant serves both the tracking date and the "date" header, so the stamped text and
		// the stored tracking agree.
		Date now = DateTime.now().toDate();
		Boolean alreadyOpened = false;
		byte[] timeStampImage = null;
		SaferMessage message = this.getByTraceabilityCode(traceabilityCode);
		Tracking trk = new Tracking(now, userAgent, ip, createUserAgent(userAgent));
		trk.setNotificationType(NotificationType.OPEN);
		message.addTracking(trk);
		MessageStatus status = message.getStatus().sendEvent(NotificationType.OPEN.getEvent());
		message.setStatus(status);
					
		try {
			
			// Only the first open stamps: once the message holds an OPEN time-stamp record, later
			// opens return its stored image and create nothing.
			TimeStampTracking trackingOpened = message.getTimeStampTracking(MessageStatus.OPEN);
			
			if(trackingOpened == null) {
				
				// These entries become part of requestHeader.toString(), the text handed to
				// createTimeStampTracking. A map of {user-agent=X} becomes {user-agent=X,
				// remote-address=..., date=...}, with entry order set by the map type.
				requestHeader.put("remote-address", ip);
				requestHeader.put("date", dateFormat.format(now));
				
				logger.debug(requestHeader.toString());
				
				TimeStampTracking timeStampTracking = timeStampTrackingManager.createTimeStampTracking(trk, requestHeader.toString());
	
				// The serial number is passed as its decimal string form.
				timeStampImage = stampProducer.getStamp(timeStampTracking.getTimeTracking(), String.valueOf(timeStampTracking.getSerialNumber()));
				
				timeStampTracking.setTimeStampImage(timeStampImage);
				
			}else {
				timeStampImage = trackingOpened.getTimeStampImage();
				alreadyOpened = true;
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		
		// The message is saved after the stamping block whether or not stamping succeeded. It is
		// managed: persist (unlike merge, which would store a copy) cascades to the new tracking
		// itself, so the tracking sent to the location queue carries its stored id.
		this.add(message);
		
		// A Mail holding only the message id lets the queued tracking name its message.
		Mail mail = new Mail();
		mail.setMessageId(message.getId());
		trk.setMail(mail);
		
		// A failure while sending the location only logs the message text; the open is already
		// saved by this point. The location listener updates this tracking by id in its own
		// transaction, so it is queued only once this one has committed.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCommit() {
				try {
					locationSenderManager.sendTracking(trk);
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		});
		
		return timeStampImage;
	}
	
	/**
	 * Reads by primary key. A missing id is rethrown as a new NoResultException carrying only the
	 * original message. Any other exception is logged and rethrown unchanged.
	 */
	@Transactional(readOnly = true)
	public SaferMessage get(String id) throws NoResultException {
		SaferMessage result = null;		
		try {
			result = dao.createTypedQuery("select m from SaferMessage m where m.id = :id")
					.setParameter("id", id)
					.getSingleResult();
		}catch (NoResultException e) {
			throw new NoResultException(e.getMessage());
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return result;
	}
	
	@Transactional(readOnly = true)
	public SaferMessageContent getSaferMessageContent(String saferMessageId) {
		return (SaferMessageContent) (Object) dao.createQuery("select m.content from SaferMessage m where m.id = :id")
				.setParameter("id", saferMessageId)
				.getSingleResult();
	}
	
	@Transactional(readOnly = true)
	public SaferMessage getByTraceabilityCode(String traceabilityCode) {
		return dao.createTypedQuery("select m from SaferMessage m where m.traceabilityCode = :traceabilityCode")
				.setParameter("traceabilityCode", traceabilityCode).getSingleResult();
	}
	
	/**
	 * Counts the account's messages except DROPPED ones. Each date bound applies on its own when
	 * non-null, widened to the whole day. A start at 14:30 becomes 00:00:00.000 that day, and an
	 * end becomes 23:59:59.999. Null or empty customerCode means no customer filter.
	 */
	@Transactional(readOnly = true)
	public Long count(Long accountId, String customerCode, Date startDate, Date endDate) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(m) from SaferMessage m ");
		sql.append("where m.account.id = :accountId ");
		sql.append("and m.status != :dropped ");
		if (startDate != null) {
			sql.append(" and m.mailing >= :startDate ");
		}
		if (endDate != null) {
			sql.append(" and m.mailing <= :endDate ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}
		Query query = dao.createQuery(sql.toString());
		query.setParameter("accountId", accountId);
		query.setParameter("dropped", MessageStatus.DROPPED);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		if (startDate != null) {
			query.setParameter("startDate", adjustDate(startDate, 0, 0 ,0));
		}
		if (endDate != null) {
			query.setParameter("endDate", adjustDate(endDate, 23, 59, 59));
		}
		return (Long) query.getSingleResult();
	}
	
	@Transactional(readOnly = true)
	public Long countDelivered(Long accountId, String customerCode, Date startDate, Date endDate) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(m) from SaferMessage m where m.account.id = :accountId ");
		sql.append("and (m.status = :delivered or m.status = :open) ");
		if (startDate != null) {
			sql.append(" and m.mailing >= :startDate ");
		}
		if (endDate != null) {
			sql.append(" and m.mailing <= :endDate ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}
		Query query = dao.createQuery(sql.toString());
		query.setParameter("accountId", accountId);
		query.setParameter("delivered", MessageStatus.DELIVERED);
		query.setParameter("open", MessageStatus.OPEN);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		if (startDate != null) {
			query.setParameter("startDate", adjustDate(startDate, 0, 0, 0));
		}
		if (endDate != null) {
			query.setParameter("endDate", adjustDate(endDate, 23, 59, 59));
		}
		return (Long) query.getSingleResult();
	}
	
	@Transactional(readOnly = true)
	public Long countByStatus(Long accountId, String customerCode, Date startDate, Date endDate, MessageStatus status) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(m) from SaferMessage m where m.account.id = :accountId ");
		sql.append(" and ");
		sql.append(" m.status = :status ");
		if (startDate != null) {
			sql.append(" and m.mailing >= :startDate ");
		}
		if (endDate != null) {
			sql.append(" and m.mailing <= :endDate ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}
		Query query = dao.createQuery(sql.toString());
		query.setParameter("accountId", accountId);
		query.setParameter("status", status);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		if (startDate != null) {
			query.setParameter("startDate", adjustDate(startDate, 0, 0, 0));
		}
		if (endDate != null) {
			query.setParameter("endDate", adjustDate(endDate, 23, 59, 59));
		}
		return (Long) query.getSingleResult();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getMessageStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		
		StringBuilder sql = new StringBuilder();
		// cast(... as date) drops the time so grouping is per calendar day as the database
		// computes it.
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date), sm.status, count(sm.status)) ");
		sql.append("from SaferMessage sm ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(sm.mailing as date), sm.status ");
		sql.append("order by cast(sm.mailing as date) asc ");
				
		Query query = dao.createQuery(sql.toString());
		query.setParameter("accountId", accountId);
		query.setParameter("start", adjustDate(start, 0, 0, 0));
		query.setParameter("end", adjustDate(end, 23, 59,59));
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getRequestStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date) as mailing, count(sm)) ");
		sql.append("from SaferMessage sm ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and sm.status != :dropped ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(sm.mailing as date) ");
		sql.append("order by cast(sm.mailing as date) asc ");	
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59,59))
				.setParameter("dropped", MessageStatus.DROPPED);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getOpenStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, sm.id) ");
		sql.append("from SaferMessage sm join sm.trackings t ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and sm.status = :opened ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(t.notificationDate as date), sm.status, sm.id ");
		sql.append("order by cast(t.notificationDate as date) desc ");
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59,59))
				.setParameter("opened", MessageStatus.OPEN);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getDeliveredStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		// The status column is the literal 'DELIVERED', so DELIVERED and OPEN messages merge into
		// a single count per mailing day.
		StringBuilder sql = new StringBuilder();
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date), 'DELIVERED' , count(sm.status)) ");
		sql.append("from SaferMessage sm ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and (sm.status = :delivered or sm.status = :opened) ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(sm.mailing as date) ");
		sql.append("order by cast(sm.mailing as date) asc ");
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59,59))
				.setParameter("delivered", MessageStatus.DELIVERED)
				.setParameter("opened", MessageStatus.OPEN);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getBounceStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, count(sm.status)) ");
		sql.append("from SaferMessage sm join sm.trackings t ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and sm.status = :bounce ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(t.notificationDate as date), sm.status ");
		sql.append("order by cast(t.notificationDate as date) asc ");
				
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59,59))
				.setParameter("bounce", MessageStatus.BOUNCE);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getComplaintStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, count(sm.status)) ");
		sql.append("from SaferMessage sm join sm.trackings t ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and sm.status = :complaint ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(t.notificationDate as date), sm.status ");
		sql.append("order by cast(t.notificationDate as date) asc ");
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59,59))
				.setParameter("complaint", MessageStatus.COMPLAINT);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<MessageByStatusDto> getDroppedStatisticsData(Date start, Date end, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date) as mailing, sm.status, count(sm)) ");
		sql.append("from SaferMessage sm ");
		sql.append("where sm.account.id = :accountId ");
		sql.append("and sm.mailing between :start and :end ");
		sql.append("and sm.status = :dropped ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and sm.customer.code = :customerCode ");
		}
		sql.append("group by cast(sm.mailing as date), sm.status     ");
		sql.append("order by cast(sm.mailing as date) asc ");
		
		Query query = dao.createQuery(sql.toString())
						.setParameter("accountId", accountId)
						.setParameter("start", adjustDate(start, 0, 0, 0))
						.setParameter("end", adjustDate(end, 23, 59,59))
						.setParameter("dropped", MessageStatus.DROPPED);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		return query.getResultList();
	}
	
	@Transactional(readOnly = true)
	public List<SaferMessage> listPagination(int currPosition, int pageSize, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder("select m from SaferMessage m where m.account.id = :accountId ");
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}
		sql.append("order by m.mailing desc ");
		TypedQuery<SaferMessage> query = dao.createTypedQuery(sql.toString());
		query.setParameter("accountId", accountId);
		query.setMaxResults(pageSize);
		query.setFirstResult(currPosition);
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		return query.getResultList();
	}
	
	@Override
	public List<SaferMessage> listPagination(int currPosition, int pageSize, String recipientToSearch, Date from, Date to, String statusToSearch, String codeCustomerToSearch, String shipmentToSearch, String messageIndexToSearch, Long accountId, String customerCode) {
	
		StringBuilder sql = new StringBuilder();
		sql.append("select m from SaferMessage m where m.account.id = :accountId ");
		
		if (!Strings.isNullOrEmpty(recipientToSearch)) {
			// lower() applies to the pattern only, not the column. "Ana" is bound as "%Ana%" and
			// matched as "%ana%", so mixed-case stored recipients do not match.
			sql.append("and m.recipient like lower(:recipient) ");
		}
		if (!Strings.isNullOrEmpty(statusToSearch)) {
			sql.append("and m.status = :status ");
		}
		if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
			sql.append("and m.customer.code = :codeCustomerToSearch ");
		}
		if (!Strings.isNullOrEmpty(shipmentToSearch)) {
			sql.append("and m.shipment like (:shipment) ");
		}
		if(!Strings.isNullOrEmpty(messageIndexToSearch)) {
			sql.append("and m.messageIndex = :messageIndex ");
		}
		if(from != null && to != null) {
			sql.append("and m.mailing between :from and :to ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}
		sql.append("order by m.mailing desc");
		TypedQuery<SaferMessage> query = dao.createTypedQuery(sql.toString())
					.setParameter("accountId", accountId)
					.setMaxResults(pageSize)
					.setFirstResult(currPosition);
		if (!Strings.isNullOrEmpty(recipientToSearch)) {
			query.setParameter("recipient", "%" + recipientToSearch + "%");
		}
		if (!Strings.isNullOrEmpty(statusToSearch)) {
			// statusToSearch must be an exact MessageStatus constant name; any other text makes
			// valueOf throw IllegalArgumentException.
			query.setParameter("status", MessageStatus.valueOf(statusToSearch));
		}
		if(!Strings.isNullOrEmpty(codeCustomerToSearch)) {
			query.setParameter("codeCustomerToSearch", codeCustomerToSearch);
		}
		if (!Strings.isNullOrEmpty(shipmentToSearch)) {
			query.setParameter("shipment", "%" + shipmentToSearch + "%");
		}
		if(!Strings.isNullOrEmpty(messageIndexToSearch)) {
			// messageIndex is compared as the given string.
			query.setParameter("messageIndex", messageIndexToSearch);
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		if(from != null && to != null) {
			query.setParameter("from", adjustDate(from, 0, 0 ,0));
			query.setParameter("to", adjustDate(to, 23, 59,59));
		}
		return query.getResultList();
	}
	
	@Override
	public Long countPagination(String recipientToSearch, Date from, Date to, String statusToSearch, String codeCustomerToSearch, String shipmentToSearch, String messageIndexToSearch, Long accountId, String customerCode) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("select count(m) from SaferMessage m where m.account.id = :accountId ");
		
		if (!Strings.isNullOrEmpty(recipientToSearch)) {
			sql.append("and m.recipient like lower(:recipient) ");
		}
		if (!Strings.isNullOrEmpty(statusToSearch)) {
			sql.append("and m.status = :status ");
		}		
		if (!Strings.isNullOrEmpty(shipmentToSearch)) {
			// As in listPagination, the shipment term is used as given.
			sql.append("and m.shipment like (:shipment) ");
		}
		if(!Strings.isNullOrEmpty(messageIndexToSearch)) {
			sql.append("and m.messageIndex = :messageIndex ");
		}
		if(!Strings.isNullOrEmpty(codeCustomerToSearch)) {
			sql.append("and m.customer.code = :codeCustomerToSearch ");
		}
		if(from != null && to != null) {
			sql.append("and m.mailing between :from and :to ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append("and m.customer.code = :customerCode ");
		}			
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId);
		
		if (!Strings.isNullOrEmpty(recipientToSearch)) {
			query.setParameter("recipient", "%" + recipientToSearch + "%");
		}
			
		if (!Strings.isNullOrEmpty(statusToSearch)) {
			query.setParameter("status", MessageStatus.valueOf(statusToSearch));
		}		
		
		if (!Strings.isNullOrEmpty(shipmentToSearch)) {
			query.setParameter("shipment", "%" + shipmentToSearch + "%");
		}
		
		if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
			query.setParameter("codeCustomerToSearch", codeCustomerToSearch);
		}
		
		if(!Strings.isNullOrEmpty(messageIndexToSearch)) {
			query.setParameter("messageIndex", messageIndexToSearch);
		}
		
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode);
		}
		
		if (from != null && to != null) {
			query.setParameter("from", adjustDate(from, 0, 0 ,0));
			query.setParameter("to", adjustDate(to, 23, 59,59));
		}
		
		return (Long) query.getSingleResult();
	}
	
	/**
	 * Leaves every UserAgent field null when parsing yields no agent, and leaves family, type and
	 * operating-system fields null when those parts are missing. A parser is obtained from the
	 * factory on each call.
	 */
	private UserAgent createUserAgent(String userAgentInfo) {
		UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
		ReadableUserAgent agent = parser.parse(userAgentInfo);
		UserAgent result = new UserAgent();
		if (agent != null) {
			result.setTypeName(agent.getTypeName());
			result.setUaName(agent.getName());
			result.setUaProducer(agent.getProducer());
			if (agent.getFamily() != null) {
				result.setUaFamily(agent.getFamily().toString());
			}
			if (agent.getType() != null) {
				result.setType(agent.getType().toString());
			}			
			if (agent.getOperatingSystem() != null) {
				result.setOsName(agent.getOperatingSystem().getName());
				result.setOsFamily(agent.getOperatingSystem().getFamilyName());
				result.setOsProducer(agent.getOperatingSystem().getProducer());
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getCodeOfBouncedMessagesByDate(Date start, Date end, Long accountId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select m.traceabilityCode from SaferMessage m ");
		sql.append("where m.account.id = :accountId ");
		sql.append("and m.mailing between :start and :end ");
		sql.append("and (m.status != :delivered and m.status != :open) ");
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59, 59))
				.setParameter("delivered", MessageStatus.DELIVERED)
				.setParameter("open", MessageStatus.OPEN);
		return query.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getCodeOfOpenMessagesByDate(Date start, Date end, Long accountId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select m.traceabilityCode from SaferMessage m ");
		sql.append("join m.trackings t ");
		sql.append("where m.account.id = :accountId ");
		sql.append("and m.status = :open ");
		sql.append("and t.notificationDate between :start and :end ");
		
		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59, 59))
				.setParameter("open", MessageStatus.OPEN);
		return query.getResultList();
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getRecipients(Date start, Date end, Long accountId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select m.recipient from SaferMessage m ");
		sql.append("where m.account.id = :accountId ");
		sql.append("and m.mailing between :start and :end ");
		sql.append("and (m.status = :bounce or m.status = :complaint) ");

		Query query = dao.createQuery(sql.toString())
				.setParameter("accountId", accountId)
				.setParameter("start", adjustDate(start, 0, 0, 0))
				.setParameter("end", adjustDate(end, 23, 59, 59))
				.setParameter("bounce", MessageStatus.BOUNCE)
				.setParameter("complaint", MessageStatus.COMPLAINT);
		return query.getResultList();
	}
	
	public SaferMessage getByCode(String code, String user) {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public List<SaferMessage> searchMessagesToReport(Date start, Date end, MessageStatus status, String product, Long accountId, String customerCode, int currPosition, int pageSize) {
		
		StringBuilder sql = new StringBuilder();
		sql.append("select m.shipment, m.sender, m.recipient, m.messageIndex, m.subject, m.mailing, m.status ")
		   .append(" from SaferMessage m where m.account.id = :accountId ");

		if (status != null) {
			sql.append(" and m.status = :status ");
		}
		if (!Strings.isNullOrEmpty(product)) {
			// upper() on both sides makes this an exact, case-insensitive match: " abc " is bound
			// as "ABC" and matches a shipment stored as "Abc".
			sql.append(" and upper(m.shipment) = :product ");
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append(" and upper(m.customer.code) = :customerCode ");
		}
		// The mailing range is mandatory here; a null start or end throws NullPointerException in
		// adjustDate.
		sql.append(" and m.mailing between :start and :end ");
		sql.append(" order by m.mailing desc");

		Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId);
		if (status != null) {
			query.setParameter("status", status);
		}
		if (!Strings.isNullOrEmpty(product)) {
			query.setParameter("product", product.trim().toUpperCase());
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode.trim().toUpperCase());
		}
		query.setParameter("start", adjustDate(start, 0, 0 ,0));
		query.setParameter("end", adjustDate(end, 23, 59,59));
		List<Object[]> rows = query.setMaxResults(pageSize).setFirstResult(currPosition).getResultList();
		// Sized to the page already fetched.
		List<SaferMessage> saferMessageList = new ArrayList<SaferMessage>(rows.size());
		rows.forEach(row -> saferMessageList.add(new SaferMessage(row)));
		
		return saferMessageList;
	}
	
	/**
	 * Counts with the same filters as searchMessagesToReport, so totals match its pages.
	 */
	public Long countMessagesToReport(Date start, Date end, MessageStatus status, String product, Long accountId, String customerCode) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(m) from SaferMessage m where m.account.id = :accountId ");

		if (status != null) {
			sql.append("and m.status = :status ");
		}
		if (!Strings.isNullOrEmpty(product)) {
			sql.append("and upper(m.shipment) = :product ");

		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			sql.append(" and upper(m.customer.code) = :customerCode ");
		}
		sql.append("and m.mailing between :start and :end ");

		Query query = dao.createQuery(sql.toString());
		query.setParameter("accountId", accountId);
		if (status != null) {
			query.setParameter("status", status);
		}
		if (!Strings.isNullOrEmpty(product)) {
			query.setParameter("product", product.trim().toUpperCase());
		}
		if (!Strings.isNullOrEmpty(customerCode)) {
			query.setParameter("customerCode", customerCode.trim().toUpperCase());
		}
		query.setParameter("start", adjustDate(start, 0, 0 ,0));
		query.setParameter("end", adjustDate(end, 23, 59 ,59));
		return (Long) query.getSingleResult();
	}
		
	/**
	 * Only the time of day is set, in the default time zone. The milliseconds close the second 59
	 * (end of day) and are zero otherwise, so an end of 23:59:59 covers that whole second. A null
	 * date throws NullPointerException.
	 */
	private Date adjustDate(Date toAdjust, int hour, int minute, int second) {
		// Calendar.getInstance uses the default zone, which decides which calendar day the input
		// falls on. Input at 14:30:12.345 with (23, 59, 59) becomes that day at 23:59:59.999.
		Calendar c = Calendar.getInstance();
		c.setTime(toAdjust);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, second == 59 ? 999 : 0);
		return c.getTime();
	}

}
