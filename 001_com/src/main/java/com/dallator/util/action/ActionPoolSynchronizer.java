package com.dallator.util.action;

import com.dallator.util.MapIterator;

import javax.swing.Action;

/**
 * This class synchronizes two ActionPool. The synchronization will be done in
 * push mode which means every change in the source pool will be propagated to
 * the target pool. The actionIds of the source pool will be prefixed before
 * the actions are put into the target pool.
 *
 */
public class ActionPoolSynchronizer {

    ActionPool sourcePool;
    ActionPool targetPool;
    String prefix;
    private ActionPoolListener poolListener;

    /**
     * Instantiates an uninitialized synchronizer.
     */
    public ActionPoolSynchronizer() {
    }

    /**
     * Instantiates a synchronized ActionPoolSynchronizer.
     *
     * @see ActionPoolSynchronizer#ActionPoolSynchronizer()
     */
    public ActionPoolSynchronizer(String id, ActionPool source,
            ActionPool target) {
        synchronize(id, source, target);
    }

    /**
     * Setup synchronisation of given pools. This is the core operation of the
     * synchronizer. It establishes a new synchronisation operation between
     * source and targetPool.
     *
     * @param id A prefix for Id's of synchronized actions.
     * @param source Source pool
     * @param target Target pool
     */
    private void synchronize(String id, ActionPool source, ActionPool target) {
        // When any argument is null, the current synchronisation is kept unchanged.
        if ((source == null) || (id == null) || (target == null)) {
            return;
        }
        // Release any existing synchronisation
        release();
        // Setup synchronisation
        sourcePool = source;
        targetPool = target;
        prefix = id;
        // Synchronize prefixed actions from source to target.
        for (MapIterator i = source.iterator(); i.hasNext();) {
            target.putAction(prefixId((String) i.next()),
                    (Action) i.getValue());
        }
        // Attach poolListener
        poolListener = new PoolListener();
        source.addActionPoolListener(poolListener);
    }

    /**
     * Release any synchronisation that was setup on this synchronizer and
     * remove the synchronized actions from the target pool.
     */
    public void release() {
        if (poolListener != null) {
            sourcePool.removeActionPoolListener(poolListener);
            poolListener = null;
            // Only ids currently in the source are removed from the target, so prefixed ids
            // written into the target by other means are left alone.
            for (MapIterator i = sourcePool.iterator(); i.hasNext();) {
                targetPool.removeAction(prefixId((String) i.next()));
            }
            sourcePool = null;
            targetPool = null;
            prefix = null;
        }
    }

    /**
     * A small utility method to prefix ActionId.
     *
     * @param id The sourcePool actionId
     * @return The targetPool actionId
     */
    String prefixId(String id) {
        // The target id is the prefix followed by the source id. For example, prefix "doc." and id
        // "save" give "doc.save".
        StringBuffer sb = new StringBuffer(prefix.length() + id.length());

        sb.append(prefix);
        sb.append(id);

        return sb.toString();
    }

    //-----------------------------------------------------------------------------
    // Inner classes
    //-----------------------------------------------------------------------------
    /**
     * Class to handle changes in source pool - propagate it to the target pool.
     */
    final class PoolListener
            implements ActionPoolListener {

        public PoolListener() {
        }

        public void actionAdded(ActionPoolEvent e) {
            targetPool.putAction(prefixId(e.getActionId()), e.getNewAction());
        }

        /**
         * A replacement is handled the same way as an addition, because putAction overwrites the
         * target entry.
         */
        public void actionReplaced(ActionPoolEvent e) {
            actionAdded(e);
        }

        public void actionRemoved(ActionPoolEvent e) {
            targetPool.removeAction(prefixId(e.getActionId()));
        }
    }
}
