/*
 * Provides the node behind the run method of async-context snapshot prototypes. It evaluates three
 * child expressions (receiver, this argument, argument array) and dispatches to doCallable or
 * invalidReceiver. An int of state bits records which of the two cases has been seen, and execute
 * takes a fast path that reruns a recorded case. Anything unrecorded leaves compiled code and goes
 * to executeAndSpecialize, which picks the case, sets its bit and, for doCallable, first inserts a
 * function-call child. Bits are only ever added, never cleared.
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
import com.dallator.oracle.truffle.js.runtime.builtins.asynccontext.JSAsyncContextSnapshot;
import com.dallator.oracle.truffle.js.runtime.builtins.asynccontext.JSAsyncContextSnapshotObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(AsyncContextSnapshotPrototypeBuiltins.class)
public final class AsyncContextSnapshotPrototypeBuiltinsFactory {

    @GeneratedBy(AsyncContextSnapshotPrototypeBuiltins.RunNode.class)
    public static final class RunNodeGen extends AsyncContextSnapshotPrototypeBuiltins.RunNode {

        /**
         * Children are filled by position from the constructor's args array: receiver at index 0,
         * this argument at 1, argument array at 2.
         */
        @Node.Child private JavaScriptNode receiverNode_;
        @Node.Child private JavaScriptNode thisArgNode_;
        @Node.Child private JavaScriptNode argsNode_;

        /**
         * Bit 0b1 marks doCallable as seen and bit 0b10 marks invalidReceiver, and zero means no
         * case is known yet. For example, a first call on a snapshot gives 0b1, and a later call
         * on a plain object makes it 0b11.
         */
        private @CompilerDirectives.CompilationFinal int state_;

        /**
         * Call node passed to doCallable; it stays null until executeAndSpecialize first meets a
         * snapshot receiver and is then reused by later calls.
         */
        @Node.Child private JSFunctionCallNode callFuncNode_;

        private RunNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            // A null or short args array leaves the matching children null instead of failing
            // here.
            this.receiverNode_ = (args != null && 0 < args.length) ? args[0] : null;
            this.thisArgNode_ = (args != null && 1 < args.length) ? args[1] : null;
            this.argsNode_ = (args != null && 2 < args.length) ? args[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Returned in the order the constructor read them, so the array can be passed back to
            // create.
            return new JavaScriptNode[] {receiverNode_, thisArgNode_, argsNode_};
        }

        @Override
        @SuppressWarnings("unused")
        public Object execute(VirtualFrame frameValue) {
            // State is read into a local once, so the checks below test one consistent value.
            int state = state_;
            Object receiverValue = this.receiverNode_.execute(frameValue);
            Object thisArgValue = this.thisArgNode_.execute(frameValue);
            // All three children are evaluated before any case check, so their side effects happen
            // whichever case is chosen.
            Object argsValue_ = this.argsNode_.execute(frameValue);
            // Zero state means nothing is recorded yet, and control goes straight to
            // specialization.
            if (state != 0 /* is-active doCallable(JSAsyncContextSnapshotObject, Object, Object[], JSFunctionCallNode) || invalidReceiver(Object, Object, Object…) */) {
                // Both cases need an Object[] argument value; any other value falls through to the
                // slow path.
                if (argsValue_ instanceof Object[]) {
                    Object[] argsValue = (Object[]) argsValue_;
                    if ((state & 0b1) != 0 /* is-active doCallable(JSAsyncContextSnapshotObject, Object, Object[], JSFunctionCallNode) */ && receiverValue instanceof JSAsyncContextSnapshotObject) {
                        JSAsyncContextSnapshotObject receiverValue_ = (JSAsyncContextSnapshotObject) receiverValue;
                        JSFunctionCallNode callFuncNodeValue = this.callFuncNode_;
                        // A null call node is treated as not yet published, so the call goes to
                        // the slow path instead.
                        if (callFuncNodeValue != null) {
                            return doCallable(receiverValue_, thisArgValue, argsValue, callFuncNodeValue);
                        }
                    }
                    if ((state & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object…) */) {
                        // Reached only when doCallable did not apply; a snapshot receiver that
                        // failed the checks above is left to the slow path.
                        if (!(JSAsyncContextSnapshot.isJSAsyncContextSnapshot(receiverValue))) {
                            return invalidReceiver(receiverValue, thisArgValue, argsValue);
                        }
                    }
                }
            }
            // Leaving compiled code and invalidating it lets the code be recompiled with any newly
            // added state bit.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(receiverValue, thisArgValue, argsValue_);
        }

        private Object executeAndSpecialize(Object receiverValue, Object thisArgValue, Object argsValue) {
            int state = state_;
            if (argsValue instanceof Object[]) {
                Object[] argsValue_ = (Object[]) argsValue;
                if (receiverValue instanceof JSAsyncContextSnapshotObject) {
                    JSAsyncContextSnapshotObject receiverValue_ = (JSAsyncContextSnapshotObject) receiverValue;
                    // The call node is inserted as a child before it is stored. The store-store
                    // fence orders its setup ahead of the field write and the state update, so a
                    // reader that sees the bit sees a built node.
                    JSFunctionCallNode callFuncNodeValue = this.insert(JSFunctionCallNode.createCall());
                    Objects.requireNonNull(callFuncNodeValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                    VarHandle.storeStoreFence();
                    this.callFuncNode_ = callFuncNodeValue;
                    state_ = state | 0b1 /* add-active doCallable(JSAsyncContextSnapshotObject, Object, Object[], JSFunctionCallNode) */;
                    return doCallable(receiverValue_, thisArgValue, argsValue_, callFuncNodeValue);
                } else {
                    // Non-snapshot receivers get invalidReceiver. A receiver that passes
                    // isJSAsyncContextSnapshot without being a JSAsyncContextSnapshotObject
                    // matches neither case.
                    if (!(JSAsyncContextSnapshot.isJSAsyncContextSnapshot(receiverValue))) {
                        state_ = state | 0b10 /* add-active invalidReceiver(Object, Object, Object…) */;
                        return invalidReceiver(receiverValue, thisArgValue, argsValue_);
                    }
                }
            }
            // Reached when the argument value is not an Object[] or no case matched; the exception
            // carries the three children and their values.
            throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_, this.thisArgNode_, this.argsNode_}, receiverValue, thisArgValue, argsValue);
        }

        @NeverDefault
        public static AsyncContextSnapshotPrototypeBuiltins.RunNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new RunNodeGen(context, builtin, args);
        }

    }
}
