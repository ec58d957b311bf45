/*
 * Creates the call nodes for the promise prototype methods then, catch and finally. Each class
 * evaluates its argument nodes in order and then calls an inherited handler. Then chooses its
 * handler by whether the first value is a promise object. Finally chooses by whether the first
 * value is a JavaScript object. Catch always calls the same handler. The two classes that branch
 * record each handler they have seen as a bit in state_0_. A value outside the recorded handlers
 * invalidates compiled code and adds the matching bit in executeAndSpecialize.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.builtins.PromisePrototypeBuiltins.CatchNode;
import com.dallator.oracle.truffle.js.builtins.PromisePrototypeBuiltins.FinallyNode;
import com.dallator.oracle.truffle.js.builtins.PromisePrototypeBuiltins.ThenNode;
import com.dallator.oracle.truffle.js.nodes.JSGuards;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSPromise;
import com.dallator.oracle.truffle.js.runtime.builtins.JSPromiseObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

@GeneratedBy(PromisePrototypeBuiltins.class)
@SuppressWarnings("unused")
public final class PromisePrototypeBuiltinsFactory {

    /**
     * Three argument nodes. The first value selects doPromise when it is a JSPromiseObject and
     * doNotPromise when JSPromise.isJSPromise rejects it.
     */
    @GeneratedBy(PromisePrototypeBuiltins.ThenNode.class)
    public static final class ThenNodeGen extends ThenNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;
        @Child private JavaScriptNode argument2_;

        /**
         * Bit 0x1 marks doPromise as active and bit 0x2 marks doNotPromise. The field is a
         * constant to compiled code, so it changes only after invalidation.
         */
        @CompilationFinal private int state_0_;

        private ThenNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
            this.argument2_ = ((arguments == null || arguments.length <= 2) ? null : arguments[2]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_, argument2_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            Object arg2Value_ = argument2_.execute(frameValue);
            // When no bit is set yet, as on the first call, the node goes straight to the
            // specializing path below.
            if (state_0 != 0 /* is-active doPromise(Object, Object, Object) || doNotPromise(Object, Object, Object) */) {
                if ((state_0 & 0x1) != 0 /* is-active doPromise(Object, Object, Object) */) {
                    // With only bit 0x1 set, a non-promise first value fails here and then finds
                    // bit 0x2 clear, so it specializes and the state becomes 0x3.
                    if (arg0Value_ instanceof JSPromiseObject) {
                        JSPromiseObject arg0Value__ = (JSPromiseObject) arg0Value_;
                        return doPromise(arg0Value__, arg1Value_, arg2Value_);
                    }
                }
                if ((state_0 & 0x2) != 0 /* is-active doNotPromise(Object, Object, Object) */) {
                    if (!(JSPromise.isJSPromise(arg0Value_))) {
                        {
                            return doNotPromise(arg0Value_, arg1Value_, arg2Value_);
                        }
                    }
                }
            }
            // Leaves compiled code and invalidates it before state_0_ is written, so no compiled
            // code keeps using the old constant.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_, arg2Value_);
        }

        /**
         * Takes the values that execute already computed, so no child node runs twice. It stores
         * each bit before calling the handler.
         */
        private JSDynamicObject executeAndSpecialize(Object arg0Value_, Object arg1Value_, Object arg2Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSPromiseObject) {
                JSPromiseObject arg0Value__ = (JSPromiseObject) arg0Value_;
                {
                    this.state_0_ = state_0 = state_0 | 0x1 /* add-active doPromise(Object, Object, Object) */;
                    return doPromise(arg0Value__, arg1Value_, arg2Value_);
                }
            }
            if (!(JSPromise.isJSPromise(arg0Value_))) {
                {
                    this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotPromise(Object, Object, Object) */;
                    return doNotPromise(arg0Value_, arg1Value_, arg2Value_);
                }
            }
            // Reached only when the first value is not a JSPromiseObject instance and
            // JSPromise.isJSPromise still accepts it.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_, this.argument2_}, arg0Value_, arg1Value_, arg2Value_);
        }

        @NeverDefault
        public static ThenNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ThenNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Always calls doObject with both values, without any type test or state field.
     */
    @GeneratedBy(PromisePrototypeBuiltins.CatchNode.class)
    public static final class CatchNodeGen extends CatchNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        private CatchNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            Object arg0Value = argument0_.execute(frameValue);
            Object arg1Value = argument1_.execute(frameValue);
            return doObject(arg0Value, arg1Value);
        }

        @NeverDefault
        public static CatchNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new CatchNodeGen(context, builtin, arguments);
        }

    }
    /**
     * Uses the same object or non-object dispatch on the first value as the static promise nodes:
     * bit 0x1 for doObject and bit 0x2 for doNotObject.
     */
    @GeneratedBy(PromisePrototypeBuiltins.FinallyNode.class)
    public static final class FinallyNodeGen extends FinallyNode {

        @Child private JavaScriptNode argument0_;
        @Child private JavaScriptNode argument1_;

        @CompilationFinal private int state_0_;

        private FinallyNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = ((arguments == null || arguments.length <= 0) ? null : arguments[0]);
            this.argument1_ = ((arguments == null || arguments.length <= 1) ? null : arguments[1]);
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object arg0Value_ = argument0_.execute(frameValue);
            Object arg1Value_ = argument1_.execute(frameValue);
            // Only bits 0x1 and 0x2 are ever set, so a nonzero state means at least one handler is
            // recorded.
            if (state_0 != 0 /* is-active doObject(Object, Object) || doNotObject(Object, Object) */) {
                if ((state_0 & 0x1) != 0 /* is-active doObject(Object, Object) */) {
                    if (arg0Value_ instanceof JSObject) {
                        JSObject arg0Value__ = (JSObject) arg0Value_;
                        return doObject(arg0Value__, arg1Value_);
                    }
                }
                if ((state_0 & 0x2) != 0 /* is-active doNotObject(Object, Object) */) {
                    if (!(JSGuards.isJSObject(arg0Value_))) {
                        {
                            return doNotObject(arg0Value_, arg1Value_);
                        }
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arg0Value_, arg1Value_);
        }

        /**
         * Runs in the interpreter, after invalidation, and uses the same guard order as execute.
         */
        private Object executeAndSpecialize(Object arg0Value_, Object arg1Value_) {
            int state_0 = state_0_;
            if (arg0Value_ instanceof JSObject) {
                JSObject arg0Value__ = (JSObject) arg0Value_;
                {
                    this.state_0_ = state_0 = state_0 | 0x1 /* add-active doObject(Object, Object) */;
                    return doObject(arg0Value__, arg1Value_);
                }
            }
            if (!(JSGuards.isJSObject(arg0Value_))) {
                {
                    this.state_0_ = state_0 = state_0 | 0x2 /* add-active doNotObject(Object, Object) */;
                    return doNotObject(arg0Value_, arg1Value_);
                }
            }
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_, this.argument1_}, arg0Value_, arg1Value_);
        }

        @NeverDefault
        public static FinallyNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new FinallyNodeGen(context, builtin, arguments);
        }

    }
}
