/*
 * Declares a global variable on a target object by dispatching to one of three handlers from the
 * parent node: doCached with a property-set node kept as a child, doUncached, or doGeneric for
 * objects that are not global objects. A bit field records which handlers are active. executeVoid
 * tries the active handlers in order. On a miss it leaves compiled code and calls
 * executeAndSpecialize, which picks a handler from the object type and the context's property
 * cache limit and records that choice.
 */
package com.dallator.oracle.truffle.js.nodes.access;

import com.dallator.oracle.truffle.api.CompilerDirectives;
import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.api.strings.TruffleString;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.JSGlobalObject;
import com.dallator.oracle.truffle.js.runtime.objects.JSDynamicObject;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(DeclareGlobalVariableNode.class)
public final class DeclareGlobalVariableNodeGen extends DeclareGlobalVariableNode {

    /**
     * Bit 0 marks cached active, bit 1 uncached and bit 2 generic, and zero means nothing is
     * chosen yet. Compiled code treats this field as a constant, so every change to it follows an
     * invalidation.
     */
    @CompilerDirectives.CompilationFinal private int state;
    @Node.Child private PropertySetNode cachedCache;

    private DeclareGlobalVariableNodeGen(TruffleString name, boolean configurable) {
        super(name, configurable);
    }

    /**
     * Generic may take a global object only once uncached is active. With state 0b101 and a global
     * object this returns false, so the call goes on to respecialize.
     */
    private boolean fallbackGuard(int state, JSDynamicObject object, JSContext context) {
        if ((state & 0b10) == 0 /* !uncached */ && object instanceof JSGlobalObject) {
            return false;
        }
        return true;
    }

    @Override
    protected void executeVoid(JSDynamicObject object, JSContext context) {
        int state = this.state;
        if (state != 0 /* is-active */) {
            if ((state & 0b11) != 0 /* is-active cached(0) || uncached(1) */ && object instanceof JSGlobalObject) {
                JSGlobalObject globalObject = (JSGlobalObject) object;
                if ((state & 0b1) != 0 /* is-active cached(0) */) {
                    PropertySetNode cachedCache__ = this.cachedCache;
                    // The limit is read again on each call, so if it is zero the call falls
                    // through to uncached or to respecializing.
                    if (cachedCache__ != null && context.getPropertyCacheLimit() > 0) {
                        doCached(globalObject, context, cachedCache__);
                        return;
                    }
                }
                if ((state & 0b10) != 0 /* is-active uncached(1) */) {
                    doUncached(globalObject, context);
                    return;
                }
            }
            if ((state & 0b100) != 0 /* is-active generic(2) */ && fallbackGuard(state, object, context)) {
                doGeneric(object, context);
                return;
            }
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        executeAndSpecialize(object, context);
    }

    private void executeAndSpecialize(JSDynamicObject object, JSContext context) {
        int state = this.state;
        if (object instanceof JSGlobalObject) {
            JSGlobalObject globalObject = (JSGlobalObject) object;
            if ((state & 0b10) == 0 /* !uncached */ && context.getPropertyCacheLimit() > 0) {
                PropertySetNode cachedCache__ = (PropertySetNode) (insert(makeDefineOwnPropertyCache(context)));
                Objects.requireNonNull(cachedCache__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // Makes sure the inserted node is fully written before another thread can read it
                // through cachedCache.
                VarHandle.storeStoreFence();
                this.cachedCache = cachedCache__;
                state = state | 0b1 /* add-active cached(0) */;
                this.state = state;
                doCached(globalObject, context, cachedCache__);
                return;
            }
            // Setting bit 1 turns the check above false from now on, so once uncached is chosen
            // this node never goes back to cached.
            this.cachedCache = null;
            state = state & 0xfffffffe /* remove-active cached(0) */
                            | 0b10 /* add-active uncached(1) */;
            this.state = state;
            doUncached(globalObject, context);
            return;
        } else {
            // Adds the generic bit and keeps the existing bits, so the global-object handlers stay
            // active alongside generic.
            state = state | 0b100 /* add-active generic(2) */;
            this.state = state;
            doGeneric(object, context);
            return;
        }
    }

    @NeverDefault
    public static DeclareGlobalVariableNode create(TruffleString name, boolean configurable) {
        return new DeclareGlobalVariableNodeGen(name, configurable);
    }

}
