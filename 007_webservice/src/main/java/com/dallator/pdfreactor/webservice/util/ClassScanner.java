/*
 * Finds classes on the classpath that carry a given annotation, using Spring's classpath scanning.
 * scanPackages builds a provider that accepts only types with that annotation, scans each package
 * and loads each candidate by its class name. findAnnotatedClasses scans the default root package,
 * and findAnnotatedClassByValue returns the first scanned class whose annotation's value() text
 * equals the requested string.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ClassScanner {

	/**
	 * Default scan root, taken from the package of AbstractWebservice; Spring's scanning also
	 * searches the packages below it.
	 */
	private static final String basePackage = AbstractWebservice.class.getPackage().getName();

	// =========================================================================
	// STATIC HELPER METHODS
	// =========================================================================

	public static List<Class<?>> scanPackages(Class<? extends Annotation> base, List<String> packages) {
		// A null or empty list falls back to the default root; only the local parameter is
		// reassigned, so the caller's list is not modified.
		if (packages == null || packages.isEmpty()) {
			packages = Arrays.asList(basePackage);
		}
		List<Class<?>> list = new LinkedList<Class<?>>();
		ClassPathScanningCandidateComponentProvider scanner = createProvider(base);
		for (String p : packages) {
			for (BeanDefinition bd : scanner.findCandidateComponents(p)) {
				try {
					// A candidate whose class cannot be loaded is skipped without notice, so the
					// result can be shorter than the set of scanned candidates.
					list.add(Class.forName(bd.getBeanClassName()));
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	public static List<Class<?>> findAnnotatedClasses(final Class<? extends Annotation> base) {
		return scanPackages(base, (List<String>) null);
	}

	public static Class<?> findAnnotatedClassByValue(final Class<? extends Annotation> base, final String value) {
		if (base == null || value == null) {
			return null;
		}
		List<Class<?>> classes = findAnnotatedClasses(base);
		for (Class<?> clazz : classes) {
			Annotation annotation = clazz.getAnnotation(base);
			try {
				// value() is looked up reflectively, so any annotation with a value member works,
				// and toString lets enum or number values compare as text; an exception is printed
				// and the scan goes on to the next class.
				Method method = annotation.getClass().getMethod("value");
				if (method != null && value.equals(method.invoke(annotation).toString())) {
					return clazz;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static ClassPathScanningCandidateComponentProvider createProvider(
			Class<? extends Annotation> base) {
		// Passing false turns off Spring's default component filters, so only the annotation
		// filter added below decides what is a candidate.
		ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
		provider.addIncludeFilter(new AnnotationTypeFilter(base));
		return provider;
	}

}
