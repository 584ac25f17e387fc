/*
 * Manages ReportRequest records through a DAO bound to the injected EntityManager: listing all of
 * them or one account's, fetching by id, adding, updating and deleting, and listing those older
 * than a given number of days. The DAO field is set only when the container calls
 * setEntityManager, so every other method relies on that injection having happened first. Reads
 * run in read-only transactions, and writes use the class-level transaction.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.ReportRequest;
import br.com.talbenex.safersend.core.service.ReportRequestManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleReportRequestManager implements ReportRequestManager {
	
	/**
	 * Created per EntityManager in setEntityManager and null until then; every query and write
	 * below goes through it.
	 */
	private DAO<ReportRequest> dao;

	@PersistenceContext
	public void setEntityManager(final EntityManager entityManager) {
		dao = new DAO<ReportRequest>(entityManager, ReportRequest.class);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<ReportRequest> list() {
		return dao.createTypedQuery("select r from ReportRequest r").getResultList();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<ReportRequest> listByAccount(long accountId) {
		// Filters on the account's id and orders by reportName descending, so names sort from Z to
		// A.
		return dao.createTypedQuery("select r from ReportRequest r where r.account.id = :accountId order by r.reportName desc")
				.setParameter("accountId", accountId)
				.getResultList();
	}
	
	@Override
	@Transactional(readOnly = true)
	public ReportRequest get(long id) {
		// Uses the named query "findOne" with an "id" parameter and expects exactly one row.
		return dao.createNamedQuery("findOne")
				.setParameter("id", id)
				.getSingleResult();
	}
	
	@Override
	@Transactional
	public void delete(long id) {
		// Loads the entity through get inside the same transaction, so the DAO receives an
		// instance from the current persistence context rather than a bare id.
		dao.delete(get(id));
	}
	
	@Override
	@Transactional
	public ReportRequest add(ReportRequest reportRequest) {
		return dao.add(reportRequest);
	}
	
	@Override
	@Transactional
	public ReportRequest update(ReportRequest reportRequest) {
		return dao.update(reportRequest);
	}

	@Override
	@SuppressWarnings("unchecked")
	@Transactional
	public List<ReportRequest> listToPurge(int daysToPurge) {
		// The cutoff is the current time minus daysToPurge days; with 30, a request created 31
		// days ago matches and one created 29 days ago does not.
		DateTime dateToPurge = new DateTime();
		dateToPurge = dateToPurge.minusDays(daysToPurge);
		// The comparison is strict, so a record created exactly at the cutoff instant is kept. A
		// daysToPurge of 0 matches everything created before now.
		return dao.createTypedQuery("select r from ReportRequest r where r.creationDate < :dateToPurge")
				.setParameter("dateToPurge", dateToPurge.toDate())
				.getResultList();
	}
	
}
