/*
 * Provides the nodes for three async-context variable prototype methods: run (receiver, this
 * argument, value, argument array), get and name (receiver only). Each node evaluates its
 * children, then uses an int of state bits to pick among cases already seen: bit 0b1 for a
 * variable receiver and bit 0b10 for invalidReceiver. Input not yet seen leaves compiled code and
 * goes through executeAndSpecialize, which chooses the case, adds its bit and runs it. Only run
 * needs extra setup, inserting a function-call child before setting its bit. The three nodes share
 * no state; each keeps its own bits.
 */
package com.dallator.oracle.truffle.js.builtins.asynccontext;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.nodes.function.JSFunctionCallNode;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.asynccontext.JSAsyncContextVariable;
import com.dallator.oracle.truffle.js.runtime.builtins.asynccontext.JSAsyncContextVariableObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(AsyncContextVariablePrototypeBuiltins.class)
public final class AsyncContextVariablePrototypeBuiltinsFactory {

    @GeneratedBy(AsyncContextVariablePrototypeBuiltins.AsyncContextRunNode.class)
    public static final class AsyncContextRunNodeGen extends AsyncContextVariablePrototypeBuiltins.AsyncContextRunNode {

        /**
         * Filled by position from args: receiver at 0, this argument at 1, value at 2, argument
         * array at 3; missing entries stay null.
         */
        @Node.Child private JavaScriptNode receiverNode_;
        @Node.Child private JavaScriptNode thisArgNode_;
        @Node.Child private JavaScriptNode valueNode_;
        @Node.Child private JavaScriptNode argsNode_;

        /**
         * 0b1 records the run case and 0b10 the invalidReceiver case. Bits are only added; for
         * example, 0 becomes 0b10 after a call on a number receiver.
         */
        private @CompilerDirectives.CompilationFinal int state_;

        /**
         * Created on the first variable receiver in executeAndSpecialize and reused by every later
         * run call; null until then.
         */
        @Node.Child private JSFunctionCallNode runCallNode_;

        private AsyncContextRunNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.receiverNode_ = (args != null && 0 < args.length) ? args[0] : null;
            this.thisArgNode_ = (args != null && 1 < args.length) ? args[1] : null;
            this.valueNode_ = (args != null && 2 < args.length) ? args[2] : null;
            this.argsNode_ = (args != null && 3 < args.length) ? args[3] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Same positional order as the constructor, so create can rebuild an equivalent node
            // from it.
            return new JavaScriptNode[] {receiverNode_, thisArgNode_, valueNode_, argsNode_};
        }

