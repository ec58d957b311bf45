/*
 * Turns a command-line argument array into settings on one shared renderer, then renders one input
 * (URL, path or stdin) to one output (file or stdout). The constructor registers a list of
 * OptionSpec subclasses. Each one builds an Apache Commons CLI Option and later applies its parsed
 * values. Most specs call setters on the pdfReactor field; a few change this object's own mode,
 * run count, timeout or logger level. run() creates the logger, parses the arguments, applies
 * every spec that was given, picks a mode, and then either prints text or calls renderAll(), which
 * times one or more calls to renderDocument(). The nested ArgumentReader and ArgumentValues split
 * the values of options that carry "---"-prefixed sub-options.
 */
package com.dallator.pdfreactor.commandline;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.util.CollectionUtil;
import com.dallator.util.Stopwatch;
import com.dallator.util.Strings;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.xml.sax.InputSource;

public class CommandLineApp {
	/**
	 * Values for the mode field. run() starts in MODE_RUN, HelpOption and VersionOption switch
	 * away from it, and run() falls back to MODE_USAGE when input or output is missing while still
	 * in MODE_RUN.
	 */
	private static final int MODE_RUN = 0;
	private static final int MODE_USAGE = 1;
	private static final int MODE_HELP = 2;
	private static final int MODE_VERSION = 3;

    /**
     * Feature keywords for -a. AddFeatureOption compares only a fixed-length prefix of each
     * keyword, so shortened words such as "link" or "bookm" also switch a feature on.
     */
    private static final String BOOKMARKS_FEATURE = "bookmarks";
    private static final String LINKS_FEATURE = "links";
    private static final String TAGS_FEATURE = "tags";
    private static final String ATTACHMENTS_FEATURE = "attachments";
    private static final String COMMENTS_FEATURE = "comments";
    private static final String OVERPRINT_FEATURE = "overprint";
    private static final String PREVIEW_IMAGES_FEATURE = "previewimages";

    /**
     * Keywords accepted by -R. Each one found switches a single permission on; RestrictionsOption
     * matches them case-insensitively after trimming.
     */
    private static final String ALLOW_PRINTING = "allow-printing";
    private static final String ALLOW_ANNOTATIONS = "allow-annotations";
    private static final String ALLOW_COPY = "allow-copy";
    private static final String ALLOW_FILL_IN = "allow-fill-in";
    private static final String ALLOW_ASSEMBLY = "allow-assembly";
    private static final String ALLOW_MODIFY_CONTENTS = "allow-modify-contents";
    private static final String ALLOW_DEGRADED_PRINTING = "allow-degraded-printing";
    private static final String ALLOW_SCREEN_READERS = "allow-screenreaders";
    
    /**
     * Keywords for -c. CleanupOption compares them case-insensitively and maps them to the numeric
     * tool codes 0 to 3.
     */
    public static final String CLEANUP_NONE = "none";
    public static final String CLEANUP_TIDY = "tidy";
    public static final String CLEANUP_CYBERNEKO = "cyberneko";
    public static final String CLEANUP_TAGSOUP = "tagsoup";
    
    /**
     * Canonical charset names known to the running JVM, taken once per instance. DocTypeOption
     * looks up each -d value here to recognise an encoding among the document-type words.
     */
    Set<String> availableCharsets = Charset.availableCharsets().keySet();

	private static final String COPYRIGHT_YEARS = "2006-2015";

	/**
	 * Prefix for sub-options that are parsed inside the values of -g and -M rather than by the
	 * command-line parser. The two sets below are the stop words that end one sub-option's value
	 * list in ArgumentReader.
	 */
	private static final String OPTION_PREFIX = "---";
	private static final String ATTACHMENT_OPTION = OPTION_PREFIX + "attachment";
	private static final String PROPERTY_OPTION = OPTION_PREFIX + "property";
	private static final String DIRECTORY_OPTION = OPTION_PREFIX + "directory";
	private static final String FONT_OPTION = OPTION_PREFIX + "font";
	private static final String ALIAS_OPTION = OPTION_PREFIX + "alias";
	private static final String DISABLE_SYSTEM_FONTS_OPTION = OPTION_PREFIX + "disable-system-fonts";
    private static final Set<String> FONT_OPTIONS = CollectionUtil.setOf(new String[]{FONT_OPTION, ALIAS_OPTION, DIRECTORY_OPTION, DISABLE_SYSTEM_FONTS_OPTION});
    private static final Set<String> METADATA_OPTIONS = CollectionUtil.setOf(new String[]{ATTACHMENT_OPTION, PROPERTY_OPTION});
    
    /**
     * Specs in registration order. run() applies them in this order, which decides the outcome
     * when two specs change the same state.
     */
    private ArrayList<OptionSpec> optionSpecs = new ArrayList<OptionSpec>();
    /**
     * The same options as optionSpecs in Commons CLI form; used both for parsing in run() and for
     * the listing in printHelp().
     */
    private Options options = new Options();
    private PDFreactor pdfReactor = new PDFreactor();
    /**
     * Created anew by every run() call and null before it. VerboseOption and the rendering code
     * rely on it, so specs must only be applied from inside run().
     */
    private Logger logger = null;
    private Level logLevel = Level.INFO;
    private String input = null;
    private String output = null;
    /**
     * Upper bound for waitForStdin(). TimeoutOption replaces it with a value of at least 1;
     * setTimeout() does not clamp.
     */
    private long timeoutMillis = 10000;
    /**
     * Number of renders done by renderAll(). RunCountOption keeps it at 1 or more.
     */
    private int runCount = 1;
    private int mode = MODE_RUN;
    
	/**
	 * Registers every option spec. The order here is the order in which run() applies them. For
	 * example, when both -h and -V are given, HelpOption is applied first and VersionOption
	 * second, so the mode ends as MODE_VERSION and only the version is printed.
	 */
	public CommandLineApp() {
        addOption(new HelpOption());
        addOption(new VersionOption());
        addOption(new VerboseOption());
        addOption(new AddFeatureOption());
        addOption(new AuthorOption());
        addOption(new BaseUrlOption());
        addOption(new CleanupOption());
        addOption(new FontCacheFileOption());
        addOption(new DocTypeOption());
        addOption(new DisableFontCacheOption());
        addOption(new EncryptionStrengthOption());
        addOption(new FullCompressionOption());
        addOption(new KeywordsOption());
        addOption(new AddLogOption());
		addOption(new MergeOption());
        addOption(new RunCountOption());
        addOption(new OwnerPasswordOption());
        addOption(new PrintDialogPromptOption());
        addOption(new DisableFontReadingOption());
        addOption(new RestrictionsOption());
        addOption(new StyleUrlOption());
		addOption(new FontDirectoryOption());
        addOption(new TitleOption());
        addOption(new UserStyleOption());
        addOption(new UserPasswordOption());
        addOption(new XsltOption());
        addOption(new ExternalXsltOption());
        addOption(new TimeoutOption());
        addOption(new SubjectOption());
		addOption(new ViewerPreferencesOption());
        addOption(new OutputFormatOption());
        addOption(new DefaultLanguageOption());
		addOption(new ProcessingPreferencesOption());
		addOption(new AuthenticationOption());
		addOption(new RequestHeadersOption());
		addOption(new CookiesOption());
        addOption(new DisableFontEmbeddingOption());
        addOption(new PixelsPerInchOption());
        addOption(new LogExceedingContentOption());
        addOption(new FontFallbackOption());
        addOption(new PageOrderOption());
        addOption(new PagesPerSheetOption());
        addOption(new SignOption());
		addOption(new JavaScriptOption());
		addOption(new FontOption());
        addOption(new ContinuousOption());
        addOption(new MetadataOption());
	}

	/**
	 * Keeps the spec for the later apply() loop and registers its Option right away, so the parser
	 * knows every option before run() is called.
	 */
	private void addOption(OptionSpec spec) {
        optionSpecs.add(spec);
        options.addOption(spec.createOption());
    }
    
    /**
     * Gives callers the renderer so they can configure it beyond what the options offer before
     * calling run().
     */
    public PDFreactor getPdfReactor() {
        return pdfReactor;
    }
    
    /**
     * A value set here is replaced by run() when the command line carries at least one positional
     * argument.
     */
    public void setInput(String input) {
        this.input = input;
    }
    
    public String getInput() {
        return input;
    }
    
    /**
     * A value set here is replaced by run() when the command line carries a second positional
     * argument.
     */
    public void setOutput(String output) {
        this.output = output;
    }
    
    public String getOutput() {
        return output;
    }
    
    /**
     * Unlike TimeoutOption this setter does not clamp. A value of 0 makes waitForStdin() give up
     * on its first check unless bytes are already waiting.
     */
    public void setTimeout(long timeout) {
        this.timeoutMillis = timeout;
    }
    
    public long getTimeout() {
        return this.timeoutMillis;
    }
    
