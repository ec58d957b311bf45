/*
 * Implements the command-line front end: it turns argument strings into a Configuration and then
 * prints usage, help or version text, or runs one or more timed conversions. The constructor
 * registers one OptionDefinition per flag, which also feeds the parser's Options. run parses the
 * arguments and calls handle on each registered definition whose flag is present, in registration
 * order. Those calls mutate the shared configuration field and the mode, input, output, count and
 * flag fields. A ConsoleLogHandler built afterwards carries all console text and the conversion
 * log, while convertDocuments drives convertOnce and convertToStream, which pass the configuration
 * to PDFreactor and write to a file, standard output or a discarding stream.
 */
package com.dallator.pdfreactor.commandline;

import com.dallator.apache.commons.cli.CommandLine;
import com.dallator.apache.commons.cli.Options;
import com.dallator.apache.commons.cli.ParseException;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.BookletMode;
import com.dallator.pdfreactor.Configuration.Cleanup;
import com.dallator.pdfreactor.Configuration.ColorSpace;
import com.dallator.pdfreactor.Configuration.ColorSpaceSettings;
import com.dallator.pdfreactor.Configuration.Conformance;
import com.dallator.pdfreactor.Configuration.ContentObserver;
import com.dallator.pdfreactor.Configuration.ContinuousOutput;
import com.dallator.pdfreactor.Configuration.CookiePolicy;
import com.dallator.pdfreactor.Configuration.CssPropertySupport;
import com.dallator.pdfreactor.Configuration.CssSettings;
import com.dallator.pdfreactor.Configuration.DebugSettings;
import com.dallator.pdfreactor.Configuration.Doctype;
import com.dallator.pdfreactor.Configuration.Encryption;
import com.dallator.pdfreactor.Configuration.EncryptionSettings;
import com.dallator.pdfreactor.Configuration.ErrorPolicy;
import com.dallator.pdfreactor.Configuration.ExceedingContentAgainst;
import com.dallator.pdfreactor.Configuration.ExceedingContentAnalyze;
import com.dallator.pdfreactor.Configuration.InspectableSettings;
import com.dallator.pdfreactor.Configuration.JavaScriptDebugMode;
import com.dallator.pdfreactor.Configuration.JavaScriptEngine;
import com.dallator.pdfreactor.Configuration.JavaScriptSettings;
import com.dallator.pdfreactor.Configuration.KeyValuePair;
import com.dallator.pdfreactor.Configuration.KeystoreType;
import com.dallator.pdfreactor.Configuration.MergeMode;
import com.dallator.pdfreactor.Configuration.MergeSettings;
import com.dallator.pdfreactor.Configuration.NetworkSettings;
import com.dallator.pdfreactor.Configuration.OutputFormat;
import com.dallator.pdfreactor.Configuration.OutputIntent;
import com.dallator.pdfreactor.Configuration.OutputType;
import com.dallator.pdfreactor.Configuration.OverlayContentDocument;
import com.dallator.pdfreactor.Configuration.OverlayFit;
import com.dallator.pdfreactor.Configuration.OverlayRepeat;
import com.dallator.pdfreactor.Configuration.PagesPerSheetDirection;
import com.dallator.pdfreactor.Configuration.PagesPerSheetProperties;
import com.dallator.pdfreactor.Configuration.ProcessingPreferences;
import com.dallator.pdfreactor.Configuration.QuirksMode;
import com.dallator.pdfreactor.Configuration.QuirksSettings;
import com.dallator.pdfreactor.Configuration.ResolutionUnit;
import com.dallator.pdfreactor.Configuration.Resource;
import com.dallator.pdfreactor.Configuration.ResourceSubtype;
import com.dallator.pdfreactor.Configuration.SecuritySettings;
import com.dallator.pdfreactor.Configuration.SegmentationSettings;
import com.dallator.pdfreactor.Configuration.SignPDF;
import com.dallator.pdfreactor.Configuration.SigningMode;
import com.dallator.pdfreactor.Configuration.ViewerPreferences;
import com.dallator.pdfreactor.Configuration.Xmp;
import com.dallator.pdfreactor.Configuration.XmpPriority;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.feature.License;
import com.dallator.pdfreactor.conversion2.NullOutputStream;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.conversion2.ConfigurationJson;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecurityContext;
import com.dallator.util.LogLevel;
import com.dallator.util.Stopwatch;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.TextUtils;
import com.dallator.util.ClassNames;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.xml.sax.InputSource;

/**
 * A minimal implementation of a command line interface to the {@link PDFreactor} API.
 */
public class PdfReactorCommandLine {

	/**
	 * Format template for the one deprecation line run prints: the first %s receives the
	 * camel-case name the parser reported, the second the matching "--" kebab-case long name of
	 * the registered option.
	 */
	private static final String CAMEL_CASE_DEPRECATION_MESSAGE =
			"Camel-case notation for CLI arguments is deprecated and will be removed in future versions. " +
					"Use kebab-case notation instead. For example, replace '%s' with '%s'.";

	/**
	 * Values for the mode field. run switches on mode only after every option has been handled, so
	 * a flag that sets a mode still lets all other options update the configuration first.
	 */
	private final static int MODE_CONVERT = 0;
	private final static int MODE_USAGE = 1;
	private final static int MODE_HELP = 2;
	private final static int MODE_VERSION = 3;

	/**
	 * Computed once when the class is loaded, so the end year is the current year of the JVM at
	 * that moment, for example "2006-" followed by the four-digit year.
	 */
	private static final String COPYRIGHT_YEARS = "2006-" + LocalDate.now().getYear();

	/**
	 * Command name shown in help output and hints when the binary-name system property is absent
	 * or empty.
	 */
	private static final String USAGE_COMMAND = "java -jar pdfreactor.jar";

	/**
	 * The key is the package name plus ".binaryName", that is
	 * "com.dallator.pdfreactor.commandline.binaryName".
	 */
	private static final String BINARY_NAME_PROPERTY = PdfReactorCommandLine.class.getPackage().getName() + ".binaryName";

	/**
	 * Template filled once with COMMAND_NAME to build the public HELP_HINT constant.
	 */
	private static final String HELP_HINT_FORMAT = "Try \"%s --help\" for more information.";

	/**
	 * Assigned in the static block below. Static initializers run in textual order, so this block
	 * must stay above the HELP_HINT declaration or HELP_HINT would be built from a null command
	 * name.
	 */
	private static final String COMMAND_NAME;

	/**
	 * Shared message for the run-count and warmup options when their argument is not a decimal
	 * integer, for example "Could not parse value 'ten' into integer".
	 */
	private static final String INTEGER_PARSE_ERROR_FORMAT = "Could not parse value '%s' into integer";

	static {
		// Starts from the fixed jar invocation and replaces it only when the system property holds
		// a non-empty value.
		String defaultName = USAGE_COMMAND;
		String property = System.getProperty(BINARY_NAME_PROPERTY);
		// An empty property value is treated like a missing one, so "-D...binaryName=" still
		// yields the default command name.
		if (property != null && property.length() > 0) {
			defaultName = property;
		}
		COMMAND_NAME = defaultName;
	}

	/**
	 * A hint displayed with the usage summary and the version information.
	 */
	public static final String HELP_HINT = String.format(HELP_HINT_FORMAT, COMMAND_NAME);

	/**
	 * Compared case-insensitively against the output path, so "STDOUT" and "stdout" both select
	 * standard output.
	 */
	private static final String STDOUT_NAME = "stdout";

	/**
	 * Compared case-insensitively against the document argument, so "STDIN" and "stdin" both read
	 * the document from standard input.
	 */
	private static final String STDIN_NAME = "stdin";

	/**
	 * Comma-separated list of valid -f values, built once in the static block below and used both
	 * in the format option's description and in its error message.
	 */
	private static final String SUPPORTED_FORMATS;

	static {
		// The TreeSet sorts the names alphabetically and drops any name that appears in both
		// enumerations, so the list shows each accepted word once.
		Set<String> names = new TreeSet<>();
		names.addAll(ClassNames.constantNames(Configuration.OutputType.class));
		names.addAll(ClassNames.constantNames(Configuration.Conformance.class));
		SUPPORTED_FORMATS = String.join(", ", names);
	}

	private static final String BANNER = PDFreactorLegacy.PDFREACTOR_LIBRARY_NAME_WITH_VERSION +
			" (c) " + COPYRIGHT_YEARS + " by DallaTor";

	/**
	 * Definitions in registration order. run walks this list, not the command line, so this order
	 * decides which option's handle runs first when two options touch the same setting.
	 */
	private ArrayList<OptionDefinition> options = new ArrayList<>();

	/**
	 * Parser-side view of the same options, filled in parallel by registerOption and also used to
	 * render help text.
	 */
	private Options cliOptions = new Options();

	/**
	 * Created lazily by getConfiguration. Option handlers read this field directly, which works
	 * because run calls getConfiguration before any handler runs; ConfigOption may replace the
	 * whole object.
	 */
	private Configuration configuration;

	/**
	 * Stays null until run builds it after parsing, because its target stream and quiet flag
	 * depend on the parsed options.
	 */
	private ConsoleLogHandler logHandler = null;

	/**
	 * Console log threshold. run overrides it from quiet, verbose or the configuration's log
	 * level, and createLogger applies it to each new logger.
	 */
	private Level logLevel = Level.INFO;

	/**
	 * Name used in failure messages: null, "stdin", "<HTML>" for inline markup, the absolute path
	 * of a local file, or the trimmed argument when it is a URL.
	 */
	private String inputName = null;

	/**
	 * Null means no output stream at all; "stdout" in any case means standard output; anything
	 * else is opened as a file on every conversion.
	 */
	private String outputPath = null;

	/**
	 * Upper bound for waitForInput when the document comes from standard input; the default is 10
	 * * 1000 = 10000 ms.
	 */
	private long timeoutMillis = 10 * 1000;

	/**
	 * Number of timed conversions. Any value other than 1 takes the multi-run branch of
	 * convertDocuments; NumberOfRunsOption never sets it below 1.
	 */
	private int runCount = 1;

	/**
	 * Explicit warmup conversions requested with -W; 0 means none are run and the multi-run branch
	 * derives its own averaging window instead.
	 */
	private int warmupCount = 0;

	/**
	 * One of the MODE_ constants; stays MODE_CONVERT unless no arguments were given or help or
	 * version was requested.
	 */
	private int mode = MODE_CONVERT;

	/**
	 * Deferred failure from resolving the document argument as a file; convertOnce throws it so
	 * the error is reported at conversion time rather than during parsing.
	 */
	private IOException inputError = null;

	/**
	 * Set by -v; when quiet is not set it raises the console level to ALL and stops the multi-run
	 * loop from lowering the conversion log to WARN.
	 */
	private boolean verbose;

	/**
	 * Set by -q; it wins over verbose and also makes the console handler drop every write,
	 * including banners and errors.
	 */
	private boolean quiet;

	/**
	 * Set by the undocumented -P flag; only it makes printBanner emit the ASCII art.
	 */
	private boolean showBanner;

	/**
	 * Constructor.
	 */
	public PdfReactorCommandLine() {
		// Registration order is also handling order in run. Help and version come first, then
		// ConfigOption, so a configuration loaded from JSON is in place before the remaining
		// options modify it.
		registerOption(new HelpOption());
		registerOption(new VersionOption());
		// Must stay ahead of every option that changes the configuration, because its handler
		// replaces the configuration object and any settings applied to the previous object would
		// be lost.
		registerOption(new ConfigOption());

		registerOption(new VerboseOption());
		registerOption(new QuietOption());
		registerOption(new DebugOption());
		// Handled after ConfigOption, so a document given with -i overrides any document set in
		// the loaded JSON configuration.
		registerOption(new DocumentOption());
		registerOption(new OutputOption());
		registerOption(new NumberOfRunsOption());
		registerOption(new WarmupOption());
		// The -c, -j and -x definitions add to the configuration's existing lists; the later
		// --user-style-sheets, --user-scripts and --xslt-style-sheets definitions pass whole
		// arrays through setters instead.
		registerOption(new CssOption());
		registerOption(new JavaScriptOption());
		registerOption(new XsltOption());
		// Registered before OutputFormatTypeOption and the other --output-format-* options, so
		// those later handlers work on the OutputFormat object this one may create.
		registerOption(new FormatOption());
		registerOption(new ShrinkToFitOption());
		registerOption(new LigaturesOption());
		registerOption(new InsecureOption());
		registerOption(new InspectableOption());
		// Registered without a long name or description; it is marked special and only sets
		// showBanner.
		registerOption(new BannerOption());
		registerOption(new AddAttachmentsOption());
		registerOption(new AddCommentsOption());
		registerOption(new AddOverprintOption());
		registerOption(new AddPreviewImagesOption());
		registerOption(new AddTagsOption());
		registerOption(new AppendLogOption());
		registerOption(new AuthorOption());
		registerOption(new BaseUrlOption());
		registerOption(new BookletModeRtlOption());
		registerOption(new BookletModeSheetMarginOption());
		registerOption(new BookletModeSheetSizeOption());
		registerOption(new BookletModeSpacingOption());
		registerOption(new CleanupToolOption());
		registerOption(new ColorSpaceCmykIccProfileOption());
		registerOption(new ColorSpaceConversionEnabledOption());
		registerOption(new ColorSpaceTargetOption());
		// Handled after FormatOption, so when both -f with a PDF value and --conformance are
		// given, the value from --conformance is the one left in the configuration.
		registerOption(new ConformanceOption());
		registerOption(new ContentObserverConnectionsOption());
		registerOption(new ContentObserverAgainstOption());
		registerOption(new ContentObserverAnalyzeOption());
		registerOption(new ContentObserverMissingResourcesOption());
		registerOption(new ContinuousOutputHeightOption());
		registerOption(new ContinuousOutputWidthOption());
		registerOption(new ConversionNameOption());
		registerOption(new ConversionTimeoutOption());
		registerOption(new CreatorOption());
		registerOption(new CssSupportQueryModeOption());
		registerOption(new CssValidationModeOption());
		registerOption(new CustomDocumentPropertiesOption());
		registerOption(new DebugAllOption());
		registerOption(new DebugAppendLogsOption());
		registerOption(new DebugAttachConfigurationOption());
		registerOption(new DebugAttachDocumentsOption());
		registerOption(new DebugAttachLogsOption());
		registerOption(new DebugAttachResourcesOption());
		registerOption(new DebugForceResultOption());
		registerOption(new DisableBookmarksOption());
		registerOption(new DisableFontEmbeddingOption());
		registerOption(new DisableFontRegistrationOption());
		registerOption(new DisableLinksOption());
		registerOption(new DisablePdfStructureOptimizationOption());
		registerOption(new DisableSystemFontsOption());
		registerOption(new DocumentDefaultLanguageOption());
		registerOption(new DocumentTypeOption());
		registerOption(new EncodingOption());
		registerOption(new EncryptionAllowAnnotationsOption());
		registerOption(new EncryptionAllowAssemblyOption());
		registerOption(new EncryptionAllowCopyOption());
		registerOption(new EncryptionAllowDegradedPrintingOption());
		registerOption(new EncryptionAllowModifyContentsOption());
		registerOption(new EncryptionAllowPrintingOption());
		registerOption(new EncryptionAllowScreenReadersOption());
		registerOption(new EncryptionOwnerPasswordOption());
		registerOption(new EncryptionTypeOption());
		registerOption(new EncryptionUserPasswordOption());
		registerOption(new ErrorPoliciesOption());
		registerOption(new FontCachePathOption());
		registerOption(new FontDirectoriesOption());
		registerOption(new FontFallbackOption());
		registerOption(new ForceGrayscaleImageOption());
		registerOption(new IgnoreAlphaOption());
		registerOption(new InspectableEnabledOption());
		registerOption(new InspectableEndPageOption());
		registerOption(new InspectableStartPageOption());
		registerOption(new IntegrationStyleSheetsOption());
		registerOption(new JavascriptDebugIndentationOption());
		registerOption(new JavascriptDebugModeOption());
		registerOption(new JavascriptDisabledOption());
		registerOption(new JavascriptIgnoreScriptElementsOption());
		registerOption(new JavascriptEngineOption());
		registerOption(new JavascriptMaxQueuedTasksOption());
		registerOption(new JavascriptMaxScriptElementsOption());
		registerOption(new JavascriptMaxTasksRepeatedOption());
		registerOption(new JavascriptMaxTasksWithoutDomChangeOption());
		registerOption(new JavascriptMaxVirtualTimeOffsetOption());
		registerOption(new JavascriptNoLayoutOption());
		registerOption(new JavascriptNoVirtualTimeOption());
		registerOption(new JavascriptStatementLimitOption());
		registerOption(new JavascriptTimeLapseOption());
		registerOption(new JavascriptTimeoutOption());
		registerOption(new KeywordsOption());
		registerOption(new LicenseKeyOption());
		// Handled late, but run reads the configuration's log level only after the loop finishes,
		// so the value set here still drives the console threshold.
		registerOption(new LogLevelOption());
		registerOption(new LogMaxLinesOption());
		registerOption(new MediaTypesOption());
		registerOption(new MergeDisableOverlayAnnotationsOption());
		registerOption(new MergeDocumentsOption());
		registerOption(new MergeModeOption());
		registerOption(new MergeOverlayContentDocumentOption());
		registerOption(new MergeOverlayFitOption());
		registerOption(new MergeOverlayRepeatOption());
		registerOption(new NetworkConnectTimeoutOption());
		registerOption(new NetworkCookiePolicyOption());
		registerOption(new NetworkReadTimeoutOption());
		registerOption(new NetworkRequestHeadersOption());
		registerOption(new OutputFormatHeightOption());
		registerOption(new OutputFormatMultiImageOption());
		registerOption(new OutputFormatPixelDensityOption());
		registerOption(new OutputFormatPixelDensityUnitOption());
		registerOption(new OutputFormatTypeOption());
		registerOption(new OutputFormatWidthOption());
		registerOption(new OutputIntentIdentifierOption());
		registerOption(new OutputIntentUrlOption());
		registerOption(new PageOrderOption());
		registerOption(new PagesPerSheetColsOption());
		registerOption(new PagesPerSheetDirectionOption());
		registerOption(new PagesPerSheetRowsOption());
		registerOption(new PagesPerSheetSheetMarginOption());
		registerOption(new PagesPerSheetSheetSizeOption());
		registerOption(new PagesPerSheetSpacingOption());
		registerOption(new PixelsPerInchOption());
		registerOption(new PixelsPerInchShrinkToFitOption());
		registerOption(new PostTransformationDocumentTypeOption());
		registerOption(new PrintDialogPromptOption());
		registerOption(new ProcessingPreferencesOption());
		registerOption(new QuirksCaseSensitiveClassSelectorsOption());
		registerOption(new QuirksMinLineHeightFromContainerOption());
		registerOption(new SecurityAllowAuthorApiOverridesOption());
		registerOption(new SecurityAllowExternalXmlParserResourcesOption());
		registerOption(new SecurityAllowNonLocalFileUrlsOption());
		registerOption(new SecurityAllowRedirectsOption());
		registerOption(new SecurityHideVersionInfoOption());
		registerOption(new SecurityTrustAllConnectionCertificatesOption());
		registerOption(new SecurityUntrustedApiOption());
		registerOption(new SegmentationEnabledOption());
		registerOption(new SegmentationSegmentSizeOption());
		registerOption(new SignPdfKeyAliasOption());
		registerOption(new SignPdfKeyPasswordOption());
		registerOption(new SignPdfKeystorePasswordOption());
		registerOption(new SignPdfKeystoreTypeOption());
		registerOption(new SignPdfKeystoreUrlOption());
		registerOption(new SignPdfSigningModeOption());
		registerOption(new SubjectOption());
		registerOption(new TitleOption());
		registerOption(new UserScriptsOption());
		registerOption(new UserStyleSheetsOption());
		registerOption(new ValidateConformanceOption());
		registerOption(new ViewerPreferencesOption());
		registerOption(new XmpContentOption());
		registerOption(new XmpPriorityOption());
		registerOption(new XmpUriOption());
		registerOption(new XsltModeOption());
		registerOption(new XsltStyleSheetsOption());
	}

