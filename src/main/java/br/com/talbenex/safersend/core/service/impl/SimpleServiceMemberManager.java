/*
 * Looks up a ServiceMember whose username and token both match the given values, using a DAO built
 * from the injected EntityManager.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.ServiceMember;
import br.com.talbenex.safersend.core.service.ServiceMemberManager;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleServiceMemberManager implements ServiceMemberManager 
{
	private DAO<ServiceMember> dao;

	@PersistenceContext
	public void setEntityManager(final EntityManager entityManager) {
		dao = new DAO<ServiceMember>(entityManager, ServiceMember.class);
	}
	
	@Override
	@Transactional(readOnly = true)
	public ServiceMember get(String username, String token) {
		
		// Both fields must match in the same row, and the result is read as a single entity, so
		// the pair is expected to identify one member.
		return dao.createTypedQuery("select m from ServiceMember m where m.username = :username and m.token = :token")
				.setParameter("username", username)
				.setParameter("token", token)
				.getSingleResult();
	}
}
