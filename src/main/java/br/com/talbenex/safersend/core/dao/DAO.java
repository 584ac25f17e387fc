package br.com.talbenex.safersend.core.dao;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Thin wrapper over an EntityManager for the entities of one class.
 */
public class DAO<T> {

	private final EntityManager entityManager;

	private final Class<T> type;

	public DAO(EntityManager entityManager, Class<T> type) {
		this.entityManager = entityManager;
		this.type = type;
	}

	/**
	 * Persists the entity and returns it, now managed.
	 */
	public T add(T entity) {
		entityManager.persist(entity);
		return entity;
	}

	/**
	 * Merges the entity and returns the managed copy.
	 */
	public T update(T entity) {
		return entityManager.merge(entity);
	}

	public void delete(T entity) {
		// remove() accepts only managed entities, so a detached one is merged first and its
		// managed copy is removed.
		entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
	}

	public T get(Object id) {
		// find returns null when no row has this id.
		return entityManager.find(type, id);
	}

	/**
	 * Query whose rows are entities of this DAO's class.
	 */
	public TypedQuery<T> createTypedQuery(String jpql) {
		return entityManager.createQuery(jpql, type);
	}

	public TypedQuery<T> createNamedQuery(String name) {
		return entityManager.createNamedQuery(name, type);
	}

	/**
	 * Query whose rows are not checked against this DAO's class: counts, projections, bulk
	 * updates and deletes.
	 */
	@SuppressWarnings("unchecked")
	public TypedQuery<T> createQuery(String jpql) {
		// Unchecked cast: the rows may not be T, so callers must read results as whatever the JPQL
		// selects.
		return (TypedQuery<T>) entityManager.createQuery(jpql);
	}

	public Query createNativeQuery(String sql) {
		return entityManager.createNativeQuery(sql);
	}
}
