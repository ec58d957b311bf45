/*
 * Implements the node classes behind three worker prototype builtins: posting a message, getting a
 * message, and terminating. Each node first evaluates its argument child nodes, with the receiver
 * first. It then picks a path from a state bitmask: bit 0b1 sends a JSWorkerObject receiver to
 * doWorker, and bit 0b10 sends a receiver that JSWorker.isJSWorker rejects to invalidReceiver. A
 * call that no set bit covers drops to the interpreter, where executeAndSpecialize sets the
 * matching bit before dispatching, so the fast path widens only as new receiver kinds appear.
 * Instances come only from the static create methods.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.nodes.Node.Child;
import com.dallator.oracle.truffle.js.builtins.WorkerPrototypeBuiltins.WorkerGetMessageNode;
import com.dallator.oracle.truffle.js.builtins.WorkerPrototypeBuiltins.WorkerPostMessageNode;
import com.dallator.oracle.truffle.js.builtins.WorkerPrototypeBuiltins.WorkerTerminateNode;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSWorker;
import com.dallator.oracle.truffle.js.runtime.builtins.JSWorkerObject;

// checkstyle: stop -- Generated code
@GeneratedBy(WorkerPrototypeBuiltins.class)
public final class WorkerPrototypeBuiltinsFactory {
    /**
     * Node for posting a message. It takes three argument nodes: the receiver, then two values
     * passed unchanged to doWorker or invalidReceiver.
     */
    @GeneratedBy(WorkerPrototypeBuiltins.WorkerPostMessageNode.class)
    public static final class WorkerPostMessageNodeGen extends WorkerPostMessageNode {
        /**
         * Bitmask of active paths: 0b1 for doWorker, 0b10 for invalidReceiver. It starts at 0, so
         * the first call always goes through executeAndSpecialize. Because it is
         * compilation-final, compiled code treats it as a constant, and any change must invalidate
         * that code first.
         */
        private @CompilationFinal int state;
        private @Child JavaScriptNode arguments0;
        private @Child JavaScriptNode arguments1;
        private @Child JavaScriptNode arguments2;

        private WorkerPostMessageNodeGen(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            super(context, builtin);
            // Entries missing from a short or null array become null children. Since execute
            // dereferences all three, callers must supply at least three nodes.
            this.arguments0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1 = arguments != null && 1 < arguments.length ? arguments[1] : null;
            this.arguments2 = arguments != null && 2 < arguments.length ? arguments[2] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new array on every call, in receiver-first order, and includes any null
            // child as is.
            return new JavaScriptNode[] { arguments0, arguments1, arguments2 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Read once into a local so that every check below tests the same snapshot of the
            // mask.
            int state_ = state;
            // All three arguments are evaluated before the receiver is checked, so their side
            // effects happen even when the receiver is rejected.
            Object arguments0Value_ = arguments0.execute(frameValue);
            Object arguments1Value_ = arguments1.execute(frameValue);
            Object arguments2Value_ = arguments2.execute(frameValue);
            // A zero mask means no path has been seen yet, so control goes straight to
            // specialization.
            if (state_ != 0 /* is-active doWorker(JSWorkerObject, Object, Object) || invalidReceiver(Object, Object, Object) */) {
                if ((state_ & 0b1) != 0 /* is-active doWorker(JSWorkerObject, Object, Object) */ && arguments0Value_ instanceof JSWorkerObject) {
                    JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value_;
                    return doWorker(arguments0Value__, arguments1Value_, arguments2Value_);
                }
                // Example: after a worker receiver the state is 0b01. A later plain object fails
                // the instanceof above, and bit 0b10 is clear, so control falls through to
                // specialization, which leaves the state at 0b11.
                if ((state_ & 0b10) != 0 /* is-active invalidReceiver(Object, Object, Object) */ && !JSWorker.isJSWorker(arguments0Value_)) {
                    return invalidReceiver(arguments0Value_, arguments1Value_, arguments2Value_);
                }
            }
            // Compiled code assumed the old mask, so it is invalidated before executeAndSpecialize
            // changes the state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_);
        }

        /**
         * Checks the cases in the same order as execute, so a JSWorkerObject always takes doWorker
         * and never the fallback.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value, Object arguments2Value) {
            int state_ = state;
            if (arguments0Value instanceof JSWorkerObject) {
                JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value;
                // Bits are only ever added, so once a path is active it stays active for the life
                // of the node.
                this.state = state_ = state_ | 0b1 /* add-active doWorker(JSWorkerObject, Object, Object) */;
                return doWorker(arguments0Value__, arguments1Value, arguments2Value);
            }
            if (!JSWorker.isJSWorker(arguments0Value)) {
                this.state = state_ = state_ | 0b10 /* add-active invalidReceiver(Object, Object, Object) */;
                return invalidReceiver(arguments0Value, arguments1Value, arguments2Value);
            }
            // Reached only when the receiver is not a JSWorkerObject but JSWorker.isJSWorker still
            // returns true, a case neither path accepts.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0, this.arguments1, this.arguments2 }, arguments0Value, arguments1Value, arguments2Value);
        }

        /**
         * The constructor is private, so this is the only way to build the node, and the
         * annotation marks its result as never the default value.
         */
        @NeverDefault
        public static WorkerPostMessageNode create(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            return new WorkerPostMessageNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for getting a message. It uses the same bit scheme with a single argument, the
     * receiver.
     */
    @GeneratedBy(WorkerPrototypeBuiltins.WorkerGetMessageNode.class)
    public static final class WorkerGetMessageNodeGen extends WorkerGetMessageNode {
        private @CompilationFinal int state;
        private @Child JavaScriptNode arguments0;

        private WorkerGetMessageNodeGen(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            super(context, builtin);
            // If the array is null or empty, the child stays null, and execute would then fail
            // when it dereferences it.
            this.arguments0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state;
            Object arguments0Value_ = arguments0.execute(frameValue);
            // A zero mask skips both checks, so the first call always reaches specialization.
            if (state_ != 0 /* is-active doWorker(JSWorkerObject) || invalidReceiver(Object) */) {
                if ((state_ & 0b1) != 0 /* is-active doWorker(JSWorkerObject) */ && arguments0Value_ instanceof JSWorkerObject) {
                    JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value_;
                    return doWorker(arguments0Value__);
                }
                // The two bits can both be set, and a JSWorkerObject is tested first, so the
                // fallback sees only receivers outside that class.
                if ((state_ & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSWorker.isJSWorker(arguments0Value_)) {
                    return invalidReceiver(arguments0Value_);
                }
            }
            // Invalidates compiled code before executeAndSpecialize changes the mask that code
            // relied on.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        private Object executeAndSpecialize(Object arguments0Value) {
            int state_ = state;
            if (arguments0Value instanceof JSWorkerObject) {
                JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value;
                // Records the doWorker path so later JSWorkerObject receivers stay on the fast
                // path.
                this.state = state_ = state_ | 0b1 /* add-active doWorker(JSWorkerObject) */;
                return doWorker(arguments0Value__);
            }
            if (!JSWorker.isJSWorker(arguments0Value)) {
                this.state = state_ = state_ | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arguments0Value);
            }
            // Thrown for a receiver that is not a JSWorkerObject yet passes JSWorker.isJSWorker.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0 }, arguments0Value);
        }

        @NeverDefault
        public static WorkerGetMessageNode create(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            return new WorkerGetMessageNodeGen(context, builtin, arguments);
        }
    }

    /**
     * Node for terminating a worker, with the receiver as its only argument and the same 0b1 and
     * 0b10 dispatch as the two nodes above.
     */
    @GeneratedBy(WorkerPrototypeBuiltins.WorkerTerminateNode.class)
    public static final class WorkerTerminateNodeGen extends WorkerTerminateNode {
        private @CompilationFinal int state;
        private @Child JavaScriptNode arguments0;

        private WorkerTerminateNodeGen(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            super(context, builtin);
            this.arguments0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_ = state;
            // The receiver is evaluated once, and that one value feeds both the fast-path checks
            // and any later specialization.
            Object arguments0Value_ = arguments0.execute(frameValue);
            if (state_ != 0 /* is-active doWorker(JSWorkerObject) || invalidReceiver(Object) */) {
                if ((state_ & 0b1) != 0 /* is-active doWorker(JSWorkerObject) */ && arguments0Value_ instanceof JSWorkerObject) {
                    JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value_;
                    return doWorker(arguments0Value__);
                }
                if ((state_ & 0b10) != 0 /* is-active invalidReceiver(Object) */ && !JSWorker.isJSWorker(arguments0Value_)) {
                    return invalidReceiver(arguments0Value_);
                }
            }
            // An uncovered receiver kind costs one deoptimization, then the added bit keeps it on
            // the fast path.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_);
        }

        private Object executeAndSpecialize(Object arguments0Value) {
            int state_ = state;
            if (arguments0Value instanceof JSWorkerObject) {
                JSWorkerObject arguments0Value__ = (JSWorkerObject) arguments0Value;
                this.state = state_ = state_ | 0b1 /* add-active doWorker(JSWorkerObject) */;
                return doWorker(arguments0Value__);
            }
            if (!JSWorker.isJSWorker(arguments0Value)) {
                this.state = state_ = state_ | 0b10 /* add-active invalidReceiver(Object) */;
                return invalidReceiver(arguments0Value);
            }
            // Neither path accepts a receiver that JSWorker.isJSWorker reports as a worker but
            // that is not a JSWorkerObject.
            throw new UnsupportedSpecializationException(this, new Node[] { this.arguments0 }, arguments0Value);
        }

        @NeverDefault
        public static WorkerTerminateNode create(JSContext context, JSBuiltin builtin,
                JavaScriptNode[] arguments) {
            return new WorkerTerminateNodeGen(context, builtin, arguments);
        }
    }
}
