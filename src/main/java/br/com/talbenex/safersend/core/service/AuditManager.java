/*
 * Contract for adding, fetching and deleting audit records, and for finding them by action name.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Auditing;

import java.util.List;

public interface AuditManager {
	Auditing add(Auditing auditing);

	Auditing get(long id);

	List<Auditing> getByAction(String action);

	void delete(Auditing auditing);
}
