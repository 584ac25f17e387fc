/*
 * A persistent record of one outgoing message, sent by email unless the channel is changed, with
 * soft delete: a delete runs the SQLDelete update that sets enable to 'false', and the Where
 * clause hides such rows from entity queries. Stored columns hold addressing, subject, bodies,
 * status and send date. The transient fields carry template input, model values, attachments and
 * MIME parts while a message is being built, and are never written to the table. Tracking events
 * hang off the message, and getTimeStampTracking searches them by status event.
 */
package br.com.talbenex.safersend.core.domain;

import br.com.talbenex.safersend.core.type.ChannelType;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.util.SecureRandomNumber;
import br.com.talbenex.safersend.web.serializer.JsonDateSerializer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.message.BodyPart;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lazy trackings and account are left out of toString, equals and hashCode, so printing or
 * comparing a message does not load them. The random traceabilityCode is part of equals, so two
 * separately built messages with equal fields still differ.
 */
@Data
@ToString(exclude = { "trackings", "account" })
@EqualsAndHashCode(exclude = { "trackings", "account" })
@Entity
@DynamicUpdate
@Where(clause = "enable = 'true'")
@SQLDelete(sql = "update SaferMessage set enable = 'false' where id = ?")
@Table(name = "SaferMessage")
@org.hibernate.annotations.Table(appliesTo = "SaferMessage", indexes = {
        @Index(name = "idx_safermessage_accountid", columnNames = { "account_id" }),
        @Index(name = "idx_safermessage_mailing", columnNames = { "mailing" }),
        @Index(name = "idx_safermessage_status_mailing", columnNames = { "status", "mailing" }) })
public class SaferMessage implements Serializable {

    private static final long serialVersionUID = 5879292413735693134L;

    // No generator is declared, so the id must be assigned before persisting. The trailing star
    // lets an empty string pass, and Bean Validation treats a null as valid for Pattern.
    @Id
    @Pattern(regexp = "^[.$a-zA-Z\u00e3-\u0169\u00c3-\u0168\u00e1-\u00fa\u00c1-\u00da\u00e2-\u00fb\u00c2-\u00db\\-0-9\\s]*$", message = "Valor inválido para o id.")
    private String id;

    // Both bodies are stored as TEXT and kept out of JSON responses.
    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String bodyHtml;

    @JsonIgnore
    @Column(columnDefinition = "TEXT")
    private String bodyText;

    // NotEmpty rejects both null and the empty string.
    @NotEmpty(message = "O campo remetente deve ser preenchido.")
    private String recipient;

    private String cc;

    private String sender;

    @NotEmpty(message = "O campo assunto deve ser preenchido.")
    private String subject;

    // Set by the field initializer for every constructor, including the no-argument one JPA uses
    // before it overwrites the field with the stored value.
    @JsonIgnore
    @Pattern(regexp = "^[a-zA-Z\u00e3-\u0169\u00c3-\u0168\u00e1-\u00fa\u00c1-\u00da\u00e2-\u00fb\u00c2-\u00db0-9\\s]*$", message = "Valor inválido para o código de rastreamento.")
    private String traceabilityCode = generateTraceabilityCode();

    private String messageIndex;

    private String shipment;

    // Transient fields are built per request and are lost once the entity is reloaded.
    @Transient
    private String recipientName;

    @Transient
    @Pattern(regexp = "^[a-zA-Z\u00e3-\u0169\u00c3-\u0168\u00e1-\u00fa\u00c1-\u00da\u00e2-\u00fb\u00c2-\u00db\\.0-9\\s]*$", message = "Valor inválido para o template.")
    private String template;

    // Package-private and filled lazily by getModel; Lombok generates no getter of its own because
    // one is declared.
    @Transient
    Map<String, String> model;

    @Transient
    private MultipartFile doc;

    @Transient
    private byte[] file;

    @Transient
    private String filePass;

    @Transient
    private String fileName;

    @JsonSerialize(using = JsonDateSerializer.class)
    @Temporal(TemporalType.TIMESTAMP)
    private Date mailing;

    // Plain Enumerated stores the ordinal, so reordering MessageStatus or ChannelType constants
    // changes the meaning of rows already saved.
    @Enumerated
    private MessageStatus status;

    @Enumerated
    private ChannelType channelType;

