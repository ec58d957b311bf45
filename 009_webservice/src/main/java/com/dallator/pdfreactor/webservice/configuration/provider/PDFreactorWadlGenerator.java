/*
 * Customizes CXF's WADL output for PDFreactorRest and MonitoringService. The constructor scans
 * their declared methods for @ServiceClass types and registers those as extra schema classes. For
 * each operation, handleOperation appends XML to the shared StringBuilder in a fixed order: an
 * optional resource element, then the method element with its request, its success response and
 * its error responses. The success response type comes from @ServiceClass, or from the Java return
 * type when that annotation is absent. Error responses are grouped by the @ErrorId status of each
 * declared exception. The boolean that handleOperation returns tells the base generator whether a
 * resource element is still open, so the next operation can be nested inside it.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.MonitoringService;
import com.dallator.pdfreactor.webservice.rest.PDFreactorRest;
import com.dallator.pdfreactor.webservice.util.ServiceClass;
import com.dallator.util.webservice.exceptions.ErrorId;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.cxf.annotations.WSDLDocumentation;
import org.apache.cxf.jaxrs.ext.Oneway;
import org.apache.cxf.jaxrs.ext.ResponseStatus;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.jaxrs.model.Parameter;
import org.apache.cxf.jaxrs.model.ParameterType;
import org.apache.cxf.jaxrs.model.URITemplate;
import org.apache.cxf.jaxrs.model.wadl.ElementQNameResolver;
import org.apache.cxf.jaxrs.model.wadl.WadlGenerator;
import org.apache.cxf.jaxrs.utils.AnnotationUtils;
import org.apache.cxf.jaxrs.utils.InjectionUtils;

/**
 * The Class PDFreactorWadlGenerator.
 */
public class PDFreactorWadlGenerator extends WadlGenerator
{
    private static final String PACKAGE_PREFIX = "com.dallator";

    /**
     * Not assigned anywhere in this class, so it stays false. As a result, isRootPath treats a
     * bare "/" path as not opening its own resource.
     */
    private boolean rootSlashAllowed;

    /**
     * When true, handleOperation asks compareOperations whether this operation matches the
     * previous one. A match keeps the current resource element open.
     */
    private boolean compareEnabled = true;

    private final Class<?>[] resourceClasses = new Class<?>[] {
        PDFreactorRest.class,
        MonitoringService.class
    };

    /**
     * Instantiates a new pD freactor wadl generator.
     */
    public PDFreactorWadlGenerator()
    {
        // A set is used so that a type named by several methods is registered only once.
        Set<Class<?>> set = new HashSet<Class<?>>();
        for (Class<?> resourceClass : resourceClasses)
        {
            // getDeclaredMethods returns the methods declared on the class itself, including
            // non-public ones, but not inherited ones.
            Method[] methods = resourceClass.getDeclaredMethods();
            for (Method method : methods)
            {
                ServiceClass sc = method.getAnnotation(ServiceClass.class);
                if (sc != null)
                {
                    Class<?> clazz = sc.value();
                    // void.class is skipped, so a method annotated with it contributes no schema
                    // class.
                    if (clazz != null && clazz != Void.TYPE && clazz.getPackage() != null && clazz.getPackage().getName().startsWith(PACKAGE_PREFIX))
                    {
                        set.add(clazz);
                    }
                }
            }
        }
        setExtraClasses(new ArrayList<Class<?>>(set));
        // Schema elements are linked to representations of any media type, not only to XML ones.
        setLinkAnyMediaTypeToXmlSchema(true);
    }

