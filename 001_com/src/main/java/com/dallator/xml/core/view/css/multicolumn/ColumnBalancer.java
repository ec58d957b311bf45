package com.dallator.xml.core.view.css.multicolumn;

import com.dallator.xml.core.view.css.MultiColumnFormatter;

/**
 * This is a helper class to balance the column heights of a
 * MultiColumnFormatter.
 * Depending on the balancing mode it delegates the balancing to a
 * DebugBalancer, a PrototypeBalancer or a MultiLayoutBalancer.
 */
public class ColumnBalancer {

    /**
     * Sign bit of a short, so this mode is the negative value -32768.
     */
    public static final short  RO_BALANCE_DEBUG = (short) 0x8000;

    private MultiColumnFormatter formatter;

    /** Maximum height of a column, when the balancing is done. */
    private int balancedHeight = 0;

    /** The max available width, during the balancing. */
    private int maxAvailableWidth;
    /** The max column height, during the balancing. */
    private int maxColumnHeight;
    /** The allready consumed height, during the balamcnig. */
    private int consumedHeight;

    private boolean balancingAborted = false;

    /**
     * Cached strategy; it is replaced whenever the requested mode needs another balancer class.
     */
    private AbstractBalancer balancer=null;

    /**
     * Creates a new ColumnBalancer.
     *
     * @param formatter the formatter requesting to balance the table columns
     */
    public ColumnBalancer(MultiColumnFormatter formatter) {
        super();
        this.formatter = formatter;
    }

    /**
     * Balances the columns of the formatters view using the given balancing mode.
     */
    public void balance(short balancingMode) {
        // Set width, column height and consumed height before calling; the modes read the stored
        // fields.
        switch (balancingMode) {
            case RO_BALANCE_DEBUG: {
                balancedHeight = balanceDebug();
                break;
            }

            case 418: {
                balancedHeight = balancePrototype(maxAvailableWidth, maxColumnHeight, consumedHeight);
                break;
            }

            default: {
                balancedHeight = balanceMultiLayout();
            }
        }
    }

    /**
     * @return a finally balanced height
     */
    private int balanceDebug() {
        // DebugBalancer extends MultiLayoutBalancer, so an instanceof test on a cached
        // DebugBalancer also passes for MultiLayoutBalancer.
        if (balancer==null || !(balancer instanceof DebugBalancer)){
            balancer= new DebugBalancer(formatter);
        }
        DebugBalancer debugBalancer=(DebugBalancer) balancer;
        debugBalancer.setMaxAvailableWidth(maxAvailableWidth);
        debugBalancer.setConsumedHeight(consumedHeight);

        debugBalancer.balance();
        balancingAborted = debugBalancer.isBalancingAborted();
        return debugBalancer.getBalancedHeight();

    }

    /**
     * @return a finally balanced height
     */
    private int balanceMultiLayout() {
        // A cached DebugBalancer also passes the instanceof test, so it is replaced explicitly.
        if (balancer==null || !(balancer instanceof MultiLayoutBalancer) || balancer instanceof DebugBalancer){
            balancer= new MultiLayoutBalancer(formatter);
        }
        MultiLayoutBalancer multiLayoutBalancer=(MultiLayoutBalancer) balancer;
        multiLayoutBalancer.setMaxAvailableWidth(maxAvailableWidth);
        multiLayoutBalancer.setConsumedHeight(consumedHeight);

        multiLayoutBalancer.balance();
        balancingAborted = multiLayoutBalancer.isBalancingAborted();
        return multiLayoutBalancer.getBalancedHeight();
    }

    /**
     * The prototype path never updates balancingAborted, so its value stays from the last other
     * mode.
     */
    private int balancePrototype(int width, int maxColumnHeight, int consumedHeight) {
        if (balancer==null || !(balancer instanceof PrototypeBalancer)){
            balancer= new PrototypeBalancer(formatter);
        }
        PrototypeBalancer prototypeBalancer=(PrototypeBalancer) balancer;
        prototypeBalancer.setWidth(width);
        prototypeBalancer.setMaxColumnHeight(maxColumnHeight);
        prototypeBalancer.setConsumedHeight(consumedHeight);

        prototypeBalancer.balance();
        return prototypeBalancer.getBalancedHeight();
    }

    /**
     * Sets the maximum width available for each column.
     *
     * @param maxAvailableWidth The maxAvailableWidth to set.
     */
    public void setWidth(int maxAvailableWidth) {
        this.maxAvailableWidth = maxAvailableWidth;
    }

    /**
     * @param maxColumnHeight The maxColumnHeight to set.
     */
    public void setMaxColumnHeight(int maxColumnHeight) {
        this.maxColumnHeight = maxColumnHeight;
    }

    /**
     * Sets the height already consumed by the view before the balancing.
     *
     * @param consumedHeight The consumedHeight to set.
     */
    public void setConsumedHeight(int consumedHeight) {
        this.consumedHeight = consumedHeight;
    }

    public int getConsumedHeight() {
        return consumedHeight;
    }

    public int getBalancedHeight() {
        return balancedHeight;
    }

    /**
     * Returns if the balancing was successful or not.
     *
     * @return true, if the balancing was not successful
     */
    public boolean isBalancingAborted() {
        return balancingAborted;
    }

}
