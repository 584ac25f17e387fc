/*
 * Stores secure e-mail and SMS messages as SaferMessage entities, appends tracking events such as
 * delivery, bounce and opening, and answers JPQL count, statistics and paging queries filtered by
 * account, optional customer code and whole-day date ranges. Both DAOs wrap the one injected
 * EntityManager, so every method works in the same persistence context and in the transaction
 * Spring opens for the call. The e-mail and opening paths compute the next status through
 * MessageStatus.sendEvent before saving the tracking. The four-argument opening path also obtains
 * a timestamp and stamp image on the first opening, then hands the stored tracking to the
 * location, notification report and webhook senders, the location one only after commit. Every
 * date filter passes through adjustDate, which stretches a start to the beginning of its day and
 * an end to the last millisecond of its day.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.amqp.LocationSenderManager;
import br.com.talbenex.safersend.amqp.NotificationReportSenderManager;
import br.com.talbenex.safersend.amqp.WebhookSenderManager;
import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Bounce;
import br.com.talbenex.safersend.core.domain.BouncedRecipient;
import br.com.talbenex.safersend.core.domain.Delivery;
import br.com.talbenex.safersend.core.domain.Mail;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.TimeStampTracking;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.domain.UserAgent;
import br.com.talbenex.safersend.core.dto.MessageByStatusDto;
import br.com.talbenex.safersend.core.report.ReceiptPDFBuilder;
import br.com.talbenex.safersend.core.service.CommunicationManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.StampProducer;
import br.com.talbenex.safersend.core.service.TimeStampTrackingManager;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.zenvia.client.response.CallbackMtRequest;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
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

import javax.mail.internet.InternetAddress;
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

@Service
@Transactional
public class SimpleMessageManager implements MessageManager {

    final static Logger logger = LoggerFactory.getLogger(SimpleMessageManager.class);
    /**
     * FastDateFormat is thread-safe, so this one static instance serves concurrent requests; it
     * formats the date entry added to the request headers on first opening, as year-month-day, a
     * literal T, the time of day and a numeric zone offset such as -0300.
     */
    final static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Created in setEntityManager and null until the container calls it, so every query and save
     * below depends on that injection having happened first.
     */
    private DAO<SaferMessage> dao;

    /**
     * Saves TimeStampTracking rows through the same entity manager as dao, so both kinds of row
     * are flushed in one unit.
     */
    private DAO<TimeStampTracking> daoTimeStampTracking;

    /**
     * Assigned at the start of each sendReport call and read only there, when the receipt builder
     * is constructed.
     */
    private String logoPath;

    /**
     * Renders the stamp image from a timestamp's time and serial number in the four-argument
     * addOpeningTracking.
     */
    @Autowired
    private StampProducer stampProducer;

    /**
     * Sends the templated notification e-mails built in sendReport.
     */
    @Autowired
    private CommunicationManager communicationManager;

    /**
     * Sends the notification report for a first opening when the sender's member record enables
     * it.
     */
    @Autowired
    private NotificationReportSenderManager notificationReportSenderManager;

    /**
     * Looks up the sender's member record so its e-mail notification flag can be read.
     */
    @Autowired
    private MemberManager memberManager;

    /**
     * Receives the opening tracking only after the surrounding transaction has committed.
     */
    @Autowired
    private LocationSenderManager locationSenderManager;

    /**
     * Creates the timestamp records for delivered trackings and for first openings.
     */
    @Autowired
    private TimeStampTrackingManager timeStampTrackingManager;

    /**
     * Receives every opening tracking, whether first or repeated.
     */
    @Autowired
    private WebhookSenderManager webhookSenderManager;

    /**
     * Injection point for the JPA entity manager; both DAOs wrap the same instance, so entities
     * saved through either share one persistence context.
     */
    @Override
    @PersistenceContext
    public void setEntityManager(final EntityManager entityManager) {
        dao = new DAO<>(entityManager, SaferMessage.class);
        daoTimeStampTracking = new DAO<>(entityManager, TimeStampTracking.class);
    }

    @Override
    @Transactional
    public void add(final SaferMessage message) {
        // Also called by the four-argument addOpeningTracking on a message that is already
        // managed, where it only cascades the newly added tracking.
        dao.add(message);
    }

    @Transactional(rollbackFor = Exception.class)
    public void add(final TimeStampTracking timeStampTracking) {
        daoTimeStampTracking.add(timeStampTracking);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(final SaferMessage message) {
        // The DAO's update returns the merged copy, which this method discards; callers that need
        // the managed instance afterwards call dao.update themselves, as addSmsTracking does.
        dao.update(message);
    }

    /**
     * Mails the original sender about a bounce, complaint, delivery or opening; any other event
     * sends nothing. Every failure, whether in a lookup, in building the PDF or in sending, is
     * caught and logged, so callers never see an exception from here.
     */
    @Override
    public void sendReport(final Tracking tracking) {

        try {
            // Set on every call because the receipt builder below takes it as a constructor
            // argument.
            this.logoPath = "/safersend/images/logotipo.png";
            // Both lookups use the message id carried by the tracking's Mail; when no message has
            // that id they throw NoResultException, which the catch below logs.
            SaferMessageContent saferMessageContent = getSaferMessageContent(tracking.getMail().getMessageId());
            SaferMessage saferMessage = get(tracking.getMail().getMessageId());
            // Built for every event, though the PDF is produced only for delivery and opening; the
            // third argument is the length of the stored MIME text.
            ReceiptPDFBuilder receiptPDFBuilder = new ReceiptPDFBuilder(logoPath, saferMessage,
                    saferMessageContent.getMimeMessage().length());
            // Bounces and complaints share one failure notice without attachment, sent to the
            // sender and quoting the recipient and subject in its body.
            if (tracking.getNotificationType().getEvent().equals(MessageStatus.BOUNCE.getEvent())
                    || tracking.getNotificationType().getEvent().equals(MessageStatus.COMPLAINT.getEvent())) {
                communicationManager.sendMailWithTemplate(
                        new InternetAddress(saferMessage.getSender()), null,
                        "[Envio Seguro] Notificação de falha na entrega",
                        "A mensagem para '" + saferMessage.getRecipient() + "' de assunto '"
                                + saferMessage.getSubject() + "' não pôde ser entregue.",
                        "tracking.ftl", null);
                logger.info(String.format(
                        "Notificação de devolução do e-mail '%s' para o e-mail '%s' enviada com sucesso.",
                        saferMessage.getSender(), saferMessage.getRecipient()));
            } else if (tracking.getNotificationType().getEvent().equals(MessageStatus.DELIVERED.getEvent())) {
                // The receipt PDF travels as a byte stream in the extra last argument of the mail
                // call.
                ByteArrayOutputStream report = receiptPDFBuilder.createPDF();
                communicationManager.sendMailWithTemplate(
                        new InternetAddress(saferMessage.getSender()), null,
                        "[Envio Seguro] Notificação de entrega",
                        "O envio do e-mail para " + saferMessage.getRecipient()
                                + " foi realizado com sucesso. Em anexo, o relatório da mensagem.",
                        "tracking.ftl", null, report);
                logger.info(String.format(
                        "Notificação de entrega do e-mail '%s' para o e-mail '%s' enviada com sucesso.",
                        saferMessage.getSender(), saferMessage.getRecipient()));
            } else if (tracking.getNotificationType().getEvent().equals(MessageStatus.OPEN.getEvent())) {
                // Opening notices carry a receipt rebuilt from the message as it stands now, in
                // the same form as delivery notices.
                ByteArrayOutputStream report = receiptPDFBuilder.createPDF();
                communicationManager.sendMailWithTemplate(
                        new InternetAddress(saferMessage.getSender()), null,
                        "[Envio Seguro] Notificação de abertura",
                        "O e-mail para " + saferMessage.getRecipient()
                                + " foi aberto. Em anexo, o relatório da mensagem.",
                        "tracking.ftl", null, report);
                logger.info(String.format(
                        "Notificação de abertura do e-mail '%s' para o e-mail '%s' enviada com sucesso.",
                        saferMessage.getSender(), saferMessage.getRecipient()));
            }
        } catch (Exception ex) {
            // Only the exception's text is logged, without its stack trace.
            logger.error(ex.toString());
        }
    }

    /**
     * Applies an incoming tracking event to its message in a fixed order: load, compute the next
     * status, create a timestamp for a delivery, append the tracking, merge. A checked exception
     * from the timestamp step reaches the caller before the tracking is appended.
     */
    @Override
    public void addTracking(Tracking tracking) throws IOException, TSPException, NoSuchAlgorithmException {
        logger.info("addTracking - start");
        SaferMessage message = get(tracking.getMail().getMessageId());
        // The next status is computed by the current status from the event string, so the
        // transition rules live in MessageStatus rather than here.
        MessageStatus status = message.getStatus().sendEvent(tracking.getNotificationType().getEvent());
        message.setStatus(status);
        // StringUtils.equals is null-safe, so an event string of null simply skips the timestamp
        // step.
        if (StringUtils.equals(MessageStatus.DELIVERED.getEvent(), tracking.getNotificationType().getEvent())) {
            timeStampTrackingManager.createTimeStampTracking(tracking);
        }
        message.addTracking(tracking);
        logger.info("Tracking >>> {}", tracking.toString());
        // Merges the message together with its new tracking; the merged copy is not kept.
        this.update(message);
        logger.info("addTracking - end");
    }

    /**
     * Builds a tracking for an SMS status callback and stores it on the message. The notification
     * type starts as OPEN and is replaced for DELIVERED, REQUEST and BOUNCE, so any other status
     * keeps OPEN. Unlike the e-mail path, the status is stored as given, without sendEvent.
     */
    @Override
    public void addSmsTracking(SaferMessage saferMessage, MessageStatus status, CallbackMtRequest callbackMtRequest)
            throws IOException, TSPException, NoSuchAlgorithmException {

        Tracking tracking = new Tracking();
        // Default type, kept for every status not handled by the branches below.
        tracking.setNotificationType(NotificationType.OPEN);
        tracking.setNotificationDate(new Date());

        if (status.equals(MessageStatus.DELIVERED)) {
            Delivery delivery = new Delivery();
            // The delivery time is the server's local clock as ISO-8601 text, such as 14:30:05.123
            // after the date part, not a time taken from the callback.
            delivery.setTimestamp(LocalDateTime.now().toString());
            tracking.setNotificationType(NotificationType.DELIVERED);
            tracking.setDelivery(delivery);
        } else if (status.equals(MessageStatus.REQUEST)) {
            tracking.setNotificationType(NotificationType.REQUEST);
        } else if (status.equals(MessageStatus.BOUNCE)) {

            Bounce bounce = new Bounce();
            // The bounce type holds the callback's status detail message, and the bounced
            // recipient its status and detail code; callbackMtRequest is read only in this branch.
            bounce.setBounceType(callbackMtRequest.getStatusDetailMessage());
            bounce.setTimestamp(LocalDateTime.now().toString());

            BouncedRecipient bouncedRecipient = new BouncedRecipient();
            bouncedRecipient.setStatus(callbackMtRequest.getStatus());
            bouncedRecipient.setDiagnosticCode(callbackMtRequest.getStatusDetail());
            // The set always holds exactly the one recipient built above.
            Set<BouncedRecipient> bouncedRecipients = new HashSet<>();
            bouncedRecipients.add(bouncedRecipient);
            bounce.setBouncedRecipients(bouncedRecipients);

            tracking.setNotificationType(NotificationType.BOUNCE);
            tracking.setBounce(bounce);

        }

        // The callback status is stored directly; sendEvent is not consulted on this path.
        saferMessage.setStatus(status);
        // The message may have been read in an earlier transaction: its lazy trackings are
        // reached through the copy merged into this one.
        dao.update(saferMessage).addTracking(tracking);
    }

    /**
     * Records an opening for the message found by its traceability code: the status moves through
     * sendEvent with the OPEN event, a tracking carrying the time, raw user agent, remote address
     * and parsed agent is appended, and the message is merged. A code matching no message or
     * several makes the lookup throw.
     */
    @Override
    public void addOpeningTracking(String traceabilityCode, String userAgent, String remoteAddress) throws Exception {
        SaferMessage message = this.getByTraceabilityCode(traceabilityCode);

        MessageStatus status = message.getStatus().sendEvent(MessageStatus.OPEN.getEvent());
        message.setStatus(status);

        // The raw user agent string is kept on the tracking next to its parsed form from
        // createUserAgent.
        Tracking trk = new Tracking(new Date(), userAgent, remoteAddress, createUserAgent(userAgent));
        trk.setNotificationType(NotificationType.OPEN);
        message.addTracking(trk);

        this.update(message);
    }

    /**
     * Records an opening and returns the stamp image to show for it. The first opening creates a
     * timestamp from the request headers and renders its image; later openings reuse the stored
     * image. The tracking is then persisted and sent to the location, report and webhook senders.
     * A failure in the timestamp step is logged and can leave the result null.
     */
    @Override
    public byte[] addOpeningTracking(final String traceabilityCode, final String userAgent, final String remoteAddr, final Map<String, String> requestHeader) {
        // One instant serves both the tracking's date and the date header entry, so the two agree.
        Date now = DateTime.now().toDate();
        // Becomes true only when a stored opening timestamp exists; it then suppresses the
        // notification report below, so repeat openings send no report.
        Boolean alreadyOpened = false;
        byte[] timeStampImage = null;

        final SaferMessage message = this.getByTraceabilityCode(traceabilityCode);

        final Tracking trk = new Tracking(now, userAgent, remoteAddr, createUserAgent(userAgent));
        trk.setNotificationType(NotificationType.OPEN);
        message.addTracking(trk);

        MessageStatus status = message.getStatus().sendEvent(MessageStatus.OPEN.getEvent());
        message.setStatus(status);

        try {
            // Looks for an earlier opening timestamp on the message; null means this opening is
            // the first one recorded.
            TimeStampTracking trackingOpened = message.getTimeStampTracking(MessageStatus.OPEN);
            if (trackingOpened == null) {

                // The caller's map is modified, so it must be mutable, and after the call it also
                // holds these two entries; its toString text, with the remote address and
                // formatted date added, is the content the timestamp is created for.
                requestHeader.put("remote-address", remoteAddr);
                requestHeader.put("date", dateFormat.format(now));
                logger.debug(requestHeader.toString());
                // Created from the new tracking and the header text; the result supplies the time
                // and serial number that the stamp image shows.
                TimeStampTracking timeStampTracking = timeStampTrackingManager.createTimeStampTracking(trk, requestHeader.toString());

                timeStampImage = this.stampProducer.getStamp(timeStampTracking.getTimeTracking(),
                        String.valueOf(timeStampTracking.getSerialNumber()));

                // Stored on the timestamp record so the next opening returns this same image
                // instead of rendering a new one.
                timeStampTracking.setTimeStampImage(timeStampImage);

            } else {

                // Repeat opening: the first opening's image is returned and no new timestamp is
                // made.
                timeStampImage = trackingOpened.getTimeStampImage();
                alreadyOpened = true;
            }
        } catch (Exception e) {
            // Any failure in this block, including the lookup of an earlier timestamp, is logged
            // and processing continues, with timeStampImage possibly null and alreadyOpened still
            // false.
            logger.error(e.getMessage(), e);
        }

        // The message is managed: persist (unlike merge, which would store a copy) cascades to the
        // new tracking itself, so the tracking sent to the queues below carries its stored id.
        this.add(message);

        // The Mail carries only the message id, so downstream consumers can link the tracking back
        // to the message. The tracking is managed, so the Mail is saved with it at commit.
        Mail mail = new Mail();
        mail.setMessageId(message.getId());
        trk.setMail(mail);

        // Each outbound send has its own try block. A failure in one does not stop the others or
        // undo the saved tracking.
        // The location listener updates this tracking by id in its own transaction, so it is queued
        // only once this one has committed; before that the listener would not find the row.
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

        // The sender address is the key for the member lookup; a flag of null counts as disabled
        // in the check below.
        Member member = memberManager.get(message.getSender());
        Boolean enableEmailNotification = member.getEnableEmailNotification();

        // The report goes only to members who enabled it and only on a first opening; only
        // IOException is caught here, so other failures from the report sender leave the method.
        if (!alreadyOpened && enableEmailNotification != null && enableEmailNotification) {

            try {
                this.notificationReportSenderManager.sendNotificationReport(trk);
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage());
            }
        }

        try {
            // Webhooks are sent on every opening, first or repeated, and their failures are only
            // logged.
            this.webhookSenderManager.sendWebhook(trk);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Null when the timestamp step failed, otherwise the stamp image of the first opening.
        return timeStampImage;

    }

    /**
     * Loads a message by id. A missing row is rethrown as a new NoResultException carrying the
     * same message; any other failure, such as several matching rows, is logged with its stack
     * trace and rethrown unchanged.
     */
    @Override
    @Transactional(readOnly = true)
    public SaferMessage get(final String id) throws NoResultException {
        SaferMessage result = null;
        try {
            result = dao.createTypedQuery("select m from SaferMessage m where m.id = :id").setParameter("id", id)
                    .getSingleResult();
        } catch (NoResultException e) {
            throw new NoResultException(e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public SaferMessageContent getSaferMessageContent(final String saferMessageId) {
        // Selects only the content association, so the message itself is not loaded;
        // getSingleResult throws NoResultException when no message has the id.
        return (SaferMessageContent) (Object) dao.createQuery("select m.content from SaferMessage m where m.id = :id")
                .setParameter("id", saferMessageId).getSingleResult();
    }

    @Transactional(readOnly = true)
    public SaferMessage getByTraceabilityCode(final String traceabilityCode) {
        // Codes are matched exactly; no match or more than one makes getSingleResult throw, and
        // both opening paths let that exception propagate.
        return dao
                .createTypedQuery("select m from SaferMessage m where m.traceabilityCode = :traceabilityCode")
                .setParameter("traceabilityCode", traceabilityCode).getSingleResult();
    }

    /**
     * Responsible for counting how many e-mail messages exist in the application.
     *
     * @return total messages based in fields informed.
     */
    @Override
    @Transactional(readOnly = true)
    public Long count(final Long accountId, final String customerCode, final Date startDate, final Date endDate) {
        // Counts an account's messages, adding the mailing date bounds and the customer code only
        // when they are given; a missing bound leaves that side of the range open.
        final StringBuilder sql = new StringBuilder("select count(m) from SaferMessage m ");

        sql.append("where m.account.id = :accountId ");

        // Bounds are inclusive and whole-day: a start at 14:30 becomes 00:00:00.000 of that day
        // and an end becomes 23:59:59.999, so a one-day range covers the full day.
        if (startDate != null) {
            sql.append(" and m.mailing >= :startDate ");
        }

        if (endDate != null) {
            sql.append(" and m.mailing <= :endDate ");
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and m.customer.code = :customerCode ");
        }

        // Each parameter is bound under the same condition that appended its clause; JPA rejects
        // binding a name the query text lacks, so both sets of checks must change together.
        Query query = dao.createQuery(sql.toString());
        query.setParameter("accountId", accountId);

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

    /**
     * Responsible for counting how many e-mail messages were delivered in the application.
     *
     * @return total delivered or opened messages based in fields informed.
     */

    @Override
    @Transactional(readOnly = true)
    public Long countDelivered(final Long accountId, final String customerCode, final Date startDate,
            final Date endDate) {

        // Messages whose current status is OPEN are counted together with those still at
        // DELIVERED.
        final StringBuilder sql = new StringBuilder("select count(m) from SaferMessage m where m.account.id = :accountId ");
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

        final Query query = dao.createQuery(sql.toString());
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

    /**
     * Responsible for counting how many e-mail messages have the given status.
     *
     * @param accountId    Identification of the account by which messages will be filtered.
     * @param customerCode Identification of the customer by which messages will be filtered.
     * @param startDate    Start range of dates for filtering messages.
     * @param endDate      End range of dates for filtering messages.
     * @param status       Status messages for filtering.
     * @return total messages based in fields informed.
     */

    @Override
    @Transactional(readOnly = true)
    public Long countByStatus(final Long accountId, final String customerCode, final Date startDate,
            final Date endDate, final MessageStatus status) {

        // The status is always bound; a null status compares with null, which in SQL matches no
        // row.
        final StringBuilder sql = new StringBuilder("select count(m) from SaferMessage m where m.account.id = :accountId ");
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

        final Query query = dao.createQuery(sql.toString());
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

    /**
     * Get information of the messages that has arrived.
     *
     * @return List
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getMessageStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();

        // The cast drops the time of day, so messages sent at 09:00 and at 17:00 on the same day
        // fall into one group; rows come per day and status, oldest day first.
        sql.append("select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date), sm.status, count(sm.status)) ");
        sql.append("from SaferMessage sm ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(sm.mailing as date), sm.status ");
        sql.append("order by cast(sm.mailing as date) asc ");

        final Query query = dao.createQuery(sql.toString());
        query.setParameter("accountId", accountId);
        // Unlike the count methods, start and end are required here, because adjustDate reads
        // both.
        query.setParameter("start", adjustDate(start, 0, 0, 0));
        query.setParameter("end", adjustDate(end, 23, 59, 59));

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Bring statistical data from the total requested (not dropped) messages.
     *
     * @param start start date
     * @param end   end date
     * @return List statistical data
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getRequestStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();
        // Counts per mailing day every message whose status is not DROPPED, without splitting the
        // count by status.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date) as mailing, count(sm)) ");
        sql.append("from SaferMessage sm ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and sm.status != :dropped ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(sm.mailing as date) ");
        sql.append("order by cast(sm.mailing as date) asc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("dropped", MessageStatus.DROPPED);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Bring statistical log data from opening messages.
     *
     * @param start date range used in the filter messages.
     * @param end   date range used in the filter messages.
     * @return List statistical data
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getOpenStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();
        // Joins the trackings and groups by tracking day, status and message id, so each row
        // stands for one currently opened message on one day it received any tracking; a message
        // with trackings on two days yields two rows. The third constructor argument is the
        // message id, not a count, and rows run from the newest day.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, sm.id) ");
        sql.append("from SaferMessage sm join sm.trackings t ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and sm.status = :opened ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(t.notificationDate as date), sm.status, sm.id ");
        sql.append("order by cast(t.notificationDate as date) desc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("opened", MessageStatus.OPEN);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Bring statistical data from the total delivered messages.
     *
     * @param start start date
     * @param end   end date
     * @return List statistical data
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getDeliveredStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();
        // The status in every row is the literal 'DELIVERED', while the count also includes
        // messages whose current status is OPEN.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date), 'DELIVERED' , count(sm.status)) ");
        sql.append("from SaferMessage sm ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and (sm.status = :delivered or sm.status = :opened) ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(sm.mailing as date) ");
        sql.append("order by cast(sm.mailing as date) asc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("delivered", MessageStatus.DELIVERED).setParameter("opened", MessageStatus.OPEN);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Get the information of the statistical data of the messages that had issues.
     *
     * @return List
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getBounceStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();

        // Rows are keyed by the day of each tracking, not the mailing day. The join repeats a
        // message once per tracking, so the count is of tracking rows: a bounced message with two
        // trackings on one day adds 2 to that day.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, count(sm.status)) ");
        sql.append("from SaferMessage sm join sm.trackings t ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and sm.status = :bounce ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(t.notificationDate as date), sm.status ");
        sql.append("order by cast(t.notificationDate as date) asc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("bounce", MessageStatus.BOUNCE);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Get statistical messages were reclaimed (Spam).
     *
     * @return List
     */
    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getComplaintStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();
        // Same shape as the bounce statistics, for messages whose current status is COMPLAINT; the
        // mailing window limits which messages are considered while rows are keyed by tracking
        // day.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(t.notificationDate as date), sm.status, count(sm.status)) ");
        sql.append("from SaferMessage sm join sm.trackings t ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and sm.status = :complaint ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }

        sql.append("group by cast(t.notificationDate as date), sm.status ");
        sql.append("order by cast(t.notificationDate as date) asc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("complaint", MessageStatus.COMPLAINT);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<MessageByStatusDto> getDroppedStatisticsData(final Date start, final Date end, final Long accountId,
            final String customerCode) {
        StringBuilder sql = new StringBuilder();

        // Counts per mailing day the messages whose current status is DROPPED; grouping by status
        // as well gives one row per day.
        sql.append(
                "select new br.com.talbenex.safersend.core.dto.MessageByStatus(cast(sm.mailing as date) as mailing, sm.status, count(sm)) ");

        sql.append("from SaferMessage sm ");
        sql.append("where sm.account.id = :accountId ");
        sql.append("and sm.mailing between :start and :end ");
        sql.append("and sm.status = :dropped ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and sm.customer.code = :customerCode ");
        }
        sql.append("group by cast(sm.mailing as date), sm.status     ");
        sql.append("order by cast(sm.mailing as date) asc ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("dropped", MessageStatus.DROPPED);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * 1 - Responsible for bringing messages per page, pagination.
     *
     * @param currPosition The current position of the pagination
     * @param pageSize     Page size
     * @return current page messages
     */
    @Override
    @Transactional(readOnly = true)
    public List<SaferMessage> listPagination(final int currPosition, final int pageSize, final Long accountId,
            final String customerCode) {
        // currPosition is a row offset, not a page number: the third page of 20 starts at 40.
        // Newest mailings come first.
        StringBuilder sql = new StringBuilder("select m from SaferMessage m where m.account.id = :accountId ");

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and m.customer.code = :customerCode ");
        }

        sql.append("order by m.mailing desc ");

        TypedQuery<SaferMessage> query = dao.createTypedQuery(sql.toString());
        query.setParameter("accountId", accountId);
        // Max and first result become the database's limit and offset, applied after the ordering.
        query.setMaxResults(pageSize);
        query.setFirstResult(currPosition);

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        return query.getResultList();
    }

    /**
     * Paging and Searching messages
     *
     * @param currPosition          The current position of the pagination
     * @param pageSize              Page size
     * @param recipientToSearch     E-mail address of the addressee
     * @param from                  The start date to filter.
     * @param to                    The end date to filter.
     * @param statusToSearch        The current status of the message
     * @param codeCustomerToSearch  Customer responsible for sending the message
     * @param shipmentToSearch      The description assigned to the shipment sent
     * @param messageIndexToSearch  The message index to filter.
     * @param accountId             The account identifier
     * @param customerCode          customer identifier for filter
     * @return The set of messages found for searching.
     */
    @Override
    public List<SaferMessage> listPagination(final int currPosition, final int pageSize, final String recipientToSearch,
            final Date from, final Date to, final String statusToSearch, final String codeCustomerToSearch,
            final String shipmentToSearch, final String messageIndexToSearch, final Long accountId,
            final String customerCode) {

        // Each filter joins the where clause only when its value is non-empty, and the date range
        // only when both from and to are given. The filters and their bindings must stay in step
        // with countPagination so its total matches these pages.
        final StringBuilder sql = new StringBuilder();

        sql.append("select m from SaferMessage m where m.account.id = :accountId ");

        if (!Strings.isNullOrEmpty(recipientToSearch)) {
            // The term is lower-cased by the query and wrapped in % below, so the search term abc
            // matches any stored recipient containing abc; the stored column is compared as it is.
            sql.append("and m.recipient like lower(:recipient) ");
        }

        if (!Strings.isNullOrEmpty(statusToSearch)) {
            // statusToSearch must be the exact name of a MessageStatus constant; valueOf throws
            // IllegalArgumentException for any other text.
            sql.append("and m.status = :status ");
        }

        if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
            // codeCustomerToSearch and customerCode filter the same column; when both are set to
            // different values no message matches.
            sql.append("and m.customer.code = :codeCustomerToSearch ");
        }

        if (!Strings.isNullOrEmpty(shipmentToSearch)) {
            sql.append("and m.shipment like (:shipment) ");
        }

        if (!Strings.isNullOrEmpty(messageIndexToSearch)) {
            sql.append("and m.messageIndex = :messageIndex ");
        }

        if (from != null && to != null) {
            sql.append("and m.mailing between :from and :to ");
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and m.customer.code = :customerCode ");
        }

        sql.append("order by m.mailing desc");

        TypedQuery<SaferMessage> query = dao.createTypedQuery(sql.toString()).setParameter("accountId", accountId)
                .setMaxResults(pageSize).setFirstResult(currPosition);

        if (!Strings.isNullOrEmpty(recipientToSearch)) {
            // A term of abc is bound as %abc%, a contains-match.
            query.setParameter("recipient", "%" + recipientToSearch + "%");
        }

        if (!Strings.isNullOrEmpty(shipmentToSearch)) {
            query.setParameter("shipment", "%" + shipmentToSearch + "%");
        }

        if (!Strings.isNullOrEmpty(statusToSearch)) {
            query.setParameter("status", MessageStatus.valueOf(statusToSearch));
        }

        if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
            query.setParameter("codeCustomerToSearch", codeCustomerToSearch);
        }

        if (!Strings.isNullOrEmpty(messageIndexToSearch)) {
            query.setParameter("messageIndex", messageIndexToSearch);
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        if (from != null && to != null) {
            // from becomes the start of its day and to the last millisecond of its day, so between
            // includes both whole days.
            query.setParameter("from", adjustDate(from, 0, 0, 0));
            query.setParameter("to", adjustDate(to, 23, 59, 59));
        }

        return query.getResultList();
    }

    /**
     * Counting messages, considering filter conditions.
     *
     * @param recipientToSearch     E-mail address of the addressee
     * @param from                  The start date to filter.
     * @param to                    The end date to filter.
     * @param statusToSearch        The current status of the message
     * @param codeCustomerToSearch  Customer responsible for sending the message
     * @param shipmentToSearch      The description assigned to the shipment sent
     * @param messageIndexToSearch  The message index to filter.
     * @param accountId             The account identifier
     * @param customerCode          customer identifier for filter
     * @return The number of messages found for searching.
     */
    @Override
    public Long countPagination(final String recipientToSearch, final Date from, final Date to,
            final String statusToSearch, final String codeCustomerToSearch, final String shipmentToSearch,
            final String messageIndexToSearch, final Long accountId, final String customerCode) {

        // Counts with the same filters as the eleven-argument listPagination but without paging,
        // so the total lines up with its pages.
        final StringBuilder sql = new StringBuilder();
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

        if (!Strings.isNullOrEmpty(messageIndexToSearch)) {
            sql.append("and m.messageIndex = :messageIndex ");
        }

        if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
            sql.append("and m.customer.code = :codeCustomerToSearch ");
        }

        if (from != null && to != null) {
            sql.append("and m.mailing between :from and :to ");
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append("and m.customer.code = :customerCode ");
        }

        Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId);

        if (!Strings.isNullOrEmpty(recipientToSearch)) {
            query.setParameter("recipient", "%" + recipientToSearch + "%");
        }

        if (!Strings.isNullOrEmpty(shipmentToSearch)) {
            query.setParameter("shipment", "%" + shipmentToSearch + "%");
        }

        if (!Strings.isNullOrEmpty(statusToSearch)) {
            query.setParameter("status", MessageStatus.valueOf(statusToSearch));
        }

        if (!Strings.isNullOrEmpty(codeCustomerToSearch)) {
            query.setParameter("codeCustomerToSearch", codeCustomerToSearch);
        }

        if (!Strings.isNullOrEmpty(messageIndexToSearch)) {
            query.setParameter("messageIndex", messageIndexToSearch);
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode);
        }

        if (from != null && to != null) {
            query.setParameter("from", adjustDate(from, 0, 0, 0));
            query.setParameter("to", adjustDate(to, 23, 59, 59));
        }

        return (Long) query.getSingleResult();
    }

    /**
     * This method is responsible for creating the user agent.
     *
     * @param userAgent The text containing information to be parsed.
     * @return Object UserAgent
     */
    private UserAgent createUserAgent(String userAgent) {
        // The parser comes from the uadetector resource module, which uses its bundled detection
        // data, and is fetched on each call.
        final UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
        final ReadableUserAgent agent = parser.parse(userAgent);

        UserAgent result = new UserAgent();

        // The parse result and its family, type and operating system are each checked for null;
        // whatever is missing stays unset, and an empty UserAgent is returned when nothing was
        // parsed.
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

    /**
     * Method responsible for returning the codes of the messages that were neither delivered nor opened.
     *
     * @param start The start date range to filter messages.
     * @param end   The end date to filter messages.
     * @param accountId The account identifier
     * @return Traceability codes of the messages found.
     */
    @Override
    public List<String> getCodeOfBouncedMessagesByDate(final Date start, final Date end, final Long accountId) {
        // Selects the codes of every message in the mailing window whose status is anything but
        // DELIVERED or OPEN, so requested, dropped, bounced and complained messages all appear.
        StringBuilder sql = new StringBuilder();

        sql.append("select m.traceabilityCode from SaferMessage m ");
        sql.append("where m.account.id = :accountId ");
        sql.append("and m.mailing between :start and :end ");
        sql.append("and (m.status != :delivered and m.status != :open) ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("delivered", MessageStatus.DELIVERED).setParameter("open", MessageStatus.OPEN);

        return query.getResultList();
    }

    /**
     * Method responsible for returning the codes of the messages that were opened.
     *
     * @param start The start date range to filter messages.
     * @param end   The end date to filter messages.
     * @param accountId The account identifier
     * @return Traceability codes of the messages found.
     */
    @Override
    public List<String> getCodeOfOpenMessagesByDate(final Date start, final Date end, final Long accountId) {
        // Filters by tracking date, not mailing date, and without distinct: a currently opened
        // message with three trackings in the range yields its code three times.
        StringBuilder sql = new StringBuilder();

        sql.append("select m.traceabilityCode from SaferMessage m ");
        sql.append("join m.trackings t ");
        sql.append("where m.account.id = :accountId ");
        sql.append("and m.status = :open ");
        sql.append("and t.notificationDate between :start and :end ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("open", MessageStatus.OPEN);

        return query.getResultList();
    }

    /**
     * Returns the recipients of bounced or complained messages sent in the period.
     *
     * @param start The start date range to filter messages.
     * @param end   The end date to filter messages.
     * @param accountId The account identifier
     * @return recipients found.
     */
    @Override
    public List<String> getRecipients(Date start, Date end, final Long accountId) {
        // A recipient appears once per matching message, so the list can hold duplicates.
        StringBuilder sql = new StringBuilder();
        sql.append("select m.recipient from SaferMessage m ");
        sql.append("where m.account.id = :accountId ");
        sql.append("and m.mailing between :start and :end ");
        sql.append("and (m.status = :bounce or m.status = :complaint) ");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId)
                .setParameter("start", adjustDate(start, 0, 0, 0)).setParameter("end", adjustDate(end, 23, 59, 59))
                .setParameter("bounce", MessageStatus.BOUNCE).setParameter("complaint", MessageStatus.COMPLAINT);

        return query.getResultList();
    }

    @Override
    public SaferMessage getByCode(String code, String user) {
        return null;
    }

    /**
     * Search messages, considering filter conditions.
     *
     * @param start         The start date range to filter messages.
     * @param end           The end date to filter messages.
     * @param status        message status.
     * @param product       product Shipment.
     * @param accountId     The account identifier
     * @param customerCode  customer identifier for filter
     * @param currPosition  Initial page.
     * @param pageSize      Page size.
     * @return The set of messages found for searching.
     */
    @Override
    public List<SaferMessage> searchMessagesToReport(Date start, Date end, MessageStatus status, String product,
            Long accountId, String customerCode, int currPosition, int pageSize) {

        List<SaferMessage> saferMessageList;

        StringBuilder sql = new StringBuilder();
        // Seven columns are selected instead of whole entities and each row is handed to the
        // SaferMessage row constructor below, so this column order is the order that constructor
        // receives.
        sql.append("select m.shipment, m.sender, m.recipient, m.messageIndex, m.subject, m.mailing, m.status ")
                .append(" from SaferMessage m where m.account.id = :accountId ");

        if (status != null) {
            sql.append(" and m.status = :status ");
        }

        if (!Strings.isNullOrEmpty(product)) {
            // Product and customer code compare the upper-cased column with a trimmed, upper-cased
            // parameter: the input ' abc ' matches a stored shipment Abc.
            sql.append(" and upper(m.shipment) = :product ");
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            sql.append(" and upper(m.customer.code) = :customerCode ");
        }

        // Unlike the other filters, the date range is always applied, so start and end must not be
        // null.
        sql.append(" and m.mailing between :start and :end ");
        sql.append(" order by m.mailing desc");

        final Query query = dao.createQuery(sql.toString()).setParameter("accountId", accountId);

        if (status != null) {
            query.setParameter("status", status);
        }

        if (!Strings.isNullOrEmpty(product)) {
            query.setParameter("product", product.trim().toUpperCase());
        }

        if (!Strings.isNullOrEmpty(customerCode)) {
            query.setParameter("customerCode", customerCode.trim().toUpperCase());
        }

        query.setParameter("start", adjustDate(start, 0, 0, 0));
        query.setParameter("end", adjustDate(end, 23, 59, 59));

        /*
         * Set the max size result.
         */
        List<Object[]> rows = query.setMaxResults(pageSize).setFirstResult(currPosition).getResultList();
        // Pre-sized to the page's row count; the list is assigned only once, which lets the lambda
        // below add to it.
        saferMessageList = new ArrayList<SaferMessage>(rows.size());

        rows.forEach(row -> {
            saferMessageList.add(new SaferMessage(row));
        });

        return saferMessageList;
    }

    /**
     * Count messages, considering filter conditions.
     *
     * @param start         The start date range to filter messages.
     * @param end           The end date to filter messages.
     * @param status        The status message.
     * @param product       The identifier of the shipment that was sent.
     * @param accountId     The account identifier
     * @param customerCode  customer identifier for filter
     * @return The number of messages found for searching.
     */
    @Override
    public Long countMessagesToReport(Date start, Date end, MessageStatus status, String product, Long accountId,
            String customerCode) {

        StringBuilder sql = new StringBuilder();
        // Same filters as searchMessagesToReport but without paging; the date range is mandatory
        // here too.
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

        query.setParameter("start", adjustDate(start, 0, 0, 0));
        query.setParameter("end", adjustDate(end, 23, 59, 59));

        return (Long) query.getSingleResult();
    }

    /**
     * @param toAdjust The date to be adjusted.
     * @param hour     The hour of day to set.
     * @param minute   The minute to set.
     * @param second   The second to set.
     * @return the adjusted date
     */
    private Date adjustDate(final Date toAdjust, final int hour, final int minute, final int second) {
        // This uses the default time zone and locale of the JVM. The date keeps the input's day;
        // the milliseconds close the second 59 (end of day) and are zero otherwise.
        Calendar c = Calendar.getInstance();
        // setTime keeps the day of the input as seen in the JVM time zone; only the time fields
        // are replaced.
        c.setTime(toAdjust);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // For (23, 59, 59) an input at 14:30:05.123 becomes 23:59:59.999 of the same day, and for
        // (0, 0, 0) it becomes 00:00:00.000; any call whose second is 59 gets 999 milliseconds.
        c.set(Calendar.MILLISECOND, second == 59 ? 999 : 0);
        return c.getTime();
    }

}
