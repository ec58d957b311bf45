/*
 * Builds a builtin node that evaluates its single argument and passes it to one of two static
 * handlers on the parent class: doWasmModule for JSWebAssemblyModuleObject values, doOther for
 * anything else. Which handlers have been seen is recorded in the bit set state_0_. execute tries
 * the recorded cases first. A value no recorded case accepts leaves compiled code, sets the
 * matching bit in executeAndSpecialize and runs that handler. create is the entry point.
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
import com.dallator.oracle.truffle.js.runtime.builtins.wasm.JSWebAssemblyModuleObject;

// @formatter:off
@GeneratedBy(AbstractModuleSourcePrototype.class)
public final class AbstractModuleSourcePrototypeFactory {

    @GeneratedBy(AbstractModuleSourcePrototype.ToStringTagNode.class)
    public static final class ToStringTagNodeGen extends AbstractModuleSourcePrototype.ToStringTagNode {

        @Node.Child private JavaScriptNode arguments0_;

        /**
         * Bit 0b1 marks doWasmModule as seen and bit 0b10 marks doOther. Bits are only ever added,
         * never cleared, so once both are set every input stays on the fast path.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private ToStringTagNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // A null or empty argument array leaves the child null, and any entries past the first
            // are dropped.
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { arguments0_ };
        }

        /**
         * Returns false only for a module object while doWasmModule is still unset, so doOther
         * never takes such a value; it goes to executeAndSpecialize, which turns the module case
         * on.
         */
        private boolean fallbackGuard_(int state, Object child0Value) {
            if ((state & 0b1) == 0 /* is-not doWasmModule */ && (child0Value instanceof JSWebAssemblyModuleObject)) {
                return false;
            }
            return true;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            // execute needs a first argument node; the argument is evaluated once, before any case
            // is chosen.
            Object child0Value_ = arguments0_.execute(frameValue);
            // Example: with state 0b10 and a module value, the check below fails and the guard
            // rejects it, so control falls through and bit 0b1 is added.
            if ((state_0 != 0 /* is-active doWasmModule || doOther */)) {
                if ((state_0 & 0b1) != 0 /* is-active doWasmModule */ && (child0Value_ instanceof JSWebAssemblyModuleObject)) {
                    JSWebAssemblyModuleObject child0Value = (JSWebAssemblyModuleObject) child0Value_;
                    return AbstractModuleSourcePrototype.ToStringTagNode.doWasmModule(child0Value);
                }
                if ((state_0 & 0b10) != 0 /* is-active doOther */ && fallbackGuard_(state_0, child0Value_)) {
                    return AbstractModuleSourcePrototype.ToStringTagNode.doOther(child0Value_);
                }
            }
            // Specialization is about to change the compilation-final state_0_, so compiled code
            // that assumed the old state must be discarded first.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(child0Value_);
        }

        private Object executeAndSpecialize(Object child0Value_) {
            int state_0 = state_0_;
            // Module objects always enable the module case; every other value, including null,
            // enables doOther.
            if ((child0Value_ instanceof JSWebAssemblyModuleObject)) {
                JSWebAssemblyModuleObject child0Value = (JSWebAssemblyModuleObject) child0Value_;
                state_0_ = state_0 = state_0 | 0b1 /* add doWasmModule */;
                return AbstractModuleSourcePrototype.ToStringTagNode.doWasmModule(child0Value);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add doOther */;
            return AbstractModuleSourcePrototype.ToStringTagNode.doOther(child0Value_);
        }

        @NeverDefault
        public static AbstractModuleSourcePrototype.ToStringTagNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new ToStringTagNodeGen(context, builtin, arguments);
        }
    }
}
