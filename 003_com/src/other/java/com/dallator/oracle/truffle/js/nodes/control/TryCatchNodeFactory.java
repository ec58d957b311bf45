/*
 * Turns a caught Throwable into the object a catch clause receives, picking one of four handlers
 * by the exception's type. It records in a bit set which handlers have been reached, so later
 * calls test only those. On a miss, execute drops to the interpreter, invalidates compiled code
 * and calls executeAndSpecialize, which sets the matching bit and runs the handler. fallbackGuard_
 * keeps the catch-all handler from taking a type whose own handler is not yet recorded.
 */
package com.dallator.oracle.truffle.js.nodes.control;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.JSException;
import com.dallator.oracle.truffle.js.runtime.UserScriptException;

@GeneratedBy(TryCatchNode.class)
public final class TryCatchNodeFactory {

    @GeneratedBy(TryCatchNode.GetErrorObjectNode.class)
    public static final class GetErrorObjectNodeGen extends TryCatchNode.GetErrorObjectNode {

        /**
         * Bits: 0b1 JSException, 0b10 UserScriptException, 0b100 StackOverflowError, 0b1000 any
         * other Throwable. Zero means no call has run yet; bits are only ever added.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private GetErrorObjectNodeGen(JSContext context) {
            super(context);
        }

        @Override
        public Object execute(Throwable e) {
            // A local copy lets every check in this call read the same snapshot of the bits.
            int state = this.state;
            if (state != 0 /* is not Uninitialized */) {
                if ((state & 0b1) != 0 /* is doJSException(jsException) */ && e instanceof JSException) {
                    JSException jsException = (JSException) e;
                    return doJSException(jsException);
                }
                if ((state & 0b10) != 0 /* is doUserScriptException(userScriptException) */ && e instanceof UserScriptException) {
                    UserScriptException userScriptException = (UserScriptException) e;
                    return TryCatchNode.GetErrorObjectNode.doUserScriptException(userScriptException);
                }
                if ((state & 0b100) != 0 /* is doStackOverflowError(stackOverflow) */ && e instanceof StackOverflowError) {
                    StackOverflowError stackOverflow = (StackOverflowError) e;
                    return doStackOverflowError(stackOverflow);
                }
                // Example: with state 0b1000 alone, a JSException fails fallbackGuard_ because bit
                // 0b1 is clear. It then goes to executeAndSpecialize, which leaves state at
                // 0b1001.
                if ((state & 0b1000) != 0 /* is doOther(e) */ && fallbackGuard_(state, e)) {
                    return TryCatchNode.GetErrorObjectNode.doOther(e);
                }
            }
            // The bit set is compilation-final, so compiled code built on the old bits must be
            // discarded before they change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(e);
        }

        /**
         * Type tests run in the same order as in execute, so an exception matching more than one
         * type reaches the earliest handler either way.
         */
        private Object executeAndSpecialize(Throwable e) {
            int state = this.state;
            if (e instanceof JSException) {
                JSException jsException = (JSException) e;
                this.state = state = state | 0b1 /* add doJSException(jsException) */;
                return doJSException(jsException);
            }
            if (e instanceof UserScriptException) {
                UserScriptException userScriptException = (UserScriptException) e;
                this.state = state = state | 0b10 /* add doUserScriptException(userScriptException) */;
                return TryCatchNode.GetErrorObjectNode.doUserScriptException(userScriptException);
            }
            if (e instanceof StackOverflowError) {
                StackOverflowError stackOverflow = (StackOverflowError) e;
                this.state = state = state | 0b100 /* add doStackOverflowError(stackOverflow) */;
                return doStackOverflowError(stackOverflow);
            }
            // Any Throwable of none of the three types lands here.
            this.state = state = state | 0b1000 /* add doOther(e) */;
            return TryCatchNode.GetErrorObjectNode.doOther(e);
        }

        private boolean fallbackGuard_(int state, Throwable e) {
            if (((state & 0b1) == 0 /* is-not doJSException(jsException) */) && e instanceof JSException) {
                return false;
            }
            if (((state & 0b10) == 0 /* is-not doUserScriptException(userScriptException) */) && e instanceof UserScriptException) {
                return false;
            }
            if (((state & 0b100) == 0 /* is-not doStackOverflowError(stackOverflow) */) && e instanceof StackOverflowError) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static TryCatchNode.GetErrorObjectNode create(JSContext context) {
            return new GetErrorObjectNodeGen(context);
        }

    }

}
