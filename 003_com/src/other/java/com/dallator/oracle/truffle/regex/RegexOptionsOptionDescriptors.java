/*
 * Describes the regex engine's options to the polyglot options layer. Each option key held in
 * RegexOptions is paired with its dotted public name, help text, usage syntax, category and
 * stability. One private factory per option builds that option's descriptor. Lookup by name, the
 * sandbox query (through its assertion) and full iteration all call these same factories, so they
 * agree on every option's metadata. No descriptor is cached: every call to get or iterator builds
 * new descriptor objects.
 */
package com.dallator.oracle.truffle.regex;

import com.dallator.graalvm.options.OptionDescriptor;

import java.util.Iterator;
import java.util.List;

/**
 * The class holds no fields, so every method depends only on its argument and on the key constants
 * in RegexOptions. Adding an option takes three edits kept in step: a new factory, a matching case
 * in get and an entry in the iterator list. Without all three, an option can be found by name but
 * not listed, or listed but not found.
 */
@com.dallator.oracle.truffle.api.dsl.GeneratedBy(com.dallator.oracle.truffle.regex.RegexOptions.class)
final class RegexOptionsOptionDescriptors implements com.dallator.oracle.truffle.api.TruffleOptionDescriptors {

    /**
     * Every factory follows one pattern. newBuilder ties the key object to its "regex."-prefixed
     * name, the chained setters fill in metadata, and build produces the descriptor.
     * deprecated(false) is set explicitly on each option.
     */
    private static OptionDescriptor create0() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.AlwaysEager, "regex.AlwaysEager");
        // Category and stability are chosen independently. Here AlwaysEager is EXPERT and
        // EXPERIMENTAL, while BooleanMatch below is USER and STABLE.
        return b.deprecated(false).help("Force eager capture group tracking.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create1() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.BooleanMatch, "regex.BooleanMatch");
        return b.deprecated(false).help("Don't report capture groups, only return a boolean result.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create2() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.DumpAutomata, "regex.DumpAutomata");
        // The INTERNAL category groups the options whose help marks them as internal testing aids.
        return b.deprecated(false).help("Dump generated automata to disk. For internal testing only.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.INTERNAL).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create3() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.DumpAutomataExecution, "regex.DumpAutomataExecution");
        return b.deprecated(false).help("Dump automata execution traces to disk. For internal testing only.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.INTERNAL).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create4() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.Encoding, "regex.Encoding");
        // A non-empty usage syntax appears only on Encoding, Flavor, JavaJDKVersion and
        // MatchingMode, each listing its choices separated by '|'. This class neither parses nor
        // checks a value against that list.
        return b.deprecated(false).help("Input string encoding.").usageSyntax("UTF-8|UTF-16|UTF-16-RAW|UTF-32|BYTES|LATIN-1").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create5() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.Flavor, "regex.Flavor");
        // Flavor's choices are the names of the supported regex dialects. A maintainer adding a
        // dialect elsewhere must also extend this string, or users will not see the new choice
        // listed.
        return b.deprecated(false).help("Regex flavor to use.").usageSyntax("ECMAScript|JavaUtilPattern|OracleDB|Python|Ruby").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create6() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.ForceLinearExecution, "regex.ForceLinearExecution");
        // ForceLinearExecution is the one USER option marked EXPERIMENTAL. Every other USER option
        // here is STABLE.
        return b.deprecated(false).help("Reject all regexes that cannot be executed in linear time.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create7() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.GenerateDFAImmediately, "regex.GenerateDFAImmediately");
        return b.deprecated(false).help("Disable lazy DFA generation.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create8() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.GenerateInput, "regex.GenerateInput");
        return b.deprecated(false).help("Try to generate strings the given regex would match. For internal testing only.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.INTERNAL).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create9() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.IgnoreAtomicGroups, "regex.IgnoreAtomicGroups");
        return b.deprecated(false).help("Treat atomic groups the same as regular groups.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create10() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.JavaJDKVersion, "regex.JavaJDKVersion");
        // The accepted values are spelled out literally in the usage syntax string. Changing the
        // supported range means editing this text; nothing derives it.
        return b.deprecated(false).help("JDK compatibility version for Java flavor.").usageSyntax("21|22|23|24|25").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create11() {
        // The key constant is MatchingMode_2, but its public name is "regex.MatchingMode". The
        // case in get must keep matching the dotted name, not the field name.
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.MatchingMode_2, "regex.MatchingMode");
        // The help text calls 'search' the default, but this builder sets no default value. The
        // value comes from the key object passed to newBuilder.
        return b.deprecated(false).help("Regex matching mode. Supported modes are: 'search': Default. Search for a match anywhere in the input string. 'match': Anchor match at starting index. 'fullmatch': Anchor match at starting and end index.").usageSyntax("search|match|fullmatch").category(com.dallator.graalvm.options.OptionCategory.USER).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create12() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.MaxBackTrackerJITSize, "regex.MaxBackTrackerJITSize");
        return b.deprecated(false).help("Backtracker JIT compilation bailout threshold.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create13() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.MaxDFASize, "regex.MaxDFASize");
        return b.deprecated(false).help("DFA bailout threshold.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create14() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.MustAdvance, "regex.MustAdvance");
        // MustAdvance is the only INTERNAL option marked STABLE. DumpAutomata,
        // DumpAutomataExecution, GenerateInput and RegressionTestMode are all INTERNAL and
        // EXPERIMENTAL.
        return b.deprecated(false).help("Ignore matches that start exactly at the starting index.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.INTERNAL).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create15() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.PythonLocale, "regex.PythonLocale");
        return b.deprecated(false).help("Locale to use for Python flavor's locale sensitive features.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create16() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.QuantifierUnrollLimitGroup, "regex.QuantifierUnrollLimitGroup");
        return b.deprecated(false).help("Group quantifier unroll limit.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create17() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.QuantifierUnrollLimitSingleCC, "regex.QuantifierUnrollLimitSingleCC");
        return b.deprecated(false).help("Single character class quantifier unroll limit.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create18() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.RegressionTestMode, "regex.RegressionTestMode");
        return b.deprecated(false).help("Enable regression test mode. For internal testing only.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.INTERNAL).stability(com.dallator.graalvm.options.OptionStability.EXPERIMENTAL).build();
    }

    private static OptionDescriptor create19() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.U180EWhitespace, "regex.U180EWhitespace");
        // The help text limits this option to the ECMAScript flavor. The descriptor itself records
        // no such link to Flavor, so any check must happen where the option is read.
        return b.deprecated(false).help("Treat 0x180E MONGOLIAN VOWEL SEPARATOR as white space. Applies to ECMAScriptFlavor only.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    private static OptionDescriptor create20() {
        OptionDescriptor.Builder b = com.dallator.graalvm.options.OptionDescriptor.newBuilder(com.dallator.oracle.truffle.regex.RegexOptions.Validate, "regex.Validate");
        return b.deprecated(false).help("Don't generate a regex matcher, just check for syntax errors.").usageSyntax("").category(com.dallator.graalvm.options.OptionCategory.EXPERT).stability(com.dallator.graalvm.options.OptionStability.STABLE).build();
    }

    /**
     * Maps a full option name to a newly built descriptor. A Java string switch compares with
     * equals, so matching is exact and case-sensitive. For example, "regex.Flavor" reaches
     * create5, while "regex.flavor" or "Flavor" match no case and fall through to null. A null
     * optionName makes the switch throw NullPointerException rather than return null.
     */
    @Override
    public com.dallator.graalvm.options.OptionDescriptor get(String optionName) {
        // Each case holds one dotted name and calls the factory built with that same name. Keeping
        // the two strings identical is what lets a descriptor returned by get report the name it
        // was looked up by.
        switch (optionName) {
            case "regex.AlwaysEager" :
            { 
                return create0();
            }
            case "regex.BooleanMatch" :
            { 
                return create1();
            }
            case "regex.DumpAutomata" :
            { 
                return create2();
            }
            case "regex.DumpAutomataExecution" :
            { 
                return create3();
            }
            case "regex.Encoding" :
            { 
                return create4();
            }
            case "regex.Flavor" :
            { 
                return create5();
            }
            case "regex.ForceLinearExecution" :
            { 
                return create6();
            }
            case "regex.GenerateDFAImmediately" :
            { 
                return create7();
            }
            case "regex.GenerateInput" :
            { 
                return create8();
            }
            case "regex.IgnoreAtomicGroups" :
            { 
                return create9();
            }
            case "regex.JavaJDKVersion" :
            { 
                return create10();
            }
            case "regex.MatchingMode" :
            { 
                return create11();
            }
            case "regex.MaxBackTrackerJITSize" :
            { 
                return create12();
            }
            case "regex.MaxDFASize" :
            { 
                return create13();
            }
            case "regex.MustAdvance" :
            { 
                return create14();
            }
            case "regex.PythonLocale" :
            { 
                return create15();
            }
            case "regex.QuantifierUnrollLimitGroup" :
            { 
                return create16();
            }
            case "regex.QuantifierUnrollLimitSingleCC" :
            { 
                return create17();
            }
            case "regex.RegressionTestMode" :
            { 
                return create18();
            }
            case "regex.U180EWhitespace" :
            { 
                return create19();
            }
            case "regex.Validate" :
            { 
                return create20();
            }
        }
        // Any name without a case, including a known key written without its "regex." prefix, ends
        // here. Callers receive null rather than an exception.
        return null;
    }

    /**
     * Gives every option the same SandboxPolicy constant, so the result does not depend on which
     * known option is asked about.
     */
    @Override
    public com.dallator.graalvm.polyglot.SandboxPolicy getSandboxPolicy(String optionName) {
        // The check runs only when assertions are enabled. It then builds a descriptor through get
        // and fails with the option name if get returned null. With assertions off, an unknown
        // name also receives the same constant and no descriptor is built.
        assert get(optionName) != null : "Unknown option " + optionName;
        return com.dallator.graalvm.polyglot.SandboxPolicy.TRUSTED;
    }

    /**
     * Lists every option exactly once. Factories appear in numeric order, and that order is also
     * alphabetical by option name, matching the case order in get.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // List.of rejects null elements, which holds here since every factory returns a built
        // descriptor. The list is unmodifiable, so calling remove on the returned iterator throws
        // UnsupportedOperationException. All 21 descriptors are built up front on each call, even
        // if the caller reads only the first.
        return List.of(
                create0(),
                create1(),
                create2(),
                create3(),
                create4(),
                create5(),
                create6(),
                create7(),
                create8(),
                create9(),
                create10(),
                create11(),
                create12(),
                create13(),
                create14(),
                create15(),
                create16(),
                create17(),
                create18(),
                create19(),
                create20()).iterator();
    }
}