    /* (non-Javadoc)
     * @see org.apache.cxf.jaxrs.model.wadl.WadlGenerator#handleOperation(java.lang.StringBuilder, java.util.Set, org.apache.cxf.jaxrs.model.wadl.ElementQNameResolver, java.util.Map, org.apache.cxf.jaxrs.model.OperationResourceInfo, java.util.Map, org.apache.cxf.jaxrs.model.OperationResourceInfo, boolean, boolean, int)
     */
    @Override
    protected boolean handleOperation(StringBuilder bs,
                                      Set<Class<?>> schemaElements,
                                      ElementQNameResolver qr,
                                      Map<Class<?>, QName> clsMap,
                                      OperationResourceInfo ori,
                                      Map<Parameter, Object> globalResponses,
                                      OperationResourceInfo lastOp,
                                      boolean explicitRootPath,
                                      boolean ignoreOtherParams,
                                      int level)
    {
        // Annotations are read from the annotated method when one exists. See getJavaMethod.
        Annotation[] anns = getJavaMethod(ori).getAnnotations();
        // sameOp is only used at the end, where it decides whether the resource element opened
        // here stays open.
        boolean sameOp = compareEnabled ? compareOperations(ori, lastOp) : false;
        // Every path counts as a root path except a bare "/". For example, "/convert" gives true
        // and "/" gives false.
        boolean rootPath = isRootPath(ori.getURITemplate().getValue());

        // A new resource element is opened only when none is already open from an earlier
        // operation.
        if (!explicitRootPath && rootPath)
        {
            explicitRootPath = true;
            URITemplate classPath = ori.getClassResourceInfo().getURITemplate();
            String path = ori.getURITemplate().getValue();
            // This strips the leading slash to avoid a double slash. A class path "/service/" with
            // a method path "/convert" writes the resource path as "convert".
            if (classPath != null && classPath.getValue().endsWith("/")
                            && path.startsWith("/") && path.length() > 1)
            {
                path = path.substring(1);
            }
            startResourceTag(bs, ori, getPath(path));
            handleDocs(anns, bs, "resource", false, ignoreOtherParams);
            handlePathAndMatrixClassParams(ori, bs, globalResponses, ignoreOtherParams);
            handlePathAndMatrixParams(bs, ori, ignoreOtherParams);
        }
        else
        {
            // At nesting level 0, without its own resource element, the class and method path or
            // matrix parameters are still written here. Deeper levels skip them.
            if (level == 0)
            {
                handlePathAndMatrixClassParams(ori, bs, globalResponses, ignoreOtherParams);
                handlePathAndMatrixParams(bs, ori, ignoreOtherParams);
            }
        }

        startMethodTag(bs, ori);
        if (!handleDocs(anns, bs, "method", true, ignoreOtherParams))
        {
            handleOperJavaDocs(ori, bs);
        }
        int numMethodParams = getJavaMethod(ori).getParameterTypes().length;
        // A request element is written when the method has two or more parameters, or one
        // parameter on a non-async method, or when globalResponses is non-empty.
        if (numMethodParams > 1 || (numMethodParams == 1 && !ori.isAsync())
                        || !globalResponses.isEmpty())
        {
            startMethodRequestTag(bs, ori);
            handleDocs(anns, bs, "request", false, ignoreOtherParams);
            // For multipart operations, body parameters are left out of the loop below and are
            // written once as a request representation after it.
            boolean multipart = hasMultipartParameters(ori);
            // Class-level query and header parameters are written before the method's own
            // parameters.
            doHandleClassParams(ori, bs, globalResponses, ignoreOtherParams, new ParameterType[] { ParameterType.QUERY, ParameterType.HEADER });
            doHandleJaxrsBeanParamClassParams(ori, bs, globalResponses, ignoreOtherParams, new ParameterType[] { ParameterType.QUERY, ParameterType.HEADER });
            for (Parameter pm : ori.getParameters())
            {
                if (multipart && pm.getType() == ParameterType.REQUEST_BODY)
                {
                    continue;
                }
                handleParameter(bs, schemaElements, qr, clsMap, ori, pm, ignoreOtherParams);
            }
            if (multipart)
            {
                writeRequestBody(bs, schemaElements, qr, clsMap, ori, getFormBodyClass(ori), ignoreOtherParams);
            }
            endMethodRequestTag(bs, ori);
        }

        startMethodResponseTag(bs, ori);
        
        // Take the response class from the @ServiceClass annotation, falling back to the return type
        Method target = getJavaMethod(ori);
        // The response type starts from @ServiceClass. For example, a method returning Response
        // but annotated with @ServiceClass(Foo.class) is documented as returning Foo.
        Class<?> returnType = null;
        ServiceClass sc = target.getAnnotation(ServiceClass.class);
        if (sc != null)
        {
            returnType = sc.value();
        }
        // Without the annotation, the Java return type is used instead.
        if (returnType == null)
        {
            returnType = target.getReturnType();
        }

        // A void response type on a non-async method has no body representation.
        boolean oneway = Void.TYPE == returnType && !ori.isAsync();
        ResponseStatus status = getJavaMethod(ori).getAnnotation(ResponseStatus.class);
        // An explicit @ResponseStatus wins. Otherwise a void operation documents 202 when it
        // carries @Oneway, or 204 when it does not. Any other operation gets no status attribute.
        if (status != null)
        {
            writeStatusNames(bs, status.value());
        }
        else if (oneway)
        {
            boolean isOneway = getJavaMethod(ori).getAnnotation(Oneway.class) != null;
            writeStatusNames(bs, isOneway ? Response.Status.ACCEPTED : Response.Status.NO_CONTENT);
        }
        // Closes the response start tag, which was left open so that a status attribute could be
        // added.
        bs.append('>');
        handleDocs(anns, bs, "response", false, ignoreOtherParams);
        if (!oneway)
        {
            boolean jaxbOnly = false;
            handleRepresentation(bs, schemaElements, qr, clsMap, ori, returnType, ignoreOtherParams, jaxbOnly);
        }
        endMethodResponseTag(bs, ori);
        // Error responses follow the success response inside the same method element. They get the
        // same response type, so their body type can depend on it.
        writeErrorResponses(bs, schemaElements, qr, clsMap, ori, ignoreOtherParams, anns, returnType, target.getExceptionTypes());
        
        endMethodTag(bs, ori);

        // The resource element is closed unless the next operation continues it. The returned flag
        // reports to the caller whether it is still open.
        if (explicitRootPath && !sameOp)
        {
            endResourceTag(bs, ori);
            explicitRootPath = false;
        }
        return explicitRootPath;
    }

