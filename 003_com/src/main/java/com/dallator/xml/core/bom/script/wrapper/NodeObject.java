/*
 * Wraps DOM nodes so that script never treats a node as array-like: indexed reads, length and item
 * are hidden, and no index ids are listed. A childNodes list that is itself a node is rewrapped,
 * so script receives a plain NodeList.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.bom.script.JsToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeObject extends NativeJavaObjectExt
{
    public NodeObject(Scriptable scriptable, Object o, Class<?> c, boolean b)
    {
        super(scriptable, o, c, b);
    }

    public NodeObject(Scriptable scriptable, Object o, Class<?> c)
    {
        super(scriptable, o, c);
    }

    public NodeObject()
    {
        super();
    }

    @Override
    public Object get(int index, Scriptable start)
    {
        // nodes are not indexable
        return UniqueTag.NOT_FOUND;
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        // Hiding length also makes the forEach and iterator fallbacks return NOT_FOUND, since both
        // require a numeric length.
        if (name.equals("length") || name.equals("item"))
        { // nodes expose neither length nor item
            return UniqueTag.NOT_FOUND;
        }
        else
        {
            Object result = super.get(name, start);
            if (name.equals("childNodes"))
            { // use NodeListWrapper
                Object jresult = JsToolkit.unwrap(result);
                // Only a list object that is also a Node is rewrapped. The wrapper implements
                // NodeList alone and delegates item and getLength, so the value handed to script
                // is no longer a Node.
                if (jresult instanceof NodeList && jresult instanceof Node)
                {
                    NodeListWrapper nlw = new NodeListWrapper((NodeList) jresult);
                    return Context.javaToJS(nlw, start);
                }
            }
            return result;
        }
    }

    @Override
    protected int getItemCount()
    {
        // Keeps getIds from adding index ids for nodes.
        return -1;
    }

    private final static class NodeListWrapper implements NodeList
    {
        private final NodeList nodeList;

        public NodeListWrapper(NodeList nodeList)
        {
            this.nodeList = nodeList;
        }

        @Override
        public Node item(int index)
        {
            return nodeList.item(index);
        }

        @Override
        public int getLength()
        {
            return nodeList.getLength();
        }
    }
}
