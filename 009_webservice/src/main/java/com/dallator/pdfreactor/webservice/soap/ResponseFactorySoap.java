/*
 * Returns SOAP operation results unchanged while adding HTTP headers and cookies to the servlet
 * response. These come from response info built from the CXF message and an optional document ID.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.ResponseFactory;

import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.Message;

public final class ResponseFactorySoap implements ResponseFactory {
    
    private final Message message;
    
    private final HttpServletResponse response;
    
    public ResponseFactorySoap(MessageContext messageContext, HttpServletResponse response) {
        super();
        // The message context must be a CXF WrappedMessageContext; any other kind makes this cast
        // fail.
        message = ((WrappedMessageContext)messageContext).getWrappedMessage();
        this.response = response;
    }

    @Override
    public Object ok(Object entity) {
        applyHeaders(null);
        return entity;
    }

    @Override
    public Object ok(Object entity, String documentId) {
        applyHeaders(documentId);
        return entity;
    }

    @Override
    public Object noContent() {
        applyHeaders(null);
        return null;
    }

    private void applyHeaders(String documentId) {
        ResponseInfo info = ServiceContext.getInstance().getEventFactory().createResponseInfo(message, documentId);
        // Header and cookie writers are passed as method references, so ResponseCreator chooses
        // the values while this class applies them to the servlet response.
        ResponseCreator.addHeaders(this::setHeader, this::addCookie, info);
    }
    
    private void setHeader(String name, String value) {
        response.setHeader(name, value);
    }
    
    private void addCookie(String name, String value) {
        // Cookies are appended with addHeader so several can coexist; a cookie s with value 1
        // becomes the header s=1;PATH=/.
        response.addHeader("Set-Cookie", name + "=" + value + ";PATH=/");
    }

}