	/**
	 * Registers an option with this command line handler.
	 * <p>
	 * Automatically adds the option to the underlying command line options.
	 *
	 * @param option the option definition to register
	 */
	private void registerOption(OptionDefinition option) {
		// Keeps the definition for later handling and registers its parser form at once, so both
		// collections always hold the same options in the same order.
		options.add(option);
		cliOptions.addOption(option.toOption());
	}

	/**
	 * Returns the configuration that will be used for the conversion.
	 * <p>
	 * This also causes a default configuration to be created and returned if none has been set.
	 *
	 * @return the default {@link Configuration} object
	 */
	public Configuration getConfiguration() {
		// Lazily creates the configuration, so callers and option handlers share one instance
		// until ConfigOption swaps in a loaded one.
		if (configuration == null) {
			configuration = createDefaultConfiguration();
		}
		return configuration;
	}

	/**
	 * Sets the output path for the generated document.
	 * <p>
	 * Valid values are:
	 * <br>an absolute or relative file name
	 * <br>"stdout" (to write the document to standard output)
	 * <br>a {@code null} to disable file output
	 *
	 * @param outputPath the path to generate the output at
	 */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Returns the path to generate the output at.
	 *
	 * @return the previously set output path
	 */
	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Sets the time to wait for data from "stdin" if "stdin" is used as document input.
	 *
	 * @param timeoutMillis the new timeout in milliseconds
	 */
	public void setTimeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Returns the timeout in milliseconds to wait for data from stdin.
	 */
	public long getTimeout() {
		return timeoutMillis;
	}

