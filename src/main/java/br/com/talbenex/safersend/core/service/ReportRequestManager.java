/*
 * Contract for report request records: create, update, fetch, delete and list them, either all or
 * by account. PurgeReport calls listToPurge with the purge period in days.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.ReportRequest;

import java.util.List;

public interface ReportRequestManager {

	List<ReportRequest> list();
	
	List<ReportRequest> listByAccount(long accountId);

	ReportRequest get(long id);
	
	void delete(long id);
	
	ReportRequest add(ReportRequest reportRequest);

	ReportRequest update(ReportRequest reportRequest);
	
	List<ReportRequest> listToPurge(int days);

}
