/*
 * Registers Jackson's Hibernate 4 module at construction, so every instance serializes
 * Hibernate-managed entities through that module.
 */
package br.com.talbenex.safersend.web.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;

public class HibernateAwareObjectMapper extends ObjectMapper {
        
		private static final long serialVersionUID = 3779875508003541923L;

		public HibernateAwareObjectMapper() {
            registerModule(new Hibernate4Module());
        }

}
