package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.webservice.AbstractWebservice;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * This class supports scanning the webservice package for annotated classes.
 */
public class AnnotationScanner {

    /**
     * Scanning is limited to the package of AbstractWebservice and its subpackages.
     */
    private final static String PACKAGE_NAME = AbstractWebservice.class.getPackage().getName();

    /**
     * Finds all classes in the webservice package which are annotated with <code>annotationClass</code>.
     *
     * @param annotationClass the annotation class to search
     * @return list of annotated classes
     */
    public static List<Class<?>> findAnnotatedClasses(final Class<? extends Annotation> annotationClass) {
        List<Class<?>> result = new LinkedList<Class<?>>();
        // Classes that cannot be loaded are skipped silently, so the result may be shorter than
        // the candidates found.
        for (BeanDefinition baseFeature : createScanner(annotationClass).findCandidateComponents(PACKAGE_NAME)) {
            try {
                result.add(Class.forName(baseFeature.getBeanClassName()));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Tries to find the annotated class in the webservice package that matches the specified annotation value.
     *
     * @param annotationClass the annotation class to search
     * @param annotationValue the annotation value to match
     * @return class which is annotated and matches the annotation value or null if not found
     */
    public static Class<?> findAnnotatedClass(final Class<? extends Annotation> annotationClass, final String annotationValue) {
        // A null annotation class or value yields null rather than an exception.
        if ((annotationClass == null) || (annotationValue == null)) {
            return null;
        }
        for (Class<?> clazz : findAnnotatedClasses(annotationClass)) {
            Annotation annotation = clazz.getAnnotation(annotationClass);
            try {
                // The annotation's value() is matched through its toString(), so non-string values
                // compare by their text. The first matching class wins.
                Method value = annotation.getClass().getMethod("value");
                if ((value != null) && annotationValue.equals(value.invoke(annotation).toString())) {
                    return clazz;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static ClassPathScanningCandidateComponentProvider createScanner(final Class<? extends Annotation> annotationClass) {
        // The default filters are off, so only classes carrying the given annotation are
        // candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotationClass));
        return scanner;
    }
}
