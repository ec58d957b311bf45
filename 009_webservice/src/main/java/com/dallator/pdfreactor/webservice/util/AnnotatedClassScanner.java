/*
 * Finds the classes that carry a given annotation by Spring classpath scanning, then loads them.
 * findAnnotated does the scan, findAnnotatedInBasePackage limits it to the package of
 * AbstractWebservice, and findByAnnotationValue filters that result by the annotation's value().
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

public class AnnotatedClassScanner {

    private static final String BASE_PACKAGE = AbstractWebservice.class.getPackage().getName();

    public static List<Class<?>> findAnnotated(Class<? extends Annotation> anno, List<String> packageNames) {
		// A null or empty list scans only the base package. Overlapping entries, such as a package
		// and one of its subpackages, return the same class twice because results are not
		// deduplicated.
		if (packageNames == null || packageNames.isEmpty()) {
			packageNames = Arrays.asList(BASE_PACKAGE);
		}
        List<Class<?>> classes = new LinkedList<Class<?>>();
        ClassPathScanningCandidateComponentProvider scanner = createScanner(anno);
        for (String basePackage : packageNames) {
            for (BeanDefinition def : scanner.findCandidateComponents(basePackage)) {
                try {
                    // A candidate whose class cannot be loaded is left out of the list.
                    classes.add(Class.forName(def.getBeanClassName()));
                }
                catch (Exception e) {
                }
            }
        }
        return classes;
    }

    public static List<Class<?>> findAnnotatedInBasePackage(Class<? extends Annotation> anno) {
        return findAnnotated(anno, (List<String>)null);
    }
    
    public static Class<?> findByAnnotationValue(Class<? extends Annotation> anno, String value) {
    	if(anno != null && value != null) {
    		for(Class<?> clazz : findAnnotatedInBasePackage(anno)) {
    			Annotation a = clazz.getAnnotation(anno);
    			try {
					// value() is looked up by name and compared through its toString, so a String
					// value must match exactly. The first match in scan order wins, and null means
					// no match or a null argument.
					Method method = a.getClass().getMethod("value");
					if(method != null && value.equals(method.invoke(a).toString())) {
						return clazz;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
    		}
    	}
    	return null;
    }

    private static ClassPathScanningCandidateComponentProvider createScanner(Class<? extends Annotation> annotation) {
        // Passing false turns off Spring's default component filters, so only the annotation
        // filter decides.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        return scanner;
    }


}
