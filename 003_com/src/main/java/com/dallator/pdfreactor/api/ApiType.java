/*
 * Introspects a class marked with Expose and collects what it exposes: annotated static final
 * fields as constants, annotated setters as ApiMethods keyed by property name, nested enums as
 * ApiEnums and other nested classes as child ApiTypes, each map sorted by key. The constructor
 * does the work in order: fields, then setters with a check for a matching getter, then legacy
 * constructor names, then nested classes, recursing through registerType. inject registers further
 * classes later the same way.
 */
package com.dallator.pdfreactor.api;

import com.dallator.pdfreactor.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides methods for introspecting POJO types and wrapping them.
 */
public class ApiType {

    private final Map<String, ApiMethod> methodMap = new TreeMap<String, ApiMethod>();

    private final Map<String, Object> constantMap = new TreeMap<String, Object>();

    private final Map<String, ApiEnum> enumMap = new TreeMap<String, ApiEnum>();

    private final Map<String, ApiType> typeMap = new TreeMap<String, ApiType>();

    private String[] fixedConstructor = null;

    private final boolean nested;

    private String name = null;

    private String log = null;

    /**
     * Stays ALL, and name stays null, when the class has no Expose annotation.
     */
    private Api api = Api.ALL;

    /**
     * Creates a new instance.
     *
     * @param pType
     *         the type to introspect
     * @throws ApiException
     *         if the API cannot be resolved
     */
    public ApiType(Class<?> pType) throws ApiException {
        this(pType, false);
    }

