/*
 * Dispatches two Intl.DisplayNames prototype builtins, resolvedOptions and of, on the type of
 * their receiver argument. Each node first evaluates its argument children. It then checks an int
 * state of bits: 0b1 routes a JSDisplayNamesObject to doDisplayNames, and 0b10 routes any value
 * that fails JSGuards.isJSDisplayNames to doOther. When no active bit matches, the node leaves
 * compiled code, and executeAndSpecialize picks the path, adds its bit and runs it. Bits are only
 * ever added, so a node that has seen both kinds of receiver keeps both paths enabled.
 */
package com.dallator.oracle.truffle.js.builtins.intl;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.intl.JSDisplayNamesObject;

@GeneratedBy(DisplayNamesPrototypeBuiltins.class)
public final class DisplayNamesPrototypeBuiltinsFactory {

    @GeneratedBy(DisplayNamesPrototypeBuiltins.JSDisplayNamesResolvedOptionsNode.class)
    public static final class JSDisplayNamesResolvedOptionsNodeGen extends DisplayNamesPrototypeBuiltins.JSDisplayNamesResolvedOptionsNode {

        /**
         * Child that yields the receiver; it is evaluated on every call before any state check.
         */
        @Child private JavaScriptNode argument0;

        /**
         * Bits for the paths this node has taken, with zero meaning nothing seen yet; compiled
         * code treats the value as constant, so every change must pass through the invalidation in
         * execute.
         */
        @CompilerDirectives.CompilationFinal private int state;

        private JSDisplayNamesResolvedOptionsNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            // Arguments are taken by position; a null or too short array leaves the child null.
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new array on each call, so writing into the result does not change this
            // node's children.
            return new JavaScriptNode[] { argument0 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = this.argument0.execute(frameValue);
            // With a zero state both checks are skipped, so the first call always goes to
            // specialization.
            if (stateValue != 0 /* is-active doDisplayNames(JSDisplayNamesObject) || doOther(Object) */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 doDisplayNames(JSDisplayNamesObject) */ && argument0Value instanceof JSDisplayNamesObject) {
                    JSDisplayNamesObject argument0Value_ = (JSDisplayNamesObject) argument0Value;
                    return doDisplayNames(argument0Value_);
                }
                // Example: with state 0b01, a plain object fails the first test and, because 0b10
                // is not set yet, falls through; executeAndSpecialize then makes the state 0b11.
                if ((stateValue & 0b10) != 0 /* is-state_0 doOther(Object) */ && !(JSGuards.isJSDisplayNames(argument0Value))) {
                    return doOther(argument0Value);
                }
            }
            // Deoptimizes and invalidates compiled code for this node, so the state change made
            // below is seen when it is compiled again.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private Object executeAndSpecialize(Object argument0Value) {
            int stateValue = this.state;
            // The tests run in the same order as in execute, so a value is specialized to the same
            // path that execute later takes for it.
            if (argument0Value instanceof JSDisplayNamesObject) {
                JSDisplayNamesObject argument0Value_ = (JSDisplayNamesObject) argument0Value;
                // The earlier state is kept and one bit is added, so a path enabled before stays
                // enabled.
                this.state = stateValue | 0b1 /* add-state_0 doDisplayNames(JSDisplayNamesObject) */;
                return doDisplayNames(argument0Value_);
            }
            if (!(JSGuards.isJSDisplayNames(argument0Value))) {
                this.state = stateValue | 0b10 /* add-state_0 doOther(Object) */;
                return doOther(argument0Value);
            }
            // Reached only by a value that is not a JSDisplayNamesObject yet passes
            // JSGuards.isJSDisplayNames; the state is left unchanged.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0 }, argument0Value);
        }

        @NeverDefault
        public static DisplayNamesPrototypeBuiltins.JSDisplayNamesResolvedOptionsNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSDisplayNamesResolvedOptionsNodeGen(context, builtin, args);
        }

    }
    @GeneratedBy(DisplayNamesPrototypeBuiltins.JSDisplayNamesOfNode.class)
    public static final class JSDisplayNamesOfNodeGen extends DisplayNamesPrototypeBuiltins.JSDisplayNamesOfNode {

        @Child private JavaScriptNode argument0;
        @Child private JavaScriptNode argument1;

        @CompilerDirectives.CompilationFinal private int state;

        private JSDisplayNamesOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            super(context, builtin);
            this.argument0 = args != null && 0 < args.length ? args[0] : null;
            this.argument1 = args != null && 1 < args.length ? args[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { argument0, argument1 };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object argument0Value = this.argument0.execute(frameValue);
            // Both arguments are evaluated in order before dispatch; the second is passed
            // unchanged to whichever path runs.
            Object argument1Value = this.argument1.execute(frameValue);
            if (stateValue != 0 /* is-active doDisplayNames(JSDisplayNamesObject, Object) || doOther(Object, Object) */) {
                if ((stateValue & 0b1) != 0 /* is-state_0 doDisplayNames(JSDisplayNamesObject, Object) */ && argument0Value instanceof JSDisplayNamesObject) {
                    JSDisplayNamesObject argument0Value_ = (JSDisplayNamesObject) argument0Value;
                    return doDisplayNames(argument0Value_, argument1Value);
                }
                if ((stateValue & 0b10) != 0 /* is-state_0 doOther(Object, Object) */ && !(JSGuards.isJSDisplayNames(argument0Value))) {
                    return doOther(argument0Value, argument1Value);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value, argument1Value);
        }

        private Object executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = this.state;
            if (argument0Value instanceof JSDisplayNamesObject) {
                JSDisplayNamesObject argument0Value_ = (JSDisplayNamesObject) argument0Value;
                this.state = stateValue | 0b1 /* add-state_0 doDisplayNames(JSDisplayNamesObject, Object) */;
                return doDisplayNames(argument0Value_, argument1Value);
            }
            if (!(JSGuards.isJSDisplayNames(argument0Value))) {
                this.state = stateValue | 0b10 /* add-state_0 doOther(Object, Object) */;
                return doOther(argument0Value, argument1Value);
            }
            // Reports both child nodes and both values; as in the single-argument node, the state
            // stays as it was.
            throw new UnsupportedSpecializationException(this, new Node[] { this.argument0, this.argument1 }, argument0Value, argument1Value);
        }

        @NeverDefault
        public static DisplayNamesPrototypeBuiltins.JSDisplayNamesOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] args) {
            return new JSDisplayNamesOfNodeGen(context, builtin, args);
        }

    }
}
