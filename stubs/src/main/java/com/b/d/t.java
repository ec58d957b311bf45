// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

/**
 * The key code that the caller registers before a spelling session is made. The stand-in holds it
 * and grants nothing by it: it is not the licensed engine and has no licence of its own.
 */
public final class t {

    private static int code;

    private t() {
    }

    public static void b(int licenceCode) {
        code = licenceCode;
    }
}
