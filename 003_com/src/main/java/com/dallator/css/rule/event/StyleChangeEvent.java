package com.dallator.css.rule.event;

import com.dallator.css.rule.StyleNode;

import java.util.EventObject;

/**
 * Represents a change event for a style rule.
 *
 */
public class StyleChangeEvent extends EventObject {

    /**
     * No change event.
     */
    public static final short NONE = 0;

    /**
     * Source rule has changed completely.
     */
    public static final short SET_TEXT = 1;

    /**
     * Source rule has been changed by setting a name or charset or some other identification.
     */
    public static final short SET_NAME = 2;

    /**
     * Source rule has been changed by setting a body data.
     */
    public static final short SET_BODY = 3;

    /**
     * Source rule = parent rule; target = inserted child rule
     */
    public static final short INSERT_RULE = 4;

    /**
     * Source rule = parent rule; target = deleted child rule
     */
    public static final short DELETE_RULE = 5;

    /**
     * Source rule = parent rule; target = replaced child rule
     */
    public static final short REPLACE_RULE = 6;

    /**
     * Source rule = style declaration; target = inserted statement
     */
    public static final short SET_PROPERTY = 7;

    /**
     * Source rule = style declaration; target = deleted statement
     */
    public static final short REMOVE_PROPERTY = 8;

    /**
     * Source rule = style declaration; target = important flag setting
     */
    public static final short SET_PRIORITY = 9;

    /**
     * Source rule = statement; target = inserted/deleted/replaced value
     */
    public static final short SET_VALUE = 10;

    /**
     * Source rule = media rule; target = inserted/deleted/replaced medium
     */
    public static final short SET_MEDIA = 11;
    public static final short SET_SELECTOR = 12;
    public static final short SET_STYLE = 13;
    public static final short SET_RULE = 14;
    public static final short SET_SHEET = 15;
    public static final short SET_IMPORT = 16;
    public static final short SET_CHARSET = 17;
    public static final short SET_NAMESPACE = 18;
    public static final short SET_FONT = 19;
    public static final short SET_PAGE = 20;
    public static final short SET_MARGIN = 21;
    public static final short SET_COUNTER = 22;
    public static final short SET_KEYFRAME = 23;
    public static final short SET_OTHER = 24;

    private StyleNode rule;

    private StyleNode target;

    private short type;

    private String propertyName;

    private Object oldValue;

    private Object newValue;


    /**
     * normalize() must run after all fields are assigned, since it may reset the type to NONE and
     * null out fields. EventObject rejects a null rule with IllegalArgumentException.
     */
    private StyleChangeEvent(StyleNode rule, short type, StyleNode target, String propertyName, Object oldValue, Object newValue) {

        super(rule);
        this.type = type;
        this.target = target;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.normalize();

    }

    /**
     * @param type One of the event types defined in this class or derivations.
     */
    public StyleChangeEvent(StyleNode rule, short type, StyleNode target) {

        this(rule, type, target, null, null, null);

    }


    /**
     * Creates a property change event with the given rule as target.
     *
     * @param rule the changed rule
     * @param propertyName the changed property
     * @param oldValue the previous value
     * @param newValue the new value
     */
    public StyleChangeEvent(StyleNode rule, String propertyName, Object oldValue, Object newValue) {

        // A property change uses the rule as its target; normalize() then clears the source, so
        // getRule() returns null for these events and listeners must read getTarget().
        this(rule, StyleChangeEvent.SET_COUNTER, rule, propertyName, oldValue, newValue);

    }


    /**
     * Enforces per type which fields an event carries: identification and body changes keep only
     * the source, child rule and declaration changes keep source and target, and property changes
     * keep target, name and values. An event lacking its required fields becomes NONE.
     */
    private void normalize() {

        switch (this.type) {

            case NONE:
                break;
            case SET_TEXT:
            case SET_NAMESPACE:
            case SET_IMPORT:
            case SET_PAGE:
            case SET_FONT:
            case SET_NAME:
            case SET_VALUE:
            case SET_MEDIA:
            case SET_CHARSET:
            case SET_STYLE:
            case SET_RULE:
            case SET_SHEET:
            case SET_SELECTOR:
            case SET_BODY:
            case SET_MARGIN:
                // Source given, target optional?
                if (this.source == null) {
                    this.type = NONE;
                } else {
                    if (this.type != SET_VALUE) {
                        this.target = null;
                    }
                    this.propertyName = null;
                    this.oldValue = null;
                    this.newValue = null;
                }
                break;
            case INSERT_RULE:
            case REMOVE_PROPERTY:
            case SET_PROPERTY:
            case REPLACE_RULE:
            case DELETE_RULE:
            case SET_PRIORITY:
                // Source and target given? (source = parent rule of target)
                if ((this.source == null) || (this.target == null)) {
                    this.type = NONE;
                } else {
                    this.propertyName = null;
                    this.oldValue = null;
                    this.newValue = null;
                }
                break;
            case SET_COUNTER:
            case SET_KEYFRAME:
            case SET_OTHER:
                // Property name and target given; equal old and new values mean no change
                if ((this.propertyName == null) || (this.target == null)) {
                    this.type = NONE;
                } else {
                    // Equal non-null values, for example "10" to "10", mean no change. Two null
                    // values are not compared and still count as a change.
                    if ((this.oldValue != null) && (this.newValue != null) && this.oldValue.equals(this.newValue)) {
                        this.type = NONE;
                    }
                    // Property events are identified by their target alone, so the source is
                    // dropped.
                    this.source = null;
                }
                break;
            default:
                // Any unlisted code, for example 25 or a negative value, becomes NONE rather than
                // passing through.
                this.type = NONE;

        }

    }

    /**
     * Returns true if some modification of the source occurred.
     */
    public boolean isModified() {

        // False also for events that normalize() downgraded to NONE, so listeners can skip them
        // without inspecting other fields.
        return (this.type != StyleChangeEvent.NONE);

    }

    /**
     * @return the source rule
     */
    public StyleNode getRule() {

        // Returns null for SET_COUNTER, SET_KEYFRAME and SET_OTHER events, because normalize()
        // clears their source.
        return (StyleNode) this.getSource();

    }

    /**
     * @return the type
     */
    public short getType() {
        return this.type;
    }


    /**
     * @return the target
     */
    public StyleNode getTarget() {
        return this.target;
    }

    /**
     * Returns the modified property or null, if not applicable, e.g. parent rule of inserted/deleted/replaced rule event or set name event.
     *
     * @return the propertyName
     */
    public String getPropertyName() {
        return this.propertyName;
    }

    /**
     * @return the oldValue
     */
    public Object getOldValue() {
        return this.oldValue;
    }

    /**
     * @return the newValue
     */
    public Object getNewValue() {
        return this.newValue;
    }

}
