/*
 * Sets a function's name by choosing among several static SetFunctionNameNode methods, based on
 * the runtime types of the arguments and on the prefix. The first argument decides whether any
 * function case applies at all. After that, the name's kind (TruffleString or Symbol) and whether
 * the prefix is null/empty or not pick one of four cases, and anything else goes to doUnsupported.
 * Each case that has ever matched sets a bit in state. execute tries only cases whose bits are
 * already set; on a miss it drops to the interpreter, and executeAndSpecialize sets the new bit
 * and runs the chosen method.
 */
package com.dallator.oracle.truffle.js.nodes.function;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.runtime.Strings;
import com.dallator.oracle.truffle.js.runtime.Symbol;
import com.dallator.oracle.truffle.js.runtime.builtins.JSFunctionObject;

@GeneratedBy(SetFunctionNameNode.class)
public final class SetFunctionNameNodeGen extends SetFunctionNameNode {

    /** Bit set of the specializations activated so far; bit 0b10000 is the fallback. */
    @CompilerDirectives.CompilationFinal private int state;

    /**
     * The constructor is private, so instances come only from create.
     */
    private SetFunctionNameNodeGen() {
    }

    @Override
    public void execute(Object arg0, Object arg1, TruffleString arg2) {
        // Reading state once into a local gives every check in this call the same bit set.
        int state = this.state;
        // A state of zero means no case has run yet, so the very first call always goes through
        // executeAndSpecialize.
        if (state != 0) {
            // The mask 0b1111 covers the four function cases; when none are active, or arg0 is not
            // a function, the code skips straight to the fallback check.
            if ((state & 0b1111) != 0 && arg0 instanceof JSFunctionObject) {
                JSFunctionObject arg0_ = (JSFunctionObject) arg0;
                TruffleString arg1_;
                TruffleString prefix_;
                // A null prefix counts the same as an empty one; for example, name "foo" with
                // prefix "" takes this branch under bit 0b1.
                if ((state & 0b1) != 0 && (arg1 instanceof TruffleString) && ((prefix_ = (TruffleString) (arg2)) == null || Strings.isEmpty(arg2))) {
                    arg1_ = (TruffleString) arg1;
                    SetFunctionNameNode.doJSFunctionNoPrefix(arg0_, arg1_, prefix_);
                    return;
                }
                Symbol arg1__;
                TruffleString prefix__;
                if ((state & 0b10) != 0 && (arg1 instanceof Symbol) && ((prefix__ = (TruffleString) (arg2)) == null || Strings.isEmpty(arg2))) {
                    arg1__ = (Symbol) arg1;
                    SetFunctionNameNode.doJSFunctionNoPrefix(arg0_, arg1__, prefix__);
                    return;
                }
                TruffleString arg1___;
                TruffleString prefix___;
                // These prefix tests are the exact opposites of the no-prefix tests, so for any
                // prefix only one of each name-type pair can match.
                if ((state & 0b100) != 0 && (arg1 instanceof TruffleString) && ((prefix___ = arg2) != null && !Strings.isEmpty(arg2))) {
                    arg1___ = (TruffleString) arg1;
                    SetFunctionNameNode.doJSFunctionWithPrefix(arg0_, arg1___, prefix___);
                    return;
                }
                Symbol arg1____;
                TruffleString prefix____;
                if ((state & 0b1000) != 0 && (arg1 instanceof Symbol) && ((prefix____ = arg2) != null && !Strings.isEmpty(arg2))) {
                    arg1____ = (Symbol) arg1;
                    SetFunctionNameNode.doJSFunctionWithPrefix(arg0_, arg1____, prefix____);
                    return;
                }
            }
            // Even with the fallback bit set, the guard sends the call on to respecialize if an
            // inactive case fits. For example, with state 0b10000 and a function, a string name
            // and a null prefix, the guard fails because bit 0b1 is clear.
            if ((state & 0b10000) != 0 && fallbackGuard(state, arg0, arg1, arg2)) {
                SetFunctionNameNode.doUnsupported(arg0, arg1, arg2);
                return;
            }
        }
        // State is about to change, so compiled code that assumed the old bits is discarded.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        executeAndSpecialize(arg0, arg1, arg2);
    }

    /**
     * Cases are checked in the same order as in execute. Bits are only ever ORed in and never
     * cleared, so the set of handled cases only grows.
     */
    private void executeAndSpecialize(Object arg0, Object arg1, TruffleString arg2) {
        int state = this.state;
        if (arg0 instanceof JSFunctionObject) {
            JSFunctionObject arg0_ = (JSFunctionObject) arg0;
            if ((arg1 instanceof TruffleString) && ((arg2 == null || Strings.isEmpty(arg2)))) {
                TruffleString arg1_ = (TruffleString) arg1;
                this.state = state = state | 0b1;
                SetFunctionNameNode.doJSFunctionNoPrefix(arg0_, arg1_, arg2);
                return;
            }
            if ((arg1 instanceof Symbol) && ((arg2 == null || Strings.isEmpty(arg2)))) {
                Symbol arg1_1 = (Symbol) arg1;
                this.state = state = state | 0b10;
                SetFunctionNameNode.doJSFunctionNoPrefix(arg0_, arg1_1, arg2);
                return;
            }
            if ((arg1 instanceof TruffleString) && ((arg2 != null && !Strings.isEmpty(arg2)))) {
                TruffleString arg1_2 = (TruffleString) arg1;
                this.state = state = state | 0b100;
                SetFunctionNameNode.doJSFunctionWithPrefix(arg0_, arg1_2, arg2);
                return;
            }
            if ((arg1 instanceof Symbol) && ((arg2 != null && !Strings.isEmpty(arg2)))) {
                Symbol arg1_3 = (Symbol) arg1;
                this.state = state = state | 0b1000;
                SetFunctionNameNode.doJSFunctionWithPrefix(arg0_, arg1_3, arg2);
                return;
            }
        }
        {
            // This is reached for a non-function arg0, or for a function whose name is neither a
            // TruffleString nor a Symbol.
            this.state = state = state | 0b10000;
            SetFunctionNameNode.doUnsupported(arg0, arg1, arg2);
            return;
        }
    }

    @NeverDefault
    public static SetFunctionNameNode create() {
        return new SetFunctionNameNodeGen();
    }

    // The fallback applies only if no not-yet-activated specialization would match these arguments.
    private boolean fallbackGuard(int state, Object arg0, Object arg1, TruffleString arg2) {
        // If arg0 is not a function, no specialized case can apply, so the fallback is always
        // allowed.
        if (((arg0 instanceof JSFunctionObject))) {
            if ((((state & 0b1) == 0 && (arg1 instanceof TruffleString) && (arg2 == null || Strings.isEmpty(arg2)))
                            || ((state & 0b10) == 0 && (arg1 instanceof Symbol) && (arg2 == null || Strings.isEmpty(arg2)))
                            || ((state & 0b100) == 0 && (arg1 instanceof TruffleString) && (arg2 != null && !Strings.isEmpty(arg2)))
                            || ((state & 0b1000) == 0 && (arg1 instanceof Symbol) && (arg2 != null && !Strings.isEmpty(arg2)))

            )) {
                return false;
            }
        }
        return true;
    }

}