        @Override
        @SuppressWarnings("unused")
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object receiverValue = this.receiverNode_.execute(frameValue);
            Object thisArgValue = this.thisArgNode_.execute(frameValue);
            Object valueValue = this.valueNode_.execute(frameValue);
            // Every child runs before dispatch, including value, which is passed unchanged to run
            // or invalidReceiver.
            Object argsValue_ = this.argsNode_.execute(frameValue);
            // With no bits set, nothing has been seen and control goes to the slow path.
            if (state != 0 /* is-active run(JSAsyncContextVariableObject, Object, Object, Object[], JSFunctionCallNode) || invalidReceiver(Object, Object, Object, Object…) */) {
                if (argsValue_ instanceof Object[]) {
                    Object[] argsValue = (Object[]) argsValue_;
                    // Both a set bit and a matching receiver type are needed; the run bit alone
                    // does not admit a different receiver.
                    if ((state & 0b1) != 0 /* is-active run(JSAsyncContextVariableObject, Object, Object, Object[], JSFunctionCallNode) */ && receiverValue instanceof JSAsyncContextVariableObject) {
                        JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                        JSFunctionCallNode runCallNodeValue_ = this.runCallNode_;
                        // A null node here is handled like an unseen case and falls to the slow
                        // path.
                        if (runCallNodeValue_ != null) {
                            return run(receiverValue_, thisArgValue, valueValue, argsValue, runCallNodeValue_);
                        }
                    }
                    if ((state & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object, Object…) */) {
                        // Invalid receivers are decided by the isJSAsyncContextVariable test
                        // rather than instanceof, matching the check in executeAndSpecialize.
                        if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                            return invalidReceiver(receiverValue, thisArgValue, valueValue, argsValue);
                        }
                    }
                }
            }
            // Invalidates compiled code so the next compile includes any newly added state bit.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, thisArgValue, valueValue, argsValue_);
        }

        private Object executeAndSpecialize(Object receiverValue, Object thisArgValue, Object valueValue, Object argsValue) {
            int state = state_;
            if (argsValue instanceof Object[]) {
                Object[] argsValue_ = (Object[]) argsValue;
                if (receiverValue instanceof JSAsyncContextVariableObject) {
                    JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                    // Insert makes the call node a child of this node. The fence then orders its
                    // setup ahead of the publishing write to runCallNode_ and the state bit.
                    JSFunctionCallNode runCallNodeValue = this.insert(JSFunctionCallNode.createCall());
                    Objects.requireNonNull(runCallNodeValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.runCallNode_ = runCallNodeValue;
                    state_ = state | 0b1 /* add-active run(JSAsyncContextVariableObject, Object, Object, Object[], JSFunctionCallNode) */;
                    return run(receiverValue_, thisArgValue, valueValue, argsValue_, runCallNodeValue);
                } else {
                    // A receiver accepted by isJSAsyncContextVariable but not a
                    // JSAsyncContextVariableObject reaches neither case and ends in the exception
                    // below.
                    if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                        state_ = state | 0b10 /* add-active invalidReceiver(Object, Object, Object, Object…) */;
                        return invalidReceiver(receiverValue, thisArgValue, valueValue, argsValue_);
                    }
                }
            }
            // Also thrown when the argument value is not an Object[], before the receiver is
            // examined.
            throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_, this.thisArgNode_, this.valueNode_, this.argsNode_}, receiverValue, thisArgValue, valueValue, argsValue);
        }

        @NeverDefault
        public static AsyncContextVariablePrototypeBuiltins.AsyncContextRunNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new AsyncContextRunNodeGen(context, builtin, args);
        }

    }

    @GeneratedBy(AsyncContextVariablePrototypeBuiltins.AsyncContextGetNode.class)
    public static final class AsyncContextGetNodeGen extends AsyncContextVariablePrototypeBuiltins.AsyncContextGetNode {

        /**
         * Sole child, taken from args[0]; this node reads nothing else from the frame.
         */
        @Node.Child private JavaScriptNode receiverNode_;

        /**
         * 0b1 for the get case and 0b10 for invalidReceiver; starts at zero.
         */
        private @CompilerDirectives.CompilationFinal int state_;

        private AsyncContextGetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.receiverNode_ = (args != null && 0 < args.length) ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode_};
        }

        @Override
        @SuppressWarnings("unused")
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object receiverValue = this.receiverNode_.execute(frameValue);
            // Unlike run, this node has no cached child, so a set bit and a matching receiver are
            // enough to take the fast path.
            if (state != 0 /* is-active get(JSAsyncContextVariableObject) || invalidReceiver(Object) */) {
                if ((state & 0b1) != 0 /* is-active get(JSAsyncContextVariableObject) */ && receiverValue instanceof JSAsyncContextVariableObject) {
                    JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                    return get(receiverValue_);
                }
                if ((state & 0b10) != 0 /* is-active invalidReceiver(Object) */) {
                    if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                        return invalidReceiver(receiverValue);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue);
        }

        private Object executeAndSpecialize(Object receiverValue) {
            int state = state_;
            if (receiverValue instanceof JSAsyncContextVariableObject) {
                JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                // No setup comes before the bit, since get uses only the receiver.
                state_ = state | 0b1 /* add-active get(JSAsyncContextVariableObject) */;
                return get(receiverValue_);
            } else {
                if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                    state_ = state | 0b10 /* add-active invalidReceiver(Object) */;
                    return invalidReceiver(receiverValue);
                }
            }
            // Reached for a receiver that the type test reports as a variable even though it is
            // not a JSAsyncContextVariableObject.
            throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverValue);
        }

        @NeverDefault
        public static AsyncContextVariablePrototypeBuiltins.AsyncContextGetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new AsyncContextGetNodeGen(context, builtin, args);
        }

    }

    @GeneratedBy(AsyncContextVariablePrototypeBuiltins.AsyncContextNameNode.class)
    public static final class AsyncContextNameNodeGen extends AsyncContextVariablePrototypeBuiltins.AsyncContextNameNode {

        /**
         * Taken from args[0]; the name case reads only the receiver.
         */
        @Node.Child private JavaScriptNode receiverNode_;

        /**
         * Bits work as in the get node: 0b1 for name, 0b10 for invalidReceiver.
         */
        private @CompilerDirectives.CompilationFinal int state_;

        private AsyncContextNameNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.receiverNode_ = (args != null && 0 < args.length) ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {receiverNode_};
        }

        @Override
        @SuppressWarnings("unused")
        public Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object receiverValue = this.receiverNode_.execute(frameValue);
            // Zero state, or a receiver that fits no set bit (for example state 0b1 with a number
            // receiver), leaves compiled code below.
            if (state != 0 /* is-active name(JSAsyncContextVariableObject) || invalidReceiver(Object) */) {
                if ((state & 0b1) != 0 /* is-active name(JSAsyncContextVariableObject) */ && receiverValue instanceof JSAsyncContextVariableObject) {
                    JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                    return name(receiverValue_);
                }
                if ((state & 0b10) != 0 /* is-active invalidReceiver(Object) */) {
                    if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                        return invalidReceiver(receiverValue);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue);
        }

        private Object executeAndSpecialize(Object receiverValue) {
            int state = state_;
            if (receiverValue instanceof JSAsyncContextVariableObject) {
                JSAsyncContextVariableObject receiverValue_ = (JSAsyncContextVariableObject) receiverValue;
                // The bit is added before name is called, so on a repeat call the fast path
                // handles this receiver type.
                state_ = state | 0b1 /* add-active name(JSAsyncContextVariableObject) */;
                return name(receiverValue_);
            } else {
                if (!(JSAsyncContextVariable.isJSAsyncContextVariable(receiverValue))) {
                    state_ = state | 0b10 /* add-active invalidReceiver(Object) */;
                    return invalidReceiver(receiverValue);
                }
            }
            // Same fallback as the get node: a receiver the type test calls a variable but which
            // is not a JSAsyncContextVariableObject.
            throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_}, receiverValue);
        }

        /**
         * Factory used in place of the private constructor; annotated as never returning null.
         */
        @NeverDefault
        public static AsyncContextVariablePrototypeBuiltins.AsyncContextNameNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new AsyncContextNameNodeGen(context, builtin, args);
        }

    }
}
