/*
 * Builds Truffle nodes for the console builtins assert, clear, count, group, groupEnd, time,
 * timeEnd and timeLog. Each node calls an inherited method to do the work. Every node class has a
 * static create method, and the nodes that take input keep only argumentNodes[0] as a child. That
 * child is evaluated on each execute and its value is passed to the inherited method. The assert,
 * group and timeLog nodes expect that value to be an Object[] and keep a compilation-final state
 * bit, which their slow path executeAndSpecialize sets on first use so that later array inputs
 * take a fast path. The clear and groupEnd nodes have no child.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

/**
 * Holds one nested node class per console builtin, and callers build nodes only through each
 * class's static create method, because the constructors are private.
 */
@GeneratedBy(ConsoleBuiltins.class)
public final class ConsoleBuiltinsFactory {

    @GeneratedBy(ConsoleBuiltins.JSConsoleAssertNode.class)
    public static final class JSConsoleAssertNodeGen extends ConsoleBuiltins.JSConsoleAssertNode {

        /**
         * The first element of argumentNodes, or null when that array is null or empty. execute
         * calls it without a null check, so this node needs at least one argument node to run.
         */
        @Child private JavaScriptNode argument;

        /**
         * Bit 0 set means the Object[] case has been seen. Nothing in this class clears it.
         * Because the field is compilation-final, compiled code treats it as a constant, so it is
         * only written after transferToInterpreterAndInvalidate.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSConsoleAssertNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            // Any extra argument nodes are dropped. For example, an array of two nodes keeps only
            // the first, and a null or empty array leaves argument null.
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new one-element array on each call. If argument is null, the array holds a
            // single null.
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The state is read before the child runs, so the fast-path test uses the value in
            // place when this call began.
            int stateValue = this.state;
            Object argument1Value = this.argument.execute(frameValue);
            // Both conditions must hold for the fast path: the bit must be set and the value must
            // be an array. On the very first call the bit is 0, so the value goes to
            // executeAndSpecialize even if it is an array.
            if (stateValue != 0 /* is-active assert(Object[] arguments) */ && argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                return assertImpl((arguments1Value));
            }
            // Leaving compiled code and invalidating it must come before executeAndSpecialize,
            // because that method may change the compilation-final state field.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument1Value);
        }

        /**
         * The slow path runs in the interpreter. It records the Object[] case in state and then
         * calls assertImpl exactly as the fast path would.
         */
        private JSDynamicObject executeAndSpecialize(Object argument1Value) {
            int stateValue = this.state;
            if (argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                // OR-ing bit 0 is idempotent, so repeated slow-path calls leave state at 1.
                this.state = stateValue = stateValue | 0b1 /* add-active assert(Object[] arguments) */;
                return assertImpl((arguments1Value));
            }
            // Any value that is not an Object[] ends here. For example, a child that evaluates to
            // a String throws, and the exception carries this node, the argument child and the
            // String value.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument }, argument1Value);
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleAssertNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleAssertNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleClearNode.class)
    public static final class JSConsoleClearNodeGen extends ConsoleBuiltins.JSConsoleClearNode {

        /**
         * argumentNodes is accepted for a uniform create signature but is not stored, so clear
         * never evaluates arguments.
         */
        private JSConsoleClearNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Reports no child nodes, matching the absence of an argument field.
            return new JavaScriptNode[] {};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The frame is not used, and the result of clear is returned as is.
            return clear();
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleClearNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleClearNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleCountNode.class)
    public static final class JSConsoleCountNodeGen extends ConsoleBuiltins.JSConsoleCountNode {

        /**
         * Set from argumentNodes[0] as in the assert node. It must be non-null before execute is
         * called.
         */
        @Child private JavaScriptNode argument;

        private JSConsoleCountNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // The label value is passed on without a type check, and there is no state field, so
            // this node has no slow path or deoptimization.
            Object labelValue = this.argument.execute(frameValue);
            return count((labelValue));
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleCountNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleCountNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleCountResetNode.class)
    public static final class JSConsoleCountResetNodeGen extends ConsoleBuiltins.JSConsoleCountResetNode {

        /**
         * Taken from argumentNodes[0], or null when none are given, and evaluated on each execute.
         */
        @Child private JavaScriptNode argument;

        private JSConsoleCountResetNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            Object labelValue = this.argument.execute(frameValue);
            return count((labelValue));
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleCountResetNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleCountResetNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleGroupNode.class)
    public static final class JSConsoleGroupNodeGen extends ConsoleBuiltins.JSConsoleGroupNode {

        /**
         * Same single-child rule as the assert node. A missing first argument node leaves this
         * null.
         */
        @Child private JavaScriptNode argument;

        /**
         * Bit 0 records that group has been reached with an Object[] value. It follows the same
         * set-once scheme as the assert node's state.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSConsoleGroupNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument1Value = this.argument.execute(frameValue);
            // The fast path calls group directly only after the bit is set and while the value is
            // still an Object[].
            if (stateValue != 0 /* is-active group(Object[] arguments) */ && argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                return group((arguments1Value));
            }
            // A non-array value, or the first call, invalidates compiled code before state may
            // change.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument1Value);
        }

        private JSDynamicObject executeAndSpecialize(Object argument1Value) {
            int stateValue = this.state;
            if (argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                // The bit is set before group runs, so if group throws, later array calls still
                // use the fast path.
                this.state = stateValue = stateValue | 0b1 /* add-active group(Object[] arguments) */;
                return group((arguments1Value));
            }
            // Non-array values always throw here, since group accepts only an Object[].
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument }, argument1Value);
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleGroupNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleGroupNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleGroupEndNode.class)
    public static final class JSConsoleGroupEndNodeGen extends ConsoleBuiltins.JSConsoleGroupEndNode {

        /**
         * No child is kept. groupEnd runs without evaluating any argument.
         */
        private JSConsoleGroupEndNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            return groupEnd();
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleGroupEndNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleGroupEndNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleTimeNode.class)
    public static final class JSConsoleTimeNodeGen extends ConsoleBuiltins.JSConsoleTimeNode {

        /**
         * Holds argumentNodes[0], whose value becomes the label for time.
         */
        @Child private JavaScriptNode argument;

        private JSConsoleTimeNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Any value, including a null returned by the child, is handed to time unchanged.
            Object labelValue = this.argument.execute(frameValue);
            return time((labelValue));
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleTimeNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleTimeNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleTimeEndNode.class)
    public static final class JSConsoleTimeEndNodeGen extends ConsoleBuiltins.JSConsoleTimeEndNode {

        /**
         * Holds argumentNodes[0], and its value is passed to timeEnd on each call.
         */
        @Child private JavaScriptNode argument;

        private JSConsoleTimeEndNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // There is no specialization here. The child runs, and its value goes straight to
            // timeEnd.
            Object labelValue = this.argument.execute(frameValue);
            return timeEnd((labelValue));
        }

        @NeverDefault
        public static ConsoleBuiltins.JSConsoleTimeEndNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleTimeEndNodeGen(context, builtin, argumentNodes);
        }

    }

    @GeneratedBy(ConsoleBuiltins.JSConsoleTimeLogNode.class)
    public static final class JSConsoleTimeLogNodeGen extends ConsoleBuiltins.JSConsoleTimeLogNode {

        @Child private JavaScriptNode argument;

        /**
         * Set-once bit for the timeLog(Object[]) case, read at the start of execute.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSConsoleTimeLogNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            super(context, builtin);
            this.argument = argumentNodes != null && 0 < argumentNodes.length ? argumentNodes[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { this.argument };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument1Value = this.argument.execute(frameValue);
            // Once bit 0 is set, array values skip executeAndSpecialize entirely.
            if (stateValue != 0 /* is-active timeLog(Object[] arguments) */ && argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                return timeLog((arguments1Value));
            }
            // Reached on the first call or when the value is not an array. Compiled code is
            // invalidated before the slow path runs.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument1Value);
        }

        private JSDynamicObject executeAndSpecialize(Object argument1Value) {
            int stateValue = this.state;
            if (argument1Value instanceof Object[]) {
                Object[] arguments1Value = (Object[]) argument1Value;
                // After this write, later calls whose child yields an Object[] take the fast path.
                this.state = stateValue = stateValue | 0b1 /* add-active timeLog(Object[] arguments) */;
                return timeLog((arguments1Value));
            }
            // A non-array value such as a number throws UnsupportedSpecializationException naming
            // this node's child and the value.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument }, argument1Value);
        }

        /**
         * The result is never a default value, and the new node owns the first argument node as
         * its child.
         */
        @NeverDefault
        public static ConsoleBuiltins.JSConsoleTimeLogNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] argumentNodes) {
            return new JSConsoleTimeLogNodeGen(context, builtin, argumentNodes);
        }

    }

}
