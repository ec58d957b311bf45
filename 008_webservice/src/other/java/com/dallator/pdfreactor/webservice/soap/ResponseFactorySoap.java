/*
 * SOAP counterpart of the REST response factory. ok and noContent build no response: they create a
 * ResponseInfo from the underlying CXF message and let ResponseBuilders.applyResponseInfo call
 * back setHeader and setCookie, which write straight to the servlet response. There is no
 * blocked-header filtering here.
 */
package com.dallator.pdfreactor.webservice.soap;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.ConverterHelper;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.plugin.event.ResponseInfo;

import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.Message;

public final class ResponseFactorySoap implements ConverterHelper {
    private final Message                 message;
    private final HttpServletResponse     response;

    public ResponseFactorySoap(MessageContext messageContext, HttpServletResponse response) {
        // Requires a CXF WrappedMessageContext; any other MessageContext fails this cast with a
        // ClassCastException.
        this.message = ((WrappedMessageContext)messageContext).getWrappedMessage();
        this.response = response;
    }

    public Object ok(Object entity) {
        dispatchResponse(null);
        return entity;
    }

    public Object ok(Object entity, String documentId) {
        dispatchResponse(documentId);
        return entity;
    }

    public Object noContent() {
        dispatchResponse(null);
        return null;
    }

    /**
     * The event is built from the CXF message, and statsId is the document id when one was given.
     */
    private void dispatchResponse(String statsId) {
        final ResponseInfo responseInfo = WebserviceContext.getInstance().getEventFactory().createResponseInfo(message, statsId);
        ResponseBuilders.applyResponseInfo(this, responseInfo);
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void setCookie(String name, String value) {
        // Writes a raw Set-Cookie header with path "/" and no other attributes. addHeader keeps
        // earlier cookies instead of replacing them.
        response.addHeader("Set-Cookie", name + "=" + value + ";PATH=/");
    }

}