	/**
	 * Sets how often to run the conversion.
	 */
	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}

	/**
	 * Returns how often to run the conversion.
	 */
	public int getRunCount() {
		return runCount;
	}

	/**
	 * Sets the log level to report log output to the console.
	 */
	public void setLogLevel2(Level logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Returns the log level to report log output to the console.
	 */
	public Level getLogLevel2() {
		return logLevel;
	}

	/**
	 * Creates a new default configuration.
	 * @return the created configuration
	 */
	private Configuration createDefaultConfiguration() {
		// The only default applied here is font caching; warmup conversions build their
		// configuration through this same method.
		Configuration configuration = new Configuration().setCacheFonts(true);
		return configuration;
	}

	/**
	 * Runs a conversion.
	 * <p>
	 * If no arguments are provided, the command line usage summary will be printed.
	 *
	 * @param args command line arguments
	 *
	 * @return {@code true} if the conversion was successful, {@code false} otherwise
	 */
	public boolean run(String[] args) {

		// Ensures the configuration field is non-null before the security defaults below and
		// before any option handler dereferences it.
		getConfiguration();

		// enable file system and network access by default
		configuration.setSecuritySettings(
				new Configuration.SecuritySettings().setDefaults(
						new Configuration.SecurityDefaults()
								.setAllowFileSystemAccess(true)
								.setAllowAddresses(
										Configuration.AddressType.LOCAL,
										Configuration.AddressType.PRIVATE,
										Configuration.AddressType.PUBLIC
								)
				)
		);

		// --- Parse args
		String[] legacyOptionNames = null;
		// Collects handler failures so parsing continues past a bad option and every error can be
		// printed once the console handler exists.
		List<String> optionErrors = null;
		// With no arguments at all the method skips parsing and shows the usage summary instead of
		// converting.
		if (args != null && args.length > 0) {
			try {
				// The custom parser also tracks whether a camel-case option name was used, which
				// is checked for each option below.
				CommandLineOptionParser optionParser = new CommandLineOptionParser();
				// A ParseException here, for example an unknown option, ends run with false before
				// the console handler exists, so nothing is printed for it.
				CommandLine cmd = optionParser.parse(cliOptions, args);
				// Each definition is checked in registration order, independent of where its flag
				// appeared on the command line.
				for (OptionDefinition option : options) {
					String shortName = option.getShortName();
					String longName = option.getLongName();
					String optionName = null;
					try {
						// The short name is tried first and the long name only as a fallback, so
						// each option's handle runs at most once per run.
						if (!TextUtils.isEmpty(shortName) && cmd.hasOption(shortName)) {
							optionName = "-" + shortName;
							option.handle(cmd.getOptionValues(shortName));

						} else if (!TextUtils.isEmpty(longName) && cmd.hasOption(longName)) {
							optionName = "--" + longName;
							option.handle(cmd.getOptionValues(longName));
						}
						// Only the first matching option is recorded: legacyOptionNames is filled
						// once, when the parser's legacy name converted to kebab case equals "--"
						// plus this option's long name.
						if (legacyOptionNames == null
								&& optionParser.getLegacyOptionUsed() != null
								&& option.getLongName() != null
								&& Option.camelToKebabCase(optionParser.getLegacyOptionUsed()).equals("--" + option.getLongName())) {
							// Stores the pair used in the deprecation message: the camel-case
							// spelling the user typed and the long name to use instead.
							legacyOptionNames = new String[]{optionParser.getLegacyOptionUsed(), "--" + option.getLongName()};
						}
					} catch (RuntimeException e) {
						// Any RuntimeException from handle is caught here, including
						// NumberFormatException from Integer.parseInt and IllegalArgumentException
						// for unknown enum constants, so one bad option does not stop the others
						// from being handled.
						if (optionErrors == null) {
							optionErrors = new ArrayList<>();
						}
						// optionName is set before handle runs, so the message names the flag as
						// "-x" or "--long-name" together with the handler's own message.
						optionErrors.add("Error in option " + optionName + ": " + e.getMessage());
					}
				}
			} catch (ParseException e) {
				// invalid parameters
				return false;
			}
		} else {
			// No arguments: show the banner, license contact line and help hint, then return
			// false.
			mode = MODE_USAGE;
		}

		// Precedence is quiet, then verbose, then the configuration's log level; without any of
		// them the console level stays at its INFO default.
		if (quiet) {
			// Quiet disables output completely if configured.
			setLogLevel2(Level.OFF);
		} else if (verbose) {
			// Verbose enables all output if configured.
			setLogLevel2(Level.ALL);
		} else if (configuration.getLogLevel() != null) {
			// Without quiet/verbose, set level from config.
			setLogLevel2(Diagnostics.toJulLevel(configuration.getLogLevel()));
		}

		// When the document itself goes to standard output, console text is sent to standard error
		// so log lines never mix with the document bytes.
		logHandler = new ConsoleLogHandler(
				STDOUT_NAME.equalsIgnoreCase(outputPath) ? System.err : System.out,
				quiet,
				showBanner);

		// Prints nothing unless -P was given.
		logHandler.printBanner();

		// Errors collected during parsing are printed now, after the banner; the chosen mode still
		// runs.
		if (optionErrors != null) {
			for (String message : optionErrors) {
				logHandler.printError(message);
			}
		}

		if (legacyOptionNames != null) {
			logHandler.printError(String.format(CAMEL_CASE_DEPRECATION_MESSAGE,
					legacyOptionNames[0], legacyOptionNames[1]));
		}

		// Attached after all options are handled so the logger uses the final console level;
		// convertOnce replaces it with a fresh logger before each conversion.
		configuration.setLogger(createLogger());
		// finally run
		switch (mode) {
			case MODE_CONVERT:
				// Only the conversion branch can return true; usage, help and version all fall
				// through to the final false.
				return convertDocuments();

			case MODE_USAGE:
				printSummary();
				break;

			case MODE_HELP:
				printHelp();
				break;

			case MODE_VERSION:
				printVersion();
				break;
		}
		// Reached after printing usage, help or version; false signals that no document was
		// converted.
		return false;
	}

	/**
	 * Builds a fresh logger whose records go only to the console handler.
	 * setUseParentHandlers(false) keeps them out of the root logger's default console output,
	 * which would otherwise print every record twice.
	 */
	private Logger createLogger() {
		// An anonymous logger is not kept in the LogManager's namespace, so repeated calls for
		// each run create independent loggers.
		final Logger log = Logger.getAnonymousLogger();
		log.setUseParentHandlers(false);
		log.setLevel(getLogLevel2());
		log.addHandler(logHandler);
		return log;
	}

	/**
	 * Usage text for an empty command line: banner, then the license contact information when it
	 * is non-empty, then the help hint.
	 */
	private void printSummary() {
		StringBuilder msg = new StringBuilder();
		msg
				.append(BANNER)
				.append("\n");
		// A null or empty contact string from License leaves that section and its surrounding
		// blank line out.
		String licenseInfo = new License(License.OutputKind.PDF).getContactInfo();
		if (licenseInfo != null && licenseInfo.length() > 0) {
			msg
					.append("\n")
					.append(licenseInfo)
					.append("\n");
		}
		msg
				.append("\n")
				.append(HELP_HINT);
		logHandler.printLine(msg.toString());
	}

	/**
	 * Prints the banner and a blank line, then lets HelpFormatter list all registered options
	 * using COMMAND_NAME as the syntax prefix.
	 */
	private void printHelp() {
		HelpFormatter hf = new HelpFormatter(true);
		logHandler.printLine(BANNER);
		logHandler.blankLine();
		// The "\n" arguments serve as header and footer, adding a blank line before and after the
		// option list.
		hf.printHelp(COMMAND_NAME, "\n", cliOptions, "\n", true);
	}

	/**
	 * Prints the banner, the license edition reported by License for PDF output, and the help
	 * hint.
	 */
	private void printVersion() {
		logHandler.printLine(BANNER);
		logHandler.blankLine();
		logHandler.printLine(new License(License.OutputKind.PDF).getEdition());
		logHandler.printLine(HELP_HINT);
	}

	/**
	 * Runs all conversions.
	 *
	 * @return true if all conversions were successful, false if one or more output could not be generated
	 */
	private boolean convertDocuments() {

		// Measures total wall time, including the failure path, because its report is printed from
		// the finally block below.
		Stopwatch overallStopwatch = new Stopwatch();

		logHandler.printLine(BANNER);
		logHandler.blankLine();

		// Warmups run on a small built-in document with no output, so their results and timings
		// never appear; failures are ignored.
		if (warmupCount > 0) {
			// beginBox leaves the line open, so "Performing warmup..." and the later "done" end up
			// on one console line.
			logHandler.beginBox().printLine("Performing warmup...");
			for (int i = 0; i < warmupCount; i++) {
				try {
					// Null arguments make convertToStream build its own warmup configuration and a
					// discarding output stream.
					convertToStream(null, null);
				} catch (PDFreactorException | IOException e) {
					// ignore
				}
			}
			logHandler.printLine("done").endLine();
			logHandler.blankLine();
		}

		// Started after the warmups, so the total time reported at the end excludes them.
		overallStopwatch.start();

		try {
			// A single run prints no per-run title, box or timing; only the total time in the
			// finally block.
			if (runCount == 1) {
				// Single run
				boolean result = convertOnce();
				if (!result) {
					// inputName or outputPath may be null here; fixed placeholder words keep the
					// message readable.
					logHandler.printError("Failed converting " +
							(inputName == null ? "unknown document" : inputName) +
							" to " +
							(outputPath == null ? "unknown output" : outputPath));
					return false;
				}
				return true;
			} else {
				// Multi-run
				int warmupRunsCount = warmupCount;
				// Size of the averaging window passed to the run stopwatch; with explicit warmups
				// it is capped at 10 runs.
				int averageSize = Math.min(runCount, 10);
				// Without -W the window is derived from runCount. For 20 runs: max(20/4, min(10,
				// 15)) = 10, min(10, 50) = 10, max(10, 1) = 10, so averageSize is 20 − 10 = 10.
				// For 100 runs the same steps give 25 and a window of 75; for 400 runs the cap of
				// 50 applies, giving 350; for 2 runs the floor of 1 applies, giving 1.
				if (warmupCount == 0) {
					// determine some optimal number of warmups
					warmupRunsCount = Math.max(
							Math.min(
									Math.max(
											runCount / 4,
											Math.min(10, runCount - 5)
									),
									50
							),
							1);
					// The derived count is not run as separate warmups; it only shrinks the
					// averaging window so the earliest runs are left out of the average.
					averageSize = runCount - warmupRunsCount;
				}
				// The warning depends on the derived or explicit warmup count; for example -N 20
				// alone yields 10 and prints no warning, while -N 8 yields 3 and does.
				if (warmupRunsCount < 10) {
					logHandler.printWarning(
							"The number of runs and warmups is very low. Average conversion times may not be reflect realistic conditions. " +
									"It is recommended to do at least 10 warmups (-W 10) or use a larger number of runs (-N 20).");
					logHandler.blankLine();
				}
				// The stopwatch is created with the averaging window so averageLap can report the
				// mean over the most recent runs.
				Stopwatch runStopwatch = new Stopwatch(averageSize);
				for (int i = 0; i < runCount; i++) {
					// Reset and restart for each run, so elapsed() covers one conversion while the
					// lap history feeds the average.
					runStopwatch.reset();
					runStopwatch.start();
					if (i > 0) {
						logHandler.blankLine();
					}
					// Opens a box with the title in its top rule; the finally block below always
					// closes it, even when the run fails and the method returns.
					logHandler.printTitle("Run " + (i + 1) + " of " + runCount, false);
					try {

						// Reduce logging to warnings if not configured
						if (getConfiguration().getLogLevel() == null) {
							// Unless -v was given or a log level was configured, conversion
							// logging drops to warnings for the timed runs so per-run output stays
							// short.
							if (!verbose) {
								getConfiguration().setLogLevel(Configuration.LogLevel.WARN);
							}
						}
						// A failed run ends the whole series at once; the remaining runs are
						// skipped and the method returns false.
						boolean result = convertOnce();
						if (!result) {
							logHandler.printError("Failed rendering " + inputName + " to " + outputPath);
							return false;
						}
						// Stopped before the timing lines are printed, so console output is not
						// counted in the measured conversion time.
						runStopwatch.stop();
						logHandler.printLine("Conversion time:         " + runStopwatch.formatHmsMillis(runStopwatch.elapsed()));
						// An average needs at least two runs, so it is printed from the second run
						// on; the suffix naming the window appears only once more runs than
						// averageSize have completed.
						if (i > 0) {
							logHandler.beginBox()
									.printSuccess("Average conversion time: " + runStopwatch.formatHmsMillis(runStopwatch.averageLap()))
									.printLine((averageSize < i + 1 ? (" (over the last " + averageSize + " runs)") : ""))
									.endLine();
						}
					} finally {
						// Draws the bottom edge of the box opened by printTitle for every run,
						// including the one that failed.
						logHandler.endBox();
					}
				}
			}
		} finally {
			// Runs on both success and failure, so the total time is always reported.
			logHandler.blankLine();
			// The label reads "Series" for multiple runs and "Conversion" for a single one.
			logHandler.printSuccess((runCount > 1 ? "Series" : "Conversion") + " finished. Total time elapsed: " + overallStopwatch.formatHmsMillis(overallStopwatch.elapsed()));
			overallStopwatch.stop();
		}
		return true;
	}

	/**
	 * Processes one run of the given configuration.
	 *
	 * @return true if the conversion succeeded
	 */
	private boolean convertOnce() {
		// All I/O, PDFreactor and interruption failures are reported on standard error and turned
		// into false, so callers only see a boolean.
		try {

			Configuration cfg = getConfiguration();

			// A fresh logger per run picks up the current console level and sends records to the
			// shared console handler.
			cfg.setLogger(createLogger());

			OutputStream outputStream = null;

			// The output stream is chosen anew for each run, so with several runs a file output is
			// recreated and overwritten every time.
			if (STDOUT_NAME.equalsIgnoreCase(outputPath)) {
				outputStream = System.out;
			} else if (outputPath != null) {
				// FileOutputStream creates or truncates the file at once, before any input error
				// is checked.
				outputStream = new FileOutputStream(outputPath);
			}

			// Standard input is read only when -i stdin was given; waitForInput reports a timeout
			// itself.
			if (STDIN_NAME.equalsIgnoreCase(inputName)) {
				if (waitForInput()) {
					cfg.setDocument(new InputSource(System.in));
				}
			}

			// report URL resolving errors, if any
			if (inputError != null) {
				// Rethrows the error stored by DocumentOption, such as a missing input file, so it
				// is reported and the run fails here.
				throw inputError;
			}

			// convertToStream also closes the stream once the conversion returns.
			convertToStream(cfg, outputStream);

			return true;
		} catch (PDFreactorException | IOException | InterruptedException e) {
			// Printed directly to standard error rather than through the console handler, so it
			// still appears when quiet is set.
			System.err.println(e.getMessage());
		}
		return false;
	}

	/**
	 * Converts the specified configuration to the desired output stream.
	 * @param configuration the conversion configuration
	 * @param outputStream the output stream to write to, or {@code null} for no output
	 * @throws PDFreactorException when a PDFreactor specific exception occurs
	 * @throws IOException when an I/O error occurs during reading, writing or closing the streams
	 */
	private void convertToStream(Configuration configuration, OutputStream outputStream)
			throws PDFreactorException, IOException {
		// A new PDFreactor instance is created for every conversion, warmups included.
		PDFreactor pdfreactor = new PDFreactor();
		// Null marks a warmup: a default configuration with logging off and a tiny inline HTML
		// document.
		if (configuration == null) {
			configuration = createDefaultConfiguration();
			configuration.setLogLevel(Configuration.LogLevel.NONE);
			configuration.setDocument("<html>Warmup</html>");
		}
		// A null stream is replaced by NullOutputStream, so the conversion still runs fully and
		// its bytes are discarded.
		if (outputStream == null) {
			outputStream = new NullOutputStream();
		}
		pdfreactor.convertAsBinary(configuration, outputStream);
		// Closed only after convertAsBinary returns; if the conversion throws, this line is
		// skipped.
		outputStream.close();
	}

	/**
	 * Checks "stdin" for data or a timeout.
	 *
	 * @return true if data is available, false if timeout expires
	 */
	private boolean waitForInput() throws IOException, InterruptedException {
		// Polls instead of blocking on read so the wait can be bounded by timeoutMillis.
		Stopwatch stopwatch = new Stopwatch();
		stopwatch.start();
		// available() stays 0 until data arrives; with the default 10000 ms timeout the loop
		// checks about 100 times, 100 ms apart.
		while (System.in.available() == 0) {
			if (stopwatch.elapsed() >= timeoutMillis) {
				logHandler.printError("Timeout reading stdin.");
				return false;
			}
			// Sleeping between checks keeps the poll from using a full CPU core; an interrupt ends
			// the wait with InterruptedException.
			Thread.sleep(100);
		}
		return true;
	}

	/**
	 * Wraps an {@link Option} with additional parameters.
	 * <p>
	 * The instance can then be converted to an Option.
	 */
	private abstract class OptionDefinition {

		/**
		 * Null when the option has only a long name; toOption then substitutes a single space.
		 */
		private String shortName = null;
		/**
		 * Used for --long-name matching, the default argument name and legacy camel-case detection
		 * in run.
		 */
		private String longName = null;
		private String argName = null;
		private String description = null;
		/**
		 * Follows the convention documented on setArgCount: -1 no argument, -2 unlimited, values
		 * above 1 repeating.
		 */
		private int argCount = -1;
		private boolean optionalArg = false;

		/**
		 * Marks options such as help, version and the banner flag; toOption passes it to the
		 * parser as the type string "special".
		 */
		private boolean special = false;

		/**
		 * Negative means unset; only then does toOption leave the parser option's index alone.
		 */
		private int index = -1;

		private String argNameOverride = null;

		/**
		 * Argument types shown in help; null leaves the parser option without an argument type.
		 */
		private Class<?>[] types = null;

		public OptionDefinition() {
		}

		/**
		 * Sets the name of this property in the command line.
		 *
		 * @param shortName the short name is also used in the command line parser to identify options
		 */
		public void setShortName(String shortName) {
			this.shortName = shortName;
		}

		/**
		 * Returns the short name for use on the command line, usually as "-v" for verbose.
		 */
		public String getShortName() {
			return shortName;
		}

		/**
		 * Sets the long name of this option as "--verbose".
		 */
		public void setLongName(String longName) {
			this.longName = longName;
		}

		/**
		 * Returns the long name of this option as "--verbose".
		 */
		public String getLongName() {
			return longName;
		}

		public void setArgName(String argName) {
			this.argName = argName;
		}

		public String getArgName() {
			return argName;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Sets the number of arguments this option can take.
		 * <p>
		 * Values above 1 indicate a repeating option, for example "-c content_a content_b content_c".
		 * A value of -1 indicates that the option requires no following argument.
		 * A value of -2 indicates an infinite number of arguments.
		 */
		public void setArgCount(int argCount) {
			this.argCount = argCount;
		}

		/**
		 * Returns the number of arguments this option can take.
		 */
		public int getArgCount() {
			return argCount;
		}

		public void setOptionalArg(boolean optionalArg) {
			this.optionalArg = optionalArg;
		}

		public boolean isOptionalArg() {
			return optionalArg;
		}

		/**
		 * Index of the option for the origin order in Options.
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * Returns the index of the option for the origin order in Options.
		 */
		public int getIndex() {
			return index;
		}

		public void setSpecial(boolean special) {
			this.special = special;
		}

		public boolean isSpecial() {
			return special;
		}

		/**
		 * If used, this name will be used alone to describe the required argument to this option.
		 * <br>Otherwise the argument name is derived from the long name.
		 */
		public void setArgNameOverride(String argNameOverride) {
			this.argNameOverride = argNameOverride;
		}

		public String getArgNameOverride() {
			return argNameOverride;
		}

		public void setTypes(Class<?>... types) {
			this.types = types;
		}

		/**
		 * Applies logic to the configuration when this option was specified.
		 * @param args the command line arguments for this option (without the option itself)
		 */
		public abstract void handle(String[] args);

		/**
		 * Converts this object to an {@link Option}.
		 */
		public Option toOption() {
			// The parser option needs a short name, so a single space stands in when only a long
			// name is defined.
			Option opt = new Option(shortName != null ? shortName : " ", description);
			opt.setLongOpt(longName);
			opt.setRequired(false);
			opt.setOptionalArg(optionalArg);
			// Passes the argument-count convention unchanged to the parser option.
			opt.setArgs(argCount);
			opt.setType(isSpecial() ? "special" : null);
			// A separator of character 0 is passed so values are not split at a separator
			// character.
			opt.setValueSeparator((char) 0);
			// The default name is set first and replaced just below when an override exists, so
			// the override always wins.
			opt.setArgName(defaultArgName());

			// Only explicit indexes are passed; the help options use 0 to 2000 to control their
			// position.
			if (index >= 0) {
				opt.setIndex(index);
			}
			if (getArgNameOverride() != null) {
				opt.setArgName(getArgNameOverride());
			}

			// Only options that declared types get a type description in the help listing.
			if (types != null) {
				opt.setArgType(describeTypes());
			}
			return opt;
		}

		/**
		 * Builds the help text for argument types. Types from packages starting with "java" or
		 * without a package are lowercased, others keep their simple name; for example String,
		 * Path and URL become "string|path|url", and Cleanup stays "Cleanup".
		 */
		private String describeTypes() {
			StringBuilder sb = new StringBuilder();
			if (isOptionalArg()) {
				sb.append("[");
			}
			sb.append(Arrays.stream(types).map(c -> {
				// Classes with no package, such as primitive types, take the lowercase branch,
				// which also avoids dereferencing a null package.
				if (c.getPackage() == null || c.getPackage().getName().startsWith("java")) {
					return c.getSimpleName().toLowerCase();
				}
				return c.getSimpleName();
			}).collect(Collectors.joining("|")));
			if (isOptionalArg()) {
				sb.append("]");
			}
			// Any count other than 0 and 1, including -1 and -2, adds "..."; CssOption, optional
			// with count -2, shows "[string|path|url]...".
			if (getArgCount() > 1 || getArgCount() < 0) {
				sb.append("...");
			}
			return sb.toString();
		}

		/**
		 * Returns the default argName, which is the long name in uppercase.
		 * @return the long name in uppercase, or {@code null} if {@link #longName} is not defined
		 */
		private String defaultArgName() {
			// Converts the long name to the help placeholder, for example "number-of-runs" becomes
			// "NUMBER_OF_RUNS".
			if (longName != null) {
				return getLongName().toUpperCase().replace("-", "_");
			}
			return null;
		}

	}

	/**
	 * Writes all console text: log records from the conversion logger plus direct calls for
	 * titles, boxes, success, warning and error lines. Line and box state lives in the instance
	 * fields, so calls must come in matching pairs: beginBox then endLine, printTitle then endBox.
	 */
	private static class ConsoleLogHandler extends Handler {

		/**
		 * ASCII art printed only by printBanner when the banner flag is set.
		 */
		private static final String BANNER_ART =
				"  ____  ____  _____                    _              \n" +
						" |  _ \\|  _ \\|  ___| __ ___  __ _  ___| |_ ___  _ __  \n" +
						" | |_) | | | | |_ | '__/ _ \\/ _` |/ __| __/ _ \\| '__| \n" +
						" |  __/| |_| |  _|| | |  __/ (_| | (__| || (_) | |    \n" +
						" |_|   |____/|_|  |_|  \\___|\\__,_|\\___|\\__\\___/|_|    \n" +
						"                                                      \n";

		/**
		 * Fixed at null, so resolveFancy always goes on to the system property and then the
		 * console check.
		 */
		private static final Boolean fancyOverride = null;

		/**
		 * When true, the box pieces below are plain ASCII and every ANSI constant is empty; when
		 * false, the escape-coded box characters and color sequences are used.
		 */
		private static final boolean fancyEnabled;
		static {
			fancyEnabled = resolveFancy();
		}

		/**
		 * Box pieces are chosen once at class load from fancyEnabled, so the style cannot change
		 * while the program runs.
		 */
		private static final String BOX_TOP = fancyEnabled ? "+" : "\u256d";
		private static final String BOX_SIDE = fancyEnabled ? "| " : "\u2502 ";
		private static final String BOX_BOTTOM = fancyEnabled ? "+" : "\u2570";
		private static final String BOX_RULE = fancyEnabled ? "-" : "\u2500";

		/**
		 * With fancyEnabled true all of these are empty strings, so the color calls in the print
		 * methods add nothing to the text.
		 */
		private static final String ANSI_RESET = fancyEnabled ? "" : "\u001B[0m";
		private static final String ANSI_BLACK = fancyEnabled ? "" : "\u001B[0;30m";
		private static final String ANSI_RED = fancyEnabled ? "" : "\u001B[0;31m";
		private static final String ANSI_GREEN = fancyEnabled ? "" : "\u001B[0;32m";
		private static final String ANSI_YELLOW = fancyEnabled ? "" : "\u001B[0;33m";
		private static final String ANSI_BLUE = fancyEnabled ? "" : "\u001B[0;34m";
		private static final String ANSI_MAGENTA = fancyEnabled ? "" : "\u001B[0;35m";
		private static final String ANSI_CYAN = fancyEnabled ? "" : "\u001B[0;36m";
		private static final String ANSI_WHITE = fancyEnabled ? "" : "\u001B[0;37m";

		private static final String ANSI_BOLD = fancyEnabled ? "" : "\u001B[1m";

		/**
		 * Total rule width in characters that printTitle and endBox use to size top and bottom
		 * edges.
		 */
		private static final int BOX_WIDTH = 70;

		private final PrintStream out;

		private final boolean quiet;

		private final boolean banner;

		/**
		 * inBox and boxEnded decide the line prefix; inHeader suppresses the prefix while a title
		 * line is being assembled.
		 */
		private boolean inBox = false;
		private boolean inHeader = false;
		private boolean boxEnded = false;

		/**
		 * lineOpen is set by beginBox and cleared by endLine; while it is set, printLine appends
		 * to the current line instead of ending it.
		 */
		private boolean lineOpen = false;
		/**
		 * Ensures the box prefix is written only before the first piece of an open line.
		 */
		private boolean atLineStart = true;

		/**
		 * @param out    console output stream
		 */
		public ConsoleLogHandler(PrintStream out, boolean quiet, boolean banner) {
			this.out = out;
			this.banner = banner;
			this.quiet = quiet;
		}

		@Override
		public void publish(LogRecord record) {
			// Quiet drops records before any formatting work; write also checks quiet, so nothing
			// reaches the stream either way.
			if (quiet) {
				return;
			}
			// The java.util.logging level is mapped through LogLevel.from so levelColor can pick a
			// color per level.
			LogLevel level = LogLevel.from(record.getLevel());
			StringBuilder logEntry = new StringBuilder();
			// Produces entries such as "<date> [WARN] message", with the date formatted by
			// Diagnostics.formatDate from the record's timestamp.
			logEntry.append(ANSI_WHITE).append(Diagnostics.formatDate(new Date(record.getMillis()))).append(ANSI_RESET);
			logEntry.append(" ").append("[").append(levelColor(level)).append(level).append(ANSI_RESET).append("]").append(" ").append(record.getMessage());
			// Goes through printLine so log entries inside a box receive the box-side prefix.
			printLine(logEntry.toString());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() throws SecurityException {
		}

		/**
		 * Prints the current banner to the console.
		 */
		public void printBanner() {
			// Only the undocumented -P flag enables the ASCII art; quiet suppresses it as well
			// through write.
			if (banner) {
				write(BANNER_ART);
			}
		}

		public ConsoleLogHandler printSuccess(String text) {
			printLine(ANSI_GREEN + text + ANSI_RESET);
			return this;
		}

		public ConsoleLogHandler printError(String text) {
			printLine(ANSI_RED + text + ANSI_RESET);
			return this;
		}

		public ConsoleLogHandler printWarning(String text) {
			printLine(ANSI_YELLOW + text + ANSI_RESET);
			return this;
		}

		/**
		 * Opens a box and writes its top edge with the title embedded. With center false and the
		 * title "Run 1 of 3" (10 characters), the prefix is 0, so BOX_TOP is followed by " Run 1
		 * of 3 " and 70 − 0 − 10 − 2 = 58 rule characters.
		 */
		public void printTitle(String title, boolean center) {
			inBox = true;
			inHeader = true;
			boxEnded = false;
			int prefixLength = 0;
			if (TextUtils.isNotEmpty(title)) {
				if (center) {
					// Centering example: a 10-character title gives 70/2 − 10/2 − 1 = 29 rule
					// characters before it and 70 − 29 − 10 − 2 = 29 after it.
					prefixLength = (BOX_WIDTH / 2) - (title.length() / 2) - 1;
				}
				beginBox();
				printRule(prefixLength);
				// These pieces share one open line; inHeader is still true, so linePrefix adds no
				// box side before the title.
				printLine(" ")
						.printLine(ANSI_BOLD)
						.printLine(title)
						.printLine(ANSI_RESET)
						.printLine(" ");
				// Cleared before the trailing rule, so printRule writes plain rule characters
				// without another corner.
				inHeader = false;
				// For titles longer than 68 characters this length goes negative, and printRule
				// then writes only a corner and a line break.
				printRule(BOX_WIDTH - (prefixLength) - title.length() - 2);
			} else {
				// An empty title produces a bare top edge: a corner followed by 70 rule
				// characters.
				printRule(BOX_WIDTH);
				inHeader = false;
			}
			endLine();
		}

		/**
		 * Draws the bottom edge and leaves the box. boxEnded makes printRule start with
		 * BOX_BOTTOM, and inBox is cleared so later lines get no prefix.
		 */
		public void endBox() {
			inHeader = false;
			boxEnded = true;
			beginBox();
			printRule(BOX_WIDTH);
			inBox = false;
			endLine();
		}

		/**
		 * Inside a box every text line gets the side prefix; in a box, printLine("a\nb") writes
		 * BOX_SIDE + "a", a line break, BOX_SIDE + "b" and a final line break.
		 */
		public ConsoleLogHandler printLine(String text) {
			// Embedded line breaks are followed by the prefix, so multi-line messages stay inside
			// the box.
			String finalText = text.replace("\n", "\n" + linePrefix());
			// With an open line only the first piece gets a prefix and no line break is added; the
			// caller ends the line with endLine.
			if (lineOpen) {
				write((atLineStart ? linePrefix() : "") + finalText);
			} else {
				write(linePrefix() + finalText);
				endLine();
			}
			// Cleared after any piece, so later pieces on the same open line are appended without
			// a prefix.
			atLineStart = false;
			return this;
		}

		/**
		 * Despite the name, this opens a line for piecewise output rather than drawing a box edge.
		 */
		public ConsoleLogHandler beginBox() {
			lineOpen = true;
			atLineStart = true;
			return this;
		}

		/**
		 * Writes the line break and closes an open line; calling it with no open line adds an
		 * empty line.
		 */
		public void endLine() {
			write("\n");
			lineOpen = false;
		}

		/**
		 * An open line is finished first, so the blank line never merges with pending text; inside
		 * a box the blank line still shows the side prefix.
		 */
		public void blankLine() {
			if (lineOpen) {
				endLine();
			}
			printLine("");
		}

		/**
		 * Returns the colored box side while inside a box, BOX_BOTTOM after endBox, and nothing
		 * outside a box or while a title is being built.
		 */
		private String linePrefix() {
			if (inBox && !inHeader) {
				StringBuilder prefix = new StringBuilder();
				prefix.append(ANSI_WHITE);
				if (boxEnded) {
					prefix.append(BOX_BOTTOM);
				} else {
					prefix.append(BOX_SIDE);
				}
				prefix.append(ANSI_RESET);
				return prefix.toString();
			}
			return "";
		}

		/**
		 * Writes a horizontal rule of prefixLength characters. A negative length is clamped to 0
		 * and produces a corner plus line break, which ends an over-long title line.
		 */
		private void printRule(int prefixLength) {
			boolean newLine = false;
			if (prefixLength < 0) {
				prefixLength = 0;
				newLine = true;
			}
			if (prefixLength >= 0) {
				write(ANSI_WHITE);
				// A corner starts the rule for title edges and clamped rules; the bottom corner is
				// used after endBox; mid-title rules get no corner.
				if (newLine || inHeader) {
					write(BOX_TOP);
				} else if (boxEnded) {
					write(BOX_BOTTOM);
				}
				for (int i = 0; i < prefixLength; i++) {
					write(BOX_RULE);
				}
				write(ANSI_RESET);
				if (newLine) {
					write("\n");
				}
			}
		}

		/**
		 * Picks the ANSI color for the bracketed level name; any level not listed gets no color.
		 */
		private String levelColor(LogLevel l) {
			switch (l) {
				case DEBUG:
					return ANSI_CYAN;
				case ERROR:
					return ANSI_RED;
				case FATAL:
					return ANSI_RED;
				case INFO:
					return ANSI_BLUE;
				case TRACE:
					return ANSI_MAGENTA;
				case WARN:
					return ANSI_YELLOW;
				default:
					return "";
			}
		}

		/**
		 * Single output point for the handler; quiet suppresses everything, including errors and
		 * banners.
		 */
		private void write(String text) {
			if (!quiet) {
				out.print(text);
			}
		}

		/**
		 * Decides fancyEnabled once. The property value "true" yields false and "false" yields
		 * true; any other value, or a failing property lookup, falls through to
		 * ClassNames.isPlainConsole.
		 */
		private static boolean resolveFancy() {
			Boolean fancy = fancyOverride;
			try {
				String property = System.getProperty("com.dallator.pdfreactor.cli.fancyLogging");
				if (property != null) {
					if ("true".equalsIgnoreCase(property)) {
						fancy = false;
					} else if ("false".equalsIgnoreCase(property)) {
						fancy = true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
			if (fancy == null) {
				// Without an explicit property the console check decides the style.
				fancy = ClassNames.isPlainConsole();
			}
			return fancy;
		}
	}


	/**
	 * An option that displays the usage information.
	 */
	private class HelpOption extends OptionDefinition {

		public HelpOption() {
			super();
			setShortName("h");
			setLongName("help");
			setDescription("Shows this text.");
			setArgCount(-1);
			setOptionalArg(false);
			// A large index places help after the regular options in the listing.
			setIndex(1000);
			// Marked special like version and the banner flag.
			setSpecial(true);
		}

		@Override
		public void handle(String[] args) {
			// Only records the mode; the help text is printed at the end of run, after all other
			// options were handled.
			mode = MODE_HELP;
		}

	}

	/**
	 * An option that displays the application version.
	 */
	private class VersionOption extends OptionDefinition {

		public VersionOption() {
			super();
			setShortName("V");
			setLongName("version");
			setDescription("Displays the application version.");
			setArgCount(-1);
			setOptionalArg(false);
			// Handled after HelpOption, so with both -h and -V given, the version mode wins.
			setIndex(2000);
			setSpecial(true);
		}

		@Override
		public void handle(String[] args) {
			mode = MODE_VERSION;
		}

	}

	/**
	 * Flag without argument; verbose is consulted in run for the console level and in
	 * convertDocuments for the per-run log level.
	 */
	private class VerboseOption extends OptionDefinition {

		public VerboseOption() {
			super();
			setShortName("v");
			setLongName("verbose");
			setDescription("Enables verbose log output.");
			setArgCount(0);
			setOptionalArg(true);
			setIndex(30);
		}

		@Override
		public void handle(String[] args) {
			// Has no effect on the console level when -q is also present, because run checks quiet
			// first.
			verbose = true;
		}

	}

	/**
	 * Flag without argument that silences the console handler completely.
	 */
	private class QuietOption extends OptionDefinition {

		public QuietOption() {
			super();
			setShortName("q");
			setLongName("quiet");
			setDescription("Disable log output.");
			setArgCount(0);
			setOptionalArg(true);
			setIndex(50);
		}

		@Override
		public void handle(String[] args) {
			quiet = true;
		}

	}

	/**
	 * Turns on every debug setting, optionally storing debug output in a local directory given as
	 * the option's value.
	 */
	private class DebugOption extends OptionDefinition {

		public DebugOption() {
			super();
			setShortName("d");
			setLongName("debug");
			setDescription("Converts the document in debug mode. The optional parameter specifies the local debug dump directory.");
			setArgCount(1);
			setOptionalArg(true);
			setIndex(11);
			setTypes(Path.class);
		}

		@Override
		public void handle(String[] args) {
			// Replaces any debug settings loaded from a JSON configuration with a new all-enabled
			// object; the --debug-* options registered later modify this new object.
			configuration.setDebugSettings(new DebugSettings().setAll(true));
			if (args != null && args.length > 0) {
				String path = args[0];
				// An empty value, as in "-d ''", keeps the debug settings but sets no local
				// directory.
				if (TextUtils.isNotEmpty(path)) {
					configuration.getDebugSettings().setLocalDirectory(Paths.get(path));
				}
			}
		}

	}

	/**
	 * Interprets the -i value as standard input, a URL, inline markup or a local file path, and
	 * records a display name and any deferred file error.
	 */
	private class DocumentOption extends OptionDefinition {

		public DocumentOption() {
			super();
			setShortName("i");
			setLongName("document");
			setDescription("The input document. This can either be a URL, path, XML or HTML source code string.");
			setArgCount(1);
			setIndex(0);
			setArgNameOverride("input");
			// Three listed types render as "input" in help because of the name override above.
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			// The parser supplies a one-element array for this option; other lengths leave the
			// configuration unchanged.
			if (args != null && args.length > 0) {
				String arg = args[0];

				if (arg != null) {
					// "stdin" only sets the name; convertOnce later reads System.in and sets the
					// document then.
					if (arg.equalsIgnoreCase(STDIN_NAME)) {
						inputName = STDIN_NAME;
					} else {
						// Trimmed so leading or trailing whitespace does not break URL detection
						// or file lookup.
						arg = arg.trim();
						// The raw string is set first, so if it is neither a URL nor an existing
						// file it is still passed on as markup or text.
						configuration.setDocument(arg);
						inputName = arg;

						// Check for URL
						if (!Diagnostics.isUrl(arg)) {
							// Overwritten below with the absolute path when the argument names an
							// existing file.
							inputName = "<HTML>";
							// Check for file name unless it is markup
							if (!arg.startsWith("<")) {
								// Paths.get may throw InvalidPathException, which is not an
								// IOException; it propagates and run records it as an option
								// error.
								try {
									// Try parsing as file name
									File f = Paths.get(arg)
											.toAbsolutePath()
											.normalize()
											.toAbsolutePath()
											.toFile()
											.getAbsoluteFile();
									// Errors are stored rather than thrown, so parsing continues
									// and convertOnce reports them when the conversion starts.
									if (!f.exists()) {
										throw new IOException("Input file '" + arg + "' does not exist.");
									} else if (!f.isFile()) {
										throw new IOException("Input file '" + arg + "' is a directory and cannot be converted.");
									}
									// The document becomes a normalized file URL, for example
									// "docs/../a.html" resolves to the a.html file in the working
									// directory, given as a file: URL.
									String uri = f.toURI().normalize().toURL().toExternalForm();
									String path = f.getAbsolutePath();
									configuration.setDocument(uri);
									// The display name uses the plain absolute path rather than
									// the URL form.
									inputName = path;
								} catch (IOException e) {
									// Not a usable file name, store exception for later
									inputError = e;
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Sets outputPath from -o; "stdout" in any case is interpreted later by convertOnce and run.
	 */
	private class OutputOption extends OptionDefinition {

		public OutputOption() {
			super();
			setShortName("o");
			setLongName("output");
			setDescription("The output document path and name.");
			setArgCount(1);
			setIndex(1);
			setTypes(Path.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String output = args[0];
				// The value is stored verbatim; no file is created until convertOnce.
				setOutputPath(output);
			}
		}

	}

	/**
	 * Loads a JSON configuration from a file, a URL or the argument text itself and makes it the
	 * new configuration object. Registered third, so the later options modify the loaded object.
	 */
	private class ConfigOption extends OptionDefinition {

		public ConfigOption() {
			super();
			setShortName("C");
			setLongName("config");
			setDescription("The PDFreactor configuration as a JSON string or a path or URL to a JSON file. If set, this configuration will be used as a base, further modified by the additional command line options.");
			setArgCount(1);
			// Low index so this option sorts near the top of the help listing.
			setIndex(10);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String arg = args[0];

				InputStream stream = null;

				// Try as path
				File file = null;
				// Arguments that cannot be paths, such as JSON containing characters the file
				// system rejects, cause InvalidPathException here and are tried as URL or inline
				// text.
				try {
					file = Paths.get(arg).toFile();
				} catch (InvalidPathException ex) {
					// ignore
				}
				// Directories and missing files are skipped so the argument can still be read as a
				// URL or as JSON text.
				if (file != null && file.exists() && !file.isDirectory()) {
					try {
						stream = new FileInputStream(file);
					} catch (FileNotFoundException ex) {
						// Rethrown as RuntimeException so run records it as an option error for
						// --config.
						throw new RuntimeException("Could not load external config. Reason: " + ex.getMessage());
					}
				}

				// Try as URL
				if (Diagnostics.isUrl(arg)) {
					// The URL check runs after the file check; when Diagnostics.isUrl accepts the
					// argument, the stream from the URL is the one read.
					URL url = null;
					try {
						// A malformed URL is ignored and the argument falls through to being read
						// as JSON text.
						url = SecurityContext.trusted().newURL(arg);
					} catch (MalformedURLException ex) {
						// ignore
					}
					if (url != null) {
						try {
							// Opens the connection at once; a failure becomes an option error
							// naming the exception.
							stream = url.openStream();
						} catch (IOException ex) {
							throw new RuntimeException("Could not load external config. Reason: " + TextUtils.describeExceptionWith(ex, false, ": "));
						}
					}
				}

				// Fallback as direct string
				if (stream == null) {
					// Neither file nor URL: the argument itself is parsed as JSON, encoded in
					// UTF-8.
					stream = new ByteArrayInputStream(arg.getBytes(TextUtils.UTF_8));
				}

				try {
					// When the JSON library is not available the stream is still closed and the
					// current configuration stays unchanged, with no message.
					if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.JACKSON)) {
						Configuration cfg = ConfigurationJson.readConfigurationStreams(new InputStream[]{stream});
						// A null result leaves the previous configuration in place; otherwise the
						// loaded object replaces it, dropping the security defaults set by run.
						if (cfg != null) {
							configuration = cfg;
						}
					}
				} catch (IOException ex) {
					// Parse errors become option errors; the finally block still closes the
					// stream.
					throw new RuntimeException("Could not parse external config. Reason: " + ex.getMessage());
				} finally {
					try {
						// The stream is closed in every case so a file or URL connection is
						// released.
						stream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

	}

	/**
	 * Sets runCount from -N; any value other than 1 switches convertDocuments to the timed
	 * multi-run mode.
	 */
	private class NumberOfRunsOption extends OptionDefinition {

		public NumberOfRunsOption() {
			super();
			setShortName("N");
			setLongName("number-of-runs");
			setDescription("Specifies how often to render the document (for debugging purpose).");
			setArgCount(1);
			setOptionalArg(false);
			setIndex(40);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null) {
				String arg = args[0];
				try {
					// Values below 1 are raised to 1, so "-N 0" or "-N -5" gives a single run.
					runCount = Math.max(1, Integer.parseInt(arg));
				} catch (NumberFormatException ex) {
					// Replaces NumberFormatException with a message quoting the raw argument,
					// which run then prefixes with the option name.
					throw new RuntimeException(String.format(INTEGER_PARSE_ERROR_FORMAT, arg));
				}
			}
		}

	}

	/**
	 * Sets the number of throwaway conversions run before timing starts.
	 */
	private class WarmupOption extends OptionDefinition {

		public WarmupOption() {
			super();
			setShortName("W");
			setLongName("warmup");
			setDescription("Specifies how often to render the document to 'warm up' the JVM.");
			setArgCount(1);
			setOptionalArg(false);
			setIndex(41);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null) {
				String arg = args[0];
				try {
					// Any given value is raised to at least 1, so "-W 0" still performs one
					// warmup.
					warmupCount = Math.max(1, Integer.parseInt(arg));
				} catch (NumberFormatException ex) {
					throw new RuntimeException(String.format(INTEGER_PARSE_ERROR_FORMAT, arg));
				}
			}
		}

	}

	/**
	 * Shared helper for options whose values may be file paths, URLs or inline content.
	 */
	private abstract class ResourceOptionDefinition extends OptionDefinition {

		/**
		 * Returns a URL string for an existing file or a URL-like argument, and null when the
		 * value should be used as inline content.
		 */
		protected String resolveResource(String resource) {
			// Check for file name
			try {
				// Content such as CSS rules can contain characters that are invalid in paths;
				// InvalidPathException is caught and the value moves on to the URL check.
				File file = Paths.get(resource).toFile();
				// Directories are not accepted as resources.
				if (file.exists() && !file.isDirectory()) {
					return file.toURI().toURL().toExternalForm();
				}
			} catch (InvalidPathException | IOException e) {
				// ignore
			}
			// No file, check for URL
			try {
				if (Diagnostics.isUrl(resource)) {
					// The value comes back in the external form of the parsed URL rather than as
					// the raw argument.
					return SecurityContext.inert().newURL(resource).toExternalForm();
				}
			} catch (MalformedURLException e) {
				// ignore
			}
			// Otherwise use direct content
			return null;
		}

	}

	/**
	 * Each -c value becomes one user style sheet, either by URI or as inline CSS, for example "-c
	 * style.css" versus "-c 'p { color: red }'".
	 */
	private class CssOption extends ResourceOptionDefinition {

		public CssOption() {
			super();
			setShortName("c");
			setLongName("css");
			setDescription("Adds one or more user style sheets to the document. The style sheets can be CSS content, absolute URLs or file paths.");
			// -2 lets one -c take several values, each becoming its own style sheet.
			setArgCount(-2);
			setOptionalArg(true);
			setIndex(2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				for (String c : args) {
					// resolveResource decides between URI and inline content; null means the value
					// is kept as content.
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					// Appends to the list already in the configuration, so sheets from a loaded
					// JSON configuration are kept.
					getConfiguration().getUserStyleSheets().add(r);
				}
			}
		}

	}

	/**
	 * Adds user scripts; keyword values switch the script kind and ordering for the values after
	 * them within the same option.
	 */
	private class JavaScriptOption extends ResourceOptionDefinition {

		private static final String MODULE_KEYWORD = "module";
		private static final String IMPORTMAP_KEYWORD = "importmap";
		private static final String CLASSIC_KEYWORD = "classic";
		private static final String BEFORE_KEYWORD = "before";
		private static final String AFTER_KEYWORD = "after";

		public JavaScriptOption() {
			super();
			setShortName("j");
			setLongName("javascript");
			setDescription("Adds one or more user scripts to the document. The scripts can be JavaScript content, absolute URLs or file paths. " +
					"If an argument is equal to one of the following keywords, all subsequent scripts are affected: " +
					"'module' treats scripts as modules, " +
					"'importmap' treats them as import maps, " +
					"'classic' treats them as classic scripts. " +
					"With 'before', scripts will be executed before the document's scripts. With 'after', they are executed after.");
			setArgCount(-2);
			setOptionalArg(true);
			setIndex(3);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			// The state starts as classic and after the document's scripts on every handle call,
			// so keywords never carry over from an earlier -j option.
			ResourceSubtype subtype = ResourceSubtype.JAVASCRIPT_CLASSIC;
			boolean beforeOtherScripts = false;
			// Example: "-j a.js module b.js before c.js" adds a.js as classic after the document's
			// scripts, b.js as a module after them, and c.js as a module before them.
			if (args != null && args.length > 0) {
				for (String c : args) {
					if (MODULE_KEYWORD.equals(c)) {
						subtype = ResourceSubtype.JAVASCRIPT_MODULE;
					} else if (IMPORTMAP_KEYWORD.equals(c)) {
						subtype = ResourceSubtype.JAVASCRIPT_IMPORTMAP;
					} else if (CLASSIC_KEYWORD.equals(c)) {
						subtype = ResourceSubtype.JAVASCRIPT_CLASSIC;
					} else if (BEFORE_KEYWORD.equals(c)) {
						beforeOtherScripts = true;
					} else if (AFTER_KEYWORD.equals(c)) {
						beforeOtherScripts = false;
					} else {
						// Keywords match exactly and case-sensitively; "Module" is treated as a
						// script value, not a keyword.
						Resource r = addScript(c);
						r.setSubtype(subtype);
						r.setBeforeDocumentScripts(beforeOtherScripts);
					}
				}
			}
		}

		/**
		 * Resolves the value, appends a new Resource to the configuration's user script list and
		 * returns it so the caller can set its subtype and position.
		 */
		protected Resource addScript(String script) {
			String uri = resolveResource(script);
			Resource r = new Resource();
			if (uri != null) {
				r.setUri(uri);
			} else {
				r.setContent(script);
			}
			getConfiguration().getUserScripts().add(r);
			return r;
		}

	}

	/**
	 * Each -x value becomes one XSLT resource, resolved the same way as -c values.
	 */
	private class XsltOption extends ResourceOptionDefinition {

		public XsltOption() {
			super();
			setShortName("x");
			setLongName("xslt");
			setDescription("Adds one or more XSL transformations to the document. The transformations can be XSLT content, absolute URLs or file paths.");
			setArgCount(-2);
			setOptionalArg(true);
			setIndex(5);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					// Appended to the existing XSLT list rather than replacing it.
					getConfiguration().getXsltStyleSheets().add(r);
				}
			}
		}

	}

	/**
	 * Flag that enables inspectable output, creating the settings object when needed.
	 */
	private class InspectableOption extends OptionDefinition {

		public InspectableOption() {
			super();
			setShortName("I");
			setLongName("inspectable");
			setDescription("Makes the converted PDF inspectable with the PDFreactor Development Tools.");
			setArgCount(0);
			setIndex(12);
		}

		@Override
		public void handle(String[] args) {
			// Existing inspectable settings, for example from a JSON configuration, are kept and
			// only their enabled flag is changed.
			if (configuration.getInspectableSettings() != null) {
				configuration.getInspectableSettings().setEnabled(true);
			} else {
				configuration.setInspectableSettings(new Configuration.InspectableSettings().setEnabled(true));
			}
		}

	}

	/**
	 * Chooses either a PDF conformance or an image output type from a single -f value.
	 */
	private class FormatOption extends OptionDefinition {

		public FormatOption() {
			super();
			setShortName("f");
			setLongName("format");
			setDescription("Specifies the format (image type or PDF conformance) of the conversion result. " +
					"Valid formats are " + SUPPORTED_FORMATS + ". The default value is PDF.");
			setArgCount(1);
			setIndex(20);
			// The help listing shows the placeholder "format" instead of the default upper-case
			// form.
			setArgNameOverride(getLongName());
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				// Upper-cased first, so "-f pdf" and "-f PDF" behave the same.
				String arg = args[0].toUpperCase();
				try {
					// Any value starting with "PDF" is looked up among Conformance constants;
					// everything else among OutputType constants.
					if (arg.startsWith("PDF")) {
						Conformance conformance = Conformance.valueOf(arg);
						configuration.setConformance(conformance);
					} else {
						OutputType outputType = OutputType.valueOf(arg);
						// An existing output format keeps its other settings and only its type
						// changes.
						if (configuration.getOutputFormat() != null) {
							configuration.getOutputFormat().setType(outputType);
						} else {
							// A new output format gets a pixel density of 2 in DPPX units rather
							// than the output format's own defaults.
							configuration.setOutputFormat(new OutputFormat()
									.setType(outputType)
									.setPixelDensity(2)
									.setPixelDensityUnit(ResolutionUnit.DPPX)
							);
						}
					}
				} catch (IllegalArgumentException ex) {
					// Covers unknown constants of either enumeration and lists every accepted word
					// from SUPPORTED_FORMATS.
					throw new RuntimeException("Invalid format '" + args[0] + "'. Valid formats are " + SUPPORTED_FORMATS);
				}
			}
		}

	}

	/**
	 * Short form -k for trusting all HTTPS certificates, with the same effect as
	 * --security-trust-all-connection-certificates.
	 */
	private class InsecureOption extends OptionDefinition {

		public InsecureOption() {
			super();
			setShortName("k");
			setLongName("insecure");
			setDescription("Disables certificate validation and makes PDFreactor trust all certificates during HTTPS connections. " +
					"Useful when working with invalid or self-signed certificates.");
			setArgCount(0);
			setIndex(8);
		}

		@Override
		public void handle(String[] args) {
			// Security settings exist after run's defaults, but a loaded JSON configuration may
			// lack them, hence the null check.
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new Configuration.SecuritySettings());
			}
			configuration.getSecuritySettings().setTrustAllConnectionCertificates(true);
		}

	}

	private class ShrinkToFitOption extends OptionDefinition {

		public ShrinkToFitOption() {
			super();
			setShortName("S");
			setLongName("shrink-to-fit");
			setDescription("Shrinks the document until it no longer overflows the pages.");
			setArgCount(0);
			setIndex(6);
		}

		@Override
		public void handle(String[] args) {
			// Appended to the user style sheet list, so it combines with sheets given by -c.
			configuration.getUserStyleSheets().add(new Configuration.Resource().setContent("@page { -ro-scale-content: auto; }"));
		}

	}

	/**
	 * Adds an inline style sheet setting the glyph layout mode on every element.
	 */
	private class LigaturesOption extends OptionDefinition {

		public LigaturesOption() {
			super();
			setShortName("l");
			setLongName("ligatures");
			setDescription("Enables ligatures and enhanced typography. Only visible in the converted document. Requires a suitable OTF font.");
			setArgCount(0);
			setIndex(7);
		}

		@Override
		public void handle(String[] args) {
			configuration.getUserStyleSheets().add(new Configuration.Resource().setContent("* { -ro-glyph-layout-mode: quality; }"));
		}

	}

	/**
	 * Hidden flag with no long name or description; it only enables the ASCII art banner.
	 */
	private class BannerOption extends OptionDefinition {

		public BannerOption() {
			super();
			// Short name only; with no long name the help placeholder is null and the legacy-name
			// check in run skips it.
			setShortName("P");
			setArgCount(0);
			setSpecial(true);
		}

		@Override
		public void handle(String[] args) {
			showBanner = true;
		}

	}

	/**
	 * Like the other argument-less --add-*, --disable-* and similar flags, its presence sets one
	 * configuration boolean to true; there is no way to set it to false from here.
	 */
	private class AddAttachmentsOption extends OptionDefinition {

		public AddAttachmentsOption() {
			super();
			setLongName("add-attachments");
			setDescription("Enables or disables attachments specified in style sheets. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAddAttachments(true);
		}

	}

	private class AddCommentsOption extends OptionDefinition {

		public AddCommentsOption() {
			super();
			setLongName("add-comments");
			setDescription("Enables or disables comments in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAddComments(true);
		}

	}

	private class AddOverprintOption extends OptionDefinition {

		public AddOverprintOption() {
			super();
			setLongName("add-overprint");
			setDescription("Enables or disables overprinting. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAddOverprint(true);
		}

	}

	private class AddPreviewImagesOption extends OptionDefinition {

		public AddPreviewImagesOption() {
			super();
			setLongName("add-preview-images");
			setDescription("Enables or disables embedding of image previews per page in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAddPreviewImages(true);
		}

	}

	private class AddTagsOption extends OptionDefinition {

		public AddTagsOption() {
			super();
			setLongName("add-tags");
			setDescription("Enables or disables tagging of the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAddTags(true);
		}

	}

	private class AppendLogOption extends OptionDefinition {

		public AppendLogOption() {
			super();
			setLongName("append-log");
			setDescription("Specifies whether or not the log data should be added to the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setAppendLog(true);
		}

	}

	/**
	 * Copies the single value verbatim into the document's author field; no trimming or
	 * validation.
	 */
	private class AuthorOption extends OptionDefinition {

		public AuthorOption() {
			super();
			setLongName("author");
			setDescription("Sets the value of the author field of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setAuthor(args[0]);
			}
		}

	}

	/**
	 * The value is stored as given; it is not checked for being a valid URL.
	 */
	private class BaseUrlOption extends OptionDefinition {

		public BaseUrlOption() {
			super();
			setLongName("base-url");
			setDescription("Sets the base URL of the document. To resolve relative URLs to absolute URLs a reference (base) URL is required. " +
					"This reference URL is usually the system id of the document. This method can be used to specify another reference URL. " +
					"If this URL is not null then it will be used instead of the system id. The default value is null.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setBaseUrl(args[0]);
			}
		}

	}

	/**
	 * The booklet options share one BookletMode object, created by whichever of them is handled
	 * first.
	 */
	private class BookletModeRtlOption extends OptionDefinition {

		public BookletModeRtlOption() {
			super();
			setLongName("booklet-mode-rtl");
			setDescription("Whether or not the reading order of the booklet should be right-to-left.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			// Created even before the argument check, so a booklet option always leaves booklet
			// mode configured.
			if (configuration.getBookletMode() == null) {
				configuration.setBookletMode(new BookletMode());
			}
			configuration.getBookletMode().setRtl(true);
		}

	}

	private class BookletModeSheetMarginOption extends OptionDefinition {

		public BookletModeSheetMarginOption() {
			super();
			setLongName("booklet-mode-sheet-margin");
			setDescription("The sheet margin as CSS margin value, for example \"1in\", \"1cm 1.5cm\" or \"10mm 20mm 10mm 30mm\". null is interpreted as \"1cm\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getBookletMode() == null) {
				configuration.setBookletMode(new BookletMode());
			}
			BookletMode p = configuration.getBookletMode();
			// A missing value leaves the sheet margin unset while booklet mode itself stays
			// enabled.
			if (args != null && args.length > 0) {
				p.setSheetMargin(args[0]);
			}
		}

	}

	private class BookletModeSheetSizeOption extends OptionDefinition {

		public BookletModeSheetSizeOption() {
			super();
			setLongName("booklet-mode-sheet-size");
			setDescription("The size of the sheet as CSS value, for example \"A3\", \"letter landscape\", \"15in 20in\" or \"20cm 30cm\". null is interpreted as \"A4 landscape\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getBookletMode() == null) {
				configuration.setBookletMode(new BookletMode());
			}
			BookletMode p = configuration.getBookletMode();
			if (args != null && args.length > 0) {
				p.setSheetSize(args[0]);
			}
		}

	}

	private class BookletModeSpacingOption extends OptionDefinition {

		public BookletModeSpacingOption() {
			super();
			setLongName("booklet-mode-spacing");
			setDescription("The horizontal and vertical space between pages on a sheet as CSS value, for example \"0.1in\". null is interpreted as \"1mm\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getBookletMode() == null) {
				configuration.setBookletMode(new BookletMode());
			}
			BookletMode p = configuration.getBookletMode();
			if (args != null && args.length > 0) {
				p.setSpacing(args[0]);
			}
		}

	}

	/**
	 * Parses an enum constant case-insensitively, the pattern shared by all single-constant
	 * options below.
	 */
	private class CleanupToolOption extends OptionDefinition {

		public CleanupToolOption() {
			super();
			setLongName("cleanup-tool");
			setDescription("Sets the cleanup tool to use for documents with unparsable content. The Cleanup constants can be used as value. The default value specified is CYBERNEKO. The cleanup tool is only used for --documentType XHTML. HTML5 utilizes an internal cleanup.");
			setArgCount(1);
			setTypes(Cleanup.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Cleanup value = null;
				try {
					// Upper-casing makes values such as "cyberneko" match their constant name.
					value = Cleanup.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					// The error lists every constant name, so a mistyped value tells the user what
					// is accepted; run prefixes it with the option name.
					String possibleValues = Arrays.asList(Cleanup.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				configuration.setCleanupTool(value);
			}
		}

	}

	/**
	 * Accepts the ICC profile as a file path, a URL or inline content via resolveResource.
	 */
	private class ColorSpaceCmykIccProfileOption extends ResourceOptionDefinition {

		public ColorSpaceCmykIccProfileOption() {
			super();
			setLongName("color-space-cmyk-icc-profile");
			setDescription("Specifies the ICC profile which defines the CMYK color space into or from which CSS colors and images are converted, if conversionEnabled.");
			setArgCount(1);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getColorSpaceSettings() == null) {
				configuration.setColorSpaceSettings(new ColorSpaceSettings());
			}
			ColorSpaceSettings p = configuration.getColorSpaceSettings();
			if (args != null && args.length > 0) {
				String c = args[0];
				// A null result stores the argument itself as profile content.
				String uri = resolveResource(c);
				Resource r = new Resource();
				if (uri != null) {
					r.setUri(uri);
				} else {
					r.setContent(c);
				}
				p.setCmykIccProfile(r);
			}
		}

	}

	private class ColorSpaceConversionEnabledOption extends OptionDefinition {

		public ColorSpaceConversionEnabledOption() {
			super();
			setLongName("color-space-conversion-enabled");
			setDescription("Enables the conversion of CSS colors and images to the targetColorSpace using the cmykIccProfile or naively if there is none.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getColorSpaceSettings() == null) {
				configuration.setColorSpaceSettings(new ColorSpaceSettings());
			}
			configuration.getColorSpaceSettings().setConversionEnabled(true);
		}

	}

	private class ColorSpaceTargetOption extends OptionDefinition {

		public ColorSpaceTargetOption() {
			super();
			setLongName("color-space-target-color-space");
			setDescription("Specifies the target color-space of the PDF, i.e. the color space that CSS keyword based colors are converted to. When conversionEnabled is 'true' other CSS colors and images are converted as well. It is also the color space for PDF/A and PDF/X documents. Defaults to RGB.");
			setArgCount(1);
			setTypes(ColorSpace.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getColorSpaceSettings() == null) {
				configuration.setColorSpaceSettings(new ColorSpaceSettings());
			}
			ColorSpaceSettings p = configuration.getColorSpaceSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				ColorSpace value = null;
				try {
					value = ColorSpace.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(ColorSpace.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setTargetColorSpace(value);
			}
		}

	}

	/**
	 * Same enum lookup as -f for PDF values; being registered later, it overrides a conformance
	 * chosen by -f.
	 */
	private class ConformanceOption extends OptionDefinition {

		public ConformanceOption() {
			super();
			setLongName("conformance");
			setDescription("Sets the conformance of the PDF. The Conformance constants can be used as value. The default value specified is PDF.");
			setArgCount(1);
			setTypes(Conformance.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Conformance value = null;
				try {
					value = Conformance.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(Conformance.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				configuration.setConformance(value);
			}
		}

	}

	/**
	 * The content-observer options share one ContentObserver object, created by the first of them
	 * handled.
	 */
	private class ContentObserverConnectionsOption extends OptionDefinition {

		public ContentObserverConnectionsOption() {
			super();
			setLongName("content-observer-connections");
			setDescription("Enables observation of URL connections done by PDFreactor.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContentObserver() == null) {
				configuration.setContentObserver(new ContentObserver());
			}
			configuration.getContentObserver().setConnections(true);
		}

	}

	private class ContentObserverAgainstOption extends OptionDefinition {

		public ContentObserverAgainstOption() {
			super();
			setLongName("content-observer-exceeding-content-against");
			setDescription("Enables observation of exceeding content either against the page edges, page content areas or containers.");
			setArgCount(1);
			setTypes(ExceedingContentAgainst.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContentObserver() == null) {
				configuration.setContentObserver(new ContentObserver());
			}
			ContentObserver p = configuration.getContentObserver();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				ExceedingContentAgainst value = null;
				try {
					value = ExceedingContentAgainst.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(ExceedingContentAgainst.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setExceedingContentAgainst(value);
			}
		}

	}

	private class ContentObserverAnalyzeOption extends OptionDefinition {

		public ContentObserverAnalyzeOption() {
			super();
			setLongName("content-observer-exceeding-content-analyze");
			setDescription("Enables observation of exceeding content and optionally of boxes.");
			setArgCount(1);
			setTypes(ExceedingContentAnalyze.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContentObserver() == null) {
				configuration.setContentObserver(new ContentObserver());
			}
			ContentObserver p = configuration.getContentObserver();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				ExceedingContentAnalyze value = null;
				try {
					value = ExceedingContentAnalyze.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(ExceedingContentAnalyze.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setExceedingContentAnalyze(value);
			}
		}

	}

	private class ContentObserverMissingResourcesOption extends OptionDefinition {

		public ContentObserverMissingResourcesOption() {
			super();
			setLongName("content-observer-missing-resources");
			setDescription("Enables observation of resources that could not be loaded.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContentObserver() == null) {
				configuration.setContentObserver(new ContentObserver());
			}
			configuration.getContentObserver().setMissingResources(true);
		}

	}

	/**
	 * Integer options like this one pass the value to Integer.parseInt; a non-numeric value throws
	 * NumberFormatException, which run reports as an option error.
	 */
	private class ContinuousOutputHeightOption extends OptionDefinition {

		public ContinuousOutputHeightOption() {
			super();
			setLongName("continuous-output-height");
			setDescription("Equivalent to the height of a browser window (view port). For values <1 the entire height of the document is used.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContinuousOutput() == null) {
				configuration.setContinuousOutput(new ContinuousOutput());
			}
			ContinuousOutput p = configuration.getContinuousOutput();
			if (args != null && args.length > 0) {
				p.setHeight(Integer.parseInt(args[0]));
			}
		}

	}

	private class ContinuousOutputWidthOption extends OptionDefinition {

		public ContinuousOutputWidthOption() {
			super();
			setLongName("continuous-output-width");
			setDescription("Equivalent to the width of a browser window (view port). Values <1 enable paginated output.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getContinuousOutput() == null) {
				configuration.setContinuousOutput(new ContinuousOutput());
			}
			ContinuousOutput p = configuration.getContinuousOutput();
			if (args != null && args.length > 0) {
				p.setWidth(Integer.parseInt(args[0]));
			}
		}

	}

	private class ConversionNameOption extends OptionDefinition {

		public ConversionNameOption() {
			super();
			setLongName("conversion-name");
			setDescription("Sets a name for the conversion. If a name is set, it will be logged at level \"info\". " +
					"The name can be an arbitrary string but should be unique for every conversion or application " +
					"so that the log output can be matched to a specific conversion or application later.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setConversionName(args[0]);
			}
		}

	}

	private class ConversionTimeoutOption extends OptionDefinition {

		public ConversionTimeoutOption() {
			super();
			setLongName("conversion-timeout");
			setDescription("Sets a timeout in seconds for the whole document conversion. If the timeout is exceeded, the conversion will be aborted. " +
					"A timeout of 0 or negative values mean that the conversion will never time out. " +
					"This is also the default behavior if no timeout is specified.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				// Parsed as an int; the seconds value is stored without range checks, so negative
				// values pass through unchanged.
				configuration.setConversionTimeout(Integer.parseInt(args[0]));
			}
		}

	}

	private class CreatorOption extends OptionDefinition {

		public CreatorOption() {
			super();
			setLongName("creator");
			setDescription("Sets the value of creator field of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setCreator(args[0]);
			}
		}

	}

	/**
	 * Support query mode and validation mode use the same CssPropertySupport constants but set
	 * separate fields of one CssSettings object.
	 */
	private class CssSupportQueryModeOption extends OptionDefinition {

		public CssSupportQueryModeOption() {
			super();
			setLongName("css-support-query-mode");
			setDescription("Adjusts the CSS property support behavior.");
			setArgCount(1);
			setTypes(CssPropertySupport.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getCssSettings() == null) {
				configuration.setCssSettings(new CssSettings());
			}
			CssSettings p = configuration.getCssSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				CssPropertySupport value = null;
				try {
					value = CssPropertySupport.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(CssPropertySupport.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setSupportQueryMode(value);
			}
		}

	}

	private class CssValidationModeOption extends OptionDefinition {

		public CssValidationModeOption() {
			super();
			setLongName("css-validation-mode");
			setDescription("Adjusts the CSS property validation behavior.");
			setArgCount(1);
			setTypes(CssPropertySupport.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getCssSettings() == null) {
				configuration.setCssSettings(new CssSettings());
			}
			CssSettings p = configuration.getCssSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				CssPropertySupport value = null;
				try {
					value = CssPropertySupport.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(CssPropertySupport.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setValidationMode(value);
			}
		}

	}

	/**
	 * Takes alternating key and value arguments and stores them as key-value pairs.
	 */
	private class CustomDocumentPropertiesOption extends OptionDefinition {

		public CustomDocumentPropertiesOption() {
			super();
			setLongName("custom-document-properties");
			setDescription("Adds a custom property to the PDF document. An existing property of the same name will be replaced.");
			setArgCount(-2);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			// Fewer than two values leaves the properties untouched.
			if (args != null && args.length > 1) {
				// An odd trailing value is dropped: with 5 values floor(5 / 2) = 2 pairs are built
				// from values 1–4 and value 5 is ignored.
				KeyValuePair[] pairs = new KeyValuePair[(int) Math.floor(args.length / 2f)];
				for (int i = 0; i < args.length - 1; i += 2) {
					pairs[i / 2] = new KeyValuePair(args[i], args[i + 1]);
				}
				configuration.setCustomDocumentProperties(pairs);
			}
		}

	}

	/**
	 * Creates debug settings only when absent, so it adds to settings created by -d instead of
	 * replacing them.
	 */
	private class DebugAllOption extends OptionDefinition {

		public DebugAllOption() {
			super();
			setLongName("debug-all");
			setDescription("This is a convenience property that enables the following DebugSettings: \n" +
					"attachDocuments, \n" +
					"attachResources, \n" +
					"attachLogs, \n" +
					"appendLogs, \n" +
					"forceResult");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			// The --debug-* options below all follow this create-if-absent pattern and set one
			// flag each on the shared DebugSettings object.
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAll(true);
		}

	}

	private class DebugAppendLogsOption extends OptionDefinition {

		public DebugAppendLogsOption() {
			super();
			setLongName("debug-append-logs");
			setDescription("Specifies whether the logs will be appended to the resulting PDF.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAppendLogs(true);
		}

	}

	private class DebugAttachConfigurationOption extends OptionDefinition {

		public DebugAttachConfigurationOption() {
			super();
			setLongName("debug-attach-configuration");
			setDescription("Specifies whether the configuration will be attached to the generated PDF.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAttachConfiguration(true);
		}

	}

	private class DebugAttachDocumentsOption extends OptionDefinition {

		public DebugAttachDocumentsOption() {
			super();
			setLongName("debug-attach-documents");
			setDescription("Specifies whether all debug files belonging to the group \"documents\" will be attached to the generated PDF. Please see the manual for more information.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAttachDocuments(true);
		}

	}

	private class DebugAttachLogsOption extends OptionDefinition {

		public DebugAttachLogsOption() {
			super();
			setLongName("debug-attach-logs");
			setDescription("Specifies whether all debug files belonging to the group \"logs\" will be attached to the generated PDF. Please see the manual for more information.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAttachLogs(true);
		}

	}

	private class DebugAttachResourcesOption extends OptionDefinition {

		public DebugAttachResourcesOption() {
			super();
			setLongName("debug-attach-resources");
			setDescription("Specifies whether all debug files belonging to the group \"resources\" will be attached to the generated PDF. Please see the manual for more information.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setAttachResources(true);
		}

	}

	private class DebugForceResultOption extends OptionDefinition {

		public DebugForceResultOption() {
			super();
			setLongName("debug-force-result");
			setDescription("Forces PDFreactor to return a result, regardless of any exceptions or errors that may have occurred during the conversion. " +
					"If an exception or error occurred during the conversion, its stack trace and the PDFreactor log is written as-is into the result data stream. " +
					"This means that the resulting document will not be a valid PDF but can be opened with an appropriate text editor to view the log and errors.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getDebugSettings() == null) {
				configuration.setDebugSettings(new DebugSettings());
			}
			configuration.getDebugSettings().setForceResult(true);
		}

	}

	/**
	 * Sets one boolean; the description's default of 'false' applies only when the flag is absent.
	 */
	private class DisableBookmarksOption extends OptionDefinition {

		public DisableBookmarksOption() {
			super();
			setLongName("disable-bookmarks");
			setDescription("Disables bookmarks in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisableBookmarks(true);
		}

	}

	private class DisableFontEmbeddingOption extends OptionDefinition {

		public DisableFontEmbeddingOption() {
			super();
			setLongName("disable-font-embedding");
			setDescription("Sets whether fonts will not be embedded into the resulting PDF. Setting this to true will reduce the file size of the output document. " +
					"However, the resulting PDF documents are no longer guaranteed to look identical on all systems. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisableFontEmbedding(true);
		}

	}

	private class DisableFontRegistrationOption extends OptionDefinition {

		public DisableFontRegistrationOption() {
			super();
			setLongName("disable-font-registration");
			setDescription("Enables or disables the font registration. If font registration is enabled and a valid font cache exists then this font cache will be used. If font registration is disabled, any existing font cache will be ignored and the font directories will be scanned for font information. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisableFontRegistration(true);
		}

	}

	private class DisableLinksOption extends OptionDefinition {

		public DisableLinksOption() {
			super();
			setLongName("disable-links");
			setDescription("Disables links in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisableLinks(true);
		}

	}

	private class DisablePdfStructureOptimizationOption extends OptionDefinition {

		public DisablePdfStructureOptimizationOption() {
			super();
			setLongName("disable-pdf-structure-optimization");
			setDescription("Disables the automatic optimization and compression of the PDF structure. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisablePdfStructureOptimization(true);
		}

	}

	private class DisableSystemFontsOption extends OptionDefinition {

		public DisableSystemFontsOption() {
			super();
			setLongName("disable-system-fonts");
			setDescription("Enables or disables the use of system fonts. If system fonts are disabled, PDFreactor will neither scan for system fonts nor use the respective font cache. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setDisableSystemFonts(true);
		}

	}

	private class DocumentDefaultLanguageOption extends OptionDefinition {

		public DocumentDefaultLanguageOption() {
			super();
			setLongName("document-default-language");
			setDescription("Sets the language used for documents having no explicit language attribute set. The language code is used to resolve the lang() selector correct and to determine the correct language used for hyphenation.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setDocumentDefaultLanguage(args[0]);
			}
		}

	}

	/**
	 * Document type and post-transformation document type share the Doctype constants but set
	 * separate configuration fields.
	 */
	private class DocumentTypeOption extends OptionDefinition {

		public DocumentTypeOption() {
			super();
			setLongName("document-type");
			setDescription("Sets the document type. The Doctype constants can be used to specify the document type. The default value specified is AUTODETECT.");
			setArgCount(1);
			setTypes(Doctype.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Doctype value = null;
				try {
					value = Doctype.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(Doctype.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				configuration.setDocumentType(value);
			}
		}

	}

	private class EncodingOption extends OptionDefinition {

		public EncodingOption() {
			super();
			setLongName("encoding");
			setDescription("Sets the encoding of the document. If this value is set to null or it is empty then the encoding will be detected automatically. The default value is null.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setEncoding(args[0]);
			}
		}

	}

	/**
	 * All encryption options share one EncryptionSettings object, created on first use, so
	 * permission flags, passwords and the encryption type combine.
	 */
	private class EncryptionAllowAnnotationsOption extends OptionDefinition {

		public EncryptionAllowAnnotationsOption() {
			super();
			setLongName("encryption-allow-annotations");
			setDescription("Enables or disables the 'annotations' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowAnnotations(true);
		}

	}

	private class EncryptionAllowAssemblyOption extends OptionDefinition {

		public EncryptionAllowAssemblyOption() {
			super();
			setLongName("encryption-allow-assembly");
			setDescription("Enables or disables the 'assembly' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowAssembly(true);
		}

	}

	private class EncryptionAllowCopyOption extends OptionDefinition {

		public EncryptionAllowCopyOption() {
			super();
			setLongName("encryption-allow-copy");
			setDescription("Enables or disables the 'copy' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowCopy(true);
		}

	}

	private class EncryptionAllowDegradedPrintingOption extends OptionDefinition {

		public EncryptionAllowDegradedPrintingOption() {
			super();
			setLongName("encryption-allow-degraded-printing");
			setDescription("Enables or disables the 'degraded printing' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowDegradedPrinting(true);
		}

	}

	private class EncryptionAllowModifyContentsOption extends OptionDefinition {

		public EncryptionAllowModifyContentsOption() {
			super();
			setLongName("encryption-allow-modify-contents");
			setDescription("Enables or disables the 'modify contents' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowModifyContents(true);
		}

	}

	private class EncryptionAllowPrintingOption extends OptionDefinition {

		public EncryptionAllowPrintingOption() {
			super();
			setLongName("encryption-allow-printing");
			setDescription("Enables or disables the 'printing' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowPrinting(true);
		}

	}

	private class EncryptionAllowScreenReadersOption extends OptionDefinition {

		public EncryptionAllowScreenReadersOption() {
			super();
			setLongName("encryption-allow-screen-readers");
			setDescription("Enables or disables the 'screen readers' restriction in the PDF document. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			configuration.getEncryptionSettings().setAllowScreenReaders(true);
		}

	}

	/**
	 * Passwords are taken verbatim from the command line and stored unchanged in the encryption
	 * settings.
	 */
	private class EncryptionOwnerPasswordOption extends OptionDefinition {

		public EncryptionOwnerPasswordOption() {
			super();
			setLongName("encryption-owner-password");
			setDescription("Sets the owner password of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			EncryptionSettings p = configuration.getEncryptionSettings();
			if (args != null && args.length > 0) {
				p.setOwnerPassword(args[0]);
			}
		}

	}

	private class EncryptionTypeOption extends OptionDefinition {

		public EncryptionTypeOption() {
			super();
			setLongName("encryption-type");
			setDescription("Sets the encryption. Use one of the Encryption constants to specify the encryption. The default value is NONE.");
			setArgCount(1);
			setTypes(Encryption.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			EncryptionSettings p = configuration.getEncryptionSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Encryption value = null;
				try {
					value = Encryption.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(Encryption.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setType(value);
			}
		}

	}

	private class EncryptionUserPasswordOption extends OptionDefinition {

		public EncryptionUserPasswordOption() {
			super();
			setLongName("encryption-user-password");
			setDescription("Sets the user password of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getEncryptionSettings() == null) {
				configuration.setEncryptionSettings(new EncryptionSettings());
			}
			EncryptionSettings p = configuration.getEncryptionSettings();
			if (args != null && args.length > 0) {
				p.setUserPassword(args[0]);
			}
		}

	}

	/**
	 * Each value must name an ErrorPolicy; one invalid value aborts the option and no policies are
	 * set.
	 */
	private class ErrorPoliciesOption extends OptionDefinition {

		public ErrorPoliciesOption() {
			super();
			setLongName("error-policies");
			setDescription("Specifies error policies that will be used for the conversion. Depending on the policy, the conversion will fail if the appropriate criteria are not met.");
			setArgCount(-2);
			setTypes(ErrorPolicy.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				// The array is sized to the number of values, and each slot is filled in order by
				// the loop.
				ErrorPolicy[] policies = new ErrorPolicy[args.length];
				for (String rawValue : args) {
					ErrorPolicy value = null;
					try {
						// Values are upper-cased, so policy names are case-insensitive.
						value = ErrorPolicy.valueOf(rawValue.toUpperCase());
					} catch (IllegalArgumentException ex) {
						String possibleValues = Arrays.asList(ErrorPolicy.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
						throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
					}
					policies[index++] = value;
				}
				configuration.setErrorPolicies(policies);
			}
		}

	}

	private class FontCachePathOption extends OptionDefinition {

		public FontCachePathOption() {
			super();
			setLongName("font-cache-path");
			setDescription("Sets the path of the font cache. This path will be used to read and write the font cache. If the font cache path is set to null then the \"user.home\" directory will be used. The default value is null.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setFontCachePath(args[0]);
			}
		}

	}

	private class FontDirectoriesOption extends OptionDefinition {

		public FontDirectoriesOption() {
			super();
			setLongName("font-directories");
			setDescription("Registers additional directories to load fonts from. Fonts from subdirectories are also loaded.");
			setArgCount(-2);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				// The argument array itself is passed to the configuration, one directory per
				// value.
				configuration.setFontDirectories(args);
			}
		}

	}

	private class FontFallbackOption extends OptionDefinition {

		public FontFallbackOption() {
			super();
			setLongName("font-fallback");
			setDescription("Sets a list of fallback font families to be tried when none of the fonts listed using the CSS property font-family can be found. It is also used in cases of per character font fallback, when none of the specified fonts contain the required character.");
			setArgCount(-2);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				// Fallback families are passed in the order given, as the raw argument array.
				configuration.setFontFallback(args);
			}
		}

	}

	private class ForceGrayscaleImageOption extends OptionDefinition {

		public ForceGrayscaleImageOption() {
			super();
			setLongName("force-grayscale-image");
			setDescription("If the output format is an image format, this setting controls whether a grayscale image should be returned. This can not be combined with transparency.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setForceGrayscaleImage(true);
		}

	}

	private class IgnoreAlphaOption extends OptionDefinition {

		public IgnoreAlphaOption() {
			super();
			setLongName("ignore-alpha");
			setDescription("Sets whether the alpha value of CSS RGBA colors is ignored. This can be used to avoid conformance issues in PDF/A-1.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setIgnoreAlpha(true);
		}

	}

	/**
	 * Equivalent to -I; both set the enabled flag on a shared InspectableSettings object.
	 */
	private class InspectableEnabledOption extends OptionDefinition {

		public InspectableEnabledOption() {
			super();
			setLongName("inspectable-enabled");
			setDescription("Specifies whether to make the document inspectable.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getInspectableSettings() == null) {
				configuration.setInspectableSettings(new InspectableSettings());
			}
			configuration.getInspectableSettings().setEnabled(true);
		}

	}

	/**
	 * Start and end pages are parsed as ints and stored without checking that start does not
	 * exceed end.
	 */
	private class InspectableEndPageOption extends OptionDefinition {

		public InspectableEndPageOption() {
			super();
			setLongName("inspectable-end-page");
			setDescription("Specifies an optional page number below which the DOM is not inspected. Page numbers start at 1. The default 0 goes up the last page. Other values are inclusive.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getInspectableSettings() == null) {
				configuration.setInspectableSettings(new InspectableSettings());
			}
			InspectableSettings p = configuration.getInspectableSettings();
			if (args != null && args.length > 0) {
				p.setEndPage(Integer.parseInt(args[0]));
			}
		}

	}

	private class InspectableStartPageOption extends OptionDefinition {

		public InspectableStartPageOption() {
			super();
			setLongName("inspectable-start-page");
			setDescription("Specifies an optional page number below which the DOM is not inspected. Page numbers start at 1. The default 0 starts at the first page.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getInspectableSettings() == null) {
				configuration.setInspectableSettings(new InspectableSettings());
			}
			InspectableSettings p = configuration.getInspectableSettings();
			if (args != null && args.length > 0) {
				p.setStartPage(Integer.parseInt(args[0]));
			}
		}

	}

	/**
	 * Builds a new array of integration style sheets from the values, each resolved to a URI or
	 * kept as content.
	 */
	private class IntegrationStyleSheetsOption extends ResourceOptionDefinition {

		public IntegrationStyleSheetsOption() {
			super();
			setLongName("integration-style-sheets");
			setDescription("Adds an integration style sheet to the document. There are two ways to specify the style sheet: \n" +
					"Specifying the style sheet only using an URI. \n" +
					"Specifying the style sheet by the content of the style sheet and alternatively setting a URI to resolve relative elements. If no URI is specified then the system id/base URL of the document will be used.");
			setArgCount(-2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				// One slot per value, filled in argument order.
				Resource[] styleSheets = new Resource[args.length];
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					styleSheets[index++] = r;
				}
				// The whole array is passed in one call rather than appended item by item.
				configuration.setIntegrationStyleSheets(styleSheets);
			}
		}

	}

	/**
	 * All --javascript-* options share one JavaScriptSettings object created by the first of them
	 * handled.
	 */
	private class JavascriptDebugIndentationOption extends OptionDefinition {

		public JavascriptDebugIndentationOption() {
			super();
			setLongName("javascript-debug-indentation");
			setDescription("Specifies the amount of spaces per indentation level when using JavaScript debugging. The default value is 0. Note: This setting does not apply to the GRAALJS JavaScipt engine.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			// Create-if-absent keeps settings from a loaded JSON configuration or an earlier
			// JavaScript option.
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setDebugIndentation(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptDebugModeOption extends OptionDefinition {

		public JavascriptDebugModeOption() {
			super();
			setLongName("javascript-debug-mode");
			setDescription("Specifies the debug mode. Any other value than the default NONE impacts performance significantly and should not be used in production. Note: This setting does not apply to the GRAALJS JavaScipt engine.");
			setArgCount(1);
			setTypes(JavaScriptDebugMode.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				JavaScriptDebugMode value = null;
				try {
					value = JavaScriptDebugMode.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(JavaScriptDebugMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setDebugMode(value);
			}
		}

	}

	private class JavascriptDisabledOption extends OptionDefinition {

		public JavascriptDisabledOption() {
			super();
			setLongName("javascript-disabled");
			setDescription("Specifies whether to not process JavaScript.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			configuration.getJavaScriptSettings().setDisabled(true);
		}

	}

	private class JavascriptIgnoreScriptElementsOption extends OptionDefinition {

		public JavascriptIgnoreScriptElementsOption() {
			super();
			setLongName("javascript-ignore-script-elements");
			setDescription("Specifies whether to ignore <script> elements in the document, only executing user scripts.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			configuration.getJavaScriptSettings().setIgnoreScriptElements(true);
		}

	}

	/**
	 * Enum lookup for the script engine; an unknown name lists all valid JavaScriptEngine
	 * constants.
	 */
	private class JavascriptEngineOption extends OptionDefinition {

		public JavascriptEngineOption() {
			super();
			setLongName("javascript-javascript-engine");
			setDescription("Sets the JavaScript engine to be used.");
			setArgCount(1);
			setTypes(JavaScriptEngine.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				JavaScriptEngine value = null;
				try {
					value = JavaScriptEngine.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(JavaScriptEngine.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setJavaScriptEngine(value);
			}
		}

	}

	private class JavascriptMaxQueuedTasksOption extends OptionDefinition {

		public JavascriptMaxQueuedTasksOption() {
			super();
			setLongName("javascript-max-queued-tasks");
			setDescription("Specifies the maximum amount of tasks to be queued before ending JavaScript processing. Values of 0 or less default to 1,000,000.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setMaxQueuedTasks(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptMaxScriptElementsOption extends OptionDefinition {

		public JavascriptMaxScriptElementsOption() {
			super();
			setLongName("javascript-max-script-elements");
			setDescription("Specifies the maximum amount of script elements in the document to process. Values of 0 or less default to 1,000,000.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setMaxScriptElements(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptMaxTasksRepeatedOption extends OptionDefinition {

		public JavascriptMaxTasksRepeatedOption() {
			super();
			setLongName("javascript-max-tasks-repeated");
			setDescription("Specifies the maximum number of times that the same task is allowed to be executed, before ending JavaScript processing. Values of 0 or less default to 1,000. Note: This setting does not apply to the GRAALJS JavaScipt engine.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setMaxTasksRepeated(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptMaxTasksWithoutDomChangeOption extends OptionDefinition {

		public JavascriptMaxTasksWithoutDomChangeOption() {
			super();
			setLongName("javascript-max-tasks-without-dom-change");
			setDescription("Specifies the maximum amount of tasks to be allowed to be queued, while the DOM does not change, before ending JavaScript processing. Values of 0 or less default to 1,000.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setMaxTasksWithoutDomChange(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptMaxVirtualTimeOffsetOption extends OptionDefinition {

		public JavascriptMaxVirtualTimeOffsetOption() {
			super();
			setLongName("javascript-max-virtual-time-offset");
			setDescription("Specifies the maximum amount of virtual time in seconds to let pass before ending JavaScript processing. Values of 0 or less default to 3,600 (1h).");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setMaxVirtualTimeOffset(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptNoLayoutOption extends OptionDefinition {

		public JavascriptNoLayoutOption() {
			super();
			setLongName("javascript-no-layout");
			setDescription("Specifies whether to process JavaScript without causing document layouts or updates. This can speed up conversions, but will break a significant amount of functionality and libraries.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			configuration.getJavaScriptSettings().setNoLayout(true);
		}

	}

	private class JavascriptNoVirtualTimeOption extends OptionDefinition {

		public JavascriptNoVirtualTimeOption() {
			super();
			setLongName("javascript-no-virtual-time");
			setDescription("Specifies whether not to use virtual time for JavaScript. Only use if required for a specific library.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			configuration.getJavaScriptSettings().setNoVirtualTime(true);
		}

	}

	private class JavascriptStatementLimitOption extends OptionDefinition {

		public JavascriptStatementLimitOption() {
			super();
			setLongName("javascript-statement-limit");
			setDescription("Specifies the maximum amount of JavaScript statements in thousands, which a single task may execute. This limit allows to break out of infinite loops, but setting it too low may abort the conversion process unnecessarily. When the limit of statements is exceeded, the conversion is aborted with a TimeoutException. A value of 0 defaults to 1,000,000 (which equates to 1 billion statements per task). Values smaller than 0 disable the limit. Note: This setting does not apply to the GRAALJS JavaScipt engine.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setStatementLimit(Integer.parseInt(args[0]));
			}
		}

	}

	private class JavascriptTimeLapseOption extends OptionDefinition {

		public JavascriptTimeLapseOption() {
			super();
			setLongName("javascript-time-lapse");
			setDescription("Specifies whether to fast-forward the virtual time of JavaScript every time it is retrieved. Only use if required for a specific library.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			configuration.getJavaScriptSettings().setTimeLapse(true);
		}

	}

	private class JavascriptTimeoutOption extends OptionDefinition {

		public JavascriptTimeoutOption() {
			super();
			setLongName("javascript-timeout");
			setDescription("Sets a timeout in seconds for JavaScript processing If the timeout is exceeded, the conversion will be aborted. " +
					"A timeout of 0 or negative values mean that the conversion will never time out. This is also the default behavior if no timeout is specified.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getJavaScriptSettings() == null) {
				configuration.setJavaScriptSettings(new JavaScriptSettings());
			}
			JavaScriptSettings p = configuration.getJavaScriptSettings();
			if (args != null && args.length > 0) {
				p.setTimeout(Integer.parseInt(args[0]));
			}
		}

	}

	private class KeywordsOption extends OptionDefinition {

		public KeywordsOption() {
			super();
			setLongName("keywords");
			setDescription("Sets the value of the keywords field of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setKeywords(args[0]);
			}
		}

	}

	private class LicenseKeyOption extends OptionDefinition {

		public LicenseKeyOption() {
			super();
			setLongName("license-key");
			setDescription("Sets the license key either as content or URL. If the license key is set to null then PDFreactor looks for a license key file file in the same directory where the 'pdfreactor.jar' file is located. If no license key could be found then PDFreactor runs in evaluation mode. NOTE: Using PDFreactor without a license key is deprecated and will no longer be possible in future versions. The default value is null.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setLicenseKey(args[0]);
			}
		}

	}

	/**
	 * Sets the conversion log level; run maps this value to the console threshold unless -q or -v
	 * was given.
	 */
	private class LogLevelOption extends OptionDefinition {

		public LogLevelOption() {
			super();
			setLongName("log-level");
			setDescription("Sets the log level for the conversion log. Use one of the LogLevel constants to specify the log level. The default value is INFO.");
			setArgCount(1);
			setTypes(Configuration.LogLevel.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Configuration.LogLevel value = null;
				try {
					value = Configuration.LogLevel.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(Configuration.LogLevel.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				// Setting a level here also stops the multi-run loop from lowering logging to
				// WARN.
				configuration.setLogLevel(value);
			}
		}

	}

	private class LogMaxLinesOption extends OptionDefinition {

		public LogMaxLinesOption() {
			super();
			setLongName("log-max-lines");
			setDescription("Sets the maximum amount of log entries that will be retained by the PDFreactor logs. The default value is 100000. A capacity of 0 is equivalent to the default value. A negative value means that the capacity will be unlimited.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setLogMaxLines(Integer.parseInt(args[0]));
			}
		}

	}

	private class MediaTypesOption extends OptionDefinition {

		public MediaTypesOption() {
			super();
			setLongName("media-types");
			setDescription("Sets the media types that are used to resolve CSS3 media queries. " +
					"Please note that this overrides the default media types of PDFreactor, which are: \"print\", \"paged\", \"visual\", \"bitmap\", \"static\", \"-ro-pdfreactor\"");
			setArgCount(-2);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				// The value array is passed as given and, per the description, takes the place of
				// the default media types.
				configuration.setMediaTypes(args);
			}
		}

	}

	private class MergeDisableOverlayAnnotationsOption extends OptionDefinition {

		public MergeDisableOverlayAnnotationsOption() {
			super();
			setLongName("merge-disable-overlay-annotations");
			setDescription("If set to false, the annotations from the documents to be merged will not be included in the final document. " +
					"This is automatically disabled when a Conformance level other than PDF is specified");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			configuration.getMergeSettings().setDisableOverlayAnnotations(true);
		}

	}

	/**
	 * Merge documents may be PDF files, URLs or inline content; all merge options share one
	 * MergeSettings object.
	 */
	private class MergeDocumentsOption extends ResourceOptionDefinition {

		public MergeDocumentsOption() {
			super();
			setLongName("merge-documents");
			setDescription("This method sets external PDF documents which will be merged with the PDF document generated by the HTML source.");
			setArgCount(-2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			MergeSettings p = configuration.getMergeSettings();
			if (args != null && args.length > 0) {
				int index = 0;
				// One Resource per value, kept in argument order.
				Resource[] resources = new Resource[args.length];
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					resources[index++] = r;
				}
				p.setDocuments(resources);
			}
		}

	}

	private class MergeModeOption extends OptionDefinition {

		public MergeModeOption() {
			super();
			setLongName("merge-mode");
			setDescription("Sets the merge mode. The following merge methods can be used: \n" +
					"append (APPEND) \n" +
					"prepend (PREPEND) \n" +
					"overlay above the content of the generated PDF (OVERLAY) \n" +
					"overlay below the content of the generated PDF (OVERLAY_BELOW) " +
					"The default value is APPEND.");
			setArgCount(1);
			setTypes(MergeMode.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			MergeSettings p = configuration.getMergeSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				MergeMode value = null;
				try {
					value = MergeMode.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(MergeMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setMode(value);
			}
		}

	}

	private class MergeOverlayContentDocumentOption extends OptionDefinition {

		public MergeOverlayContentDocumentOption() {
			super();
			setLongName("merge-overlay-content-document");
			setDescription("Determines whether the converted document or the specified PDF document(s) is the content document for overlaying. " +
					"The size of each overlaid page is taken from the content document, while the other is fit to that. " +
					"Also PDF tags, if any, are only taken from the content document. Use one of the OverlayContentDocument constants to specify the overlay content document. " +
					"The default value is is CONVERTED.");
			setArgCount(1);
			setTypes(OverlayContentDocument.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			MergeSettings p = configuration.getMergeSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				OverlayContentDocument value = null;
				try {
					value = OverlayContentDocument.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(OverlayContentDocument.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setOverlayContentDocument(value);
			}
		}

	}

	private class MergeOverlayFitOption extends OptionDefinition {

		public MergeOverlayFitOption() {
			super();
			setLongName("merge-overlay-fit");
			setDescription("Determines how overlay pages that have different dimensions from the pages they are overlaying should be resized. " +
					"Use one of the OverlayFit constants to specify the overlay fit. The default value is is FILL.");
			setArgCount(1);
			setTypes(OverlayFit.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			MergeSettings p = configuration.getMergeSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				OverlayFit value = null;
				try {
					value = OverlayFit.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(OverlayFit.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setOverlayFit(value);
			}
		}

	}

	private class MergeOverlayRepeatOption extends OptionDefinition {

		public MergeOverlayRepeatOption() {
			super();
			setLongName("merge-overlay-repeat");
			setDescription("If one of the documents of an overlay process is shorter than the other, this method allows repeating either its last page or all of its pages in order to overlay all pages of the longer document. " +
					"Use one of the OverlayRepeat constants to specify the overlay repeat. The default value is NONE.");
			setArgCount(1);
			setTypes(OverlayRepeat.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getMergeSettings() == null) {
				configuration.setMergeSettings(new MergeSettings());
			}
			MergeSettings p = configuration.getMergeSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				OverlayRepeat value = null;
				try {
					value = OverlayRepeat.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(OverlayRepeat.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setOverlayRepeat(value);
			}
		}

	}

	private class NetworkConnectTimeoutOption extends OptionDefinition {

		public NetworkConnectTimeoutOption() {
			super();
			setLongName("network-connect-timeout");
			setDescription("Sets a timeout in milliseconds for connecting to resources, such as HTTP requests to style sheets, images etc. If the connection could not be established until the timeout expires, the request will be aborted and the resource will not be loaded. A timeout of 0 means that the connection will not time out. A negative value means that no timeout will be set. The default value is 60000 (1min).");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getNetworkSettings() == null) {
				configuration.setNetworkSettings(new NetworkSettings());
			}
			NetworkSettings p = configuration.getNetworkSettings();
			if (args != null && args.length > 0) {
				p.setConnectTimeout(Integer.parseInt(args[0]));
			}
		}

	}

	private class NetworkCookiePolicyOption extends OptionDefinition {

		public NetworkCookiePolicyOption() {
			super();
			setLongName("network-cookie-policy");
			setDescription("Specifies the cookie handling policy. By default, the policy is browser-like.");
			setArgCount(1);
			setTypes(CookiePolicy.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getNetworkSettings() == null) {
				configuration.setNetworkSettings(new NetworkSettings());
			}
			NetworkSettings p = configuration.getNetworkSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				CookiePolicy value = null;
				try {
					value = CookiePolicy.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(CookiePolicy.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setCookiePolicy(value);
			}
		}

	}

	private class NetworkReadTimeoutOption extends OptionDefinition {

		public NetworkReadTimeoutOption() {
			super();
			setLongName("network-read-timeout");
			setDescription("Sets a timeout in milliseconds for reading resources, such as HTTP requests to style sheets, images etc. If the download does not start until the timeout expires, the request will be aborted and the resource will not be loaded. A timeout of 0 means that the download will not time out. A negative value means that no timeout will be set. The default value is 60000 (1min).");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getNetworkSettings() == null) {
				configuration.setNetworkSettings(new NetworkSettings());
			}
			NetworkSettings p = configuration.getNetworkSettings();
			if (args != null && args.length > 0) {
				p.setReadTimeout(Integer.parseInt(args[0]));
			}
		}

	}

	/**
	 * Alternating header names and values, paired like custom document properties; an odd trailing
	 * value is ignored.
	 */
	private class NetworkRequestHeadersOption extends OptionDefinition {

		public NetworkRequestHeadersOption() {
			super();
			setLongName("network-request-headers");
			setDescription("Sets request headers to all outgoing HTTP connections. If the key already exists, the pair is overwritten.");
			setArgCount(-2);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getNetworkSettings() == null) {
				configuration.setNetworkSettings(new NetworkSettings());
			}
			NetworkSettings p = configuration.getNetworkSettings();
			// A single value cannot form a pair and is ignored, though the network settings object
			// is still created.
			if (args != null && args.length > 1) {
				KeyValuePair[] pairs = new KeyValuePair[(int) Math.floor(args.length / 2f)];
				for (int i = 0; i < args.length - 1; i += 2) {
					pairs[i / 2] = new KeyValuePair(args[i], args[i + 1]);
				}
				p.setRequestHeaders(pairs);
			}
		}

	}

	/**
	 * The --output-format-* options edit the same OutputFormat object that -f may have created,
	 * since they are handled after it.
	 */
	private class OutputFormatHeightOption extends OptionDefinition {

		public OutputFormatHeightOption() {
			super();
			setLongName("output-format-height");
			setDescription("The height of the output in pixels (image formats only). Values <1 will be computed based on the specified width and the aspect ratio of the input document.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			// Creates a plain OutputFormat when -f did not, so unlike -f this path does not preset
			// pixel density 2 DPPX.
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			OutputFormat p = configuration.getOutputFormat();
			if (args != null && args.length > 0) {
				p.setHeight(Integer.parseInt(args[0]));
			}
		}

	}

	private class OutputFormatMultiImageOption extends OptionDefinition {

		public OutputFormatMultiImageOption() {
			super();
			setLongName("output-format-multi-image");
			setDescription("Indicates whether the image output will be written into one separate image per page. Defaults to true when using convert");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			configuration.getOutputFormat().setMultiImage(true);
		}

	}

	private class OutputFormatPixelDensityOption extends OptionDefinition {

		public OutputFormatPixelDensityOption() {
			super();
			setLongName("output-format-pixel-density");
			setDescription("The pixel density of the output (image formats only). When neither 'width' nor 'height' is specified this is used to determine the dimensions of the image from the page size. " +
					"Values <1 default to 96dpi. See pixelDensityUnit for the unit of this value (defaults to DPI).");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			OutputFormat p = configuration.getOutputFormat();
			if (args != null && args.length > 0) {
				p.setPixelDensity(Integer.parseInt(args[0]));
			}
		}

	}

	private class OutputFormatPixelDensityUnitOption extends OptionDefinition {

		public OutputFormatPixelDensityUnitOption() {
			super();
			setLongName("output-format-pixel-density-unit");
			setDescription("The unit of the pixel density. Defaults to dpi.");
			setArgCount(1);
			setTypes(ResolutionUnit.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			OutputFormat p = configuration.getOutputFormat();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				ResolutionUnit value = null;
				try {
					value = ResolutionUnit.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(ResolutionUnit.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setPixelDensityUnit(value);
			}
		}

	}

	/**
	 * Handled after -f, so an explicit --output-format-type value replaces a type chosen by -f.
	 */
	private class OutputFormatTypeOption extends OptionDefinition {

		public OutputFormatTypeOption() {
			super();
			setLongName("output-format-type");
			setDescription("The output format. See OutputType constants. Defaults to PDF.");
			setArgCount(1);
			setTypes(OutputType.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			OutputFormat p = configuration.getOutputFormat();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				OutputType value = null;
				try {
					value = OutputType.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(OutputType.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setType(value);
			}
		}

	}

	private class OutputFormatWidthOption extends OptionDefinition {

		public OutputFormatWidthOption() {
			super();
			setLongName("output-format-width");
			setDescription("The with of the output in pixels (image formats only). Values <1 will be computed based on the specified height and the aspect ratio of the input document.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputFormat() == null) {
				configuration.setOutputFormat(new OutputFormat());
			}
			OutputFormat p = configuration.getOutputFormat();
			if (args != null && args.length > 0) {
				p.setWidth(Integer.parseInt(args[0]));
			}
		}

	}

	/**
	 * Both output intent options create the OutputIntent object on demand and set one field each.
	 */
	private class OutputIntentIdentifierOption extends OptionDefinition {

		public OutputIntentIdentifierOption() {
			super();
			setLongName("output-intent-identifier");
			setDescription("The identifier.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputIntent() == null) {
				configuration.setOutputIntent(new OutputIntent());
			}
			OutputIntent p = configuration.getOutputIntent();
			if (args != null && args.length > 0) {
				p.setIdentifier(args[0]);
			}
		}

	}

	private class OutputIntentUrlOption extends OptionDefinition {

		public OutputIntentUrlOption() {
			super();
			setLongName("output-intent-url");
			setDescription("The profile URL.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getOutputIntent() == null) {
				configuration.setOutputIntent(new OutputIntent());
			}
			OutputIntent p = configuration.getOutputIntent();
			if (args != null && args.length > 0) {
				p.setUrl(args[0]);
			}
		}

	}

	/**
	 * The page order syntax is passed through as a string and not validated here.
	 */
	private class PageOrderOption extends OptionDefinition {

		public PageOrderOption() {
			super();
			setLongName("page-order");
			setDescription("Sets the page order of the direct result of the conversion. " +
					"If --mergeMode is set to ARRANGE, this method is also used to specify the position of inserted pages from an existing PDF. " +
					"A description of the syntax can be found in the manual.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setPageOrder(args[0]);
			}
		}

	}

	/**
	 * The pages-per-sheet options share one PagesPerSheetProperties object, created by the first
	 * handled.
	 */
	private class PagesPerSheetColsOption extends OptionDefinition {

		public PagesPerSheetColsOption() {
			super();
			setLongName("pages-per-sheet-properties-cols");
			setDescription("The number of columns per sheet.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				p.setCols(Integer.parseInt(args[0]));
			}
		}

	}

	private class PagesPerSheetDirectionOption extends OptionDefinition {

		public PagesPerSheetDirectionOption() {
			super();
			setLongName("pages-per-sheet-properties-direction");
			setDescription("The direction in which the pages are ordered on a sheet.");
			setArgCount(1);
			setTypes(PagesPerSheetDirection.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				PagesPerSheetDirection value = null;
				try {
					value = PagesPerSheetDirection.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(PagesPerSheetDirection.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setDirection(value);
			}
		}

	}

	private class PagesPerSheetRowsOption extends OptionDefinition {

		public PagesPerSheetRowsOption() {
			super();
			setLongName("pages-per-sheet-properties-rows");
			setDescription("The number of rows per sheet.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				p.setRows(Integer.parseInt(args[0]));
			}
		}

	}

	private class PagesPerSheetSheetMarginOption extends OptionDefinition {

		public PagesPerSheetSheetMarginOption() {
			super();
			setLongName("pages-per-sheet-properties-sheet-margin");
			setDescription("The sheet margin as CSS margin, for example \"1in\", \"1cm 1.5cm\" or \"10mm 20mm 10mm 30mm\". null is interpreted as \"1cm\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				p.setSheetMargin(args[0]);
			}
		}

	}

	private class PagesPerSheetSheetSizeOption extends OptionDefinition {

		public PagesPerSheetSheetSizeOption() {
			super();
			setLongName("pages-per-sheet-properties-sheet-size");
			setDescription("The sheet size as CSS size, for example \"A4\", \"letter landscape\", \"15in 20in\" or \"20cm 30cm\". null is interpreted as \"A4\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				p.setSheetSize(args[0]);
			}
		}

	}

	private class PagesPerSheetSpacingOption extends OptionDefinition {

		public PagesPerSheetSpacingOption() {
			super();
			setLongName("pages-per-sheet-properties-spacing");
			setDescription("The horizontal and vertical space between pages on a sheet as CSS value, for example \"0.1in\" or \"5mm 2mm\". null is interpreted as \"1mm\".");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getPagesPerSheetProperties() == null) {
				configuration.setPagesPerSheetProperties(new PagesPerSheetProperties());
			}
			PagesPerSheetProperties p = configuration.getPagesPerSheetProperties();
			if (args != null && args.length > 0) {
				p.setSpacing(args[0]);
			}
		}

	}

	/**
	 * Parsed as an int and stored directly; no default is applied when the value is 0 or negative.
	 */
	private class PixelsPerInchOption extends OptionDefinition {

		public PixelsPerInchOption() {
			super();
			setLongName("pixels-per-inch");
			setDescription("Sets the pixels per inch. Changing this value changes the physical length of sizes specified in px (including those specified via HTML attributes). The default value is 96 ppi.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setPixelsPerInch(Integer.parseInt(args[0]));
			}
		}

	}

	private class PixelsPerInchShrinkToFitOption extends OptionDefinition {

		public PixelsPerInchShrinkToFitOption() {
			super();
			setLongName("pixels-per-inch-shrink-to-fit");
			setDescription("Whether the pixels per inch should be adapted automatically to avoid content exceeding pages.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setPixelsPerInchShrinkToFit(true);
		}

	}

	private class PostTransformationDocumentTypeOption extends OptionDefinition {

		public PostTransformationDocumentTypeOption() {
			super();
			setLongName("post-transformation-document-type");
			setDescription("Sets the document type after the XSL-Transformations have been applied. The Doctype constants can be used to specify the document type. The default value specified is AUTODETECT.");
			setArgCount(1);
			setTypes(Doctype.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				Doctype value = null;
				try {
					value = Doctype.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(Doctype.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				configuration.setPostTransformationDocumentType(value);
			}
		}

	}

	private class PrintDialogPromptOption extends OptionDefinition {

		public PrintDialogPromptOption() {
			super();
			setLongName("print-dialog-prompt");
			setDescription("Enables or disables a print dialog to be shown upon opening the generated PDF document by a PDF viewer. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setPrintDialogPrompt(true);
		}

	}

	/**
	 * Collects several ProcessingPreferences constants into one array; an invalid value aborts the
	 * whole option.
	 */
	private class ProcessingPreferencesOption extends OptionDefinition {

		public ProcessingPreferencesOption() {
			super();
			setLongName("processing-preferences");
			setDescription("Preferences that influence the conversion process without changing the output. " +
					"Use the ProcessingPreferences constants to specify the processing preferences. By default no processing preference is set.");
			setArgCount(-2);
			setTypes(ProcessingPreferences.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				ProcessingPreferences[] prefs = new ProcessingPreferences[args.length];
				for (String rawValue : args) {
					ProcessingPreferences value = null;
					try {
						value = ProcessingPreferences.valueOf(rawValue.toUpperCase());
					} catch (IllegalArgumentException ex) {
						String possibleValues = Arrays.asList(ProcessingPreferences.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
						throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
					}
					prefs[index++] = value;
				}
				configuration.setProcessingPreferences(prefs);
			}
		}

	}

	/**
	 * Both quirks options share one QuirksSettings object and accept the same QuirksMode
	 * constants.
	 */
	private class QuirksCaseSensitiveClassSelectorsOption extends OptionDefinition {

		public QuirksCaseSensitiveClassSelectorsOption() {
			super();
			setLongName("quirks-case-sensitive-class-selectors");
			setDescription("By default in HTML CSS class selectors are case sensitive. In the default DETECT mode this behavior is disabled for old HTML doctypes or when there is no doctype. To enable or disable it independently of the document this property can be set to STANDARDS or QUIRKS respectively.");
			setArgCount(1);
			setTypes(QuirksMode.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getQuirksSettings() == null) {
				configuration.setQuirksSettings(new QuirksSettings());
			}
			QuirksSettings p = configuration.getQuirksSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				QuirksMode value = null;
				try {
					value = QuirksMode.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(QuirksMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setCaseSensitiveClassSelectors(value);
			}
		}

	}

	private class QuirksMinLineHeightFromContainerOption extends OptionDefinition {

		public QuirksMinLineHeightFromContainerOption() {
			super();
			setLongName("quirks-min-line-height-from-container");
			setDescription("By default the line-height of text containers, e.g. paragraph elements, is used as the minimum line-height of their lines. In the default DETECT mode this behavior is disabled for old HTML doctypes or when there is no doctype. To enable or disable it independently of the document this property can be set to STANDARDS or QUIRKS respectively.");
			setArgCount(1);
			setTypes(QuirksMode.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getQuirksSettings() == null) {
				configuration.setQuirksSettings(new QuirksSettings());
			}
			QuirksSettings p = configuration.getQuirksSettings();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				QuirksMode value = null;
				try {
					value = QuirksMode.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(QuirksMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setMinLineHeightFromContainer(value);
			}
		}

	}

	/**
	 * The security flags modify the security settings run created with file and network access
	 * enabled, unless a loaded JSON configuration replaced them.
	 */
	private class SecurityAllowAuthorApiOverridesOption extends OptionDefinition {

		public SecurityAllowAuthorApiOverridesOption() {
			super();
			setLongName("security-allow-author-api-overrides");
			setDescription("Whether to allow authors to override API settings, e.g. by using document JavaScript.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			// The null check covers a JSON configuration without security settings.
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setAllowAuthorApiOverrides(true);
		}

	}

	private class SecurityAllowExternalXmlParserResourcesOption extends OptionDefinition {

		public SecurityAllowExternalXmlParserResourcesOption() {
			super();
			setLongName("security-allow-external-xml-parser-resources");
			setDescription("Specifies whether the XML parser will process external XML resources during parsing, e.g. DTDs, entities, XInlcudes. This does not affect HTML5 document processing.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setAllowExternalXmlParserResources(true);
		}

	}

	private class SecurityAllowNonLocalFileUrlsOption extends OptionDefinition {

		public SecurityAllowNonLocalFileUrlsOption() {
			super();
			setLongName("security-allow-non-local-file-urls");
			setDescription("Whether to allow file URLs to non-local hosts. If not enabled, PDFreactor considers all file URLs invalid that have a non-empty authority component other than exactly \"localhost\".");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setAllowNonLocalFileUrls(true);
		}

	}

	private class SecurityAllowRedirectsOption extends OptionDefinition {

		public SecurityAllowRedirectsOption() {
			super();
			setLongName("security-allow-redirects");
			setDescription("Whether to allow automatic URL redirects when PDFreactor receives appropriate status codes.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setAllowRedirects(true);
		}

	}

	private class SecurityHideVersionInfoOption extends OptionDefinition {

		public SecurityHideVersionInfoOption() {
			super();
			setLongName("security-hide-version-info");
			setDescription("Specifies whether PDFreactor will not disclose any version information, e.g. in the PDF metadata.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setHideVersionInfo(true);
		}

	}

	private class SecurityTrustAllConnectionCertificatesOption extends OptionDefinition {

		public SecurityTrustAllConnectionCertificatesOption() {
			super();
			setLongName("security-trust-all-connection-certificates");
			setDescription("Whether to trust all certificates during HTTPS connections. This setting disables certificate validation and should only be used if you experience any HTTPS certificate issues which usually occur when using invalid or self-signed certificates.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setTrustAllConnectionCertificates(true);
		}

	}

	private class SecurityUntrustedApiOption extends OptionDefinition {

		public SecurityUntrustedApiOption() {
			super();
			setLongName("security-untrusted-api");
			setDescription("Specifies whether the PDFreactor configuration object is considered an untrusted context for the purpose of security. If it is a trusted context, URLs that are specified in the configuration object are not vetted against the security settings and are always allowed. " +
					"If it is not trusted, the same security settings that are used for document resources apply to all configuration resources (including the document) as well.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSecuritySettings() == null) {
				configuration.setSecuritySettings(new SecuritySettings());
			}
			configuration.getSecuritySettings().setUntrustedApi(true);
		}

	}

	/**
	 * Segmentation settings are created on demand; enabling and sizing are independent options.
	 */
	private class SegmentationEnabledOption extends OptionDefinition {

		public SegmentationEnabledOption() {
			super();
			setLongName("segmentation-enabled");
			setDescription("Enables or disables segmentation.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSegmentationSettings() == null) {
				configuration.setSegmentationSettings(new SegmentationSettings());
			}
			configuration.getSegmentationSettings().setEnabled(true);
		}

	}

	private class SegmentationSegmentSizeOption extends OptionDefinition {

		public SegmentationSegmentSizeOption() {
			super();
			setLongName("segmentation-segment-size");
			setDescription("The preferred size (in number of pages) of the segments into which the conversion will be split. " +
					"Valid values range from 10 to 1000. Values of 0 or less default to 1,000.");
			setArgCount(1);
			setTypes(Integer.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSegmentationSettings() == null) {
				configuration.setSegmentationSettings(new SegmentationSettings());
			}
			SegmentationSettings p = configuration.getSegmentationSettings();
			if (args != null && args.length > 0) {
				p.setSegmentSize(Integer.parseInt(args[0]));
			}
		}

	}

	/**
	 * The signing options share one SignPDF object; key alias, passwords, keystore type, URL and
	 * mode all land on it.
	 */
	private class SignPdfKeyAliasOption extends OptionDefinition {

		public SignPdfKeyAliasOption() {
			super();
			setLongName("sign-pdf-key-alias");
			setDescription("The alias of the certificate included in the keystore to be used to sign the PDF.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				p.setKeyAlias(args[0]);
			}
		}

	}

	private class SignPdfKeyPasswordOption extends OptionDefinition {

		public SignPdfKeyPasswordOption() {
			super();
			setLongName("sign-pdf-key-password");
			setDescription("The password for the certificate included in the keystore to be used to sign the PDF. If none is provided, the keystore password will be used for the certificate.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				p.setKeyPassword(args[0]);
			}
		}

	}

	private class SignPdfKeystorePasswordOption extends OptionDefinition {

		public SignPdfKeystorePasswordOption() {
			super();
			setLongName("sign-pdf-keystore-password");
			setDescription("The password of the keystore.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				p.setKeystorePassword(args[0]);
			}
		}

	}

	private class SignPdfKeystoreTypeOption extends OptionDefinition {

		public SignPdfKeystoreTypeOption() {
			super();
			setLongName("sign-pdf-keystore-type");
			setDescription("The format of the keystore, for example PKCS #12 or JKS. Use one of the KeystoreType constants as value.");
			setArgCount(1);
			setTypes(KeystoreType.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				KeystoreType value = null;
				try {
					value = KeystoreType.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(KeystoreType.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setKeystoreType(value);
			}
		}

	}

	private class SignPdfKeystoreUrlOption extends OptionDefinition {

		public SignPdfKeystoreUrlOption() {
			super();
			setLongName("sign-pdf-keystore-url");
			setDescription("The URL to the keystore file.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				p.setKeystoreURL(args[0]);
			}
		}

	}

	private class SignPdfSigningModeOption extends OptionDefinition {

		public SignPdfSigningModeOption() {
			super();
			setLongName("sign-pdf-signing-mode");
			setDescription("The cryptographic filter mode that is used to sign the PDF, like SELF_SIGNED, VERISIGN_SIGNED or WINCER_SIGNED. Use one of the SigningMode constants as value.");
			setArgCount(1);
			setTypes(SigningMode.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getSignPDF() == null) {
				configuration.setSignPDF(new SignPDF());
			}
			SignPDF p = configuration.getSignPDF();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				SigningMode value = null;
				try {
					value = SigningMode.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(SigningMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setSigningMode(value);
			}
		}

	}

	private class SubjectOption extends OptionDefinition {

		public SubjectOption() {
			super();
			setLongName("subject");
			setDescription("Sets the value of the subject field of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setSubject(args[0]);
			}
		}

	}

	private class TitleOption extends OptionDefinition {

		public TitleOption() {
			super();
			setLongName("title");
			setDescription("Sets the value of the title field of the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				configuration.setTitle(args[0]);
			}
		}

	}

	/**
	 * Builds a full array of user scripts; unlike -j, no subtype or ordering keywords are
	 * recognized.
	 */
	private class UserScriptsOption extends ResourceOptionDefinition {

		public UserScriptsOption() {
			super();
			setLongName("user-scripts");
			setDescription("Adds an user script to the document. There are two ways to specify the script: \n" +
					"Specifying the script only by an URI. \n" +
					"Specifying the script by the content of the script and alternatively setting a URI to resolve relative elements. If no URI is specified then the system id/base URL of the document will be used. " +
					"Supports various ResourceSubtypes. Supported subtypes are: JAVASCRIPT_CLASSIC, JAVASCRIPT_IMPORTMAP and JAVASCRIPT_MODULE. Other values are treated as JAVASCRIPT_CLASSIC.");
			setArgCount(-2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				Resource[] scripts = new Resource[args.length];
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					scripts[index++] = r;
				}
				// Passed as a whole array after -j was handled, since this option is registered
				// later.
				configuration.setUserScripts(scripts);
			}
		}

	}

	/**
	 * Builds an array of user style sheets from the values, each resolved to a URI or kept as
	 * inline content.
	 */
	private class UserStyleSheetsOption extends ResourceOptionDefinition {

		public UserStyleSheetsOption() {
			super();
			setLongName("user-style-sheets");
			setDescription("Adds a user style sheet to the document. There are two ways to specify the style sheet: \n" +
					"Specifying the style sheet only using an URI. \n" +
					"Specifying the style sheet by the content of the style sheet and alternatively setting a URI to resolve relative elements. If no URI is specified then the system id/base URL of the document will be used.");
			setArgCount(-2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				Resource[] sheets = new Resource[args.length];
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					sheets[index++] = r;
				}
				// Handled after -c, -S and -l, which appended to the style sheet list earlier in
				// the same run.
				configuration.setUserStyleSheets(sheets);
			}
		}

	}

	/**
	 * Flag that turns on conformance validation; the conformance itself comes from --conformance
	 * or -f.
	 */
	private class ValidateConformanceOption extends OptionDefinition {

		public ValidateConformanceOption() {
			super();
			setLongName("validate-conformance");
			setDescription("Enables PDFreactor to validate the generated PDF against the Conformance specified via --conformance. Currently only PDF/A and PDF/UA validation is supported. Please note that validation might take several minutes for larger documents.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setValidateConformance(true);
		}

	}

	/**
	 * Collects several ViewerPreferences constants; one invalid value aborts the whole option.
	 */
	private class ViewerPreferencesOption extends OptionDefinition {

		public ViewerPreferencesOption() {
			super();
			setLongName("viewer-preferences");
			setDescription("Sets the page layout and page mode preferences of the PDF. Use the ViewerPreferences constants to specify the viewer preferences. By default no viewer preference is set.");
			setArgCount(-2);
			setTypes(ViewerPreferences.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				ViewerPreferences[] prefs = new ViewerPreferences[args.length];
				for (String rawValue : args) {
					ViewerPreferences value = null;
					try {
						value = ViewerPreferences.valueOf(rawValue.toUpperCase());
					} catch (IllegalArgumentException ex) {
						String possibleValues = Arrays.asList(ViewerPreferences.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
						throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
					}
					prefs[index++] = value;
				}
				configuration.setViewerPreferences(prefs);
			}
		}

	}

	/**
	 * The XMP options share one Xmp object, created by the first handled; content and URI are
	 * stored independently.
	 */
	private class XmpContentOption extends OptionDefinition {

		public XmpContentOption() {
			super();
			setLongName("xmp-content");
			setDescription("XMP, as an XML string, to be embedded into the PDF document.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			// Create-if-absent, so --xmp-priority and --xmp-uri can be combined with this option
			// in any order.
			if (configuration.getXmp() == null) {
				configuration.setXmp(new Xmp());
			}
			Xmp p = configuration.getXmp();
			if (args != null && args.length > 0) {
				p.setContent(args[0]);
			}
		}

	}

	private class XmpPriorityOption extends OptionDefinition {

		public XmpPriorityOption() {
			super();
			setLongName("xmp-priority");
			setDescription("Priority of this XMP over XMP generated automatically for the conformance requirements of certain output formats.");
			setArgCount(1);
			setTypes(XmpPriority.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getXmp() == null) {
				configuration.setXmp(new Xmp());
			}
			Xmp p = configuration.getXmp();
			if (args != null && args.length > 0) {
				String rawValue = args[0];
				XmpPriority value = null;
				try {
					value = XmpPriority.valueOf(rawValue.toUpperCase());
				} catch (IllegalArgumentException ex) {
					String possibleValues = Arrays.asList(XmpPriority.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
					throw new IllegalArgumentException("Invalid constant '" + rawValue + "'. Allowed are: " + possibleValues);
				}
				p.setPriority(value);
			}
		}

	}

	private class XmpUriOption extends OptionDefinition {

		public XmpUriOption() {
			super();
			setLongName("xmp-uri");
			setDescription("URI to XMP to be embedded into the PDF document, if content is not set or null.");
			setArgCount(1);
			setTypes(String.class);
		}

		@Override
		public void handle(String[] args) {
			if (configuration.getXmp() == null) {
				configuration.setXmp(new Xmp());
			}
			Xmp p = configuration.getXmp();
			if (args != null && args.length > 0) {
				p.setUri(args[0]);
			}
		}

	}

	/**
	 * Flag that only enables XSLT mode; the style sheets come from -x or --xslt-style-sheets.
	 */
	private class XsltModeOption extends OptionDefinition {

		public XsltModeOption() {
			super();
			setLongName("xslt-mode");
			setDescription("Enables or disables XSLT transformations. Set this value to 'true' to enable XSLT transformations or to 'false' to disable XSLT transformations. The default value is 'false'.");
			setArgCount(0);
		}

		@Override
		public void handle(String[] args) {
			configuration.setXsltMode(true);
		}

	}

	/**
	 * Builds an array of XSLT style sheets, each value resolved to a URI or kept as inline
	 * content.
	 */
	private class XsltStyleSheetsOption extends ResourceOptionDefinition {

		public XsltStyleSheetsOption() {
			super();
			setLongName("xslt-style-sheets");
			setDescription("Adds an XSLT style sheet to the document. There are two ways to specify the style sheet: \n" +
					"Specifying the style sheet only by an URI. \n" +
					"Specifying the style sheet by the content of the style sheet and alternatively setting a URI to resolve relative elements. If no URI is specified then the system id/base URL of the document will be used.");
			setArgCount(-2);
			setTypes(String.class, Path.class, URL.class);
		}

		@Override
		public void handle(String[] args) {
			if (args != null && args.length > 0) {
				int index = 0;
				Resource[] sheets = new Resource[args.length];
				for (String c : args) {
					String uri = resolveResource(c);
					Resource r = new Resource();
					if (uri != null) {
						r.setUri(uri);
					} else {
						r.setContent(c);
					}
					sheets[index++] = r;
				}
				// The array is passed in one call and is handled after -x, which appended to the
				// XSLT list earlier in the same run.
				configuration.setXsltStyleSheets(sheets);
			}
		}

	}

}
