/*
 * Two call nodes for Symbol function builtins that each read one argument from a child node and
 * pass it to a behaviour method from their base class. The for node has a single path: evaluate
 * the child, then call symbolFor with the value. The keyFor node keeps a bitmask of enabled paths.
 * Compiled code tries only the enabled paths, and a value that no enabled path accepts drops to
 * the interpreter, where the matching path is enabled and then run. Instances come only from the
 * static create methods, because the constructors are private.
 */
package com.dallator.oracle.truffle.js.builtins;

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
import com.dallator.oracle.truffle.js.runtime.Symbol;

@GeneratedBy(SymbolFunctionBuiltins.class)
public final class SymbolFunctionBuiltinsFactory {

    @GeneratedBy(SymbolFunctionBuiltins.SymbolForNode.class)
    public static final class SymbolForNodeGen extends SymbolFunctionBuiltins.SymbolForNode {

        /**
         * Child evaluated on each execute to produce the single argument value; it is left null
         * when the argument array is null or empty.
         */
        @Node.Child private JavaScriptNode argument0_;

        private SymbolForNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // Builds a new one-element array on every call, so a caller that changes the array
            // does not change the child field.
            return new JavaScriptNode[] {argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            {
                Object key0 = argument0_.execute(frameValue);
                return symbolFor(key0);
            }
        }

        @NeverDefault
        public static SymbolFunctionBuiltins.SymbolForNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SymbolForNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(SymbolFunctionBuiltins.SymbolKeyForNode.class)
    public static final class SymbolKeyForNodeGen extends SymbolFunctionBuiltins.SymbolKeyForNode {

        @Node.Child private JavaScriptNode argument0_;
        /**
         * Bitmask of enabled paths: 0b1 for symbolKeyFor and 0b10 for valueOf. Bits are only ever
         * ORed in, never cleared, and compiled code treats the compilation-final value as a
         * constant.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private SymbolKeyForNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.argument0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] {argument0_};
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = this.state_0_;
            Object operand0 = argument0_.execute(frameValue);
            // Zero means no path is enabled yet, so the first call always skips this block and
            // goes to specialization.
            if (state_0 != 0 /* is-active Object */) {
                if ((state_0 & 0b1) != 0 /* is-active symbolKeyFor(Symbol) */ && operand0 instanceof Symbol) {
                    Symbol operand0_ = (Symbol) operand0;
                    if (JSGuards.isSymbol(operand0_)) {
                        return symbolKeyFor(operand0_);
                    }
                }
                if ((state_0 & 0b10) != 0 /* is-active valueOf(Object) */ && !(JSGuards.isSymbol(operand0))) {
                    return valueOf(operand0);
                }
            }
            // Compiled code is invalidated before the state changes, so none of it keeps using the
            // old bitmask. Example: a first Symbol sets the state to 0b1. A later value for which
            // JSGuards.isSymbol is false finds bit 0b10 clear, arrives here and leaves the state
            // at 0b11.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0);
        }

        private Object executeAndSpecialize(Object operand0) {
            int state_0 = this.state_0_;
            if (operand0 instanceof Symbol) {
                Symbol operand0_ = (Symbol) operand0;
                if (JSGuards.isSymbol(operand0_)) {
                    this.state_0_ = state_0 = state_0 | 0b1 /* add-active symbolKeyFor(Symbol) */;
                    return symbolKeyFor(operand0_);
                }
            }
            if (!(JSGuards.isSymbol(operand0))) {
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active valueOf(Object) */;
                return valueOf(operand0);
            }
            // Reached when neither guard holds; the exception carries this node, its child and the
            // offending value.
            throw new UnsupportedSpecializationException(this, new Node[] {this.argument0_}, operand0);
        }

        @NeverDefault
        public static SymbolFunctionBuiltins.SymbolKeyForNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SymbolKeyForNodeGen(context, builtin, arguments);
        }

    }

}