    public ApiType(Class<?> pType, boolean pNested) throws ApiException {
        nested = pNested;

        try {
            Expose annotation = pType.getAnnotation(Expose.class);

            if (annotation != null) {
                api = annotation.api();
                name = annotation.name();
                if (name == null || name.length() == 0) {
                    name = pType.getSimpleName();
                }
            }
            for (Field field : pType.getDeclaredFields()) {
                Expose fieldAnnotation = field.getAnnotation(Expose.class);

                if (fieldAnnotation != null && Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                    if (Modifier.isPublic(field.getModifiers())) {
                        // Public constants store their value; non-public ones store their own name
                        // as the value. Exposed constants are static, so no instance is needed.
                        constantMap.put(field.getName(), field.get(null));
                    } else {
                        constantMap.put(field.getName(), field.getName());
                    }
                }
            }
        } catch (Exception exception) {
            // Reflection failures in the annotation and field pass become an ApiException naming
            // the type.
            throw new ApiException("Type '" + pType.getCanonicalName() + "' cannot be introspected: " + exception);
        }

        List<Method> declaredMethods = new LinkedList<Method>();
        declaredMethods.addAll(Arrays.asList(pType.getDeclaredMethods()));

        for (Method method : declaredMethods) {
            Expose methodAnnotation = method.getAnnotation(Expose.class);

            // Only annotated methods whose names start with "set" become API methods; other
            // declared methods are read only for the getter check below.
            if (methodAnnotation != null && method.getName().startsWith("set")) {
                ApiMethod apiMethod = new ApiMethod(method, this);

                if (methodMap.containsKey(apiMethod.getName())) {
                    // substitute interface parameters
                    try {
                        // Overloaded setters share a property name: the later one's parameter type
                        // is added to the first one's first parameter instead of replacing the
                        // method, and failures there are printed and skipped.
                        methodMap.get(apiMethod.getName()).getParameter(0).addType(apiMethod.getParameter(0).getType());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    methodMap.put(apiMethod.getName(), apiMethod);
                }

                // Internal and webservice-only setters skip the check; any other setter needs a
                // method declared in this same class named get plus the rest of its name, so
                // setTitle needs getTitle and an isTitle getter does not count.
                boolean check = apiMethod.isInternal() || apiMethod.isWebserviceOnly();
                if (!check && method.getName().startsWith("set")) {
                    for (Method method2 : declaredMethods) {
                        if (method2.getName().equals("get" + method.getName().substring(3))) {
                            check = true;
                            break;
                        }
                    }
                }
                if (!check) {
                    throw new ApiException("Type '" + pType.getCanonicalName() + "' is not a POJO: " + "Getter and setter for property '" + apiMethod.getName() + "' must be symmetrical!");
                }
            }
        }

        Expose annotation = pType.getAnnotation(Expose.class);
        // legacyConstructor is used only with more than one entry, so the default single empty
        // entry and one-name arrays do not qualify.
        if (annotation != null && annotation.legacyConstructor().length > 1) {
            fixedConstructor = annotation.legacyConstructor();
        } else if (pType.getSimpleName().equals(Configuration.KeyValuePair.class.getSimpleName())) {
            fixedConstructor = new String[] { "key", "value" };
        }

        List<Class<?>> list = new LinkedList<Class<?>>();
        list.addAll(Arrays.asList(pType.getDeclaredClasses()));

        for (Class<?> type : list) {
            registerType(type);
        }
    }

    private void registerType(Class<?> pType) throws ApiException {
        if (pType.isEnum()) {
            boolean stringEnum = false;
            try {
                // getMethod throws when the enum has no public getValue, leaving stringEnum false;
                // when it returns, stringEnum is true.
                Method getValueMethod = pType.getMethod("getValue");
                if (getValueMethod != null) {
                    stringEnum = true;
                }
            } catch (Exception ignored_exception) {
            }

            // The enum's original name is "", so member original names come out as "_" plus the
            // constant name.
            ApiEnum apiEnum = new ApiEnum("", pType.getSimpleName(), stringEnum, pType, null);

            Object[] members = pType.getEnumConstants();
            for (Object member : members) {
                Object value = member.toString();
                try {
                    // Each constant's value is what its public getValue returns; if the lookup or
                    // call fails, its toString is kept.
                    Method method = member.getClass().getMethod("getValue");
                    if (method != null) {
                        value = method.invoke(member);
                    }
                } catch (Throwable e) {
                }

                apiEnum.addMember(member.toString(), value);
            }

            // Enums and nested types are keyed by simple name, so a later class with the same
            // simple name replaces an earlier one.
            enumMap.put(pType.getSimpleName(), apiEnum);
        } else {
            typeMap.put(pType.getSimpleName(), new ApiType(pType, nested));
        }
    }

    public Map<String, ApiMethod> getMethodMap() {
        return methodMap;
    }

    public Map<String, Object> getConstantMap() {
        return constantMap;
    }

    public Map<String, ApiType> getTypeMap() {
        return typeMap;
    }

    public Map<String, ApiEnum> getEnumMap() {
        // When no enum is registered yet, every method's parameters are built first with failures
        // ignored, then the map is returned as it stands.
        if (enumMap.size() == 0) {
            Collection<ApiMethod> methods = getMethodMap().values();

            for (ApiMethod method : methods) {
                try {
                    method.getParameters();
                } catch (Exception exception) {
                    // ignore
                }
            }
        }

        return enumMap;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object pParameter) {
        // A List is returned as the same instance, an Object array as a fixed-size view backed by
        // it, and any other value as a new empty list; pParameter must not be null.
        if (pParameter instanceof List<?>) { return (List<Object>) pParameter; }

        List<Object> list = new ArrayList<Object>();

        if (pParameter.getClass().isArray()) {
            list = Arrays.asList((Object[]) pParameter);
        }

        return list;
    }

    public boolean hasMethod(String pName) {
        return methodMap.containsKey(pName);
    }

    public boolean hasConstant(String pName) {
        return constantMap.containsKey(pName);
    }

    public Object getConstantValue(String pName) {
        return constantMap.get(pName);
    }

    public ApiMethod getMethod(String pName) {
        ApiMethod result = methodMap.get(pName);

        // try case insensitive
        if (result == null) {
            for (String key : methodMap.keySet()) {
                // Falls back to a case-insensitive match, taking the first in sorted key order, so
                // "pagesize" finds "pageSize".
                if (key.toLowerCase().equals(pName.toLowerCase())) { return methodMap.get(key); }
            }
        }

        return result;
    }

    public Object getEnumValue(Class<?> pType, Object pValue) {
        // The enum is found by the class's simple name and the value is passed as its string form,
        // so it resolves as one member name.
        return getEnumMap().get(pType.getSimpleName()).getValue(pValue.toString());
    }

    public String getLog() {
        return log;
    }

    public String getName() {
        return name;
    }

    public String[] fixedConstructor() {
        return fixedConstructor;
    }

    public Api getApi() {
        return api;
    }

    /**
     * Adds type to this type.
     *
     * @param pType
     *         the type to inject
     * @throws ApiException
     *         if the type cannot be introspected
     */
    public void inject(Class<?> pType) throws ApiException {
        registerType(pType);
    }

}
