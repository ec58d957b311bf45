/*
 * Evaluates two child expressions and passes the results to resume, picking the typed or untyped
 * call from the case bits recorded in state_. execute is the fast path over the bits already set;
 * when no recorded case matches, control leaves compiled code and executeAndSpecialize adds a bit
 * and makes the call. fallbackGuard_ stops the untyped case from taking a generator object until
 * the typed bit is set.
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
import com.dallator.oracle.truffle.js.runtime.builtins.JSGeneratorObject;
import com.dallator.oracle.truffle.js.runtime.objects.Completion;

@GeneratedBy(GeneratorPrototypeBuiltins.class)
public final class GeneratorPrototypeBuiltinsFactory {

    @GeneratedBy(GeneratorPrototypeBuiltins.GeneratorResumeNode.class)
    public static final class GeneratorResumeNodeGen extends GeneratorPrototypeBuiltins.GeneratorResumeNode {

        @Node.Child private JavaScriptNode argument0Node_;
        @Node.Child private JavaScriptNode argument1_;
        /**
         * Bit 0b1 means a JSGeneratorObject first argument has been seen and bit 0b10 means some
         * other value has. Bits are only ever OR-ed in, and compiled code treats the value as a
         * constant.
         */
        @CompilerDirectives.CompilationFinal private int state_;

        private GeneratorResumeNodeGen(JSContext context, JSBuiltin builtin, Completion.Type resumptionType, JavaScriptNode[] arguments) {
            super(context, builtin, resumptionType);
            // A null or too-short array leaves the child null, and getArguments then reports that
            // null in its slot.
            this.argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.argument1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0Node_, argument1_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            // Both children are evaluated once, in order, before any case check, so their side
            // effects happen exactly once even when the call goes on to specialize.
            int stateValue = state_;
            Object argument0Value_ = argument0Node_.execute(frameValue);
            Object argument1Value_ = argument1_.execute(frameValue);
            if (stateValue != 0) /* Is-state_ 0..1 */  {
                if ((stateValue & 0b1) != 0 /* is-state_0 generator(Object) */ && argument0Value_ instanceof JSGeneratorObject) {
                    JSGeneratorObject argument0Value_1 = (JSGeneratorObject) argument0Value_;
                    return resume(argument0Value_1, argument1Value_);
                }
                if ((stateValue & 0b10) != 0 /* is-fallback-state_0 generator(Object) */ && fallbackGuard_(stateValue, argument0Value_, argument1Value_)) {
                    return resume(argument0Value_, argument1Value_);
                }
            }
            // Invalidation comes before executeAndSpecialize writes state_, so compiled code built
            // on the old bits stops being used.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value_, argument1Value_);
        }

        private Object executeAndSpecialize(Object argument0Value, Object argument1Value) {
            int stateValue = state_;
            if (argument0Value instanceof JSGeneratorObject) {
                JSGeneratorObject argument0Value_ = (JSGeneratorObject) argument0Value;
                this.state_ = stateValue = stateValue | 0b1 /* add-state_0 generator(Object) */;
                return resume(argument0Value_, argument1Value);
            }
            // For example, a first call with a number sets state_ to 0b10. A later call with a
            // generator fails fallbackGuard_ and reaches this method, which sets state_ to 0b11.
            this.state_ = stateValue = stateValue | 0b10 /* add-fallback-state_0 generator(Object) */;
            return resume(argument0Value, argument1Value);
        }

        private boolean fallbackGuard_(int stateValue, Object argument0Value, Object argument1Value) {
            // Returning false sends a generator object to specialization so that it gets the typed
            // case instead of being taken by the fallback.
            if (((stateValue & 0b1) == 0 /* is-not-state_0 generator(Object) */ && argument0Value instanceof JSGeneratorObject)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static GeneratorPrototypeBuiltins.GeneratorResumeNode create(JSContext context, JSBuiltin builtin, Completion.Type resumptionType, JavaScriptNode[] arguments) {
            return new GeneratorResumeNodeGen(context, builtin, resumptionType, arguments);
        }

    }
}