    private void writeErrorResponses(StringBuilder bs,
                                     Set<Class<?>> schemaElements,
                                     ElementQNameResolver qr,
                                     Map<Class<?>, QName> clsMap,
                                     OperationResourceInfo ori,
                                     boolean isJaxbOnly,
                                     Annotation[] anns, Class<?> returnType, Class<?>[] exceptions)
    {
        // Nothing is written for a method that declares no exceptions.
        if (exceptions != null && exceptions.length > 0)
        {
            // The TreeMap orders status codes ascending, so a 400 response is written before a 500
            // one. Exceptions without @ErrorId are left out.
            Map<Integer,List<Class<?>>> m = new TreeMap<Integer, List<Class<?>>>();
            for (Class<?> ec : exceptions)
            {
                ErrorId eid = ec.getAnnotation(ErrorId.class);
                if (eid != null)
                {
                    int status = eid.status();
                    if (!m.containsKey(status))
                    {
                        m.put(status, new ArrayList<Class<?>>());
                    }
                    m.get(status).add(ec);
                }
            }
            
            for (Map.Entry<Integer,List<Class<?>>> entry : m.entrySet())
            {
                List<String> docs = new ArrayList<String>();
                for (Class<?> ec : entry.getValue())
                {
                    WSDLDocumentation doc = ec.getAnnotation(WSDLDocumentation.class);
                    // Every exception with @ErrorId is expected to carry @WSDLDocumentation as
                    // well, because its value is read directly.
                    docs.add(doc.value());
                }
                startMethodResponseTag(bs, ori);
                writeStatusCodes(bs, entry.getKey());
                bs.append('>');
                if (docs.size() > 0)
                {
                    bs.append("<doc>");
                    if (docs.size() == 1)
                    {
                        bs.append(docs.get(0));
                    }
                    else
                    {
                        // Several reasons are sorted and numbered. For example, docs "B fails" and
                        // "A fails" become "Multiple reasons: (1) A fails (2) B fails".
                        Collections.sort(docs);
                        bs.append("Multiple reasons:");
                        int i = 1;
                        for (String doc : docs)
                        {
                            bs.append(" (");
                            bs.append(i++);
                            bs.append(") ");
                            bs.append(doc);
                        }
                    }
                    bs.append("</doc>");
                }
                // Error bodies are documented as WebserviceResult. When the success type is
                // byte[], String or Integer, they are documented as a plain String instead.
                Class<?> clazz = WebserviceResult.class;
                if (returnType == byte[].class ||
                    returnType == String.class ||
                    returnType == Integer.class)
                {
                    clazz = String.class;
                }
                handleRepresentation(bs, schemaElements, qr, clsMap, ori, clazz, isJaxbOnly, false);
                endMethodResponseTag(bs, ori);
            }
        }
    }

