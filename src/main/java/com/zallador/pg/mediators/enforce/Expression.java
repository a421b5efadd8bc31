/*
 * Holds one enforcement expression's parameters twice: in definition order, and keyed by
 * identifier type for lookup by app finders. When two parameters share a type, the later one wins
 * in the map while both stay in definitions.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("restriction")
public class Expression {
	private HashMap<IdentifierType, Parameter> parameters	= new HashMap<>();
	private List<Parameter> definitions						= new ArrayList<>();

	public Expression(final List<Parameter> enforceExpressionParameters) {
		enforceExpressionParameters.stream().forEach(param -> parameters.put(param.getIdentifierType(), param));

		definitions.addAll(enforceExpressionParameters);
	}

	/**
	 * Returns null when no parameter has that type, and throws ClassCastException if the stored
	 * one is not a clazz.
	 */
	public <T extends Parameter> T getParameter(final IdentifierType type, final Class<T> clazz) {
		return clazz.cast(parameters.get(type));
	}

	/**
	 * Union of identifier types across all expressions, without duplicates.
	 */
	public static Collection<IdentifierType> getUniqueIdentifierTypes(final Collection<Expression> expressions) {
		return expressions.stream().flatMap(e -> e.parameters.keySet().stream()).collect(Collectors.toSet());
	}

	public List<Parameter> getDefinitions() {
		return definitions;
	}

	@Override
	public String toString() {
		return this.definitions.toString();
	}
}
