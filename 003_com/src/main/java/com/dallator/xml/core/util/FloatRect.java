/*
 * Float rectangle built on Rectangle2D.Float that adds float-typed right and bottom edges,
 * in-place moves and resizes, and inset and outset helpers for box-edge arithmetic. Intersection
 * and union return new rectangles, while inset and outset write into a rectangle the caller
 * supplies.
 */
package com.dallator.xml.core.util;

import java.awt.geom.Rectangle2D;

public class FloatRect extends Rectangle2D.Float{

    public FloatRect(){        
    }

    public FloatRect(float x, float y, float w, float h){
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public FloatRect(float w, float h){
        this(0, 0, w, h);
    }

    public FloatRect(Rectangle2D r){
        setRect(r);
    }

    /**
     * With assumeZeroOrigin the edge is measured from 0 instead of x, so for x=10 and width=50 it
     * returns 50 rather than 60.
     */
    public float getRight(boolean assumeZeroOrigin){
        if(assumeZeroOrigin){
            return width;
        }
        else{
            return getRight();
        }
    }

    /**
     * Same rule as getRight(boolean), applied to y and height.
     */
    public float getBottom(boolean assumeZeroOrigin){
        if(assumeZeroOrigin){
            return height;
        }
        else{
            return getBottom();
        }
    }

    public float getRight(){
        return x + width;
    }

    public float getBottom(){
        return y + height;
    }

    public void setLocation(float x, float y){
        this.x = x;
        this.y = y;
    }

    public void setSize(float w, float h){
        width = w;
        height = h;
    }

    public void translate(float dx, float dy){
        x += dx;
        y += dy;
    }

    /**
     * Both operands stay unchanged; the intersection is written into a fresh rectangle.
     */
    public FloatRect intersectWith(FloatRect r){
        FloatRect result = new FloatRect();
        Rectangle2D.intersect(this, r, result);
        return result;
    }

    public FloatRect unionWith(FloatRect r){
        FloatRect result = new FloatRect();
        Rectangle2D.union(this, r, result);
        return result;
    }

    /**
     * Grows each side by its own amount: (10,10,100,50) with top 2, bottom 3, left 1 and right 4
     * becomes (9,8,105,55). All four arguments are computed before setRect writes, so result may
     * be this rectangle itself.
     */
    public FloatRect outset(float top, float bottom, float left, float right, FloatRect result){
        result.setRect(x - left, y - top, width + left + right, height + top + bottom); 
        return result;       
    }

    /**
     * Shrinks each side by its own amount. Nothing clamps the result, so insets larger than the
     * size give a negative width or height. As with outset, result may be this rectangle itself.
     */
    public FloatRect inset(float top, float bottom, float left, float right, FloatRect result){
        result.setRect(x + left, y + top, width - left - right, height - top - bottom);  
        return result;       
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[x=");
        sb.append(x);
        sb.append(",y=");
        sb.append(y);
        sb.append(",w=");
        sb.append(width);
        sb.append(",h=");
        sb.append(height);
        sb.append("]");
        return sb.toString();
    }
}