    /**
     * Unlike RunCountOption this setter does not clamp. A value of 0 or less sends renderAll()
     * into its loop branch, which then renders nothing and still returns true.
     */
    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }
    
    public int getRunCount() {
        return this.runCount;
    }
    
    /**
     * Applied to the logger at the start of run(). A -v option overrides it for that call, because
     * the option specs are applied after the level is set.
     */
    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }
    
    public Level getLogLevel() {
        return this.logLevel;
    }
    
    
	/**
	 * Process the command line and perform the according transaction.
	 * 
	 * @return true if the document was rendered successfully, otherwise false
	 *          (also when only a message is displayed).
	 */
	public boolean run(String argv[]) {
        // Each call builds a fresh anonymous logger cut off from the root handlers, so records
        // appear only through the handler added further down. It must exist before the specs are
        // applied, because VerboseOption sets its level.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(logLevel);
        // The renderer logs through the same logger, so -v and the handler choice below also
        // govern its messages.
        pdfReactor.setLogger(logger);
        
		// A null argv skips parsing entirely; only values given through the setters then count.
		if (argv != null) {
		    try {
                // Any exception from parsing or from a spec's apply() lands in the empty catch
                // below. The specs after the failing one are not applied, and run() goes on with
                // whatever was set up to that point.
                CommandLineParser parser = new PosixParser();
                CommandLine line = parser.parse(options, argv);

                // remaining arguments are input and output
                String[] args = line.getArgs();
                // Leftover positional arguments give the input (first) and output (second), both
                // trimmed. Any further ones are ignored, so "in.html out.pdf extra" drops "extra".
                if (args != null && args.length >= 1) {
                    input = args[0].trim();
                    if (args.length >= 2) {
                        output = args[1].trim();
                    }
                }
                
                // run option specs
                for (OptionSpec spec : optionSpecs) {
                    // Each spec whose short name was seen receives its values. getOptionValues()
                    // returns null for an option given without values, which is why most apply()
                    // methods test for null and flag-style specs ignore the array.
                    String name = spec.getName();
                    if (!Strings.isEmpty((CharSequence) name) && line.hasOption(name)) {
                        spec.apply(line.getOptionValues(name));
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Check required arguments
        // input and output file must be specified
		if (mode == MODE_RUN && (input == null || input.trim().length() == 0 
                || output == null || output.trim().length() == 0)) {
			mode = MODE_USAGE;
		}

        // When the document goes to stdout, the log handler is given System.err so log text is not
        // mixed into the rendered bytes.
        if (output != null && output.equalsIgnoreCase("stdout")) {
            logger.addHandler(new DefaultHandler(System.err));
        } else {
            logger.addHandler(new DefaultHandler());
        }
		// Only the MODE_RUN branch can return true; every printing branch ends in the final return
		// false.
		switch (mode) {
			case MODE_USAGE:
			    printBanner();
				break;
			case MODE_HELP:
				printHelp();
				break;
			case MODE_VERSION:
				printVersion();
				break;
			case MODE_RUN:
				return renderAll();

		}
		return false;
	}

	/**
	 * Usage text shown when input or output is missing: product name, the owner reported by a
	 * LicensedPDFreactor for the PDF product, and a pointer to --help.
	 */
	private void printBanner() {
		System.out.println(PDFreactor.PDFREACTOR_NAME_WITH_VERSION + " (c) " + COPYRIGHT_YEARS + " by Example Software Inc.");		
		System.out.println("\n" + new LicensedPDFreactor(LicensedPDFreactor.Product.PDF).getOwner() + "\n");
		System.out.println("Try \"java -jar pdfreactor.jar --help\" for more information.");
	}

	/**
	 * The final true makes HelpFormatter print an automatically built usage line from the
	 * registered options before the option list.
	 */
	private void printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		System.out.println(PDFreactor.DALLATOR_PDFREACTOR_NAME_WITH_VERSION + " (c) " + COPYRIGHT_YEARS + " by Example Software Inc.");
		formatter.printHelp("java -jar pdfreactor.jar", "\n", options, "\n", true);
	}

	/**
	 * Prints the name with version and the product name reported by a LicensedPDFreactor for the
	 * PDF product.
	 */
	private void printVersion() {
		System.out.println(PDFreactor.DALLATOR_PDFREACTOR_NAME_WITH_VERSION + "\n");
		System.out.println(new LicensedPDFreactor(LicensedPDFreactor.Product.PDF).getProductName());
		System.out.println("Try \"java -jar pdfreactor.jar --help\" for more information.");
	}
	
	/**
	 * Checks the input, then renders runCount times while timing each run and the whole batch. It
	 * returns false on the first failed render, which skips the remaining runs and the total-time
	 * log line.
	 */
	private boolean renderAll() {

		// The input must be "stdin" in any case, or something UrlUtil.isUrl() accepts; anything
		// else is reported as not found before any rendering starts.
		if (input != null && !input.equalsIgnoreCase("stdin") && !UrlUtil.isUrl(input)) {
			logger.severe("\"" + input + "\" not found");
            return false;
		}

		int count = runCount;
		Stopwatch totalTime = new Stopwatch();
		
		totalTime.start();
		// A single run is timed only by totalTime, without the per-run lines.
		if (count == 1) {
            if (!renderDocument()) {
                logger.severe("Failed rendering " + input + " to " + output);
                return false;
            }
		} else {
			// avgTime measures one run and is reset at the start of each, while totalTime keeps
			// running across all runs.
			Stopwatch avgTime = new Stopwatch();
			for (int i = 0; i < count; i++) {
				// clear short times
				avgTime.reset();
				// start rendering and measuring
				avgTime.start();
				logger.info("------------ Run " + (i + 1) + " of " 
						+ count + " ---------------------------------------");
                if (!renderDocument()) {
                    logger.severe("Failed rendering " + input + " to " + output);
                    return false;
                }
                avgTime.stop();
				logger.info("Time elapsed (" + (i + 1) + "/" + count + "): " 
					+ avgTime.formatHmsMillis(avgTime.elapsed()));
				// The average is the total elapsed so far divided by the runs done. For example,
				// after run 3 with 9 seconds elapsed in total, it logs 3 seconds.
				logger.info("Average time elapsed: " 
					+ totalTime.formatHmsMillis(totalTime.elapsed() / (i + 1)));
			}
		}
		totalTime.stop();
		logger.info("Total time elapsed: " + totalTime.formatHmsMillis(totalTime.elapsed()));
		return true;
	}


	/**
	 * Builds an InputSource from stdin or from the input URL or path and renders it into stdout or
	 * a new file. Any exception is printed as a stack trace and turned into false, which
	 * renderAll() reports as a failed run.
	 */
	private boolean renderDocument() {
        try {
            InputSource source = null;
            // "stdin" is compared case-insensitively, the same way renderAll() tests it.
            if (input.equalsIgnoreCase("stdin")) {
                // Waits up to timeoutMillis for the first bytes before wrapping System.in.
                if (waitForStdin()) {
                    source = new InputSource(System.in);
                }
            } else {
                source = UrlUtil.toInputSource(input);
            }
            // "stdout" is compared case-insensitively, matching the check in run() that moved
            // logging to System.err.
            if (output.equalsIgnoreCase("stdout")) {
                pdfReactor.renderDocument(source, System.out);
            } else {
                // FileOutputStream creates the file or truncates an existing one at the output
                // path before rendering starts.
                OutputStream out = new FileOutputStream(output);
                pdfReactor.renderDocument(source, out);
                out.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
	}
    
    /**
     * Polls System.in.available() every 100 ms. It returns true as soon as any bytes are waiting,
     * or false with a severe log once the stopwatch reaches timeoutMillis. With the default 10000
     * that means about 100 polls. It only checks that some input has started to arrive, not that
     * the input is complete.
     */
    private boolean waitForStdin() throws IOException, InterruptedException {
        Stopwatch watch = new Stopwatch();
        watch.start();
        
		while (System.in.available() == 0) {
			if (watch.elapsed() >= timeoutMillis) {
                logger.severe("Timeout reading stdin.");
                return false;
			}
			// Sleeping between polls avoids a busy loop. An InterruptedException propagates to
			// renderDocument(), whose catch turns it into a failed render.
			Thread.sleep(100);
		}
        return true;
    }
    
    /**
     * Base of every option. It holds the short name, long name, description and argument shape,
     * turns them into a Commons CLI Option, and receives the parsed values in apply(). As an inner
     * class it can reach pdfReactor, logger and the app's mode, run count and timeout fields.
     */
    abstract private class OptionSpec {
        private String name = null;
        private String longName = null;
        private String description = null;
        /**
         * Passed to Option.setArgs(). -1 is the library's uninitialized value and means the option
         * takes no value, -2 means unlimited values, and a positive number is a fixed maximum.
         */
        private int argCount = -1;
        /**
         * When true the option may be given without values, and apply() then receives null.
         */
        private boolean optionalArg = false;
        
        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return this.name;
        }

        public void setLongName(String longName) {
            this.longName = longName;
        }
        public String getLongName() {
            return this.longName;
        }

        public void setDescription(String description) {
            this.description = description;
        }
        public String getDescription() {
            return this.description;
        }
        
        public void setArgCount(int argCount) {
            this.argCount = argCount;
        }
        public int getArgCount() {
            return this.argCount;
        }
        
        public void setOptionalArg(boolean optionalArg) {
            this.optionalArg = optionalArg;
        }
        public boolean isOptionalArg() {
            return this.optionalArg;
        }

        /**
         * Receives the result of getOptionValues() for this option: the values in command-line
         * order, or null when none were given.
         */
        abstract public void apply(String[] argv);
        
        /**
         * No option is required, and the type stays null so values arrive as plain strings. The
         * long name also serves as the argument name in the help listing.
         */
        public Option createOption() {
            Option option = new Option(name, description);
            option.setLongOpt(longName);
            option.setRequired(false);
            option.setOptionalArg(optionalArg);
            option.setArgs(argCount);
            option.setType(null);
            // Using the NUL character as separator leaves each command-line token as one value
            // instead of splitting it.
            option.setValueSeparator('\0');
            option.setArgName(longName);
            return option;
        }
    }

    /**
     * Reads runs of values for one "---" sub-option out of an option's value array, stopping at
     * the next sub-option keyword from the stop-word set.
     */
    private class ArgumentReader {
        private String[] args;
        private Set<String> stopWords;
        
        public ArgumentReader(String[] args, Set<String> stopWords) {
            this.args = args;
            this.stopWords = stopWords;
        }
        
        /**
         * Copies values from start onward until count values are read, the array ends or a stop
         * word appears; the result's count is the number actually read. For example, with
         * ["---font","a.ttf","Sans","true","---alias"], readArguments(1, 4) reads three values and
         * stops at "---alias", so getCount() is 3.
         */
        public ArgumentValues readArguments(int start, int count) {
            ArgumentValues values = new ArgumentValues(count);
            int valueIndex = 0;
            for (int i = start; i < start + count && i < args.length && !stopWords.contains(args[i]); i++) {
                values.setValue(valueIndex, args[i]);
                valueIndex++;
            }
            return values;
        }
    }
    
    /**
     * Fixed-size holder whose count tracks successful setValue() calls.
     */
    private class ArgumentValues {
        private String[] values;
        private int count = 0;
        
        public ArgumentValues(int size) {
            values = new String[size];
        }
        
        /**
         * Out-of-range indexes are dropped without counting, so count never exceeds the size.
         * Because readArguments() fills slots from 0 upward, count also equals the number of
         * leading filled slots.
         */
        public void setValue(int index, String value) {
            if (values != null && index >= 0 && index < values.length) {
                values[index] = value;
                count++;
            }
        }
        
        /**
         * Out of range gives "", while an in-range slot never filled gives null from the array
         * default. For example, with size 3 and one value, getValue(1) is null and getValue(5) is
         * "".
         */
        public String getValue(int index) {
            if (values != null && index >= 0 && index < values.length) {
                return values[index];
            }
            return "";
        }

        public int getCount() {
            return this.count;
        }
    }
    
    /**
     * -a with any number of optional values; each value switches on features by prefix, and no
     * value at all switches on links and bookmarks.
     */
    private class AddFeatureOption extends OptionSpec {
        public AddFeatureOption() {
            setName("a");
            setLongName("add");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }
        
        /**
         * Lower-cases each value and tests it against every feature prefix independently: "link",
         * "bookm", "tag", "prev", "attac", "overp" and "comme". A value matching no prefix is
         * ignored. For example, "-a bookmarks tagged" turns on bookmarks and tags, and "linksXYZ"
         * still counts as links. The features are only ever switched on here.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                for (int i = 0; i < argv.length; i++) {
                    String feature = argv[i].toLowerCase();
                    if (feature.startsWith(LINKS_FEATURE.substring(0, 4))) {
                        pdfReactor.setAddLinks(true);
                    }
                    if (feature.startsWith(BOOKMARKS_FEATURE.substring(0, 5))) {
                        pdfReactor.setAddBookmarks(true);
                    }
                    if (feature.startsWith(TAGS_FEATURE.substring(0, 3))) {
                        pdfReactor.setAddTags(true);
                    }
                    if (feature.startsWith(PREVIEW_IMAGES_FEATURE.substring(0, 4))) {
                        pdfReactor.setAddPreviewImages(true);
                    }
                    if (feature.startsWith(ATTACHMENTS_FEATURE.substring(0, 5))) {
                        pdfReactor.setAddAttachments(true);
                    }
                    if (feature.startsWith(OVERPRINT_FEATURE.substring(0, 5))) {
                        pdfReactor.setAddOverprint(true);
                    }
                    if (feature.startsWith(COMMENTS_FEATURE.substring(0, 5))) {
                        pdfReactor.setAddComments(true);
                    }
                }
            } else {
                // Reached when -a is given without values.
                pdfReactor.setAddLinks(true);
                pdfReactor.setAddBookmarks(true);
            }
        }

        /**
         * Lists the full keyword names, although the shorter prefixes tested in apply() are
         * enough.
         */
        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Adds PDF functionality to the PDF document:\n");
            buffer.append(BOOKMARKS_FEATURE);           buffer.append(" - Adds bookmarks to the generated PDF document.\n");
            buffer.append(LINKS_FEATURE);               buffer.append(" - Adds links to the generated PDF document.\n");
            buffer.append(TAGS_FEATURE);                buffer.append(" - Adds tags to the generated PDF document.\n");
            buffer.append(PREVIEW_IMAGES_FEATURE);      buffer.append(" - Adds preview images to the generated PDF document.\n");
            buffer.append(ATTACHMENTS_FEATURE);         buffer.append(" - Adds CSS based attachments to the generated PDF document.\n");
            buffer.append(OVERPRINT_FEATURE);           buffer.append(" - Adds CSS based overprint to the generated PDF document.\n");
            buffer.append(COMMENTS_FEATURE);            buffer.append(" - Adds comments to the generated PDF document.\n");
            return buffer.toString();
        }
    }
    
    /**
     * -A takes one value, the document author.
     */
    private class AuthorOption extends OptionSpec {
        public AuthorOption() {
            setName("A");
            setLongName("author");
            setDescription("Specifies the author of the PDF document, surround with \" \" when using spaces.");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * Only the first value is read; the parser gives at most one because argCount is 1.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                String author = argv[0];
                pdfReactor.setAuthor(author);
            }
        }
    }

    /**
     * -b takes one value, the base URL.
     */
    private class BaseUrlOption extends OptionSpec {
        public BaseUrlOption() {
            setName("b");
            setLongName("baseurl");
            setDescription("Sets the URL or path to which all relative URLs are made absolute.");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * The value goes through UrlUtil.toUrl() first. On any exception the base URL is left as
         * it was, without a message.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                try {
                    String baseUrl = UrlUtil.toUrl(argv[0]).toString();
                    pdfReactor.setBaseURL(baseUrl);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * -c takes one value, the cleanup tool keyword.
     */
    private class CleanupOption extends OptionSpec {
        public CleanupOption() {
            setName("c");
            setLongName("cleanup");
            setDescription(helpText());
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * Maps none to 0, tidy to 1, cyberneko to 2 and tagsoup to 3, compared case-insensitively.
         * Any other word also gives 2, so "-c foo" selects the same tool as "-c cyberneko".
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                String tool = argv[0];
                // This outer test only separates the known names from the fallback; the inner
                // checks pick the code.
                if (tool.equalsIgnoreCase(CLEANUP_CYBERNEKO)
                        || tool.equalsIgnoreCase(CLEANUP_TIDY)
                        || tool.equalsIgnoreCase(CLEANUP_TAGSOUP)
                        || tool.equalsIgnoreCase(CLEANUP_NONE)) {

                    if (tool.equalsIgnoreCase(CLEANUP_TIDY)) {
                        pdfReactor.setCleanupTool(1);
                    }
                    if (tool.equalsIgnoreCase(CLEANUP_CYBERNEKO)) {
                        pdfReactor.setCleanupTool(2);
                    }
                    if (tool.equalsIgnoreCase(CLEANUP_TAGSOUP)) {
                        pdfReactor.setCleanupTool(3);
                    }
                    if (tool.equalsIgnoreCase(CLEANUP_NONE)) {
                        pdfReactor.setCleanupTool(0);
                    }
                } else {
                    // unknown tools fall back to Cyberneko
                    pdfReactor.setCleanupTool(2);
                }
            }
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Specifies which cleanup tool should be used (works with XHTML files only).\n");
            buffer.append(CLEANUP_TIDY);        buffer.append(" - for jTidy.\n");
            buffer.append(CLEANUP_CYBERNEKO);   buffer.append(" - for Cyberneko.\n");
            buffer.append(CLEANUP_TAGSOUP);     buffer.append(" - for TagSoup.\n");
            buffer.append(CLEANUP_NONE);        buffer.append(" - to disable the cleanup.\n");
            buffer.append("Default is Cyberneko.");
            return buffer.toString();
        }
    }
    
    /**
     * -C takes one value, the font cache path.
     */
    private class FontCacheFileOption extends OptionSpec {
        public FontCacheFileOption() {
            setName("C");
            setLongName("fontcachefile");
            setDescription("Specifies the location where the font cache file should be stored.");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * The path is passed as given, without the URL conversion used by options such as -b.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                String fontcachefile = argv[0];
                pdfReactor.setFontCachePath(fontcachefile);
            }
        }
    }

    /**
     * -d with one or more values: a document type, optionally followed by a post-transformation
     * type and an encoding.
     */
    private class DocTypeOption extends OptionSpec {
        public DocTypeOption() {
            setName("d");
            setLongName("doctype");
            setDescription(new StringBuffer("Sets the document type: xml, xhtml, html5 or auto.\n")
                    .append("The document type for the result of XSLT transforms and the encoding of the document can be set as subsequent parameters.").toString());
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * The first value sets the document type through parseDocType(), so an unknown first word
         * means auto (0). Then every value, the first included, is checked twice: a recognised
         * non-auto type sets the post-transformation type, with the last one winning, and a known
         * charset name sets the encoding. For example, "-d xhtml xml UTF-8" gives document type 2,
         * sets the post-transformation type to 2 and then 1, and sets the encoding to UTF-8.
         */
        @Override public void apply(String[] argv) {
            if (argv != null && argv.length > 0) {
                int i = 0;
                pdfReactor.setDocumentType(parseDocType(argv[i]));
                for(; i < argv.length; i++) {
                    if(parseDocType(argv[i]) > 0) {
                        pdfReactor.setPostTransformationDocumentType(parseDocType(argv[i]));
                    }
                    if(availableCharsets.contains(argv[i])) {
                        pdfReactor.setEncoding(argv[i]);
                    }
                }
            }
        }
        
        // 0 = auto, 1 = xml, 2 = xhtml, 3 = html5
        private int parseDocType(String type) {
             if (type != null) {
                if (type.equalsIgnoreCase("xhtml")) {
                    return 2;
                }
                if (type.equalsIgnoreCase("xml")) {
                    return 1;
                }
                if (type.equalsIgnoreCase("html5")) {
                    return 3;
                }
                if (type.equalsIgnoreCase("auto")) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * -D is a flag; any values are ignored.
     */
    private class DisableFontCacheOption extends OptionSpec {
        public DisableFontCacheOption() {
            setName("D");
            setLongName("disablefontcache");
            setDescription("Disables writing of the font cache.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        /**
         * Turns off writing of the font cache.
         */
        @Override public void apply(String[] argv) {
            pdfReactor.setCacheFonts(false);
        }
    }

    /**
     * -e with an optional value choosing the encryption strength.
     */
    private class EncryptionStrengthOption extends OptionSpec {
        public EncryptionStrengthOption() {
            setName("e");
            setLongName("encryptionstrength");
            setDescription("Encrypts the document to allow restrictions and passwords (use \"40\" or \"128\").");
            setArgCount(1);
            setOptionalArg(true);
        }

        /**
         * Only the exact value "40" selects 1. Any other value, or no value at all (argv null),
         * selects 2, so "-e" alone gives 2.
         */
        @Override public void apply(String[] argv) {
            if (argv != null && argv[0].equals("40")) {
                pdfReactor.setEncryption(1);
            } else {
                pdfReactor.setEncryption(2);
            }
        }
    }

    /**
     * -f is a flag; any values are ignored.
     */
    private class FullCompressionOption extends OptionSpec {
        public FullCompressionOption() {
            setName("f");
            setLongName("fullcompression");
            setDescription("Enables full compression of the PDF document.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setFullCompression(true);
        }
    }

    /**
     * -F with optional values: an output format, an optional colour space, and an optional
     * output-intent pair; image formats take width and height instead.
     */
    private class OutputFormatOption extends OptionSpec {
        public OutputFormatOption() {
            setName("F");
            setLongName("outputformat");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * The first value is either an image format, which ends the method, a "pdf" variant, or
         * neither. Next comes an optional colour space, then an optional pair made of an
         * output-intent identifier and a profile URL. The index i counts how many values have been
         * consumed.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                int i = 0;
                if (i < argv.length) {
                    String outputFormat = argv[i].toLowerCase();
                    // 0 keeps PDF output, any other value selects an image format
                    int result = 0;
                    // Substring tests on the lower-cased value, first match wins: bmp 4, gif 5,
                    // jpg or jpeg 1, png 2 (with "trans" 3, plus "apache" 7; "apache" without
                    // "trans" 6), ccitt 11 (with "3" 12, else with "4" 13), "pack" with "bits" 9,
                    // "uncomp" 10, "lzw" or "tif" 8. For example, "png_trans_apache" gives 7, and
                    // "tiff_ccitt4" gives 13 because ccitt is tested before tif.
                    if (outputFormat.contains("bmp")) {
                        result = 4;
                    } else if (outputFormat.contains("gif")) {
                        result = 5;
                    } else if (outputFormat.contains("jpg") || outputFormat.contains("jpeg")) {
                        result = 1;
                    } else if (outputFormat.contains("png")) {
                        result = 2;
                        if (outputFormat.contains("trans")) {
                            result = 3;
                            if (outputFormat.contains("apache")) {
                                result = 7;
                            }   
                        }
                        else if (outputFormat.contains("apache")) {
                            result = 6;
                        }
                    } else if (outputFormat.contains("ccitt")) {
                        result = 11;
                        if (outputFormat.contains("3")) {
                            result = 12;
                        } else if (outputFormat.contains("4")) {
                            result = 13;
                        }
                    } else if (outputFormat.contains("pack") && outputFormat.contains("bits")) {
                        result = 9;
                    } else if (outputFormat.contains("uncomp")) {
                        result = 10;
                    } else if (outputFormat.contains("lzw") || outputFormat.contains("tif")) {
                        result = 8;
                    }

                    // For image output the next two values are an optional width and height;
                    // missing or unparsable ones stay -1. For example, "-F png 800 abc" calls
                    // setOutputFormat(2, 800, -1). The return means the colour space and output
                    // intent are never read for image output.
                    if (result != 0) {
                        int width = -1;
                        int height = -1;
                        if (argv.length > 1) {
                            try {
                                width = Integer.parseInt(argv[1]);
                            } catch (NumberFormatException ex) {
                            }
                            if (argv.length > 2) {
                                try {
                                    height = Integer.parseInt(argv[2]);
                                } catch (NumberFormatException ex) {
                                }
                            }
                        }
                        pdfReactor.setOutputFormat(result, width, height);
                        return;
                    }

                    // A value starting with "pdf" is consumed. With an "a" anywhere, conformance
                    // is 2 if it also holds "3" and 1 otherwise, so "pdfa3" gives 2, "pdfa" gives
                    // 1, and plain "pdf" sets none. A first value that is neither an image format
                    // nor "pdf…" is not consumed and is tried as a colour space next.
                    if (outputFormat.startsWith("pdf")) {
                        i++;
                        if (outputFormat.contains("a")) {
                            if (outputFormat.contains("3")) {
                                pdfReactor.setConformance(2);
                            } else {
                                pdfReactor.setConformance(1);
                            }
                        }
                    }
                }

                // Exact lower-case matches only. All three words are consumed, but only "cmyk"
                // changes the default colour space; "rgb" and "rgba" are just skipped over.
                if (i < argv.length) {
                    String colorSpace = argv[i].toLowerCase();
                    if (colorSpace.equals("cmyk") || colorSpace.equals("rgb") || colorSpace.equals("rgba")) {
                        i ++;
                        if (colorSpace.equals("cmyk")) {
                            pdfReactor.setDefaultColorSpace(PDFreactor.COLOR_SPACE_CMYK);                            
                        }
                    }
                }

                // Needs at least two values left: argv[i] is the identifier and argv[i + 1] the
                // profile, converted to a URL. Further values are ignored, and any exception drops
                // the intent without a message. For example, "-F pdfa cmyk ID profile.icc" reaches
                // i = 2 and sets intent "ID" from profile.icc.
                if(i < argv.length - 1) {
                    try {
                        pdfReactor.setOutputIntentFromURL(
                                argv[i],
                                UrlUtil.toUrl(argv[i + 1]).toString());
                    } catch (Exception ex) {
                    }                    
                }
            }
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Specifies the format of the output:\n");
            buffer.append("pdfa");     buffer.append(" - Generates a PDF/A-1a document. (optional)\n");
            buffer.append("pdfa3");    buffer.append(" - Generates a PDF/A-3a document. (optional)\n");
            buffer.append("cmyk");     buffer.append(" - sets CMYK to be the prefered Colorspace. (optional)\n");
            buffer.append("output intent identifier and ICC profile can be set as the final 2 arguments. (optional)\n");

            buffer.append("\nAlso allows switching to image output formats:\n");
            buffer.append("image-format - \"png\", \"jpeg\", \"tiff\", ...\n");
            buffer.append("width - width of the output image)\n");
            buffer.append("height - height of the output image\n");
            return buffer.toString();
        }
    }

    /**
     * -n with an optional width and height for continuous output.
     */
    private class ContinuousOption extends OptionSpec {
        public ContinuousOption() {
            setName("n");
            setLongName("continuous");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }
        
        /**
         * Width and height default to -1 and stay there when missing or unparsable.
         * setContinuousOutput() is called even without values, so "-n" alone passes (-1, -1) and
         * "-n 1024" passes (1024, -1).
         */
        @Override public void apply(String[] argv) {
            int width = -1;
            int height = -1;
            if (argv != null && argv.length > 0) {
                try {
                    width = Integer.parseInt(argv[0]);
                } catch (NumberFormatException ex) {
                }
                if (argv.length > 1) {
                    try {
                        height = Integer.parseInt(argv[1]);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
            pdfReactor.setContinuousOutput(width, height);
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Covnert the whole document into one image:\n");
            buffer.append("[width]");         buffer.append(" - equivalent to the width of a browser window\n");
            buffer.append("[height]");        buffer.append(" - height equivalent to the height of a browser window. (optional)\n");
            buffer.append("height defaults to the height of the entire document");

            return buffer.toString();
        }
    }

    /**
     * -h is a flag. run() then prints the help instead of rendering, even when input and output
     * are given.
     */
    private class HelpOption extends OptionSpec {
        public HelpOption() {
            setName("h");
            setLongName("help");
            setDescription("Shows this text.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            mode = MODE_HELP;
        }
    }
    
    /**
     * -K takes one value, the document keywords.
     */
    private class KeywordsOption extends OptionSpec {
        public KeywordsOption() {
            setName("K");
            setLongName("keywords");
            setDescription("Specifies the keywords of the PDF document, surround with \" \" when using spaces.");
            setArgCount(1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            if (argv != null) {
                String keywords = argv[0];
                pdfReactor.setKeywords(keywords);
            }
        }
    }
    
    /**
     * -L takes one optional value, the default language.
     */
    private class DefaultLanguageOption extends OptionSpec {
        public DefaultLanguageOption() {
            setName("L");
            setLongName("defaultlanguage");
            setDescription("Sets the default language for the PDF document.");
            setArgCount(1);
            setOptionalArg(true);
        }

        /**
         * An empty value is ignored, leaving the language unset.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                if (argv[0].length() > 0) {
                    pdfReactor.setDocumentDefaultLanguage(argv[0]);
                }
            }
        }
    }

    /**
     * -l is a flag; any values are ignored.
     */
    private class AddLogOption extends OptionSpec {
        public AddLogOption() {
            setName("l");
            setLongName("addlog");
            setDescription("Adds the log output to the PDF document.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setAppendLog(true);
        }
    }

    /**
     * -m with optional values: merge URLs, optionally followed by a mode keyword.
     */
    private class MergeOption extends OptionSpec {
        public MergeOption() {
            setName("m");
            setLongName("merge");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * One value is the merge URL with mode 1. With two or more, every value but the last is a
         * URL and the last is always a mode keyword, never a URL. A URL conversion failure jumps
         * to the catch, so neither the URLs nor the mode are set. For example, "a.pdf b.pdf
         * overlay_below_repeat_all" gives URLs a and b, mode 4 and repeat 2.
         */
        @Override public void apply(String[] argv) {
            try {
                if (argv != null) {
                    if (argv.length == 1) {
                        pdfReactor.setMergeURL(UrlUtil.toUrl(argv[0]).toString());
                        pdfReactor.setMergeMode(1);
                    } else if (argv.length > 1) {
                        String[] urls = new String[argv.length - 1];
                        for (int i = 0; i < argv.length - 1; i++) {
                            urls[i] = UrlUtil.toUrl(argv[i]).toString();
                        }
                        pdfReactor.setMergeURLs(urls);
                        
                        // merge modes: 1 = append, 2 = prepend, 3 = overlay, 4 = overlay below
                        String lastArgument = argv[argv.length - 1].toLowerCase();
                        // Lower-case substring tests. "below" is tested before "overlay", so
                        // "overlay_below" gives 4, not 3. The exact word "true" also selects
                        // prepend, and any other word selects append.
                        if (lastArgument.indexOf("prepend") > -1 || lastArgument.equals("true")) {
                            pdfReactor.setMergeMode(2);
                        } else if (lastArgument.indexOf("below") > -1) {
                            pdfReactor.setMergeMode(4);
                        } else if (lastArgument.indexOf("overlay") > -1) {
                            pdfReactor.setMergeMode(3);
                        } else {
                            pdfReactor.setMergeMode(1);
                        }
                        
                        // Overlay repeat comes from the same last value: "all" gives 2, "last"
                        // gives 1, anything else 0.
                        if (lastArgument.indexOf("all") > -1) {
                            pdfReactor.setOverlayRepeat(2);
                        } else if (lastArgument.indexOf("last") > -1) {
                            pdfReactor.setOverlayRepeat(1);
                        } else {
                            pdfReactor.setOverlayRepeat(0);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Merges additional PDFs document with the XML input file:\n");
            buffer.append("[urls]");        buffer.append(" - One or more URLs to external PDF documents.\n");
            buffer.append("[mergeMode]");   buffer.append(" - Specify \"append\" or \"prepend\" to position the PDF document generated from ");
            buffer.append("the XML source before or after the external PDF document. Specify \"overlay\" ");
            	buffer.append("or \"overlay_below\" to position the document content, generated from the XML source, ");
            	buffer.append("above or below the PDF content.\n");
            buffer.append("Overlay modes can be post-fixed (without a space) with \"repeat_last\" or \"repeat_all\", ");
            	buffer.append("e.g. \"overlay_below_repeat_all\", to repeat the last or all pages of the shorter document to ");
            	buffer.append("overlay all pages of the longer document.");
            return buffer.toString();
        }
    }

    /**
     * -N takes one value, the number of renders.
     */
    private class RunCountOption extends OptionSpec {
        public RunCountOption() {
            setName("N");
            setLongName("numberofruns");
            setDescription("Specifies how often to render the document (for debugging purpose).");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * Parses the count and raises it to at least 1, so "-N 0" gives 1. A value that isn't an
         * integer leaves the previous count unchanged.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                try {
                    runCount = Math.max(1, Integer.parseInt(argv[0]));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * -O takes one value, the owner password, passed on unchanged.
     */
    private class OwnerPasswordOption extends OptionSpec {
        public OwnerPasswordOption() {
            setName("O");
            setLongName("ownerpassword");
            setDescription("Sets the owner password.");
            setArgCount(1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            if (argv != null) {
                String ownerpassword = argv[0];
                pdfReactor.setOwnerPassword(ownerpassword);
            }
        }
    }

    /**
     * -p is a flag; any values are ignored.
     */
    private class PrintDialogPromptOption extends OptionSpec {
        public PrintDialogPromptOption() {
            setName("p");
            setLongName("printdialogprompt");
            setDescription("Enables an opening print dialog prompt to be shown.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setPrintDialogPrompt(true);
        }
    }

    /**
     * -r is a flag; apply() calls setDisableFontRegistration(true) and ignores any values.
     */
    private class DisableFontReadingOption extends OptionSpec {
        public DisableFontReadingOption() {
            setName("r");
            setLongName("disablefontreading");
            setDescription("Disables reading of the font cache.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setDisableFontRegistration(true);
        }
    }

    /**
     * -R with any number of optional values, each naming one permission.
     */
    private class RestrictionsOption extends OptionSpec {
        public RestrictionsOption() {
            setName("R");
            setLongName("restrictions");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * Each trimmed value is compared case-insensitively with the allow-* keywords and switches
         * that permission on. Unknown values are ignored, and nothing here switches a permission
         * off. For example, "-R allow-copy Allow-Printing foo" enables copy and printing.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                for (int i = 0; i < argv.length; i++) {
                    String restriction = argv[i].trim();
                    if (restriction.equalsIgnoreCase(ALLOW_COPY)) {
                        pdfReactor.setAllowCopy(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_PRINTING)) {
                        pdfReactor.setAllowPrinting(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_DEGRADED_PRINTING)) {
                        pdfReactor.setAllowDegradedPrinting(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_FILL_IN)) {
                        pdfReactor.setAllowFillIn(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_MODIFY_CONTENTS)) {
                        pdfReactor.setAllowModifyContents(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_ASSEMBLY)) {
                        pdfReactor.setAllowAssembly(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_ANNOTATIONS)) {
                        pdfReactor.setAllowAnnotations(true);
                    } else if (restriction.equalsIgnoreCase(ALLOW_SCREEN_READERS)) {
                        pdfReactor.setAllowScreenReaders(true);
                    }
                }
            }
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Restrictions which should be applied to the document, separated by \" \":\n");
            buffer.append(ALLOW_PRINTING);            buffer.append(" - The user is allowed to print the document.\n");
            buffer.append(ALLOW_ANNOTATIONS);         buffer.append(" - The user is allowed to modify annotations.\n");
            buffer.append(ALLOW_COPY);                buffer.append(" - The user is allowed to copy and paste into other applications.\n");
            buffer.append(ALLOW_FILL_IN);             buffer.append(" - The user is allowed to fill in forms (128 bit only).\n");
            buffer.append(ALLOW_ASSEMBLY);            buffer.append(" - The user is allowed to assemble the document with others (128 bit only).\n");
            buffer.append(ALLOW_MODIFY_CONTENTS);     buffer.append(" - The user is allowed to modify the content of the document.\n");
            buffer.append(ALLOW_DEGRADED_PRINTING);   buffer.append(" - The user may only print with a resolution of 150dpi (128 bit only).\n");
            buffer.append(ALLOW_SCREEN_READERS);      buffer.append(" - The user is allowed to access the document using screen readers.");
            return buffer.toString();
        }
    }

    /**
     * -o with optional keywords for processing preferences and HTTPS mode.
     */
    private class ProcessingPreferencesOption extends OptionSpec {
        public ProcessingPreferencesOption() {
            setName("o");
            setLongName("processingpreferences");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }
        
        /**
         * "savememory" sets bit 1 in a mask that is passed once at the end. The HTTPS keywords
         * call their setter right away, so the later one wins. The mask is always set, so "-o
         * httpslenient" also sets the preferences to 0.
         */
        @Override public void apply(String[] argv) {
            int preferences = 0;
            // Given without values, no keyword is read and the preferences are set to 0.
            for (int i = 0; argv != null && i < argv.length; i++) {
                if (argv[i].equalsIgnoreCase("savememory")) {
                    preferences |= 1;
                } else if (argv[i].equalsIgnoreCase("httpslenient")) {
                    pdfReactor.setHTTPSMode(1);
                } else if (argv[i].equalsIgnoreCase("httpsstrict")) {
                    pdfReactor.setHTTPSMode(0);
                }
            }
            pdfReactor.setProcessingPreferences(preferences);
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Sets processing preferences:\n");
            buffer.append("savememory - enables memory saving mode\n");
            buffer.append("httpsstrict - sets strict HTTPS behavior\n");
            buffer.append("httpslenient - sets lenient HTTPS behavior\n");
            return buffer.toString();
        }
    }

    /**
     * -s with one or more style sheet URLs or paths.
     */
    private class StyleUrlOption extends OptionSpec {
        public StyleUrlOption() {
            setName("s");
            setLongName("styleurl");
            setDescription("Sets the URL or path of one or more CSS files that should be loaded.");
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * Each value gets its own try, so a value UrlUtil.toUrl() rejects skips only itself; the
         * URL goes in the last argument of addUserStyleSheet().
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                for (int i = 0; i < argv.length; i++) {
                    try {
                        pdfReactor.addUserStyleSheet(null, null, null, UrlUtil.toUrl(argv[i]).toString());
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
    
	/**
	 * -S takes up to two values: username, then password.
	 */
	private class AuthenticationOption extends OptionSpec {
		public AuthenticationOption() {
			setName("S");
			setLongName("authentication");
			setDescription("Sets the username and password for HTTP authentication.");
			setArgCount(2);
			setOptionalArg(true);
		}
		
		/**
		 * With only one value, reading argv[1] throws inside the try, so no credentials are set.
		 */
		@Override public void apply(String[] argv) {
			if (argv != null) {
				try {
					pdfReactor.setAuthenticationCredentials(argv[0], argv[1]);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * -H with values that form key-value pairs.
	 */
	private class RequestHeadersOption extends OptionSpec {
		public RequestHeadersOption() {
			setName("H");
			setLongName("requestheaders");
			setDescription("Sets request headers for outgoing connections. Parameters are grouped into key-value pairs.");
			setArgCount(-2);
			setOptionalArg(true);
		}

		/**
		 * Values are read as name and value pairs; an odd trailing value is ignored. For example,
		 * "-H Accept text/html X" sets only the Accept header.
		 */
		@Override public void apply(String[] argv) {
			if (argv != null) {
				try {
					for (int index = 0; index + 1 < argv.length; index += 2) {
						pdfReactor.setRequestHeader(argv[index], argv[index + 1]);
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * -k with values that form name-value pairs.
	 */
	private class CookiesOption extends OptionSpec {
		public CookiesOption() {
			setName("k");
			setLongName("cookies");
			setDescription("Sets cookies for outgoing connections. Parameters are grouped into key-value pairs.");
			setArgCount(-2);
			setOptionalArg(true);
		}
		
		/**
		 * Same pairing as request headers: "-k a 1 b 2 c" sets cookies a and b and ignores c.
		 */
		@Override public void apply(String[] argv) {
			if (argv != null) {
				try {
					for (int index = 0; index + 1 < argv.length; index += 2) {
						pdfReactor.setCookie(argv[index], argv[index + 1]);
					}
				} catch (Exception ex) {
				}
			}
		}
	}
   
    /**
     * -t takes one value, a font directory.
     */
    private class FontDirectoryOption extends OptionSpec {
        public FontDirectoryOption() {
            setName("t");
            setLongName("fontdirectory");
            setDescription("Deprecated. As of PDFreactor 6.0, replaced by --font (-g)");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * Passes a single directory to setFontDirectory(), unlike the -g sub-option that calls
         * addFontDirectory().
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                String fontdirectory = argv[0];
                pdfReactor.setFontDirectory(fontdirectory);
            }
        }
    }

    /**
     * -T takes one value, the document title.
     */
    private class TitleOption extends OptionSpec {
        public TitleOption() {
            setName("T");
            setLongName("title");
            setDescription("Specifies the title of the PDF document, surround with \" \" when using spaces.");
            setArgCount(1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            if (argv != null) {
                String title = argv[0];
                pdfReactor.setTitle(title);
            }
        }
    }
    
    /**
     * -u takes one value, CSS text.
     */
    private class UserStyleOption extends OptionSpec {
        public UserStyleOption() {
            setName("u");
            setLongName("userstyle");
            setDescription("Adds CSS styles given as string to the document.");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * The CSS text goes in the first argument of addUserStyleSheet() with the URL left null,
         * the reverse of StyleUrlOption.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                pdfReactor.addUserStyleSheet(argv[0], null, null, null);
            }
        }
    }

    /**
     * -U takes one value, the user password, passed on unchanged.
     */
    private class UserPasswordOption extends OptionSpec {
        public UserPasswordOption() {
            setName("U");
            setLongName("userpassword");
            setDescription("Sets the user password.");
            setArgCount(1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            if (argv != null) {
                String userPassword = argv[0];
                pdfReactor.setUserPassword(userPassword);
            }
        }
    }

    /**
     * -v with one optional value choosing the log level.
     */
    private class VerboseOption extends OptionSpec {
        public VerboseOption() {
            setName("v");
            setLongName("verbose");
            setDescription(helpText());
            setArgCount(1);
            setOptionalArg(true);
        }

        /**
         * Maps debug to FINER, info to INFO, warn to WARNING, fatal to SEVERE and none to OFF.
         * debugmode and debugmodesilent also enable the renderer's debug mode, with FINER and OFF.
         * An unknown word keeps the level taken from logLevel, and no value gives INFO. Only the
         * logger changes, not the logLevel field, so the next run() starts from logLevel again.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                String level = argv[0];
                if (level.equalsIgnoreCase("debug")) {
                    logger.setLevel(Level.FINER);
                } else if (level.equalsIgnoreCase("info")) {
                    logger.setLevel(Level.INFO);
                } else if (level.equalsIgnoreCase("warn")) {
                    logger.setLevel(Level.WARNING);
                } else if (level.equalsIgnoreCase("fatal")) {
                    logger.setLevel(Level.SEVERE);
                } else if (level.equalsIgnoreCase("none")) { 
                    logger.setLevel(Level.OFF);
                } else if (level.equalsIgnoreCase("debugmode")) {
                    logger.setLevel(Level.FINER);
                    pdfReactor.enableDebugMode();
                } else if (level.equalsIgnoreCase("debugmodesilent")) {
                    logger.setLevel(Level.OFF);
                    pdfReactor.enableDebugMode();
                }
            } else {
                logger.setLevel(Level.INFO);
            }
        }

        private String helpText() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Configures the verbosity of the log output:\n");
            buffer.append("debug - Displays debug messages.\n");
            buffer.append("info  - Displays info messages.\n");
            buffer.append("warn  - Displays warning messages.\n");
            buffer.append("fatal - Displays fatal errors.\n");
            buffer.append("none  - Displays no errors.\n");
            buffer.append("debugmode       - Enables the debug mode with logging.\n");
            buffer.append("debugmodesilent - Enables the debug mode without logging.\n");
            buffer.append("The default value is \"info\".");
            return buffer.toString();
        }
    }

    /**
     * -V is a flag; run() then prints the version instead of rendering.
     */
    private class VersionOption extends OptionSpec {
        public VersionOption() {
            setName("V");
            setLongName("version");
            setDescription("Displays the application version.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            mode = MODE_VERSION;
        }
    }

    /**
     * -x is a flag; any values are ignored.
     */
    private class XsltOption extends OptionSpec {
        public XsltOption() {
            setName("x");
            setLongName("xslt");
            setDescription("Enables processing of XSLT stylesheets.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setXSLTMode(true);
        }
    }

    /**
     * -X with one or more XSLT style sheet URLs or paths.
     */
    private class ExternalXsltOption extends OptionSpec {
        public ExternalXsltOption() {
            setName("X");
            setLongName("xsltexternal");
            setDescription("Sets the URL or path of one or more XSLT stylesheets that should be loaded.");
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * Each value is converted and added in its own try, so one rejected value skips only
         * itself.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                for (int i = 0; i < argv.length; i++) {
                    try {
                        pdfReactor.addXSLTStyleSheet(null, UrlUtil.toUrl(argv[i]).toString());
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * -y takes one value, the stdin timeout.
     */
    private class TimeoutOption extends OptionSpec {
        public TimeoutOption() {
            setName("y");
            setLongName("timeout");
            setDescription("Specifies the timeout in milliseconds after the application exits when waiting for input on stdin.");
            setArgCount(1);
            setOptionalArg(false);
        }

        /**
         * Raises the timeout to at least 1, so "-y 0" gives 1. A value that isn't a long leaves
         * the previous timeout.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                try {
                    timeoutMillis = Math.max(1, Long.parseLong(argv[0]));
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * -Z takes one value, the document subject.
     */
    private class SubjectOption extends OptionSpec {
        public SubjectOption() {
            setName("Z");
            setLongName("subject");
            setDescription("Specifies the subject of the PDF document, surround with \" \" when using spaces.");
            setArgCount(1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            if (argv != null) {
                String subject = argv[0];
                pdfReactor.setSubject(subject);
            }
        }
    }

	/**
	 * -P with one or more viewer preference names.
	 */
	private class ViewerPreferencesOption extends OptionSpec {
		public ViewerPreferencesOption() {
            setName("P");
            setLongName("viewerpreferences");
            setDescription(
                "Sets viewer preferences. Possible values: PageLayoutSinglePage, PageLayoutOneColumn, PageLayoutTwoColumnLeft, PageLayoutTwoColumnRight, PageLayoutTwoPageLeft,"
                + " PageLayoutTwoPageRight, PageModeUseNone, PageModeUseOutlines, PageModeUseThumbs, PageModeFullScreen, PageModeUseOC, PageModeUseAttachments,"
                + " HideToolbar, HideMenubar, HideWindowUI, DisplayDocTitle, FitWindow, CenterWindow, NonFullScreenPageModeUseNone, NonFullScreenPageModeUseOutlines,"
                + " NonFullScreenPageModeUseThumbs, NonFullScreenPageModeUseOC, DirectionL2R, DirectionR2L, PrintScalingNone, PrintScalingAppDefault, DuplexSimplex,"
                + " DuplexDuplexFlipShortEdge, DuplexDuplexFlipLongEdge, PickTrayByPdfSizeTrue, PickTrayByPdfSizeFalse"
            );
            setArgCount(-2);
            setOptionalArg(true);
		}

        /**
         * ORs one bit per known name; unknown names add nothing. When every value is unknown, a
         * mask of 0 is still passed. For example, "FitWindow HideToolbar" gives 0x8000 | 0x1000 =
         * 0x9000.
         */
        @Override public void apply(String[] argv) {
            if (argv != null && argv.length > 0) {
                int flags = 0;
                for (int i = 0; i < argv.length; i++) {
                    String preference = argv[i].trim();
                    if (preference.equalsIgnoreCase("PageLayoutSinglePage")) {
                        flags |= 1;
                    } else if (preference.equalsIgnoreCase("PageLayoutOneColumn")) {
                        flags |= 2;
                    } else if (preference.equalsIgnoreCase("PageLayoutTwoColumnLeft")) {
                        flags |= 4;
                    } else if (preference.equalsIgnoreCase("PageLayoutTwoColumnRight")) {
                        flags |= 8;
                    } else if (preference.equalsIgnoreCase("PageLayoutTwoPageLeft")) {
                        flags |= 0x10;
                    } else if (preference.equalsIgnoreCase("PageLayoutTwoPageRight")) {
                        flags |= 0x20;
                    } else if (preference.equalsIgnoreCase("PageModeUseNone")) {
                        flags |= 0x40;
                    } else if (preference.equalsIgnoreCase("PageModeUseOutlines")) {
                        flags |= 0x80;
                    } else if (preference.equalsIgnoreCase("PageModeUseThumbs")) {
                        flags |= 0x100;
                    } else if (preference.equalsIgnoreCase("PageModeFullScreen")) {
                        flags |= 0x200;
                    } else if (preference.equalsIgnoreCase("PageModeUseOC")) {
                        flags |= 0x400;
                    } else if (preference.equalsIgnoreCase("PageModeUseAttachments")) {
                        flags |= 0x800;
                    } else if (preference.equalsIgnoreCase("HideToolbar")) {
                        flags |= 0x1000;
                    } else if (preference.equalsIgnoreCase("HideMenubar")) {
                        flags |= 0x2000;
                    } else if (preference.equalsIgnoreCase("HideWindowUI")) {
                        flags |= 0x4000;
                    } else if (preference.equalsIgnoreCase("FitWindow")) {
                        flags |= 0x8000;
                    } else if (preference.equalsIgnoreCase("CenterWindow")) {
                        flags |= 0x10000;
                    } else if (preference.equalsIgnoreCase("DisplayDocTitle")) {
                        flags |= 0x20000;
                    } else if (preference.equalsIgnoreCase("NonFullScreenPageModeUseNone")) {
                        flags |= 0x40000;
                    } else if (preference.equalsIgnoreCase("NonFullScreenPageModeUseOutlines")) {
                        flags |= 0x80000;
                    } else if (preference.equalsIgnoreCase("NonFullScreenPageModeUseThumbs")) {
                        flags |= 0x100000;
                    } else if (preference.equalsIgnoreCase("NonFullScreenPageModeUseOC")) {
                        flags |= 0x200000;
                    } else if (preference.equalsIgnoreCase("DirectionL2R")) {
                        flags |= 0x400000;
                    } else if (preference.equalsIgnoreCase("DirectionR2L")) {
                        flags |= 0x800000;
                    } else if (preference.equalsIgnoreCase("PrintScalingNone")) {
                        flags |= 0x1000000;
                    } else if (preference.equalsIgnoreCase("PrintScalingAppDefault")) {
                        flags |= 0x2000000;
                    } else if (preference.equalsIgnoreCase("DuplexSimplex")) {
                        flags |= 0x4000000;
                    } else if (preference.equalsIgnoreCase("DuplexDuplexFlipShortEdge")) {
                        flags |= 0x8000000;
                    } else if (preference.equalsIgnoreCase("DuplexDuplexFlipLongEdge")) {
                        flags |= 0x10000000;
                    } else if (preference.equalsIgnoreCase("PickTrayByPdfSizeTrue")) {
                        // The PickTray pair uses 0x40000000 for True and 0x20000000 for False, the
                        // opposite of their listing order.
                        flags |= 0x40000000;
                    } else if (preference.equalsIgnoreCase("PickTrayByPdfSizeFalse")) {
                        flags |= 0x20000000;
                    }
                }
                pdfReactor.setViewerPreferences(flags);
            }
        }
	}

    /**
     * -E is a flag; any values are ignored.
     */
    private class DisableFontEmbeddingOption extends OptionSpec {
        public DisableFontEmbeddingOption() {
            setName("E");
            setLongName("disablefontembedding");
            setDescription("Disables embedding of fonts.");
            setArgCount(-1);
            setOptionalArg(false);
        }

        @Override public void apply(String[] argv) {
            pdfReactor.setDisableFontEmbedding(true);
        }
    }

    /**
     * -i with optional values: pixel counts and/or the shrinktofit keyword.
     */
    private class PixelsPerInchOption extends OptionSpec {
        public PixelsPerInchOption() {
            setName("i");
            setLongName("pixelsperinch");
            setDescription("Sets the pixels per inch. The value \"shrinktofit\" will cause the factor to be adapted to avoid content exceeding the page.");
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * Each value that parses as an integer sets the pixels per inch, so the last number wins.
         * Any other value containing "shrinktofit" in any case enables shrink-to-fit, and other
         * words are ignored. For example, "-i 96 shrinktofit" sets 96 and enables shrinking.
         */
        @Override public void apply(String[] argv) {
            for (int i = 0; argv != null && i < argv.length; i++) {
                try {
                    pdfReactor.setPixelsPerInch(Integer.parseInt(argv[i]));
                } catch (Exception ex) {
                    if (argv[i].toLowerCase().indexOf("shrinktofit") > -1) {
                        pdfReactor.setPixelsPerInchShrinkToFit(true);
                    }
                }
            }
        }
    }

    /**
     * -w with one or more keywords choosing the scope and reference for logging content that
     * exceeds the page.
     */
    private class LogExceedingContentOption extends OptionSpec {
        public LogExceedingContentOption() {
            setName("w");
            setLongName("logexceedingcontent");
            setDescription("Log content exceeding the page. \"staticboxes\" & \"boxes\" additionally analyze boxes. "
                + "\"pagecontent\" & \"parent\" compare againt page content or parent box instead of the edges of the page");
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * Lower-cased substring tests, and one value can change both settings. "static" is tested
         * after "box", so "staticboxes" gives scope 2 while "boxes" gives 3. "content" gives
         * reference 2 and "parent" gives 3. Later values override earlier ones, and without
         * matches both stay 1. For example, "staticboxes parent" passes (2, 3).
         */
        @Override public void apply(String[] argv) {
            // scope: 1 = content, 2 = static boxes, 3 = boxes
            int scope = 1;
            // reference: 1 = page edges, 2 = page content, 3 = parent box
            int reference = 1;

            for (int i = 0; i < argv.length; i++) {
                if (argv[i].toLowerCase().indexOf("box") > -1) {
                    scope = 3;
                }
                if (argv[i].toLowerCase().indexOf("static") > -1) {
                        scope = 2;
                }
                if (argv[i].toLowerCase().indexOf("content") > -1) {
                    reference = 2;
                }
                if (argv[i].toLowerCase().indexOf("parent") > -1) {
                    reference = 3;
                }
            }
            pdfReactor.setLogExceedingContent(scope, reference);
        }
    }

    /**
     * -B with one or more fallback font names.
     */
    private class FontFallbackOption extends OptionSpec {
        public FontFallbackOption() {
            setName("B");
            setLongName("fontfallback");
            setDescription("Sets a list of fallback fonts.");
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * Trims each value and, when the trimmed value is longer than 2, strips one pair of
         * matching double quotes and then one of single quotes. For example, "\"'Foo Sans'\""
         * becomes Foo Sans, while "\"\"" stays as it is. The cleaned values are written back into
         * argv, and that same array is passed on.
         */
        @Override public void apply(String[] argv) {
            for(int i=0; i<argv.length; i++) {
                String value = argv[i].trim();
                if(value.length() > 2) {
                    if(value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length()-1).trim();
                    }
                    if(value.startsWith("\'") && value.endsWith("\'")) {
                        value = value.substring(1, value.length()-1).trim();
                    }
                }
                argv[i] = value;
            }
            pdfReactor.setFontFallback(argv);
        }
    }
    
    /**
     * -q with one or more page order values.
     */
    private class PageOrderOption extends OptionSpec {
        public PageOrderOption() {
            setName("q");
            setLongName("pageorder");
            setDescription("Sets a page order, acepts a comma-separated list.");
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * Joins all values with single spaces into one string. For example, the values "1,3" and
         * "2" give "1,3 2".
         */
        @Override public void apply(String[] argv) {
            if (argv.length > 0) {
                String pageorder = argv[0];
                for(int i=1; i<argv.length; i++) {
                    pageorder += " " + argv[i];
                }
                pdfReactor.setPageOrder(pageorder);
            }
        }
    }

    /**
     * -Q with columns and rows, then optional size, margin, spacing and direction.
     */
    private class PagesPerSheetOption extends OptionSpec {
        public PagesPerSheetOption() {
            setName("Q");
            setLongName("pagespersheet");
            setDescription("[columns] [rows] - The ammount of columns and rows per sheet (required)\n"
                    + "[size] [margin] [spacing] - Properties of the sheet as CSS values (enclose in quotes if containing whitespaces)\n"
                    + "[direction] - combination of two directions (up, right, down, left), e.g. rightdown");
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * Needs at least two values, columns then rows, but the setter takes rows first. Size,
         * margin and spacing are raw CSS strings, or null when absent. Non-integer columns or rows
         * throw inside the try, and then nothing is set.
         */
        @Override public void apply(String[] argv) {
            if (argv.length > 1) {
                try {
                    int columns = Integer.parseInt(argv[0]);
                    int rows = Integer.parseInt(argv[1]);
                    String size = null;
                    if (argv.length > 2) size = argv[2];
                    String margin = null;
                    if (argv.length > 3) margin = argv[3];
                    String spacing = null;
                    if (argv.length > 4) spacing = argv[4];

                    // 0 = right/down, 1 = left/down, 2 = right/up, 3 = left/up,
                    // 4 = down/right, 5 = down/left, 6 = up/right, 7 = up/left
                    int direction = 0;
                    // The lower-cased word's start picks the group and its end picks the variant.
                    // For example, "rightdown" gives 0, "leftup" 3, "upleft" 7 and "downright" 4.
                    // Any word not starting with left, up or down is handled by the last branch,
                    // so "rightup" gives 2.
                    if (argv.length > 5) {
                        String d = argv[5].toLowerCase();
                        if (d.startsWith("left")) {
                            if (d.endsWith("up")) {
                                direction = 3;
                            } else {
                                direction = 1;                                
                            }
                        } else if (d.startsWith("up")) {
                            if (d.endsWith("left")) {
                                direction = 7;
                            } else {
                                direction = 6;
                            }
                        } else if (d.startsWith("down")) {
                            if (d.endsWith("left")) {
                                direction = 5;
                            } else {
                                direction = 4;
                            }
                        } else {
                            if (d.endsWith("up")) {
                                direction = 2;
                            } else {
                                direction = 0;                                
                            }
                        }
                    }

                    pdfReactor.setPagesPerSheetProperties(
                                    rows,
                                    columns,
                                    size,
                                    margin,
                                    spacing,
                                    direction
                            );
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * -W with a keystore location, alias and password, then an optional keystore type and signing
     * mode.
     */
    private class SignOption extends OptionSpec {
        public SignOption() {
            setName("W");
            setLongName("sign");
            setDescription("Digitally signs the output PDF.\n"
                    + "[url] - URL to the keystore file (required)\n"
                    + "[alias] - alias of the certificate (required)\n"
                    + "[password] - password of the keystore (required)\n"
                    + "[type] - keystore format: \"pkcs12\" or \"jks\""
                    + "[signingMode] - mode used to sign the resulting PDF: \"selfsigned\", \"wincer\" or \"verisign\"");
            setArgCount(-2);
            setOptionalArg(false);
        }

        /**
         * Needs at least three values; with fewer nothing is set. The location is converted to a
         * URL and falls back to the raw string on MalformedURLException. A fourth value containing
         * "jks" selects jks, otherwise pkcs12. A fifth containing "self" gives mode 1, one
         * matching the second keyword tested gives 2, and anything else keeps 3. For example,
         * "ks.p12 me secret jks selfsigned" gives jks and mode 1.
         */
        @Override public void apply(String[] argv) {
            if (argv.length > 2) {
                String url;
                try {
                    url = UrlUtil.toUrl(argv[0]).toString();
                } catch (MalformedURLException ex) {
                    url = argv[0];
                }

                String alias = argv[1];
                String password = argv[2];

                String keystoreType = "pkcs12";
                // signing modes: 1 = self-signed, 2 = VeriSign, 3 = wincer
                int signingMode = 3;

                if (argv.length > 3 && argv[3].toLowerCase().indexOf("jks") > -1) {
                    keystoreType = "jks";
                }

                if (argv.length > 4) {
                    if (argv[4].toLowerCase().indexOf("self") > -1) {
                        signingMode = 1;
                    } else if (argv[4].toLowerCase().indexOf("verisign") > -1) {
                        signingMode = 2;
                    }
                }

                pdfReactor.setSignPDF(
                        url,
                        alias,
                        password,
                        keystoreType,
                        signingMode
				);
            }
        }
    }

    /**
     * -j with optional values: script URL and flag pairs, optionally followed by a mode keyword.
     */
    private class JavaScriptOption extends OptionSpec {
        public JavaScriptOption() {
            setName("j");
            setLongName("javascript");
            setDescription("Enables JavaScript processing and optionally sets one or more user scripts that should be loaded.\n"
                    + "[url] - The URL or path to the user script file (required)\n"
                    + "[beforeDocumentScripts] - Whether the script should be run before all other scripts in the input document (required)\n"
                    + "[\"no_layout\"] JS has no acces to layout data (optional)\n"
                    + "[\"realtime\"] no converter-spacific optimizations for timeouts and intervals (optional)\n"
                    + "[\"timelapse\"] time stamps increasing more quickly (optional)");
            setArgCount(-2);
            setOptionalArg(true);
        }

        /**
         * Reads URL and boolean pairs and stops when fewer than two values remain, so a trailing
         * mode keyword is not taken as a URL. Boolean.parseBoolean() gives true only for "true" in
         * any case. A rejected URL ends the adding of scripts through the catch, but the mode is
         * still set. For example, "a.js true realtime" adds one script and selects mode 3.
         */
        @Override public void apply(String[] argv) {
            if (argv != null) {
                try {
                    for (int index = 0; index + 1 < argv.length; index += 2) {
                        pdfReactor.addUserScript(
                                null,
                                UrlUtil.toUrl(argv[index]).toString(),
                                Boolean.parseBoolean(argv[index + 1])
                        );
                    }
                } catch (Exception ex) {
                }
            }

            // 1 = enabled, 2 = no layout, 3 = realtime, 4 = timelapse
            int mode = 1;

            // The mode comes from the last value by case-sensitive substring tests, and "-j" alone
            // gives 1. The local mode shadows the app's mode field, so the run mode is not touched
            // here.
            if (argv != null && argv.length > 0) {
                if (argv[argv.length - 1].contains("no") && argv[argv.length - 1].contains("layout")) { //no_layout
                    mode = 2;
                } else if (argv[argv.length - 1].contains("real") && argv[argv.length - 1].contains("time")) { //realtime
                    mode = 3;
                } else if (argv[argv.length - 1].contains("time") && argv[argv.length - 1].contains("lapse")) { //timelapse
                    mode = 4;
                }
            }
            pdfReactor.setJavaScriptMode(mode);
        }
    }

    /**
     * -g with "---" sub-options that add fonts, aliases and directories or disable system fonts.
     */
    private class FontOption extends OptionSpec {
        public FontOption() {
            setName("g");
            setLongName("font");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }
        
        /**
         * "---font" and "---alias" read up to four following values (source, family, bold, italic)
         * until the next prefixed keyword, "---directory" reads one and "---disable-system-fonts"
         * none, all compared case-insensitively. After i advances by the values read it points at
         * the last one consumed, and the loop's i++ moves on to the next keyword. For example,
         * "---font a.ttf Sans true false ---directory fonts" adds one font and one directory.
         */
        @Override public void apply(String[] argv) {
            try {
                if (argv != null && argv.length > 0) {
                    ArgumentReader reader = new ArgumentReader(argv, FONT_OPTIONS);
                    for (int i=0; i<argv.length; i++) {
                        if (argv[i].equalsIgnoreCase(FONT_OPTION)) {
                            ArgumentValues values = reader.readArguments(i+1, 4);
                            // A group with fewer than four values registers nothing, but its
                            // values are still skipped. For example, "---font a.ttf Sans
                            // ---directory d" reads 2, adds no font, and still handles the
                            // directory.
                            if (values.getCount() == 4) {
                                pdfReactor.addFont(
                                    values.getValue(0),
                                    values.getValue(1),
                                    Boolean.parseBoolean(values.getValue(2)),
                                    Boolean.parseBoolean(values.getValue(3))
                                );
                            }
                            i += values.getCount();
                        }
                        if (argv[i].equalsIgnoreCase(ALIAS_OPTION)) {
                            ArgumentValues values = reader.readArguments(i+1, 4);
                            if (values.getCount() == 4) {
                                pdfReactor.addFontAlias(
                                    values.getValue(0),
                                    values.getValue(1),
                                    Boolean.parseBoolean(values.getValue(2)),
                                    Boolean.parseBoolean(values.getValue(3))
                                );
                            }
                            i += values.getCount();
                        }
                        if (argv[i].equalsIgnoreCase(DIRECTORY_OPTION)) {
                            ArgumentValues values = reader.readArguments(i+1, 1);
                            if (values.getCount() == 1) {
                                pdfReactor.addFontDirectory(values.getValue(0));
                            }
                            i += values.getCount();
                        }
                        if (argv[i].equalsIgnoreCase(DISABLE_SYSTEM_FONTS_OPTION)) {
                            pdfReactor.setDisableSystemFonts(true);
                        }
                        
                        // plain keywords without the option prefix
                        if (argv[i].equalsIgnoreCase("directory") && i+1 < argv.length) {
                            pdfReactor.addFontDirectory(argv[i+1]); i++;
                        }
                        if (argv[i].equalsIgnoreCase("font") && i+4 < argv.length) {
                            pdfReactor.addFont(argv[i+1], argv[i+2], Boolean.parseBoolean(argv[i+3]), Boolean.parseBoolean(argv[i+4]));
                            i+=4;
                        }
                        if (argv[i].equalsIgnoreCase("alias") && i+4 < argv.length) {
                            pdfReactor.addFontAlias(argv[i+1], argv[i+2], Boolean.parseBoolean(argv[i+3]), Boolean.parseBoolean(argv[i+4]));
                            i+=4;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        
        private String helpText() {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("Adds fonts.\n");
	        buffer.append(DIRECTORY_OPTION + ":\n");
	        buffer.append("Registers an additional font.\n");
	        buffer.append("[path] - The path of the font directory (required)\n");
	        buffer.append(FONT_OPTION + ":\n");
	        buffer.append("Loads a font from a URL.\n");
	        buffer.append("[source] - The URL to load the font from (required)\n");
	        buffer.append("[family] - The font family name the loaded font will be labeled as (required)\n");
	        buffer.append("[bold] - Whether the font will be labeled bold (required)\n");
	        buffer.append("[italic] - Whether the font will be labeled italic (required)\n");
	        buffer.append(ALIAS_OPTION + ":\n");
	        buffer.append("Registers an alias font family for an existing font.\n");
	        buffer.append("[source] - The name of an existing font family (required)\n");
	        buffer.append("[family] - The alias name for that font (required)\n");
	        buffer.append("[bold] - Whether the alias will be labeled bold (required)\n");
	        buffer.append("[italic] - Whether the alias will be labeled italic (required)\n");
	        buffer.append(DISABLE_SYSTEM_FONTS_OPTION + ":\n");
	        buffer.append("system specific fonts are not loaded\n");
			return buffer.toString();
        }
    }

    /**
     * -M with "---property" and "---attachment" sub-options that add custom document properties
     * and attachments.
     */
    private class MetadataOption extends OptionSpec {
        public MetadataOption() {
            setName("M");
            setLongName("metadata");
            setDescription(helpText());
            setArgCount(-2);
            setOptionalArg(true);
        }

		/**
		 * Works like FontOption, but the keywords must match exactly, including case. Any
		 * exception ends processing of the remaining values. For example, "---attachment a.txt
		 * ---property k v" adds attachment a.txt with no name or description, then the property k
		 * = v.
		 */
		@Override public void apply(String[] argv) {
			if (argv != null) {
                try {
                    ArgumentReader reader = new ArgumentReader(argv, METADATA_OPTIONS);
					for (int i=0; i<argv.length; i++) {
						// A property needs exactly two values, its name and value; a shorter group
						// adds nothing but is still skipped.
						if (argv[i].equals(PROPERTY_OPTION)) {
                            ArgumentValues values = reader.readArguments(i+1, 2);
							if (values.getCount() == 2) {
								pdfReactor.addCustomDocumentProperty(values.getValue(0), values.getValue(1));
							}
							i += values.getCount();
						}
						if (argv[i].equals(ATTACHMENT_OPTION)) {
                            ArgumentValues values = reader.readArguments(i+1, 3);
							// An attachment needs only its URL. A missing name or description
							// comes back null from the unfilled slots of ArgumentValues.
							if (values.getCount() > 0) {
								pdfReactor.addAttachment(null, values.getValue(0), values.getValue(1), values.getValue(2));
							}
							i += values.getCount();
						}
					}
                } catch (Exception ex) {
                }
            }
        }

        private String helpText() {
	        StringBuffer buffer = new StringBuffer();
	        buffer.append("Adds custom meta data to the PDF.\n");
	        buffer.append(PROPERTY_OPTION + ":\n");
	        buffer.append("Adds a document property.\n");
	        buffer.append("[name] - The name of the property (required)\n");
	        buffer.append("[value] - The value of the property (required)\n");
	        buffer.append(ATTACHMENT_OPTION + ":\n");
	        buffer.append("Adds an attachment.\n");
	        buffer.append("[url] - The URL of the attachment (required)\n");
	        buffer.append("[name] - The name of the attachment (optional)\n");
	        buffer.append("[description] - The description of the attachment (optional)\n");
            return buffer.toString();
        }
    }
}
