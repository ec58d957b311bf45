// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

/**
 * The engine's version, as shown in the editor's system information.
 */
public final class r {

    private r() {
    }

    public static String e() {
        return "word-list stand-in 1.0";
    }
}
