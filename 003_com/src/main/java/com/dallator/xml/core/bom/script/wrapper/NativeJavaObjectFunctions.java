/*
 * Holds the names and function objects that NativeJavaObjectExt returns for hasOwnProperty and
 * toString. Each function reports on the wrapper it was made for, not on the this value of the
 * call.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.util.CollectionUtils;

public class NativeJavaObjectFunctions
{
    public static final String HAS_OWN_PROPERTY_NAME = "hasOwnProperty";
    public static final String TO_STRING_NAME = "toString";
    public static final String TO_LOCALE_STRING_NAME = "toLocaleString";

    public static class hasOwnPropertyFunction extends BaseFunction
    {
        private final NativeJavaObjectExt owner;

        public hasOwnPropertyFunction(NativeJavaObjectExt owner)
        {
            this.owner = owner;
        }

        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
        {
            // With no argument the answer is false. Otherwise the first argument's string form is
            // checked with the owner's has, which also counts native members and fallbacks, not
            // only properties set by script.
            if (CollectionUtils.isNullOrEmpty(objects))
            {
                return false;
            }
            return owner.has(objects[0].toString(), scope);
        }
    }

    public static class toStringFunction extends BaseFunction
    {
        private final NativeJavaObjectExt owner;

        public toStringFunction(NativeJavaObjectExt owner)
        {
            this.owner = owner;
        }

        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable scriptable, Object[] objects)
        {
            // Gives the owner's toString, which is its objectTag text.
            return owner.toString();
        }
    };
}