    private void writeStatusCodes(StringBuilder bs, int... statusCodes)
    {
        // Codes are joined with spaces inside one attribute. For example, codes 400 and 500 write
        // ` status="400 500"`.
        bs.append(" status=\"");
        for (int index = 0; index < statusCodes.length; index++)
        {
            if (index > 0)
            {
                bs.append(' ');
            }
            bs.append(statusCodes[index]);
        }
        bs.append('"');
    }

    private void writeStatusNames(StringBuilder bs, Response.Status... status)
    {
        bs.append(" status=\"");
        for (int index = 0; index < status.length; index++)
        {
            if (index > 0)
            {
                bs.append(' ');
            }
            // Each enum value is written as its numeric code. For example, ACCEPTED writes 202.
            bs.append(status[index].getStatusCode());
        }
        bs.append('"');
    }

    private boolean isRootPath(String path)
    {
        return "/".equals(path) ? rootSlashAllowed : true;
    }

    private void writeParameter(StringBuilder bs,
                                Parameter pm,
                                OperationResourceInfo ori,
                                boolean isJaxbOnly)
    {
        Method mInv = getJavaMethod(ori);
        Class<?> paramClass = mInv.getParameterTypes()[pm.getIndex()];
        // A named parameter is written as a single param. An empty name marks a bean whose fields
        // are expanded instead.
        if (!"".equals(pm.getName()))
        {
            Annotation[] anns = mInv.getParameterAnnotations()[pm.getIndex()];
            Type type = mInv.getGenericParameterTypes()[pm.getIndex()];
            doWriteParam(ori, bs, pm, paramClass, type, pm.getName(), anns, isJaxbOnly);
        }
        else
        {
            // refClasses holds the bean classes on the current recursion path. It is seeded with
            // the top class and emptied again afterwards.
            List<Class<?>> refClasses = new LinkedList<Class<?>>();
            refClasses.add(paramClass);
            writeBeanParameters(ori, bs, paramClass, pm, null, refClasses, isJaxbOnly);
            refClasses.remove(paramClass);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeBeanParameters(OperationResourceInfo ori,
                                     StringBuilder bs,
                                     Class<?> paramClass,
                                     Parameter pm,
                                     String parentName,
                                     List<Class<?>> refClasses,
                                     boolean isJaxbOnly)
    {

        Map<Parameter, Class<?>> params = InjectionUtils.getParametersFromBeanClass(paramClass, pm.getType(), true);
        for (Map.Entry<Parameter, Class<?>> entry : params.entrySet())
        {
            String paramName = entry.getKey().getName();
            if (parentName != null)
            {
                // Nested names are joined with dots. For example, parent "address" and field
                // "city" give "address.city".
                paramName = parentName + '.' + paramName;
            }
            paramClass = entry.getValue();
            boolean isPrimitive = InjectionUtils.isPrimitive(paramClass)
                || paramClass.isEnum();

            // Primitives, enums, dates, calendars and supported collections or arrays are written
            // as leaf params, with no annotations.
            if (isPrimitive || Date.class.isAssignableFrom(paramClass)
                            || XMLGregorianCalendar.class.isAssignableFrom(paramClass)
                            || InjectionUtils.isSupportedCollectionOrArray(paramClass))
            {
                doWriteParam(ori, bs, entry.getKey(), paramClass, paramClass, paramName, new Annotation[] {
                }, isJaxbOnly);
            }
            else
            {
                // Any other type is expanded recursively, unless it is already on the path. This
                // stops a self-referencing bean from recursing forever.
                if (!refClasses.contains(paramClass))
                {
                    refClasses.add(paramClass);
                    writeBeanParameters(ori, bs, paramClass, entry.getKey(), paramName, refClasses, isJaxbOnly);
                    refClasses.remove(paramClass);
                }
            }
        }
    }

    private boolean isWildcardOnly(List<MediaType> mTypes)
    {
        return mTypes.size() == 1 && mTypes.get(0).equals(MediaType.WILDCARD_TYPE);
    }

    private void writeRequestBody(StringBuilder bs,
                                  Set<Class<?>> schemaElements,
                                  ElementQNameResolver qr,
                                  Map<Class<?>, QName> clsMap,
                                  OperationResourceInfo ori,
                                  Class<?> theFormBodyClass,
                                  boolean isJaxbOnly)
    {
        // When a form body class is known, the body is documented as that class alone.
        if (theFormBodyClass != null)
        {
            handleRepresentation(bs, schemaElements, qr, clsMap, ori, theFormBodyClass, false, true);
        }
        else
        {
            List<MediaType> mTypes = ori.getConsumeTypes();
            MediaType mt = isWildcardOnly(mTypes) ? MediaType.APPLICATION_FORM_URLENCODED_TYPE
                            : mTypes.get(0);
            bs.append("<representation");
            bs.append(" mediaType=\"").append(mt).append('"');

            if (isJaxbOnly)
            {
                bs.append("/>");
            }
            else
            {
                bs.append('>');
                List<Parameter> ins = ori.getParameters();
                for (int i = 0; i < ins.size(); i++)
                {
                    // The i-th Parameter is paired with the i-th Java parameter. Only form
                    // parameters are listed inside the representation.
                    if (isFormParameter(ins.get(i), getJavaMethod(ori).getParameterTypes()[i], getJavaMethod(ori).getParameterAnnotations()[i]))
                    {
                        writeParameter(bs, ins.get(i), ori, isJaxbOnly);
                    }
                }
                bs.append("</representation>");
            }
        }
    }

    private boolean hasMultipartParameters(OperationResourceInfo ori)
    {
        // Returns true at the first FORM parameter, or at the first body parameter that is a
        // MultivaluedMap or carries @Multipart.
        for (Parameter pm : ori.getParameters())
        {
            if (pm.getType() == ParameterType.FORM)
            {
                return true;
            }
            else if (pm.getType() == ParameterType.REQUEST_BODY)
            {
                if (getJavaMethod(ori).getParameterTypes()[pm.getIndex()] == MultivaluedMap.class
                    || AnnotationUtils.getAnnotation(getJavaMethod(ori).getParameterAnnotations()[pm.getIndex()], Multipart.class) != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private Class<?> getFormBodyClass(OperationResourceInfo ori)
    {
        List<Parameter> ins = ori.getParameters();
        for (int i = 0; i < ins.size(); i++)
        {
            if (isFormParameter(ins.get(i), getJavaMethod(ori).getParameterTypes()[i], getJavaMethod(ori).getParameterAnnotations()[i]))
            {
                // If any form parameter exists, null is returned so that writeRequestBody lists
                // those parameters individually.
                return null;
            }
        }
        // Without form parameters, for example with a single MultivaluedMap body, the body is
        // documented as MultivaluedMap.
        return MultivaluedMap.class;
    }

    private boolean isFormParameter(Parameter pm,
                                    Class<?> cls,
                                    Annotation[] anns)
    {
        // && binds tighter than ||. The result is true for a FORM parameter, or for a @Multipart
        // body parameter whose type is primitive or InputStream.
        return ParameterType.FORM == pm.getType()
            || ParameterType.REQUEST_BODY == pm.getType()
            && AnnotationUtils.getAnnotation(anns, Multipart.class) != null
                            && (InjectionUtils.isPrimitive(cls) || cls == InputStream.class);
    }

    private Method getJavaMethod(OperationResourceInfo ori)
    {
        Method annotatedMethod = ori.getAnnotatedMethod();
        // The annotated method is preferred, because @ServiceClass and the other annotations are
        // read from it. The invoked method is the fallback.
        return annotatedMethod != null ? annotatedMethod : ori.getMethodToInvoke();
    }
}
