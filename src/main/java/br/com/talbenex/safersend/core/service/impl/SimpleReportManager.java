/*
 * Lists SaferMessage rows whose mailing date falls in a range, newest first, optionally filtered
 * by status or by recipient text. Each of the two interface methods passes one filter and null for
 * the other to getSaferMessages. That method builds the JPQL and binds only the parameters whose
 * clauses it appended.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.ReportManager;
import br.com.talbenex.safersend.core.type.MessageStatus;

import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleReportManager implements ReportManager {
	
	/** The dao of safer message. */
	private DAO<SaferMessage> dao;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<SaferMessage>(entityManager, SaferMessage.class);
	}

	@Override
	public List<SaferMessage> getMessagesByStatus(Date startDate, Date endDate, MessageStatus status) {
		return getSaferMessages(startDate, endDate, status, null);
	}

	@Override
	public List<SaferMessage> getMessagesByRecipient(Date startDate, Date endDate, String recipient) {
		return getSaferMessages(startDate, endDate, null, recipient);
	}
	
	public List<SaferMessage> getSaferMessages(Date startDate, Date endDate, MessageStatus status, String recipient) {
		
		final StringBuilder sql = new StringBuilder();
		sql.append("select m from SaferMessage m ");
		sql.append("where m.mailing between :startDate and :endDate ");
		// Each optional clause here has a matching bind below under the same condition; adding one
		// without the other leaves a parameter unbound or unknown.
		if(status != null) {
			sql.append("and m.status = :status ");
		}
		if (!Strings.isNullOrEmpty(recipient)){
			sql.append("and m.recipient like lower(:recipient) ");
		}
		sql.append("order by mailing desc");
		
		// end of the last day
		final Calendar calendar = Calendar.getInstance();
		// Only the end is extended, e.g. an endDate at 10:15 becomes 23:59:59 that day with the
		// input's milliseconds kept, while startDate is used exactly as given.
		calendar.setTime(endDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		
		final TypedQuery<SaferMessage> query = dao.createTypedQuery(sql.toString()).setParameter("startDate", startDate)
				.setParameter("endDate", calendar.getTime());
		if(status != null) {
			query.setParameter("status", status);
		}
		if (!Strings.isNullOrEmpty(recipient)){
			// Wrapped in % so the text may appear anywhere in the recipient, e.g. "ana" becomes
			// "%ana%".
			query.setParameter("recipient", "%" + recipient + "%");
		}
		return query.getResultList();
	}
}
