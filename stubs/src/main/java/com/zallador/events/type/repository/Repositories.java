/*
 * Stand-in for the host event bus's repositories service.
 */
package com.zallador.events.type.repository;

public class Repositories {

	private final TypeRepository typeRepository = new TypeRepository();
	private final AnnotationTypeRepository annotationTypeRepository = new AnnotationTypeRepository();

	public TypeRepository getTypeRepository() throws RepositoryException {
		return typeRepository;
	}

	public AnnotationTypeRepository getAnnotationTypeRepository() {
		return annotationTypeRepository;
	}
}
