/*
 * Four public mutable float fields, one per box side, without behavior.
 */
package com.dallator.xml.core.view.css.border;

final class Bounds {
    public float top;
    public float right;
    public float bottom;
    public float left;
}
