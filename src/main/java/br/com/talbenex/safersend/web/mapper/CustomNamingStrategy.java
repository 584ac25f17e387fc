/*
 * Makes Jackson start every JSON property name with an upper-case letter, applying the same rule
 * to fields, getters and setters, so a property userName appears as UserName.
 */
package br.com.talbenex.safersend.web.mapper;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Classe utilitaria para stratégia de Mapeamento de campos em resposta JSON 
 *
 */
public class CustomNamingStrategy extends PropertyNamingStrategy {
		
	private static final long serialVersionUID = -2468267975526025405L;
	
	@Override
	public String nameForField(final MapperConfig<?> config, final AnnotatedField af, final String defaultName) {
		// WordUtils.capitalize upper-cases the first letter of each whitespace-separated word.
		// Property names contain no spaces, so only the first letter changes and the rest keep
		// their case.
		return WordUtils.capitalize(defaultName);
	}

	@Override
	public String nameForGetterMethod(final MapperConfig<?> config, final AnnotatedMethod method, final String defaultName) {
		return WordUtils.capitalize(defaultName);
	}

	@Override
	public String nameForSetterMethod(final MapperConfig<?> config, final AnnotatedMethod method, final String defaultName) {
		return WordUtils.capitalize(defaultName);
	}
}
