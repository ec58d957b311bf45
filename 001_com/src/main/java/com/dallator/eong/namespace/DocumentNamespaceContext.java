/*
 * Resolves namespace lookups against a DOM Document, answering only for the empty prefix and the
 * empty namespace URI. getNamespaceURI maps the empty prefix to the root element's namespace, and
 * getPrefix maps the empty URI to the document's own prefix. getPrefixes wraps that single answer
 * in a one-shot iterator, and each lookup prints its argument to standard output.
 */
package com.dallator.eong.namespace;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

public class DocumentNamespaceContext implements NamespaceContext
{
    private Document document;

    public DocumentNamespaceContext(Document document)
    {
        this.document = document;
    }

    @Override
    public String getNamespaceURI(String prefix)
    {
        System.out.println("getNamespaceURI: " + prefix);

        // This is null when the document has no root element, and a null prefix argument makes the
        // following equals call throw NullPointerException.
        String uri = document.getDocumentElement() != null ? document.getDocumentElement().getNamespaceURI() : null;

        // Only the default (empty) prefix resolves, to the root element's namespace URI or to "" when
        // it has none; every other prefix yields null.
        if (prefix.equals(""))
        {
            if (uri != null) return uri;
            else
                return "";
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getPrefix(String uri)
    {
        System.out.println("getPrefix: " + uri);

        String prefix = document.getPrefix();
        if (uri.equals(""))
        {
            if (prefix != null) return prefix;
            else
                return "";
        }
        else
        {
            return null;
        }
    }

    @Override
    public Iterator getPrefixes(String uri)
    {
        System.out.println("getPrefixes: " + uri);
        // The iterator yields one element even when getPrefix returns null for a non-empty URI, so
        // callers can receive a single null.
        return new SingleValueIterator(getPrefix(uri));
    }

    private class SingleValueIterator implements Iterator
    {

        private Object value;
        private boolean pending;

        public SingleValueIterator(Object value)
        {
            this.pending = true;
            this.value = value;
        }

        @Override
        public boolean hasNext()
        {
            return pending;
        }

        @Override
        public Object next()
        {
            // Every call to next() after the first returns null instead of repeating the value.
            if (!pending) value = null;
            pending = false;
            return value;
        }

        @Override
        public void remove()
        {
        }
    }

}
