/*
 * Implements three JavaScript built-in calls as self-specializing AST nodes that take a receiver
 * and one value. Each node evaluates its two child argument nodes. It then sends the call to a
 * handler for JSAsyncFromSyncIteratorObject receivers or to incompatibleReceiver for any other
 * receiver. An int state field records which of the two paths have been taken. Compiled code runs
 * only the recorded paths, and any new case deoptimizes and goes through executeAndSpecialize,
 * which sets the bit for that path. The same int also holds the bits of a condition profile that
 * is passed into the handler. The three node classes differ only in base class and handler name.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.InlineSupport;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSAsyncFromSyncIteratorObject;

import java.lang.invoke.MethodHandles;

@GeneratedBy(AsyncFromSyncIteratorPrototypeBuiltins.class)
public final class AsyncFromSyncIteratorPrototypeBuiltinsFactory {

    /**
     * Node whose iterator path calls next, passing the evaluated argument as the value.
     */
    @GeneratedBy(AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncNext.class)
    public static final class AsyncFromSyncNextNodeGen extends AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncNext {

        /**
         * Field handle onto state_0_, so the inlined profile below can read and write its own bits
         * inside that int instead of needing a field of its own.
         */
        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Profile bits sit at offset 2 with length 2, i.e. bits 2 and 3 of state_0_, which keeps
         * them apart from the path flags in bits 0 and 1. The profile is handed to next so the
         * handler can record how a condition turns out across calls.
         */
        private static final InlinedConditionProfile INLINED_NEXT_VALUE_PRESENCE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, AsyncFromSyncNextNodeGen.STATE_UPDATER.subUpdater(2, 2)));

        /**
         * Bit 0 is set once an iterator receiver has been handled and bit 1 once any other
         * receiver has. Bits are only ever added. Because compiled code treats this field as a
         * constant, every change to it is preceded by a deoptimization.
         */
        @CompilerDirectives.CompilationFinal
        @InlineSupport.UnsafeAccessedField
        private int state_0_;

        /**
         * Receiver expression, evaluated first on every call.
         */
        @Node.Child
        private JavaScriptNode argument0Node;
        /**
         * Value expression, evaluated after the receiver.
         */
        @Node.Child
        private JavaScriptNode argument1Node;

        /**
         * An argument array that is null or too short leaves the matching child null rather than
         * failing here.
         */
        private AsyncFromSyncNextNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = ((argumentNodes == null || 0 >= argumentNodes.length) ? null : argumentNodes[0]);
            this.argument1Node = ((argumentNodes == null || 1 >= argumentNodes.length) ? null : argumentNodes[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new array on each call, in the same receiver-then-value order the
            // constructor reads.
            return new JavaScriptNode[]{this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // One snapshot of the state drives every check in this call.
            int stateValue = this.state_0_;
            Object receiverValue = this.argument0Node.execute(frameValue);
            Object valueValue = this.argument1Node.execute(frameValue);
            // With neither path bit set (the first call), both checks are skipped and control goes
            // straight to specialization.
            if ((stateValue & 0b11) != 0 /* is-active next(JSAsyncFromSyncIteratorObject, Object) || incompatibleReceiver(Object, Object) */) {
                // Fast path. It is taken only if the iterator path is already recorded and the
                // receiver really is an iterator object.
                if ((stateValue & 0b1) != 0 /* is-active next(JSAsyncFromSyncIteratorObject, Object) */ && receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                    JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                    return next(frameValue, receiverValue_, valueValue, INLINED_NEXT_VALUE_PRESENCE_PROFILE);
                }
                // The guard stops an iterator receiver from landing in incompatibleReceiver just
                // because that path was recorded earlier.
                if ((stateValue & 0b10) != 0 /* is-active incompatibleReceiver(Object, Object) */ && fallbackGuard_(stateValue, receiverValue, valueValue)) {
                    return incompatibleReceiver(receiverValue, valueValue);
                }
            }
            // Leaves compiled code and invalidates it, so that the state change made next is seen
            // by any later compilation.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, receiverValue, valueValue);
        }

        /**
         * Returns false only when the iterator path is not yet active and the receiver is an
         * iterator object. Example: with state 0b10 and an iterator receiver, bit 0 is clear, so
         * the result is false and execute falls through to specialization, which then adds bit 0.
         */
        private boolean fallbackGuard_(int state, Object receiverValue, Object valueValue) {
            if (((state & 0b1)) == 0 /* is-not-active next(JSAsyncFromSyncIteratorObject, Object) */ && (receiverValue instanceof JSAsyncFromSyncIteratorObject)) {
                return false;
            }
            return true;
        }

        /**
         * Chooses a path by receiver type, ORs in its bit and runs the handler. Example: a plain
         * object first gives state 0b10, and a later iterator receiver makes it 0b11, after which
         * both cases stay on the fast path.
         */
        private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverValue, Object valueValue) {
            int state = this.state_0_;
            if (receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                this.state_0_ = state | 0b1 /* add-active next(JSAsyncFromSyncIteratorObject, Object) */;
                return next(frameValue, receiverValue_, valueValue, INLINED_NEXT_VALUE_PRESENCE_PROFILE);
            }
            {
                // Every receiver that is not an iterator object, null included, goes to
                // incompatibleReceiver.
                this.state_0_ = state | 0b10 /* add-active incompatibleReceiver(Object, Object) */;
                return incompatibleReceiver(receiverValue, valueValue);
            }
        }

        /**
         * Factory entry that returns the concrete node under its base-class type.
         */
        @NeverDefault
        public static AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncNext create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new AsyncFromSyncNextNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Same dispatch as the next node, but the iterator path calls doMethod with its own profile.
     */
    @GeneratedBy(AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncReturn.class)
    public static final class AsyncFromSyncReturnNodeGen extends AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncReturn {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_METHOD_VALUE_PRESENCE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, AsyncFromSyncReturnNodeGen.STATE_UPDATER.subUpdater(2, 2)));

        @CompilerDirectives.CompilationFinal
        @InlineSupport.UnsafeAccessedField
        private int state_0_;

        @Node.Child
        private JavaScriptNode argument0Node;
        @Node.Child
        private JavaScriptNode argument1Node;

        private AsyncFromSyncReturnNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = ((argumentNodes == null || 0 >= argumentNodes.length) ? null : argumentNodes[0]);
            this.argument1Node = ((argumentNodes == null || 1 >= argumentNodes.length) ? null : argumentNodes[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[]{this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state_0_;
            Object receiverValue = this.argument0Node.execute(frameValue);
            Object valueValue = this.argument1Node.execute(frameValue);
            // Both flags clear means the first call, which falls through to specialization.
            if ((stateValue & 0b11) != 0 /* is-active doMethod(JSAsyncFromSyncIteratorObject, Object) || incompatibleReceiver(Object, Object) */) {
                if ((stateValue & 0b1) != 0 /* is-active doMethod(JSAsyncFromSyncIteratorObject, Object) */ && receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                    JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                    return doMethod(frameValue, receiverValue_, valueValue, INLINED_METHOD_VALUE_PRESENCE_PROFILE);
                }
                // Iterator receivers are kept out of incompatibleReceiver until the doMethod bit
                // is set.
                if ((stateValue & 0b10) != 0 /* is-active incompatibleReceiver(Object, Object) */ && fallbackGuard_(stateValue, receiverValue, valueValue)) {
                    return incompatibleReceiver(receiverValue, valueValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, receiverValue, valueValue);
        }

        private boolean fallbackGuard_(int state, Object receiverValue, Object valueValue) {
            if (((state & 0b1)) == 0 /* is-not-active doMethod(JSAsyncFromSyncIteratorObject, Object) */ && (receiverValue instanceof JSAsyncFromSyncIteratorObject)) {
                return false;
            }
            return true;
        }

        /**
         * Only adds bits: 0b1 for an iterator receiver and 0b10 for anything else.
         */
        private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverValue, Object valueValue) {
            int state = this.state_0_;
            if (receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                this.state_0_ = state | 0b1 /* add-active doMethod(JSAsyncFromSyncIteratorObject, Object) */;
                return doMethod(frameValue, receiverValue_, valueValue, INLINED_METHOD_VALUE_PRESENCE_PROFILE);
            }
            {
                this.state_0_ = state | 0b10 /* add-active incompatibleReceiver(Object, Object) */;
                return incompatibleReceiver(receiverValue, valueValue);
            }
        }

        @NeverDefault
        public static AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncReturn create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new AsyncFromSyncReturnNodeGen(context, builtin, argumentNodes);
        }

    }

    /**
     * Same dispatch shape as the return node, with doMethod as the handler for iterator receivers.
     */
    @GeneratedBy(AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncThrow.class)
    public static final class AsyncFromSyncThrowNodeGen extends AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncThrow {

        private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlinedConditionProfile INLINED_METHOD_VALUE_PRESENCE_PROFILE = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, AsyncFromSyncThrowNodeGen.STATE_UPDATER.subUpdater(2, 2)));

        @CompilerDirectives.CompilationFinal
        @InlineSupport.UnsafeAccessedField
        private int state_0_;

        @Node.Child
        private JavaScriptNode argument0Node;
        @Node.Child
        private JavaScriptNode argument1Node;

        private AsyncFromSyncThrowNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument0Node = ((argumentNodes == null || 0 >= argumentNodes.length) ? null : argumentNodes[0]);
            this.argument1Node = ((argumentNodes == null || 1 >= argumentNodes.length) ? null : argumentNodes[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[]{this.argument0Node, this.argument1Node};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state_0_;
            Object receiverValue = this.argument0Node.execute(frameValue);
            Object valueValue = this.argument1Node.execute(frameValue);
            // Both flags clear means the first call, which falls through to specialization.
            if ((stateValue & 0b11) != 0 /* is-active doMethod(JSAsyncFromSyncIteratorObject, Object) || incompatibleReceiver(Object, Object) */) {
                if ((stateValue & 0b1) != 0 /* is-active doMethod(JSAsyncFromSyncIteratorObject, Object) */ && receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                    JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                    return doMethod(frameValue, receiverValue_, valueValue, INLINED_METHOD_VALUE_PRESENCE_PROFILE);
                }
                // The guard stops an iterator receiver from taking this path while bit 0 is still
                // clear.
                if ((stateValue & 0b10) != 0 /* is-active incompatibleReceiver(Object, Object) */ && fallbackGuard_(stateValue, receiverValue, valueValue)) {
                    return incompatibleReceiver(receiverValue, valueValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, receiverValue, valueValue);
        }

        private boolean fallbackGuard_(int state, Object receiverValue, Object valueValue) {
            if (((state & 0b1)) == 0 /* is-not-active doMethod(JSAsyncFromSyncIteratorObject, Object) */ && (receiverValue instanceof JSAsyncFromSyncIteratorObject)) {
                return false;
            }
            return true;
        }

        /**
         * Only adds bits: 0b1 for an iterator receiver and 0b10 for anything else.
         */
        private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverValue, Object valueValue) {
            int state = this.state_0_;
            if (receiverValue instanceof JSAsyncFromSyncIteratorObject) {
                JSAsyncFromSyncIteratorObject receiverValue_ = (JSAsyncFromSyncIteratorObject) receiverValue;
                this.state_0_ = state | 0b1 /* add-active doMethod(JSAsyncFromSyncIteratorObject, Object) */;
                return doMethod(frameValue, receiverValue_, valueValue, INLINED_METHOD_VALUE_PRESENCE_PROFILE);
            }
            {
                this.state_0_ = state | 0b10 /* add-active incompatibleReceiver(Object, Object) */;
                return incompatibleReceiver(receiverValue, valueValue);
            }
        }

        @NeverDefault
        public static AsyncFromSyncIteratorPrototypeBuiltins.AsyncFromSyncThrow create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new AsyncFromSyncThrowNodeGen(context, builtin, argumentNodes);
        }

    }
}
