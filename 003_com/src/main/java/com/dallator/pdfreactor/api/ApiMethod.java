/*
 * Wraps one reflected method with its Expose annotation and derives from them the API property
 * name, a title-cased type name and flags for visibility and target API. Parameters and their
 * boxed types are built lazily on first request and cached in fields, and getComplexType groups
 * the parameters of a multi-parameter method under the type name. invoke calls the method by
 * reflection and turns each reflection failure into an ApiException.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ApiMethod {

    private final Method method;

    private final Expose annotation;

    private final String name;

    private final String type;

    private final int parameterCount;

    private final String[] fixedConstructor;

    private final boolean publicMethod;

    private final boolean varArgs;

    private ApiParameter[] parameters = null;

    private Class<?>[] parameterTypes = null;

    private String[] enumNames = null;

    public ApiMethod(Method pMethod, ApiType pType) {
        method = pMethod;
        // The method must carry Expose; every flag below is read from this annotation.
        annotation = pMethod.getAnnotation(Expose.class);

        parameterCount = pMethod.getParameterTypes().length;
        // Expose defaults legacyConstructor to one empty string, so exactly that shape means none
        // and becomes null; any other array, even an empty one, is kept.
        fixedConstructor = ((annotation.legacyConstructor().length == 1) && (annotation.legacyConstructor()[0].length() == 0)) ? null
                : annotation.legacyConstructor();
        publicMethod = (Modifier.isPublic(pMethod.getModifiers()));
        varArgs = pMethod.isVarArgs();

        // An annotation name must be longer than one character to be used; the default "" and
        // one-letter names fall back to the name derived from the method, e.g. setPageSize gives
        // pageSize.
        if (annotation.name().length() > 1) {
            name = annotation.name();
        } else {
            name = toPropertyName(pMethod.getName());
        }

        type = toTypeName(name);
    }

    /**
     * A method of the API class that an {@link ApiHolder} applies configurations to.
     */
    public ApiMethod(Method pMethod, ApiHolder pHolder) {
        // The holder is not used; the method is wrapped as it would be for any type.
        this(pMethod, (ApiType) null);
    }

    /**
     * Calls the method on the target: with the arguments of a complex value, with the value as
     * its only argument, or without one.
     */
    public void invoke(Object target, ApiComplexType value) throws ApiException {
        // The complex value is spread into the method's argument list through its toArguments.
        invoke(target, value.toArguments());
    }

    public void invoke(Object target, Object... arguments) throws ApiException {
        try {
            method.invoke(target, arguments);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Exceptions thrown by the method itself are unwrapped, so the ApiException's cause is
            // the method's own error rather than the reflection wrapper.
            throw (ApiException) new ApiException("Calling " + method.getName() + " failed: " + e.getCause()).initCause(e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw (ApiException) new ApiException("Cannot call " + method.getName() + ": " + e).initCause(e);
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    private ComplexType complexType = null;

    /**
     * The parameters of a method that takes more than one, as one complex type named by
     * {@link #getType()}; null for a method with none or one parameter. Built once.
     */
    public ComplexType getComplexType() {
        if (complexType == null && parameterCount > 1) {
            ComplexType result = new ComplexType(type, annotation.api(), fixedConstructor);
            try {
                for (ApiParameter parameter : getParameters()) {
                    result.addProperty(parameter);
                }
            } catch (Exception e) {
                // A failure to build the parameters is rethrown unchecked with the same message,
                // and complexType stays null so a later call tries again.
                throw new IllegalStateException(e.getMessage(), e);
            }
            complexType = result;
        }
        return complexType;
    }

    public String getOriginalName() {
        return method.getName();
    }

    public int getParameterCount() {
        return parameterCount;
    }

    public boolean hasParameters() {
        return getParameterCount() > 0;
    }

    public String[] getFixedConstructor() {
        return fixedConstructor;
    }

    public Class<?>[] getParameterTypes() {
        if (parameterTypes == null) {
            // boolean and int are replaced by Boolean and Integer; other primitive types such as
            // long stay primitive. The array is built once and reused.
            parameterTypes = new Class[parameterCount];
            enumNames = new String[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                Class<?> type = method.getParameterTypes()[i];

                if (type.equals(boolean.class)) {
                    type = Boolean.class;
                } else if (type.equals(int.class)) {
                    type = Integer.class;
                }

                parameterTypes[i] = type;
            }
        }

        return parameterTypes;
    }

    public String getEnumName(int pIndex) {
        // enumNames is allocated inside getParameterTypes, so that is called first; pIndex must be
        // below the parameter count.
        if (enumNames == null) {
            getParameterTypes();
        }

        return enumNames[pIndex];
    }

    public ApiParameter getParameter(int pIndex) throws Exception {
        return getParameters()[pIndex];
    }

    public ApiParameter[] getParameters() throws Exception {
        int error = 0;
        if (parameters == null) {
            parameters = new ApiParameter[parameterCount];
            for (int i = 0; i < parameterCount; i++) {
                String parameterName = null;
                Class<?> type = getParameterTypes()[i];

                Object defaultValue = null;

                ApiEnum enumDef = null;
                boolean repeatable = false;

                // A method with several parameters gets placeholder parameters made with the
                // no-argument constructor, each counted in error; a single parameter is named
                // after the method's property name.
                if (getParameterCount() > 1) {
                    parameters[i] = new ApiParameter();
                    error++;
                } else {
                    if (parameterName == null) {
                        parameterName = getName();
                    }
                    parameters[i] = new ApiParameter(parameterName, type, i, defaultValue, enumDef, repeatable);
                }
            }
        }

        if (error >= getParameterCount()) {
            throw new Exception("Parameter name(s) missing for method " + method.getName());
        }

        return parameters;
    }

    public boolean isRepeatable() {
        // Repeatable exactly when the Java method is declared with varargs.
        return isVarArgs();
    }

    public boolean isRequired() {
        return annotation.required();
    }

    public boolean isJavaOnly() {
        return (annotation.api() == Api.JAVA);
    }

    public boolean isWebserviceOnly() {
        return (annotation.api() == Api.WEBSERVICE);
    }

    public boolean isHidden() {
        // Internal methods count as hidden as well.
        return annotation.hidden() || annotation.internal();
    }

    public boolean isInternal() {
        return annotation.internal();
    }

    /**
     * @return the short command line option given by the method's {@link Expose} annotation, or
     * an empty string when it has none
     */
    public String getCliShorthand() {
        return annotation.cliShorthand();
    }

    public boolean isVarArgs() {
        return varArgs;
    }

    private String toPropertyName(String pName) {
        String result = null;

        boolean set = pName.startsWith("set");
        boolean add = pName.startsWith("add");
        boolean get = pName.startsWith("get");
        boolean is = pName.startsWith("is");

        if (set || add || get) {
            // "set", "add" and "get" are cut off and the next letter is lowercased, so setPageSize
            // gives pageSize; a name without any of the prefixes is returned unchanged.
            result = pName.substring(3, 4).toLowerCase() + pName.substring(4);
        }

        if (is) {
            result = pName.substring(2, 3).toLowerCase() + pName.substring(3);
        }

        // Names from add methods are pluralised: addEntry gives entrie and then entries, addClass
        // gives classes, addItem gives items.
        if (add && pName.endsWith("y")) {
            result = result.substring(0, result.length() - 1) + "ie";
        }

        if (add && pName.endsWith("s")) {
            result = result + "es";
        } else if (add) {
            result = result + "s";
        }

        return (result == null) ? pName : result;
    }

    private String toTypeName(String pName) {
        return StringUtils.toTitleCase(pName);
    }

}
