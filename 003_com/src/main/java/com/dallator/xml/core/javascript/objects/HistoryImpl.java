/*
 * Reports a history holding one entry: the length is always 1 and the state is always null.
 * Navigation and the pushState and replaceState methods change nothing.
 */
package com.dallator.xml.core.javascript.objects;

public class HistoryImpl {

    public int getLength() {
        return 1;
    }

    public void forward() {
    }

    public void go(int delta) {
    }

    public void back() {
    }

    public void go() {
    }

    public Object getState() {
        return null;
    }

    void pushState(Object state, String title, String url) {
    }

    void replaceState(Object state, String url) {
    }

    void replaceState(Object state, String title, String url) {
    }

    void pushState(Object state, String url) {
    }
}
