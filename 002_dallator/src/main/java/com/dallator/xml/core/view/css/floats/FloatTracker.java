/*
 * Keeps a lazily rebuilt list of every box of float type 1 in a ViewRoot's box tree. The
 * constructor hooks a listener into the tree structure manager, so any view added or removed calls
 * invalidate. invalidate drops the cached list, marks the tracker dirty and runs each registered
 * Invalidator. The next getFloats call walks the tree again and clears the flag. Because dirty
 * starts false, getFloats returns null until the first invalidation.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.util.ObserverList;
import com.dallator.util.RangeList;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssRuleListener;

import java.util.ArrayList;

public class FloatTracker
{
    private ViewRoot owner;
    private ObserverList listeners;
    /**
     * Null before the first rebuild and whenever the owner reports no floats in the document.
     */
    private RangeList floats;
    private boolean dirty;

    public FloatTracker(ViewRoot owner)
    {
        this.owner = owner;
        owner.getTreeStructureManager().addListener(new TreeListener());
    }

    public ViewRoot getOwner()
    {
        return owner;
    }

    public void invalidate()
    {
        // Invalidations while already dirty are no-ops, so listeners run once per clean-to-dirty
        // change until getFloats resets the flag.
        if (!dirty)
        {
            dirty = true;
            floats = null;
            notifyListeners();
        }
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void addListener(Invalidator listener)
    {
        if (listeners == null)
        {
            listeners = new ObserverList();
        }
        listeners.add(listener);
    }

    public void removeListener(Invalidator listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
    }

    private void notifyListeners()
    {
        if (listeners != null)
        {
            int count = listeners.size();
            if (count > 0)
            {
                // Iterates over an array snapshot, so a listener may add or remove listeners
                // during its run without disturbing this loop.
                Object[] items = listeners.toArray();
                for (int i = 0; i < count; i++)
                {
                    try
                    {
                        ((Invalidator)items[i]).run();
                    }
                    catch (Throwable ex)
                    {
                        // Each failure is logged and the loop continues, so one throwing listener
                        // does not stop the others.
                        owner.logException(ex);
                    }
                }
            }
        }
    }

    public RangeList getFloats()
    {
        if (dirty)
        {
            floats = computeFloats();
            dirty = false;
        }
        return floats;
    }

    private RangeList computeFloats()
    {
        // The document's float count decides between a null result and a walk. When there is a
        // walk, the count is used only as the initial list capacity.
        int numFloats = owner.getFloatsInDocument();
        if (numFloats > 0)
        {
            ArrayList floats = new ArrayList(numFloats);
            Box node = owner;
            while (node != null)
            {
                if (node.getFloatType(true) == 1)
                {
                    floats.add(node);
                }
                // Visits the boxes in iterateNextBoxViewNode order starting from the root, so the
                // list keeps that traversal order.
                node = node.iterateNextBoxViewNode();
            }
            return new RangeList(floats);
        }
        else
        {
            return null;
        }
    }

    final class TreeListener implements CssRuleListener
    {
        @Override
        public void onAdded(BoxView node)
        {
            invalidate();
        }

        @Override
        public void onRemoved(BoxView node)
        {
            invalidate();
        }
    }

    public interface Invalidator
    {
        public void run();
    }
}
