package br.com.talbenex.safersend.core.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Anotation that must be used to monitor the access of users in the web
 * environment Can be added to the method that opens pages
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {

	/**
	 * Action label stored in the audit record; several advices append an email or id right after
	 * it.
	 */
	String value();
}
