/*
 * Finds classes on the class path that carry a given annotation inside the listed packages. It
 * uses Spring's candidate-component scan with the default filters turned off, so only the
 * annotation filter decides. Results keep the order they were found in and hold each class once.
 */
package com.dallator.util.webservice;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ClassScanner {

	public static List<Class<?>> find(
			Class<? extends Annotation> targetAnnotation,
			List<String> targetPackages) {
		List<Class<?>> foundClasses = new LinkedList<Class<?>>();
		ClassPathScanningCandidateComponentProvider scanner = createComponentScanner(targetAnnotation);

		for (String path : targetPackages) {
			// Null or empty package names are skipped instead of being passed to the scanner.
			if (!WebserviceToolkit.isEmpty(path)) {
				for (BeanDefinition definition : scanner
						.findCandidateComponents(path)) {
					try {
						Class<?> clazz = Class.forName(definition
								.getBeanClassName());
						// A class under two overlapping packages, such as a and a.b, is found
						// twice; this check keeps only the first copy.
						if (!foundClasses.contains(clazz)) {
							foundClasses.add(clazz);
						}
					} catch (Exception e) {
						// skip classes that cannot be loaded
					}
				}
			}
		}

		return foundClasses;
	}

	public static List<Class<?>> find(
			Class<? extends Annotation> targetAnnotation, String... packages) {
		return find(targetAnnotation, Arrays.asList(packages));
	}

	private static ClassPathScanningCandidateComponentProvider createComponentScanner(
			Class<? extends Annotation> targetAnnotation) {
		// false turns off the default stereotype filters, so the include filter added below is the
		// only selector.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(
				false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(targetAnnotation));
		return scanner;
	}

}