    // orphanRemoval deletes a tracking row once it leaves this set. The OrderBy applies only when
    // the set is loaded; a set created by addTracking is an unordered HashSet.
    @OneToMany(fetch = FetchType.LAZY, orphanRemoval = true, cascade = {
        CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @JoinColumn(name = "safermessage_id")
    @OrderBy("notificationDate ASC")
    private Set<Tracking> trackings;

    // Loaded eagerly with the message, but hidden from JSON and XML output.
    @XmlTransient
    @JsonIgnore
    @OneToOne(fetch = FetchType.EAGER, cascade = {
        CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    private SaferMessageContent content;

    // Required by the schema: persisting without an account fails on the non-null column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    // The customer is looked up in another transaction (MailManager.send), so a persist must not
    // cascade to it: it would fail on a detached one.
    @OneToOne(fetch = FetchType.EAGER, cascade = {
        CascadeType.MERGE, CascadeType.REFRESH })
    private Customer customer;

    // Must stay TRUE for the row to be visible through the Where clause.
    @JsonIgnore
    private Boolean enable = Boolean.TRUE;

    @Transient
    private String mimeSubType;

    @Transient
    private HashMap<String, String> headers;

    @Transient
    private List<BodyPart> bodyMultiParts;

    @Transient
    private Message singleBodyPart;

    private String qrcode;

    // Each other constructor calls this one first, so every message starts on the EMAIL channel.
    public SaferMessage() {
        this.channelType = ChannelType.EMAIL;
    }

    // Builds a message from a query row: shipment, sender, recipient, messageIndex, subject, mailing, status
    public SaferMessage(Object[] row) {
        this();
        // The row needs at least seven elements in this order with matching types; otherwise the
        // index or a cast throws.
        this.setShipment((String) row[0]);
        this.setSender((String) row[1]);
        this.setRecipient((String) row[2]);
        this.setMessageIndex((String) row[3]);
        this.setSubject((String) row[4]);
        this.setMailing((Date) row[5]);
        this.setStatus((MessageStatus) row[6]);
    }

    // Leaves id, status and mailing unset; the id must be supplied before persisting.
    public SaferMessage(Account account, Customer customer, String bodyHtml, String messageIndex,
            Map<String, String> model, String recipient, String recipientName, String cc, String sender,
            String shipment, String subject, String template, MultipartFile doc, byte[] file, String fileName,
            String filePass) {

        this();
        this.account = account;
        this.customer = customer;
        this.bodyHtml = bodyHtml;
        this.messageIndex = messageIndex;
        this.model = model;
        this.recipient = recipient;
        this.recipientName = recipientName;
        this.cc = cc;
        this.sender = sender;
        this.shipment = shipment;
        this.subject = subject;
        this.template = template;
        this.doc = doc;
        this.file = file;
        this.fileName = fileName;
        this.filePass = filePass;
    }

    // Same as the longer constructor, but without cc, sender or attachments.
    public SaferMessage(Account account, Customer customer, String bodyHtml, String messageIndex,
            Map<String, String> model, String recipient, String recipientName, String shipment, String subject,
            String template) {

        this();
        this.account = account;
        this.customer = customer;
        this.bodyHtml = bodyHtml;
        this.messageIndex = messageIndex;
        this.model = model;
        this.recipient = recipient;
        this.recipientName = recipientName;
        this.shipment = shipment;
        this.subject = subject;
        this.template = template;
    }

    public SaferMessage(String sender, String recipient, String subject, Date mailing) {
        this();
        this.sender = sender;
        this.recipient = recipient;
        this.subject = subject;
        this.mailing = mailing;
    }

    // Runs during field initialization, before any constructor body, using 64 secure random bytes
    // rendered as hex.
    private String generateTraceabilityCode() {

        byte[] code = SecureRandomNumber.getNextSecureRandom(64);

        return SecureRandomNumber.toHex(code);
    }

    // Creates the set on first use. It does not set any back-reference on the tracking, and
    // duplicates follow Tracking's equals.
    public void addTracking(Tracking tracking) {

        if (this.trackings == null) {
            this.trackings = new HashSet<Tracking>();
        }

        this.trackings.add(tracking);
    }

    // Returns the first tracking, in set iteration order, whose notification event equals the
    // status's event and that has a timestamp. For example, with two matching trackings where only
    // the second has a timestamp, the second is returned. It returns null when there are no
    // trackings or no match, and a null status throws.
    public TimeStampTracking getTimeStampTracking(MessageStatus messageStatus) {

        if (this.getTrackings() != null) {

            for (Tracking t : this.getTrackings()) {

                if (messageStatus.getEvent().equals(t.getNotificationType().getEvent())) {
                    if (t.getTimeStampTracking() != null) {
                        return t.getTimeStampTracking();
                    }
                }
            }
        }

        return null;
    }

    // Never returns null: an empty map is created and stored, so entries a caller puts into it
    // stay on the message.
    public Map<String, String> getModel() {

        if (this.model == null) {
            this.model = new HashMap<>();
        }

        return this.model;
    }
}
