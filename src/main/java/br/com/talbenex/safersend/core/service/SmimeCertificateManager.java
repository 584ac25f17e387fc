/*
 * Contract for adding, updating, fetching, deleting and listing S/MIME certificate records by
 * their numeric id.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SmimeCertificate;

import java.util.List;

/**
 * 
 *         Defines contract for SmimeCertificateManager
 */
public interface SmimeCertificateManager {

	SmimeCertificate add(SmimeCertificate smimeCertificate);

	void delete(long id);

	void update(SmimeCertificate smimeCertificate);

	SmimeCertificate get(long id);

	List<SmimeCertificate> list();
}
