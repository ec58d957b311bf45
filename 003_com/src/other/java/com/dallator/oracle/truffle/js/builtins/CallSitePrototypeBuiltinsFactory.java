/*
 * Builds the executable nodes for three call-site prototype builtins, each taking one receiver and
 * returning either a getter result (getNumber, get or getBoolean) for a JSObject receiver or the
 * result of incompatibleReceiver for any other value. Every node keeps a bit set of the receiver
 * kinds it has met: 0b1 for JSObject and 0b10 for anything else. execute takes the matching branch
 * when the bits already cover the receiver. Otherwise it leaves compiled code and calls
 * executeAndSpecialize, which adds the bit and computes the result. Nodes are made only through
 * the static create methods, since the constructors are private.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

@GeneratedBy(CallSitePrototypeBuiltins.class)
public final class CallSitePrototypeBuiltinsFactory {

    /**
     * Node whose receiver, when it is a JSObject, is answered by the inherited getNumber method.
     */
    @GeneratedBy(CallSitePrototypeBuiltins.CallSiteGetNumberNode.class)
    static final class CallSiteGetNumberNodeGen extends CallSitePrototypeBuiltins.CallSiteGetNumberNode {

        /**
         * Bits are only ever added, so the value moves from 0 to 0b1 or 0b10 and at most to 0b11;
         * compiled code treats it as a constant until it is invalidated.
         */
        @CompilerDirectives.CompilationFinal private int state;
        @Node.Child private JavaScriptNode receiverNode;

        private CallSiteGetNumberNodeGen(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            super(context, builtin, prototype);
            // Only the first argument is kept, and execute calls it unchecked, so callers must
            // pass at least one argument node.
            this.receiverNode = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new one-element array is built on each call, so changing it leaves the child node
            // untouched.
            return new JavaScriptNode[] {receiverNode};
        }

        /**
         * Returns false only for a JSObject receiver whose JSObject bit is still unset. Such a
         * receiver then falls through to specialization instead of being sent to
         * incompatibleReceiver.
         */
        private boolean fallbackGuard(int state, Object receiver) {
            if ((state & 0b1) == 0 && receiver instanceof JSObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object receiver = this.receiverNode.execute(frameValue);
            // State 0 means no receiver has been seen yet, so the first call always goes to
            // executeAndSpecialize.
            if (state != 0) {
                if ((state & 0b1) != 0 && receiver instanceof JSObject) {
                    JSObject receiverJSObject = (JSObject) receiver;
                    return getNumber(receiverJSObject);
                } else if ((state & 0b10) != 0 && fallbackGuard(state, receiver)) {
                    return incompatibleReceiver(receiver);
                }
            }
            // Invalidation discards compiled code built for the old state, so the new bit is
            // honoured once the node is compiled again.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiver);
        }

        /**
         * Runs in the interpreter. It records which case the receiver needs and then produces the
         * same result that the fast path would give.
         */
        private Object executeAndSpecialize(Object receiver) {
            int state = this.state;
            if (receiver instanceof JSObject) {
                // The bit is stored before the getter runs, so it stays set even if the getter
                // throws.
                this.state = state = state | 0b1;
                JSObject receiverJSObject = (JSObject) receiver;
                return getNumber(receiverJSObject);
            }
            // Any value that is not a JSObject lands here, including primitives, null and
            // undefined.
            this.state = state = state | 0b10;
            return incompatibleReceiver(receiver);
        }

        @NeverDefault
        public static CallSitePrototypeBuiltins.CallSiteGetNumberNode create(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            return new CallSiteGetNumberNodeGen(context, builtin, prototype, arguments);
        }

    }

    /**
     * Same state machine as the number node, but a JSObject receiver is answered by the inherited
     * get method.
     */
    @GeneratedBy(CallSitePrototypeBuiltins.CallSiteGetNode.class)
    static final class CallSiteGetNodeGen extends CallSitePrototypeBuiltins.CallSiteGetNode {

        @CompilerDirectives.CompilationFinal private int state;
        @Node.Child private JavaScriptNode receiverNode;

        private CallSiteGetNodeGen(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            super(context, builtin, prototype);
            this.receiverNode = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        private boolean fallbackGuard(int state, Object receiver) {
            if ((state & 0b1) == 0 && receiver instanceof JSObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object receiver = this.receiverNode.execute(frameValue);
            if (state != 0) {
                if ((state & 0b1) != 0 && receiver instanceof JSObject) {
                    JSObject receiverJSObject = (JSObject) receiver;
                    return get(receiverJSObject);
                } else if ((state & 0b10) != 0 && fallbackGuard(state, receiver)) {
                    return incompatibleReceiver(receiver);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiver);
        }

        private Object executeAndSpecialize(Object receiver) {
            int state = this.state;
            if (receiver instanceof JSObject) {
                this.state = state = state | 0b1;
                JSObject receiverJSObject = (JSObject) receiver;
                return get(receiverJSObject);
            }
            // A JSObject never reaches this line, because the earlier check returns first.
            this.state = state = state | 0b10;
            return incompatibleReceiver(receiver);
        }

        @NeverDefault
        public static CallSitePrototypeBuiltins.CallSiteGetNode create(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            return new CallSiteGetNodeGen(context, builtin, prototype, arguments);
        }

    }

    /**
     * Same state machine again, with JSObject receivers answered by the inherited getBoolean
     * method.
     */
    @GeneratedBy(CallSitePrototypeBuiltins.CallSiteGetBooleanNode.class)
    static final class CallSiteGetBooleanNodeGen extends CallSitePrototypeBuiltins.CallSiteGetBooleanNode {

        @CompilerDirectives.CompilationFinal private int state;
        @Node.Child private JavaScriptNode receiverNode;

        private CallSiteGetBooleanNodeGen(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            super(context, builtin, prototype);
            this.receiverNode = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode};
        }

        private boolean fallbackGuard(int state, Object receiver) {
            if ((state & 0b1) == 0 && receiver instanceof JSObject) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object receiver = this.receiverNode.execute(frameValue);
            if (state != 0) {
                if ((state & 0b1) != 0 && receiver instanceof JSObject) {
                    JSObject receiverJSObject = (JSObject) receiver;
                    return getBoolean(receiverJSObject);
                } else if ((state & 0b10) != 0 && fallbackGuard(state, receiver)) {
                    return incompatibleReceiver(receiver);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiver);
        }

        private Object executeAndSpecialize(Object receiver) {
            int state = this.state;
            if (receiver instanceof JSObject) {
                this.state = state = state | 0b1;
                JSObject receiverJSObject = (JSObject) receiver;
                return getBoolean(receiverJSObject);
            }
            // Setting this bit alongside 0b1 yields state 0b11, after which both branches run
            // without further invalidation.
            this.state = state = state | 0b10;
            return incompatibleReceiver(receiver);
        }

        @NeverDefault
        public static CallSitePrototypeBuiltins.CallSiteGetBooleanNode create(JSContext context, JSBuiltin builtin, CallSitePrototypeBuiltins.CallSitePrototype prototype, JavaScriptNode[] arguments) {
            return new CallSiteGetBooleanNodeGen(context, builtin, prototype, arguments);
        }

    }

}
