/*
 * Static helpers that read the ApplicationContext annotation from an object's runtime class to
 * tell which applications it is tagged for.
 */
package com.dallator.util2;

import com.dallator.context.Application;
import com.dallator.context.ApplicationContext;

public class AppContexts {

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Stops at the first annotated application that equals a requested one. For example, a class
     * annotated with PDFREACTOR_LIB and PDFREACTOR_WS, queried with PDFREACTOR_WS, yields true.
     * Null or empty apps, or a class with no annotation, yields false.
     */
    public static boolean supports(Object obj, Application... apps) {
        boolean ret = false;
        if (apps != null && apps.length > 0) {
            ApplicationContext annotation = obj.getClass().getAnnotation(ApplicationContext.class);
            if (annotation != null) {
                Application[] objApps = annotation.value();
                outer:
                for (Application objApp : objApps) {
                    for (Application app : apps) {
                        if (objApp == app) {
                            ret = true;
                            break outer;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns null rather than an empty array when the class has no annotation.
     */
    public static Application[] getApplications(Object obj) {
    	ApplicationContext annotation = obj.getClass().getAnnotation(ApplicationContext.class);
        if (annotation != null) {
            return annotation.value();
        }

        return null;
    }
}
