/*
 * Finds classes that carry a given annotation in the package of AbstractWebservice and its
 * subpackages. It uses Spring's classpath scanner with default filters off, so the annotation
 * filter alone selects candidates, and then loads each candidate by name.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ClassScanner {
	private static final String packageName = AbstractWebservice.class
			.getPackage().getName();

	/**
	 * Tries to find all classes in the Web Service package that have the
	 * specified Annotation
	 */
	public static List<Class<?>> findAnnotated(
			Class<? extends Annotation> annotation) {

		List<Class<?>> classes = new LinkedList<Class<?>>();

		for (BeanDefinition bd : (Set<BeanDefinition>) createScanner(annotation).findCandidateComponents(
				packageName)) {
			try {
				// Candidates that fail to load are skipped, so the returned list may be shorter
				// than the scan result.
				classes.add(Class.forName(bd.getBeanClassName()));
			}
			catch(Exception e) { /* Ignore classes that cannot be loaded */ }
		}

		return classes;
	}

	private static ClassPathScanningCandidateComponentProvider createScanner(
			Class<? extends Annotation> annotation) {
			ClassPathScanningCandidateComponentProvider scan =  new ClassPathScanningCandidateComponentProvider(false);
			scan.addIncludeFilter(new AnnotationTypeFilter(annotation));
		    return scan;
	}

}
