/*
 * Builds the node for a two-argument builtin that passes both values to groupBy together with a
 * lazily created GroupByNode. execute evaluates both argument nodes. If bit 0b1 of state_ is set
 * and groupByNode_ exists, it calls groupBy directly. Otherwise it leaves compiled code, and
 * executeAndSpecialize creates, adopts and publishes the GroupByNode, sets the bit and makes the
 * same call. From the second call on, only the direct path is taken.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.access.GroupByNode;
import com.dallator.oracle.truffle.js.nodes.access.GroupByNodeGen;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.objects.JSObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(MapFunctionBuiltins.class)
public final class MapFunctionBuiltinsFactory {

    @GeneratedBy(MapFunctionBuiltins.MapGroupByNode.class)
    @SuppressWarnings("javadoc")
    public static final class MapGroupByNodeGen extends MapFunctionBuiltins.MapGroupByNode {

        @Node.Child private JavaScriptNode fallback0_;
        @Node.Child private JavaScriptNode fallback1_;
        @Node.Child private GroupByNode groupByNode_;

        /**
         * Bit 0b1 means groupByNode_ has been created. The field is compilation-final, so compiled
         * code treats it as a constant and has to be invalidated before it changes.
         */
        @CompilerDirectives.CompilationFinal private int state_;

        private MapGroupByNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            this.fallback0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.fallback1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            return new JavaScriptNode[] { fallback0_, fallback1_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue_ = this.state_;
            // Both arguments are evaluated before the state check, so each is evaluated exactly
            // once and in order on either path.
            Object fallback0Value_ = this.fallback0_.execute(frameValue);
            Object fallback1Value_ = this.fallback1_.execute(frameValue);
            if (stateValue_ != 0 /* is GroupBy(GroupByNode) */) {
                GroupByNode groupByNodeValue_ = this.groupByNode_;
                if (groupByNodeValue_ != null) {
                    return groupBy(fallback0Value_, fallback1Value_, groupByNodeValue_);
                }
            }
            // Reaching this point means the cache is not set yet, so compiled code that relied on
            // the old state is discarded before the node is changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(fallback0Value_, fallback1Value_);
        }

        private JSObject executeAndSpecialize(Object fallback0Value, Object fallback1Value) {
            int state = 0;
            state = state_;
            // insert makes the new GroupByNode a child of this node; the false flag is passed on
            // unchanged to GroupByNodeGen.create.
            GroupByNode groupByNodeValue = this.insert(GroupByNodeGen.create(this.getContext(), false));
            Objects.requireNonNull(groupByNodeValue, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
            // The fence orders the child's construction before the field write. A reader that sees
            // groupByNode_ set therefore sees a complete node, and the state bit is stored only
            // after the field.
            VarHandle.storeStoreFence();
            this.groupByNode_ = groupByNodeValue;
            state = state | 0b1 /* add GroupBy(GroupByNode) */;
            this.state_ = state;
            return groupBy(fallback0Value, fallback1Value, groupByNodeValue);
        }

        @NeverDefault
        public static MapFunctionBuiltins.MapGroupByNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new MapGroupByNodeGen(context, builtin, arguments);
        }

    }
}
