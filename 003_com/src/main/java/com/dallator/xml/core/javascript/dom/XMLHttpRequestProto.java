/*
 * Declares the script-facing XMLHttpRequest prototype on top of the XMLHttpRequest event-target
 * prototype, listing the request setup, send, abort and header methods with their argument-count
 * annotations.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("XMLHttpRequest")
public interface XMLHttpRequestProto extends ProtoXMLHttpRequestEventTarget {

    /**
     * This two-parameter overload carries the same count list as the five-parameter one below, so
     * both overloads declare that they accept from two to five script arguments.
     */
    @IdlParams(validCounts = { 2, 3, 4, 5 })
    public void open(String method, String url);

    /**
     * Index 3, counting from zero, is the user argument.
     */
    @IdlParams(validCounts = { 2, 3, 4, 5 }, nonOptionalCount = 3, nullables = {3})
    public void open(String method, String url, boolean async, String user, String password);
    
    @IdlParams(validCounts = 2)
    public void setRequestHeader(String name, String value);

    @IdlParams(validCounts = { 0, 1 }, nonOptionalCount = 0)
    public void send(Object body);
    
    @IdlParams(validCounts = 0)
    public void abort();
    
    @IdlParams(validCounts = 0)
    public String getAllResponseHeaders();
    
    @IdlParams(validCounts = 1)
    public String getResponseHeader(String name);
    
    @IdlParams(validCounts = 1)
    public void overrideMimeType(String mime);
    
}
