/*
 * Three call nodes for the Symbol prototype builtins toString, valueOf and the description getter,
 * all using one dispatch scheme. Each evaluates its one child to get the receiver and picks one of
 * three behaviour methods from its base class: one for a primitive Symbol, one for a
 * JSSymbolObject wrapper, and a catch-all notSymbol for anything else. A per-node bitmask records
 * which cases have been seen. Compiled code tests only the enabled cases and otherwise invalidates
 * and calls executeAndSpecialize, which enables the matching case and runs it. A guard keeps the
 * catch-all from answering for a value that one of the two typed cases would take.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.Symbol;
import com.dallator.oracle.truffle.js.runtime.builtins.JSSymbolObject;

@GeneratedBy(SymbolPrototypeBuiltins.class)
public final class SymbolPrototypeBuiltinsFactory {

    @GeneratedBy(SymbolPrototypeBuiltins.SymbolToStringNode.class)
    public static final class SymbolToStringNodeGen extends SymbolPrototypeBuiltins.SymbolToStringNode {

        /**
         * Receiver child, evaluated once per call; it is null when no arguments were supplied.
         */
        @Node.Child private JavaScriptNode argument0_;
        /**
         * Bits: 0b1 for a primitive Symbol, 0b10 for a JSSymbolObject, 0b100 for the notSymbol
         * catch-all. Bits are only added, so the set of enabled cases only grows.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private SymbolToStringNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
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
            // The typed checks come before the catch-all, so once its bit is on, a Symbol or a
            // JSSymbolObject always reaches its own case first.
            if (state_0 != 0 /* is-active Object */) {
                if ((state_0 & 0b1) != 0 /* is-active symbolToString(Symbol) */ && operand0 instanceof Symbol) {
                    Symbol operand0_ = (Symbol) operand0;
                    return symbolToString(operand0_);
                }
                if ((state_0 & 0b10) != 0 /* is-active symbolObjectToString(JSSymbolObject) */ && operand0 instanceof JSSymbolObject) {
                    JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                    return symbolObjectToString(operand0_);
                }
                // The catch-all bit alone is not enough. fallbackGuard turns away a Symbol or
                // JSSymbolObject whose own bit is still clear, so that value is respecialized
                // instead of being handed to notSymbol.
                if ((state_0 & 0b100) != 0 /* is-active notSymbol(Object) */ && fallbackGuard(state_0, operand0)) {
                    return notSymbol(operand0);
                }
            }
            // State changes only after compiled code has been invalidated, so no compiled code
            // runs with a stale bitmask.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0);
        }

        /**
         * Tests the cases in the same order as execute. The last branch takes every remaining
         * value, so unlike the keyFor node this method never throws for an unmatched type.
         */
        private TruffleString executeAndSpecialize(Object operand0) {
            int state_0 = this.state_0_;
            if (operand0 instanceof Symbol) {
                Symbol operand0_ = (Symbol) operand0;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active symbolToString(Symbol) */;
                return symbolToString(operand0_);
            }
            if (operand0 instanceof JSSymbolObject) {
                JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active symbolObjectToString(JSSymbolObject) */;
                return symbolObjectToString(operand0_);
            }
            // Example: with the state at 0b1, a value that is neither a Symbol nor a
            // JSSymbolObject passes both instanceof tests without matching, and the state becomes
            // 0b101.
            this.state_0_ = state_0 = state_0 | 0b100 /* add-active notSymbol(Object) */;
            return notSymbol(operand0);
        }

        private boolean fallbackGuard(int state_0, Object operand0) {
            // Worked case: the state is 0b100 and the value is a Symbol. Bit 0b1 is clear, so this
            // returns false, execute skips notSymbol, and specialization moves the state to 0b101.
            if ((state_0 & 0b1) == 0 /* is-not-active symbolToString(Symbol) */ && (operand0 instanceof Symbol)) {
                return false;
            }
            if ((state_0 & 0b10) == 0 /* is-not-active symbolObjectToString(JSSymbolObject) */ && (operand0 instanceof JSSymbolObject)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static SymbolPrototypeBuiltins.SymbolToStringNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SymbolToStringNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(SymbolPrototypeBuiltins.SymbolValueOfNode.class)
    public static final class SymbolValueOfNodeGen extends SymbolPrototypeBuiltins.SymbolValueOfNode {

        @Node.Child private JavaScriptNode argument0_;
        /**
         * Same bit layout as the toString node: 0b1 for symbol, 0b10 for symbolObject, 0b100 for
         * notSymbol.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private SymbolValueOfNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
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
            if (state_0 != 0 /* is-active Object */) {
                if ((state_0 & 0b1) != 0 /* is-active symbol(Symbol) */ && operand0 instanceof Symbol) {
                    Symbol operand0_ = (Symbol) operand0;
                    return symbol(operand0_);
                }
                if ((state_0 & 0b10) != 0 /* is-active symbolObject(JSSymbolObject) */ && operand0 instanceof JSSymbolObject) {
                    JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                    return symbolObject(operand0_);
                }
                // As in the toString node, the catch-all runs only when fallbackGuard confirms
                // that no disabled typed case would take the value.
                if ((state_0 & 0b100) != 0 /* is-active notSymbol(Object) */ && fallbackGuard(state_0, operand0)) {
                    return notSymbol(operand0);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0);
        }

        /**
         * Declared to return Symbol, so Java requires symbol, symbolObject and notSymbol to have
         * return types assignable to Symbol.
         */
        private Symbol executeAndSpecialize(Object operand0) {
            int state_0 = this.state_0_;
            if (operand0 instanceof Symbol) {
                Symbol operand0_ = (Symbol) operand0;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active symbol(Symbol) */;
                return symbol(operand0_);
            }
            if (operand0 instanceof JSSymbolObject) {
                JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active symbolObject(JSSymbolObject) */;
                return symbolObject(operand0_);
            }
            // Every value that is neither a Symbol nor a JSSymbolObject lands here and enables the
            // catch-all.
            this.state_0_ = state_0 = state_0 | 0b100 /* add-active notSymbol(Object) */;
            return notSymbol(operand0);
        }

        /**
         * Returns false for a primitive or wrapped symbol whose bit is still clear, keeping it out
         * of notSymbol. Example: with the state at 0b101, a JSSymbolObject fails here and the
         * state becomes 0b111.
         */
        private boolean fallbackGuard(int state_0, Object operand0) {
            if ((state_0 & 0b1) == 0 /* is-not-active symbol(Symbol) */ && (operand0 instanceof Symbol)) {
                return false;
            }
            if ((state_0 & 0b10) == 0 /* is-not-active symbolObject(JSSymbolObject) */ && (operand0 instanceof JSSymbolObject)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static SymbolPrototypeBuiltins.SymbolValueOfNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SymbolValueOfNodeGen(context, builtin, arguments);
        }

    }

    @GeneratedBy(SymbolPrototypeBuiltins.SymbolGetDescriptionNode.class)
    public static final class SymbolGetDescriptionNodeGen extends SymbolPrototypeBuiltins.SymbolGetDescriptionNode {

        @Node.Child private JavaScriptNode argument0_;
        /**
         * Bits: 0b1 for symbol, 0b10 for symbolObject, 0b100 for notSymbol. They are set in the
         * interpreter and constant in compiled code.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;

        private SymbolGetDescriptionNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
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
            // A zero state sends the first call straight to specialization.
            if (state_0 != 0 /* is-active Object */) {
                if ((state_0 & 0b1) != 0 /* is-active symbol(Symbol) */ && operand0 instanceof Symbol) {
                    Symbol operand0_ = (Symbol) operand0;
                    return symbol(operand0_);
                }
                if ((state_0 & 0b10) != 0 /* is-active symbolObject(JSSymbolObject) */ && operand0 instanceof JSSymbolObject) {
                    JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                    return symbolObject(operand0_);
                }
                if ((state_0 & 0b100) != 0 /* is-active notSymbol(Object) */ && fallbackGuard(state_0, operand0)) {
                    return notSymbol(operand0);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(operand0);
        }

        /**
         * Returns Object, so the three behaviour methods need only have Object as a common type.
         */
        private Object executeAndSpecialize(Object operand0) {
            int state_0 = this.state_0_;
            if (operand0 instanceof Symbol) {
                Symbol operand0_ = (Symbol) operand0;
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active symbol(Symbol) */;
                return symbol(operand0_);
            }
            if (operand0 instanceof JSSymbolObject) {
                JSSymbolObject operand0_ = (JSSymbolObject) operand0;
                this.state_0_ = state_0 = state_0 | 0b10 /* add-active symbolObject(JSSymbolObject) */;
                return symbolObject(operand0_);
            }
            this.state_0_ = state_0 = state_0 | 0b100 /* add-active notSymbol(Object) */;
            return notSymbol(operand0);
        }

        /**
         * Same rule as the other two nodes: a value matching a typed case that is not yet enabled
         * must be respecialized rather than passed to notSymbol.
         */
        private boolean fallbackGuard(int state_0, Object operand0) {
            if ((state_0 & 0b1) == 0 /* is-not-active symbol(Symbol) */ && (operand0 instanceof Symbol)) {
                return false;
            }
            if ((state_0 & 0b10) == 0 /* is-not-active symbolObject(JSSymbolObject) */ && (operand0 instanceof JSSymbolObject)) {
                return false;
            }
            return true;
        }

        @NeverDefault
        public static SymbolPrototypeBuiltins.SymbolGetDescriptionNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new SymbolGetDescriptionNodeGen(context, builtin, arguments);
        }

    }

}
