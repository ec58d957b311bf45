package com.dallator.pdfreactor.commandline;

import com.dallator.apache.commons.cli.CommandLine;
import com.dallator.apache.commons.cli.Options;
import com.dallator.apache.commons.cli.ParseException;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.conversion.LicenseManager;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.pdfreactor.util.JsonUtil;
import com.dallator.pdfreactor.overlay.Diagnostics;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecurityContext;
import com.dallator.util.Stopwatch;
import com.dallator.util.logging.LibraryAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.xml.sax.InputSource;

/**
 * Allows running the PDFreactor converter from command line.
 */
public class CommandLineRunner {

  private static final int MODE_CONVERT = 0;
  private static final int MODE_BANNER = 1;
  private static final int MODE_HELP = 2;
  private static final int MODE_VERSION = 3;

  private static final String COPYRIGHT_YEARS = "2006-2020";

  private static final String USAGE_COMMAND = "java -jar pdfreactor.jar";

  private static final String BINARY_NAME_PROPERTY = CommandLineRunner.class.getPackage().getName() + ".binaryName";

  private static final String USAGE_HINT_FORMAT = "Try \"%s --help\" for more information.";
  private static final String PROGRAM_NAME;
  private static final String INTEGER_ERROR_FORMAT = "Could not parse value '%s' into integer";

  static {
    String programName = USAGE_COMMAND;
    String property = System.getProperty(BINARY_NAME_PROPERTY);
    if (property != null && property.length() > 0) {
      programName = property;
    }
    PROGRAM_NAME = programName;

  }

  public final static String USAGE_HINT = String.format(USAGE_HINT_FORMAT, PROGRAM_NAME);

  private final static String STDOUT_NAME = "stdout";
  private final static String STDIN_NAME = "stdin";

  private ArrayList<OptionHandler> optionHandlers = new ArrayList<>();
  private Options options = new Options();
  private Logger logger = null;
  private Level logLevel = Level.INFO;
  private String inputName = null;
  private String outputName = null;
  private long timeoutMillis = 10000;
  private int runCount = 1;
  private int warmupCount = 0;
  private int mode = MODE_CONVERT;
  private Configuration configuration;
  private IOException inputError = null;
  private boolean verbose;
  private boolean quiet;

  /**
   * Instantiates a new empty instance of the CommandLineRunner.
   */
  public CommandLineRunner() {
    registerOption(new CommandLineRunner.HelpOption());
    registerOption(new CommandLineRunner.VersionOption());
    registerOption(new CommandLineRunner.ConfigOption());
    registerOption(new CommandLineRunner.VerboseOption());
    registerOption(new CommandLineRunner.QuietOption());
    registerOption(new CommandLineRunner.DebugOption());
    registerOption(new CommandLineRunner.DocumentOption());
    registerOption(new CommandLineRunner.OutputOption());
    registerOption(new CommandLineRunner.RunsOption());
    registerOption(new CommandLineRunner.WarmupOption());
    registerOption(new CommandLineRunner.CssOption());
    registerOption(new CommandLineRunner.JavaScriptOption());
    registerOption(new CommandLineRunner.XsltOption());
    registerOption(new CommandLineRunner.AddAttachmentsOption());
    registerOption(new CommandLineRunner.AddCommentsOption());
    registerOption(new CommandLineRunner.AddOverprintOption());
    registerOption(new CommandLineRunner.AddPreviewImagesOption());
    registerOption(new CommandLineRunner.AddTagsOption());
    registerOption(new CommandLineRunner.AllowAnnotationsOption());
    registerOption(new CommandLineRunner.AllowAssemblyOption());
    registerOption(new CommandLineRunner.AllowCopyOption());
    registerOption(new CommandLineRunner.AllowDegradedPrintingOption());
    registerOption(new CommandLineRunner.AllowFillInOption());
    registerOption(new CommandLineRunner.AllowModifyContentsOption());
    registerOption(new CommandLineRunner.AllowPrintingOption());
    registerOption(new CommandLineRunner.AllowScreenReadersOption());
    registerOption(new CommandLineRunner.AppendLogOption());
    registerOption(new CommandLineRunner.AuthorOption());
    registerOption(new CommandLineRunner.BaseUrlOption());
    registerOption(new CommandLineRunner.CacheFontsOption());
    registerOption(new CommandLineRunner.CleanupToolOption());
    registerOption(new CommandLineRunner.ConformanceOption());
    registerOption(new CommandLineRunner.ConversionNameOption());
    registerOption(new CommandLineRunner.ConversionTimeoutOption());
    registerOption(new CommandLineRunner.CreatorOption());
    registerOption(new CommandLineRunner.DisableBookmarksOption());
    registerOption(new CommandLineRunner.DisableFontEmbeddingOption());
    registerOption(new CommandLineRunner.DisableFontRegistrationOption());
    registerOption(new CommandLineRunner.DisableLinksOption());
    registerOption(new CommandLineRunner.DisableSystemFontsOption());
    registerOption(new CommandLineRunner.DocumentDefaultLanguageOption());
    registerOption(new CommandLineRunner.DocumentTypeOption());
    registerOption(new CommandLineRunner.EncodingOption());
    registerOption(new CommandLineRunner.EncryptionOption());
    registerOption(new CommandLineRunner.ErrorPoliciesOption());
    registerOption(new CommandLineRunner.FontCachePathOption());
    registerOption(new CommandLineRunner.FontDirectoriesOption());
    registerOption(new CommandLineRunner.FontFallbackOption());
    registerOption(new CommandLineRunner.ForceGrayscaleImageOption());
    registerOption(new CommandLineRunner.FullCompressionOption());
    registerOption(new CommandLineRunner.HttpsModeOption());
    registerOption(new CommandLineRunner.IgnoreAlphaOption());
    registerOption(new CommandLineRunner.InspectableOption());
    registerOption(new CommandLineRunner.KeywordsOption());
    registerOption(new CommandLineRunner.LicenseKeyOption());
    registerOption(new CommandLineRunner.LogLevelOption());
    registerOption(new CommandLineRunner.LogMaxLinesOption());
    registerOption(new CommandLineRunner.MediaTypesOption());
    registerOption(new CommandLineRunner.MergeModeOption());
    registerOption(new CommandLineRunner.OverlayRepeatOption());
    registerOption(new CommandLineRunner.OwnerPasswordOption());
    registerOption(new CommandLineRunner.PageOrderOption());
    registerOption(new CommandLineRunner.PixelsPerInchOption());
    registerOption(new CommandLineRunner.PixelsPerInchShrinkToFitOption());
    registerOption(new CommandLineRunner.PostTransformationDocumentTypeOption());
    registerOption(new CommandLineRunner.PrintDialogPromptOption());
    registerOption(new CommandLineRunner.ProcessingPreferencesOption());
    registerOption(new CommandLineRunner.ResourceConnectTimeoutOption());
    registerOption(new CommandLineRunner.ResourceReadTimeoutOption());
    registerOption(new CommandLineRunner.SubjectOption());
    registerOption(new CommandLineRunner.TitleOption());
    registerOption(new CommandLineRunner.UserPasswordOption());
    registerOption(new CommandLineRunner.ValidateConformanceOption());
    registerOption(new CommandLineRunner.ViewerPreferencesOption());
    registerOption(new CommandLineRunner.XsltModeOption());
  }

  private void registerOption(OptionHandler optionHandler) {
    this.optionHandlers.add(optionHandler);
    this.options.addOption(optionHandler.toOption());
  }

  /**
   * Returns the currently configured PDFreactor configuration.
   */
  public Configuration getConfiguration() {
    if (configuration == null) {
      configuration = new Configuration();
    }
    return configuration;
  }

  /**
   * Defines the configured output name.
   */
  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  /**
   * Returns the configured output name.
   */
  public String getOutputName() {
    return this.outputName;
  }

  /**
   * Defines the timeout for reading from stdin in millis.
   */
  public void setTimeoutMillis(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Returns the timeout for reading from stdin in millis.
   */
  public long getTimeoutMillis() {
    return this.timeoutMillis;
  }

  /**
   * Defines the number of runs.
   */
  public void setRunCount(int runCount) {
    this.runCount = runCount;
  }

  /**
   * Returns the number of runs.
   */
  public int getRunCount() {
    return this.runCount;
  }

  /**
   * Defines the log level.
   */
  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * Returns the log level.
   */
  public Level getLogLevel() {
    return this.logLevel;
  }

  /**
   * Runs with the given options.
   *
   * @returns true if conversion succeeded
   */
  public boolean run(String[] args) {
    this.logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    Configuration configuration = getConfiguration();
    configuration.setLogger(this.logger);

    // allow file system access and all address types
    configuration.setSecuritySettings(
        new Configuration.SecuritySettings()
            .setDefaults(
                new Configuration.SecurityDefaults()
                    .setAllowFileSystemAccess(true)
                    .setAllowAddresses(Configuration.AddressType.LOCAL, Configuration.AddressType.PRIVATE, Configuration.AddressType.PUBLIC)
            )
    );

    if (args == null || args.length <= 0) {
      this.mode = MODE_BANNER;
    } else {
      try {

        CommandLine cmd = new com.dallator.pdfreactor.commandline.CommandLineOptionParser().parse(options, args);
        for (OptionHandler optionHandler : this.optionHandlers) {
          String shortName = optionHandler.getShortName();
          String longName = optionHandler.getLongName();
          String smallOption = null;
          try {
            if (!com.dallator.util.StringUtils.isEmpty(shortName) && cmd.hasOption(shortName)) {
              smallOption = "-" + shortName;
              optionHandler.handle(cmd.getOptionValues(shortName));
            } else if (!com.dallator.util.StringUtils.isEmpty(longName) && cmd.hasOption(longName)) {
              smallOption = "--" + longName;
              optionHandler.handle(cmd.getOptionValues(longName));
            }
          } catch (RuntimeException e) {
            System.err.println("Error in option " + smallOption + ": " + e.getMessage());
          }
        }
      } catch (ParseException e) {
        System.err.println(e.getMessage());
        return false;
      }
    }
    configuration = getConfiguration();
    if (quiet) {
      setLogLevel(Level.OFF);
    } else if (verbose) {
      setLogLevel(Level.ALL);
    } else if (configuration.getLogLevel() != null) {
      setLogLevel(Diagnostics.toJavaLevel(configuration.getLogLevel()));
    }
    this.logger.setLevel(getLogLevel());
    if (STDOUT_NAME.equalsIgnoreCase(this.outputName)) {
      this.logger.addHandler(new DefaultHandler(System.err));
    } else {
      this.logger.addHandler(new DefaultHandler());
    }
    switch(this.mode) {
      case MODE_CONVERT:
        return runConversion();
      case MODE_BANNER:
        printBanner();
        break;
      case MODE_HELP:
        printHelp();
        break;
      case MODE_VERSION:
        printVersion();
        break;
    }
    return false;
  }

  private void printBanner() {
    StringBuilder b = new StringBuilder();
    b.append(PDFreactorLegacy.PDFREACTOR_NAME_WITH_VERSION);
    b.append(" (c) ");
    b.append(COPYRIGHT_YEARS);
    b.append(" by Example Software Inc.");
    b.append("\n");

    LicenseManager  licenseManager = new LicenseManager(LicenseManager.ProductType.PDF);
    String licenseReference = licenseManager.getLicenseReference();
    if(licenseReference != null && licenseReference.length() > 0) {
      b.append("\n");
      b.append(licenseReference);
      b.append("\n");
    }

    b.append("\n");
    b.append(USAGE_HINT);
    System.out.println(b.toString());
  }

  private void printHelp() {
    HelpFormatter formatter = new HelpFormatter(true);
    String version = PDFreactorLegacy.DALLATOR_PDFREACTOR_NAME_WITH_VERSION;
    System.out.println(version + " (c) " + COPYRIGHT_YEARS + " by Example Software Inc.");
    formatter.printHelp(PROGRAM_NAME, "\n", options, "\n", true);
  }

  private void printVersion() {
    String version = PDFreactorLegacy.DALLATOR_PDFREACTOR_NAME_WITH_VERSION;
    LicenseManager  licenseManager = new LicenseManager(LicenseManager.ProductType.PDF);
    System.out.println(version + "\n");
    System.out.println(licenseManager.getCompanyName());
    System.out.println(USAGE_HINT);
  }

  private boolean runConversion() {
    Stopwatch total = new Stopwatch();
    if (this.warmupCount > 0) {
      this.logger.info("Performing warmup.");
      for (int i=0;i < this.warmupCount;i++) {
        try {
          convert(null, null);
        } catch (PDFreactorException | IOException e) {
          // ignore errors during warm up
        }
      }
    }

    total.start();

    if (this.runCount == 1) {
      if (!convertDocument()) {
        this.logger.severe("Failed converting " + (this.inputName == null ? "unknown document" : this.inputName) + " to " + (this.outputName == null ? "unknown output" : this.outputName));
        return false;
      }
    } else {
      Stopwatch runStopwatch = new Stopwatch();

      for (int i = 0; i < this.runCount; i++) {
        runStopwatch.reset();
        runStopwatch.start();
        logger.info("------------ Run " + (i + 1) + " of " + this.runCount + " ---------------------------------------");
        if (getConfiguration().getLogLevel() == null && !verbose) {
          // Reduce conversion log output in case of multiple runs
          getConfiguration().setLogLevel(Configuration.LogLevel.WARN);
        }
        boolean result = convertDocument();
        if (!result) {
          this.logger.severe("Failed rendering " + this.inputName + " to " + this.outputName);
          return false;
        }
        runStopwatch.stop();
        logger.info("Time elapsed (" + (i + 1) + "/" + this.runCount + "): " + runStopwatch.format(runStopwatch.elapsed()));
        logger.info("Average time elapsed: " + total.format(total.elapsed() / (i + 1)));
      }
    }

    total.stop();
    this.logger.info("Total time elapsed: " + total.format(total.elapsed()));
    return true;
  }

  private boolean convertDocument() {
    try {
      Configuration configuration = getConfiguration();
      configuration.setLogger(this.logger);

      OutputStream outputStream = null;

      if (STDOUT_NAME.equalsIgnoreCase(this.outputName)) {
        // Use standard out as target in case --output stdout was spec'ed
        outputStream = System.out;
      } else if (this.outputName != null) {
        outputStream = new FileOutputStream(this.outputName);
      }

      // Only if we want to read from stdin, wait for it to be available
      if (STDIN_NAME.equalsIgnoreCase(this.inputName)) {
        if (awaitStdin()) {
          configuration.setDocument(new InputSource(System.in));
        }
      }
      if (this.inputError != null) {
        throw this.inputError;
      }
      convert(configuration, outputStream);
      return true;

    } catch (PDFreactorException | IOException | InterruptedException e) {
      System.err.println(e.getMessage());
    }
    return false;
  }

  private void convert(Configuration configuration, OutputStream outputStream) throws PDFreactorException, IOException {
    PDFreactor reactor = new PDFreactor();
    if (configuration == null) {
      // Use template if none has been defined (e.g. during warmup) 
      configuration = new Configuration();
      configuration.setDocument("<html>Warmup</html>");
    }
    if (outputStream == null) {
      // don't dump to output during warmup
      outputStream = new com.dallator.pdfreactor.conversion2.NullOutputStream();
    }

    reactor.convertAsBinary(configuration, outputStream);
    outputStream.close();
  }

  private boolean awaitStdin() throws IOException, InterruptedException {
    Stopwatch timer = new Stopwatch();
    timer.start();
    while (System.in.available() == 0) {
      if (timer.elapsed() >= this.timeoutMillis) {
        this.logger.severe("Timeout reading stdin.");
        return false;
      }
      Thread.sleep(100);
    }
    return true;
  }

  private abstract class OptionHandler {
    private String shortName = null;
    private String longName = null;
    private String description = null;
    private int argCount = -1;
    private boolean optionalArg = false;
    private boolean special = false;
    private int index = -1;
    private String argName = null;

    public OptionHandler() {
      super();
    }

    public void setShortName(String shortName) {
      this.shortName = shortName;
    }

    public String getShortName() {
      return this.shortName;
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

    public void setIndex(int index) {
      this.index = index;
    }

    public int getIndex() {
      return this.index;
    }

    public void setSpecial(boolean special) {
      this.special = special;
    }

    public boolean isSpecial() {
      return this.special;
    }

    public void setArgName(String argName) {
      this.argName = argName;
    }

    public String getArgName() {
      return this.argName;
    }


    public abstract void handle(String[] args);

    public Option toOption() {
      Option option = new Option(this.shortName, this.description);
      option.setLongOpt(this.longName);
      option.setRequired(false);
      option.setOptionalArg(this.optionalArg);
      option.setArgs(argCount);
      option.setType(isSpecial() ? "special" : null);
      option.setValueSeparator('\u0000');
      option.setArgName(this.longName);
      if (this.index >= 0) {
        option.setIndex(this.index);
      }
      if (getArgName() != null) {
        option.setArgName(getArgName());
      }
      return option;
    }
  }

  private class HelpOption extends OptionHandler {
    public HelpOption() {
      super();
      setShortName("h");
      setLongName("help");
      setDescription("Shows this text.");
      setArgCount(-1);
      setOptionalArg(false);
      setIndex(1000);
      setSpecial(true);
    }
    @Override
    public void handle(String[] args) {
      mode = MODE_HELP;
    }
  }

  private class VersionOption extends OptionHandler {
    public VersionOption() {
      super();
      setShortName("V");
      setLongName("version");
      setDescription("Displays the application version.");
      setArgCount(-1);
      setOptionalArg(false);
      setIndex(2000);
      setSpecial(true);
    }
    @Override
    public void handle(String[] args) {
      mode = MODE_VERSION;
    }
  }

  private class VerboseOption extends OptionHandler {
    public VerboseOption() {
      super();
      setShortName("v");
      setLongName("verbose");
      setDescription("Enables verbose log output.");
      setArgCount(0);
      setOptionalArg(true);
      setIndex(10);
    }
    @Override
    public void handle(String[] args) {
      verbose = true;
    }
  }

  private class QuietOption extends OptionHandler {
    public QuietOption() {
      super();
      setShortName("q");
      setLongName("quiet");
      setDescription("Disable log output.");
      setArgCount(0);
      setOptionalArg(true);
      setIndex(30);
    }
    @Override
    public void handle(String[] args) {
      quiet = true;
    }
  }

  private class DebugOption extends OptionHandler {
    public DebugOption() {
      super();
      setShortName("d");
      setLongName("debug");
      setDescription("Converts the document in debug mode. The optional parameter specifies the local debug dump directory.");
      setArgCount(1);
      setOptionalArg(true);
      setIndex(5);
    }
    @Override
    public void handle(String[] args) {
      configuration.setDebugSettings(new Configuration.DebugSettings().setAll(true));
      if (args != null && args.length > 0) {
        String arg = args[0];
        if (com.dallator.util.StringUtils.isNotEmpty(arg)) {
          configuration.getDebugSettings().setLocalDirectory(Paths.get(arg));
        }
      }
    }
  }

  private class DocumentOption extends OptionHandler {
    public DocumentOption() {
      super();
      setShortName("i");
      setLongName("document");
      setDescription("The input document. This can either be a URL, path, XML or HTML source code string.");
      setArgCount(1);
      setIndex(0);
      setArgName("input");
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String document = args[0];

        if (document != null) {
          if (document.equalsIgnoreCase(STDIN_NAME)) {
            inputName = STDIN_NAME;
          } else {
            configuration.setDocument(document);
            inputName = document.trim();
            if (!Diagnostics.isUrl(document)) {
              inputName = "<HTML>";
              if (Diagnostics.isLocation(document)) {
                try {
                  File file = Paths.get(document).toAbsolutePath().normalize().toAbsolutePath().toFile().getAbsoluteFile();
                  if (file.exists()) {
                    if (file.isFile()) {
                      String uri = file.toURI().normalize().toURL().toExternalForm();
                      String location = file.getAbsolutePath();
                      configuration.setDocument(uri);
                      inputName = location;
                    } else {
                      throw new IOException("Input file '" + document + "' is a directory and cannot be converted.");
                    }
                  } else {
                    throw new IOException("Input file '" + document + "' does not exist.");
                  }
                } catch (IOException e) {
                  inputError = e;
                }
              }
            }
          }
        }
      }
    }
  }

  private class OutputOption extends OptionHandler {
    public OutputOption() {
      super();
      setShortName("o");
      setLongName("output");
      setDescription("The output document path and name.");
      setArgCount(1);
      setIndex(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        setOutputName(args[0]);
      }
    }
  }

  private class ConfigOption extends OptionHandler {
    public ConfigOption() {
      super();
      setShortName("C");
      setLongName("config");
      setDescription(
          "The PDFreactor configuration as a JSON string or a path or URL to a JSON file. If set, this configuration will be used as a base, further modified by the additional command line options.");
      setArgCount(1);
      setIndex(11);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String config = args[0];
        java.io.InputStream in = null;
        // try reading as file
        java.io.File file = null;

        try {
          // this may fail in case the user has provided a JSON config directly
          file = Paths.get(config).toFile();
        } catch (java.nio.file.InvalidPathException e) {
          // Ignore
        }

        // inspect if file exists and hence we can try reading from there
        if (file != null && file.exists() && !file.isDirectory()) {
          try {
            in = new java.io.FileInputStream(file);
          } catch (java.io.FileNotFoundException e) {
            throw new RuntimeException("Could not load external config. Reason: " + e.getMessage());
          }
        }

        // try checking if input is a URL and if so, attempt connecting to it
        if (Diagnostics.isUrl(config)) {
          // ok, we need to create a URL to then attempt an open of the connection stream
          java.net.URL url = null;
          try {
            url = SecurityContext.trusted().newURL(config);
          } catch (java.net.MalformedURLException mue) {
            // Intentionally empty. No action taken            
          }
          if (url != null) {
            try {
              // all good, let's use that stream
              in = url.openStream();
            } catch (IOException e) {
              throw new RuntimeException("Could not load external config. Reason: " + com.dallator.util.StringUtils.describeException(e, false, ": "));
            }
          }
        }

        if (in == null) {
          // last resort. IN was still not set, assume user has provided JSON content directly
          in = new java.io.ByteArrayInputStream(config.getBytes(com.dallator.util.StringUtils.UTF8_CHARSET));
        }

        try {
          if (LibraryAvailability.isAvailable(LibraryAvailability.OptionalLibrary.JACKSON)) {
            // parse the InputStream into a PDFreactor configuration
            Configuration confFromJson = JsonUtil.parseConfig(in);
            if (confFromJson != null) {
              if (confFromJson.getSecuritySettings() == null) {
                confFromJson.setSecuritySettings(getConfiguration().getSecuritySettings());
              }
              configuration = confFromJson;
            }
          }

        } catch (IOException e) {
          throw new RuntimeException("Could not parse external config. Reason: " + e.getMessage());
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            // Intentionally empty. No action taken
          }
        }
      }
    }
  }

  private class RunsOption extends OptionHandler {
    public RunsOption() {
      super();
      setShortName("N");
      setLongName("numberOfRuns");
      setDescription("Specifies how often to render the document (for debugging purpose).");
      setArgCount(1);
      setOptionalArg(false);
      setIndex(20);
    }
    @Override
    public void handle(String[] args) {
      if (args != null) {
        String arg = args[0];
        try {
          runCount = Math.max(1, Integer.parseInt(arg));
        } catch (NumberFormatException e) {
          throw new RuntimeException(String.format(INTEGER_ERROR_FORMAT, arg));
        }
      }
    }
  }

  private class WarmupOption extends OptionHandler {
    public WarmupOption() {
      super();
      setShortName("W");
      setLongName("warmup");
      setDescription("Specifies how often to render the document to 'warm up' the JVM.");
      setArgCount(1);
      setOptionalArg(false);
      setIndex(21);
    }
    @Override
    public void handle(String[] args) {
      if (args != null) {
        String arg = args[0];
        try {
          warmupCount = Math.max(1, Integer.parseInt(arg));
        } catch (NumberFormatException e) {
          throw new RuntimeException(String.format(INTEGER_ERROR_FORMAT, arg));
        }
      }
    }
  }

  private abstract class UriOptionHandler extends OptionHandler {
    protected String resolveUri(String value) {
      try {
        java.io.File file = java.nio.file.Paths.get(value).toFile();
        if (file.exists() && !file.isDirectory()) {
            return file.toURI().toURL().toExternalForm();
        }
      } catch (InvalidPathException ipe) {
          // Intentionally empty. No action taken
      } catch (IOException e) {
        // Intentionally empty. No action taken
      }
      try {
        if (Diagnostics.isUrl(value)) {
          return SecurityContext.inert().newURL(value).toExternalForm();
        }
      } catch (MalformedURLException mue) {
        // Intentionally empty. No action taken
      }
      return null;
    }
  }

  private class CssOption extends UriOptionHandler {
    public CssOption() {
      super();
      setShortName("c");
      setLongName("css");
      setDescription("Adds one or more user style sheets to the document. The style sheets can be CSS content, absolute URLs or file paths.");
      setArgCount(-2);
      setOptionalArg(true);
      setIndex(2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        for(String arg : args) {
          String uri = resolveUri(arg);
          Configuration.Resource resource = new Configuration.Resource();
          if (uri != null) {
            resource.setUri(uri);
          } else {
            resource.setContent(arg);
          }

          getConfiguration().getUserStyleSheets().add(resource);
        }
      }
    }
  }

  private class JavaScriptOption extends UriOptionHandler {
    public JavaScriptOption() {
      super();
      setShortName("j");
      setLongName("javaScript");
      setDescription("Enables JavaScript processing and adds one or more user scripts to the document. The scripts can be JavaScript content, absolute URLs or file paths.");
      setArgCount(-2);
      setOptionalArg(true);
      setIndex(3);
    }
    @Override
    public void handle(String[] args) {
      if (configuration.getJavaScriptSettings() == null) {
        configuration.setJavaScriptSettings(new Configuration.JavaScriptSettings());
      }
      configuration.getJavaScriptSettings().setEnabled(true);
      if (args != null && args.length > 0) {
        for(String arg : args) {
          String uri = resolveUri(arg);
          Configuration.Resource resource = new Configuration.Resource();
          if (uri != null) {
            resource.setUri(uri);
          } else {
            resource.setContent(arg);
          }

          getConfiguration().getUserScripts().add(resource);
        }
      }
    }
  }

  private class XsltOption extends UriOptionHandler {
    public XsltOption() {
      super();
      setShortName("x");
      setLongName("xslt");
      setDescription("Adds one or more XSL transformations to the document. The transformations can be XSLT content, absolute URLs or file paths.");
      setArgCount(-2);
      setOptionalArg(true);
      setIndex(4);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        for(String arg : args) {
          String uri = resolveUri(arg);
          Configuration.Resource resource = new Configuration.Resource();
          if (uri != null) {
            resource.setUri(uri);
          } else {
            resource.setContent(arg);
          }

          getConfiguration().getXsltStyleSheets().add(resource);
        }
      }
    }
  }

  private class InspectableOption extends OptionHandler {
    public InspectableOption() {
      super();
      setShortName("I");
      setLongName("inspectable");
      setDescription("Makes the converted PDF inspectable with the PDFreactor Development Tools.");
      setArgCount(0);
      setIndex(6);
    }
    @Override
    public void handle(String[] args) {
      if (configuration.getInspectableSettings() != null) {
        configuration.getInspectableSettings().setEnabled(true);
      } else {
        configuration.setInspectableSettings(new Configuration.InspectableSettings().setEnabled(true));
      }
    }
  }

  private class AddAttachmentsOption extends OptionHandler {
    public AddAttachmentsOption() {
      super();
      setShortName(" ");
      setLongName("addAttachments");
      setDescription("Enables or disables attachments specified in style sheets. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAddAttachments(true);
    }
  }

  private class AddCommentsOption extends OptionHandler {
    public AddCommentsOption() {
      super();
      setShortName(" ");
      setLongName("addComments");
      setDescription("Enables or disables comments in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAddComments(true);
    }
  }

  private class AddOverprintOption extends OptionHandler {
    public AddOverprintOption() {
      super();
      setShortName(" ");
      setLongName("addOverprint");
      setDescription("Enables or disables overprinting. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAddOverprint(true);
    }
  }

  private class AddPreviewImagesOption extends OptionHandler {
    public AddPreviewImagesOption() {
      super();
      setShortName(" ");
      setLongName("addPreviewImages");
      setDescription("Enables or disables embedding of image previews per page in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAddPreviewImages(true);
    }
  }

  private class AddTagsOption extends OptionHandler {
    public AddTagsOption() {
      super();
      setShortName(" ");
      setLongName("addTags");
      setDescription("Enables or disables tagging of the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAddTags(true);
    }
  }

  private class AllowAnnotationsOption extends OptionHandler {
    public AllowAnnotationsOption() {
      super();
      setShortName(" ");
      setLongName("allowAnnotations");
      setDescription("Enables or disables the 'annotations' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowAnnotations(true);
    }
  }

  private class AllowAssemblyOption extends OptionHandler {
    public AllowAssemblyOption() {
      super();
      setShortName(" ");
      setLongName("allowAssembly");
      setDescription("Enables or disables the 'assembly' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowAssembly(true);
    }
  }

  private class AllowCopyOption extends OptionHandler {
    public AllowCopyOption() {
      super();
      setShortName(" ");
      setLongName("allowCopy");
      setDescription("Enables or disables the 'copy' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowCopy(true);
    }
  }

  private class AllowDegradedPrintingOption extends OptionHandler {
    public AllowDegradedPrintingOption() {
      super();
      setShortName(" ");
      setLongName("allowDegradedPrinting");
      setDescription("Enables or disables the 'degraded printing' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowDegradedPrinting(true);
    }
  }

  private class AllowFillInOption extends OptionHandler {
    public AllowFillInOption() {
      super();
      setShortName(" ");
      setLongName("allowFillIn");
      setDescription("Enables or disables the 'fill in' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowFillIn(true);
    }
  }

  private class AllowModifyContentsOption extends OptionHandler {
    public AllowModifyContentsOption() {
      super();
      setShortName(" ");
      setLongName("allowModifyContents");
      setDescription("Enables or disables the 'modify contents' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowModifyContents(true);
    }
  }

  private class AllowPrintingOption extends OptionHandler {
    public AllowPrintingOption() {
      super();
      setShortName(" ");
      setLongName("allowPrinting");
      setDescription("Enables or disables the 'printing' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowPrinting(true);
    }
  }

  private class AllowScreenReadersOption extends OptionHandler {
    public AllowScreenReadersOption() {
      super();
      setShortName(" ");
      setLongName("allowScreenReaders");
      setDescription("Enables or disables the 'screen readers' restriction in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAllowScreenReaders(true);
    }
  }

  private class AppendLogOption extends OptionHandler {
    public AppendLogOption() {
      super();
      setShortName(" ");
      setLongName("appendLog");
      setDescription("Specifies whether or not the log data should be added to the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setAppendLog(true);
    }
  }

  private class AuthorOption extends OptionHandler {
    public AuthorOption() {
      super();
      setShortName(" ");
      setLongName("author");
      setDescription("Sets the value of the author field of the PDF document.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setAuthor(args[0]);
      }
    }
  }

  private class BaseUrlOption extends OptionHandler {
    public BaseUrlOption() {
      super();
      setShortName(" ");
      setLongName("baseUrl");
      setDescription("Sets the base URL of the document. To resolve relative URLs to absolute URLs a reference (base) URL is required. This reference URL is usually the system id of the document. This method can be used to specify another reference URL. If this URL is not null then it will be used instead of the system id. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setBaseUrl(args[0]);
      }
    }
  }

  private class CacheFontsOption extends OptionHandler {
    public CacheFontsOption() {
      super();
      setShortName(" ");
      setLongName("cacheFonts");
      setDescription("Enables or disables caching of font information. During the PDF creation PDFreactor requires information about fonts in the system. The process to get this information takes a long time, thus PDFreactor offers an option to cache the collected information about fonts. A font cache can be reused by PDFreactor on every PDF creation process but only if font registration is enabled. If font registration is disabled then the font cache will be ignored. (see disableFontRegistration for more information). The default value is true.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setCacheFonts(true);
    }
  }

  private class CleanupToolOption extends OptionHandler {
    public CleanupToolOption() {
      super();
      setShortName(" ");
      setLongName("cleanupTool");
      setDescription("Sets the cleanup tool to use for documents with unparsable content. The Cleanup constants can be used as value. The default value specified is CYBERNEKO. The cleanup tool is only used for documentType XHTML. HTML5 utilizes an internal cleanup.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setCleanupTool(Configuration.Cleanup.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.Cleanup.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class ConformanceOption extends OptionHandler {
    public ConformanceOption() {
      super();
      setShortName(" ");
      setLongName("conformance");
      setDescription("Sets the conformance of the PDF. The Conformance constants can be used as value. The default value specified is PDF.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setConformance(Configuration.Conformance.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.Conformance.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class ConversionNameOption extends OptionHandler {
    public ConversionNameOption() {
      super();
      setShortName(" ");
      setLongName("conversionName");
      setDescription("Sets a name for the conversion. If a name is set, it will be logged at level \"info\". The name can be an arbitrary string but should be unique for every conversion or application so that the log output can be matched to a specific conversion or application later.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setConversionName(args[0]);
      }
    }
  }

  private class ConversionTimeoutOption extends OptionHandler {
    public ConversionTimeoutOption() {
      super();
      setShortName(" ");
      setLongName("conversionTimeout");
      setDescription("Sets a timeout in seconds for the whole document conversion. If the timeout is exceeded, the conversion will be aborted. A timeout of 0 or negative values mean that the conversion will never time out. This is also the default behavior if no timeout is specified.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setConversionTimeout(Integer.parseInt(args[0]));
      }
    }
  }

  private class CreatorOption extends OptionHandler {
    public CreatorOption() {
      super();
      setShortName(" ");
      setLongName("creator");
      setDescription("Sets the value of creator field of the PDF document.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setCreator(args[0]);
      }
    }
  }

  private class DisableBookmarksOption extends OptionHandler {
    public DisableBookmarksOption() {
      super();
      setShortName(" ");
      setLongName("disableBookmarks");
      setDescription("Disables bookmarks in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setDisableBookmarks(true);
    }
  }

  private class DisableFontEmbeddingOption extends OptionHandler {
    public DisableFontEmbeddingOption() {
      super();
      setShortName(" ");
      setLongName("disableFontEmbedding");
      setDescription("Sets whether fonts will not be embedded into the resulting PDF. Setting this to true will reduce the file size of the output document. However, the resulting PDF documents are no longer guaranteed to look identical on all systems. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setDisableFontEmbedding(true);
    }
  }

  private class DisableFontRegistrationOption extends OptionHandler {
    public DisableFontRegistrationOption() {
      super();
      setShortName(" ");
      setLongName("disableFontRegistration");
      setDescription("Enables or disables the font registration. If font registration is enabled and a valid font cache exists then this font cache will be used. If font registration is disabled, any existing font cache will be ignored and the font directories will be scanned for font information. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setDisableFontRegistration(true);
    }
  }

  private class DisableLinksOption extends OptionHandler {
    public DisableLinksOption() {
      super();
      setShortName(" ");
      setLongName("disableLinks");
      setDescription("Disables links in the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setDisableLinks(true);
    }
  }

  private class DisableSystemFontsOption extends OptionHandler {
    public DisableSystemFontsOption() {
      super();
      setShortName(" ");
      setLongName("disableSystemFonts");
      setDescription("Enables or disables the use of system fonts. If system fonts are disabled, PDFreactor will neither scan for system fonts nor use the respective font cache. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setDisableSystemFonts(true);
    }
  }

  private class DocumentDefaultLanguageOption extends OptionHandler {
    public DocumentDefaultLanguageOption() {
      super();
      setShortName(" ");
      setLongName("documentDefaultLanguage");
      setDescription("Sets the language used for documents having no explicit language attribute set. The language code is used to resolve the lang() selector correct and to determine the correct language used for hyphenation.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setDocumentDefaultLanguage(args[0]);
      }
    }
  }

  private class DocumentTypeOption extends OptionHandler {
    public DocumentTypeOption() {
      super();
      setShortName(" ");
      setLongName("documentType");
      setDescription("Sets the document type. The Doctype constants can be used to specify the document type. The default value specified is AUTODETECT. ");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          getConfiguration().setDocumentType(Configuration.Doctype.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.Doctype.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class EncodingOption extends OptionHandler {
    public EncodingOption() {
      super();
      setShortName(" ");
      setLongName("encoding");
      setDescription("Sets the encoding of the document. If this value is set to null or it is empty then the encoding will be detected automatically. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setEncoding(args[0]);
      }
    }
  }

  private class EncryptionOption extends OptionHandler {
    public EncryptionOption() {
      super();
      setShortName(" ");
      setLongName("encryption");
      setDescription("Sets the encryption. Use one of the Encryption constants to specify the encryption. The default value is NONE.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setEncryption(Configuration.Encryption.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.Encryption.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class ErrorPoliciesOption extends OptionHandler {
    public ErrorPoliciesOption() {
      super();
      setShortName(" ");
      setLongName("errorPolicies");
      setDescription("Specifies error policies that will be used for the conversion. Depending on the policy, the conversion will fail if the appropriate criteria are not met.");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        for(String arg : args) {
          try {
            configuration.setErrorPolicies(Configuration.ErrorPolicy.valueOf(arg.toUpperCase()));
          } catch (IllegalArgumentException e) {
            String possibleValues = Arrays.asList(Configuration.ErrorPolicy.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
            throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
          }

        }
      }
    }
  }

  private class FontCachePathOption extends OptionHandler {
    public FontCachePathOption() {
      super();
      setShortName(" ");
      setLongName("fontCachePath");
      setDescription("Sets the path of the font cache. This path will be used to read and write the font cache. If the font cache path is set to null then the \"user.home\" directory will be used. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setFontCachePath(args[0]);
      }
    }
  }

  private class FontDirectoriesOption extends OptionHandler {
    public FontDirectoriesOption() {
      super();
      setShortName(" ");
      setLongName("fontDirectories");
      setDescription("Registers an additional font directory to load fonts from. Fonts from subdirectories are also loaded.");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setFontDirectories(args);
      }
    }
  }

  private class FontFallbackOption extends OptionHandler {
    public FontFallbackOption() {
      super();
      setShortName(" ");
      setLongName("fontFallback");
      setDescription("Sets a list of fallback font families used for character substitution. This list is iterated for characters that can not be displayed with any of the fonts specified via the CSS property fontfamily.");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setFontFallback(args);
      }
    }
  }

  private class ForceGrayscaleImageOption extends OptionHandler {
    public ForceGrayscaleImageOption() {
      super();
      setShortName(" ");
      setLongName("forceGrayscaleImage");
      setDescription("If the output format is an image format, this setting controls whether a grayscale image should be returned. This can not be combined with transparency.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setForceGrayscaleImage(true);
    }
  }

  private class FullCompressionOption extends OptionHandler {
    public FullCompressionOption() {
      super();
      setShortName(" ");
      setLongName("fullCompression");
      setDescription("Enables or disables full compression of the PDF document. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setFullCompression(true);
    }
  }

  private class HttpsModeOption extends OptionHandler {
    public HttpsModeOption() {
      super();
      setShortName(" ");
      setLongName("httpsMode");
      setDescription("Sets the HTTPS mode. In closed environment lenient can be the preferred setting to avoid HTTPS issues that are not security critical The default value specified is STRICT.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setHttpsMode(Configuration.HttpsMode.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.HttpsMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class IgnoreAlphaOption extends OptionHandler {
    public IgnoreAlphaOption() {
      super();
      setShortName(" ");
      setLongName("ignoreAlpha");
      setDescription("Sets whether the alpha value of CSS RGBA colors is ignored. This can be used to avoid conformance issues in PDF/A1.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setIgnoreAlpha(true);
    }
  }

  private class KeywordsOption extends OptionHandler {
    public KeywordsOption() {
      super();
      setShortName(" ");
      setLongName("keywords");
      setDescription("Sets the value of the keywords field of the PDF document.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setKeywords(args[0]);
      }
    }
  }

  private class LicenseKeyOption extends OptionHandler {
    public LicenseKeyOption() {
      super();
      setShortName(" ");
      setLongName("licenseKey");
      setDescription("Sets the license key either as content or URL. If the license key is set to null then PDFreactor looks for a license key file file in the same directory where the 'pdfreactor.jar' file is located. If no license key could be found then PDFreactor runs in evaluation mode. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setLicenseKey(args[0]);
      }
    }
  }

  private class LogLevelOption extends OptionHandler {
    public LogLevelOption() {
      super();
      setShortName(" ");
      setLongName("logLevel");
      setDescription("Sets the log level for the conversion log. Use one of the LogLevel constants to specify the log level. The default value is INFO.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setLogLevel(Configuration.LogLevel.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.LogLevel.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class LogMaxLinesOption extends OptionHandler {
    public LogMaxLinesOption() {
      super();
      setShortName(" ");
      setLongName("logMaxLines");
      setDescription("Sets the maximum amount of log entries that will be retained by the PDFreactor logs. The default value is 100000. A capacity of 0 is equivalent to the default value. A negative value means that the capacity will be unlimited.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setLogMaxLines(Integer.parseInt(args[0]));
      }
    }
  }

  private class MediaTypesOption extends OptionHandler {
    public MediaTypesOption() {
      super();
      setShortName(" ");
      setLongName("mediaTypes");
      setDescription("Sets the media types that are used to resolve CSS3 media queries. Please note that this overrides the default media types of PDFreactor, which are: \"print\", \"paged\", \"visual\", \"bitmap\", \"static\", \"ropdfreactor\"");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setMediaTypes(args);
      }
    }
  }

  private class MergeModeOption extends OptionHandler {
    public MergeModeOption() {
      super();
      setShortName(" ");
      setLongName("mergeMode");
      setDescription("Sets the merge mode. The following merge methods can be used: \nappend (APPEND) \nprepend (PREPEND) \noverlay above the content of the generated PDF (OVERLAY) \noverlay below the content of the generated PDF (OVERLAY_BELOW) The default value is APPEND.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setMergeMode(Configuration.MergeMode.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.MergeMode.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class OverlayRepeatOption extends OptionHandler {
    public OverlayRepeatOption() {
      super();
      setShortName(" ");
      setLongName("overlayRepeat");
      setDescription("If one of the documents of an overlay process is shorter than the other, this method allows repeating either its last page or all of its pages in order to overlay all pages of the longer document. Use one of the OverlayRepeat constants to specify the overlay repeat. The default value is NONE.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          configuration.setOverlayRepeat(Configuration.OverlayRepeat.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.OverlayRepeat.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class OwnerPasswordOption extends OptionHandler {
    public OwnerPasswordOption() {
      super();
      setShortName(" ");
      setLongName("ownerPassword");
      setDescription("Sets the owner password of the PDF document. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setOwnerPassword(args[0]);
      }
    }
  }

  private class PageOrderOption extends OptionHandler {
    public PageOrderOption() {
      super();
      setShortName(" ");
      setLongName("pageOrder");
      setDescription("Sets the page order of the direct result of the conversion. If mergeMode is set to ARRANGE, this method is also used to specify the position of inserted pages from an existing PDF. A description of the syntax can be found in the manual.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setPageOrder(args[0]);
      }
    }
  }

  private class PixelsPerInchOption extends OptionHandler {
    public PixelsPerInchOption() {
      super();
      setShortName(" ");
      setLongName("pixelsPerInch");
      setDescription("Sets the pixels per inch. Changing this value changes the physical length of sizes specified in px (including those specified via HTML attributes). The default value is 96 ppi.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setPixelsPerInch(Integer.parseInt(args[0]));
      }
    }
  }

  private class PixelsPerInchShrinkToFitOption extends OptionHandler {
    public PixelsPerInchShrinkToFitOption() {
      super();
      setShortName(" ");
      setLongName("pixelsPerInchShrinkToFit");
      setDescription("Whether the pixels per inch should be adapted automatically to avoid content exceeding pages.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setPixelsPerInchShrinkToFit(true);
    }
  }

  private class PostTransformationDocumentTypeOption extends OptionHandler {
    public PostTransformationDocumentTypeOption() {
      super();
      setShortName(" ");
      setLongName("postTransformationDocumentType");
      setDescription("Sets the document type after the XSLTransformations have been applied. The Doctype constants can be used to specify the document type. The default value specified is AUTODETECT.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        String arg = args[0];
        try {
          getConfiguration().setPostTransformationDocumentType(Configuration.Doctype.valueOf(arg.toUpperCase()));
        } catch (IllegalArgumentException e) {
          String possibleValues = Arrays.asList(Configuration.Doctype.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
          throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
        }
      }
    }
  }

  private class PrintDialogPromptOption extends OptionHandler {
    public PrintDialogPromptOption() {
      super();
      setShortName(" ");
      setLongName("printDialogPrompt");
      setDescription("Enables or disables a print dialog to be shown upon opening the generated PDF document by a PDF viewer. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setPrintDialogPrompt(true);
    }
  }

  private class ProcessingPreferencesOption extends OptionHandler {
    public ProcessingPreferencesOption() {
      super();
      setShortName(" ");
      setLongName("processingPreferences");
      setDescription("Preferences that influence the conversion process without changing the output. Use the ProcessingPreferences constants to specify the processing preferences. By default no processing preference is set.");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        for(String arg : args) {
          try {
            configuration.setProcessingPreferences(Configuration.ProcessingPreferences.valueOf(arg.toUpperCase()));
          } catch (IllegalArgumentException e) {
            String possibleValues = Arrays.asList(Configuration.ProcessingPreferences.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
            throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
          }

        }
      }
    }
  }

  private class ResourceConnectTimeoutOption extends OptionHandler {
    public ResourceConnectTimeoutOption() {
      super();
      setShortName(" ");
      setLongName("resourceConnectTimeout");
      setDescription("Sets a timeout in milliseconds for connecting to resources, such as HTTP requests to style sheets, images etc. If the connection could not be established until the timeout expires, the request will be aborted and the resource will not be loaded. A timeout of 0 means that the connection will not time out. A negative value means that no timeout will be set. The default value is 60000 (1min).");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setResourceConnectTimeout(Integer.parseInt(args[0]));
      }
    }
  }

  private class ResourceReadTimeoutOption extends OptionHandler {
    public ResourceReadTimeoutOption() {
      super();
      setShortName(" ");
      setLongName("resourceReadTimeout");
      setDescription("Sets a timeout in milliseconds for reading resources, such as HTTP requests to style sheets, images etc. If the download does not start until the timeout expires, the request will be aborted and the resource will not be loaded. A timeout of 0 means that the download will not time out. A negative value means that no timeout will be set. The default value is 60000 (1min).");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setResourceReadTimeout(Integer.parseInt(args[0]));
      }
    }
  }
  private class SubjectOption extends OptionHandler {
    public SubjectOption() {
      super();
      setShortName(" ");
      setLongName("subject");
      setDescription("Sets the value of the subject field of the PDF document.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setSubject(args[0]);
      }
    }
  }

  private class TitleOption extends OptionHandler {
    public TitleOption() {
      super();
      setShortName(" ");
      setLongName("title");
      setDescription("Sets the value of the title field of the PDF document.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setTitle(args[0]);
      }
    }
  }

  private class UserPasswordOption extends OptionHandler {
    public UserPasswordOption() {
      super();
      setShortName(" ");
      setLongName("userPassword");
      setDescription("Sets the user password of the PDF document. The default value is null.");
      setArgCount(1);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        getConfiguration().setUserPassword(args[0]);
      }
    }
  }

  private class ValidateConformanceOption extends OptionHandler {
    public ValidateConformanceOption() {
      super();
      setShortName(" ");
      setLongName("validateConformance");
      setDescription("Enables PDFreactor to validate the generated PDF against the Conformance specified via conformance. Currently only PDF/A validation is supported. Please note that validation might take several minutes for larger documents.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setValidateConformance(true);
    }
  }

  private class ViewerPreferencesOption extends OptionHandler {
    public ViewerPreferencesOption() {
      super();
      setShortName(" ");
      setLongName("viewerPreferences");
      setDescription("Sets the page layout and page mode preferences of the PDF. Use the ViewerPreferences constants to specify the viewer preferences. By default no viewer preference is set.");
      setArgCount(-2);
    }
    @Override
    public void handle(String[] args) {
      if (args != null && args.length > 0) {
        for(String arg : args) {
          try {
            configuration.setViewerPreferences(Configuration.ViewerPreferences.valueOf(arg.toUpperCase()));
          } catch (IllegalArgumentException e) {
            String possibleValues = Arrays.asList(Configuration.ViewerPreferences.values()).stream().map(c -> c.name()).collect(Collectors.joining(", "));
            throw new IllegalArgumentException("Invalid constant '" + arg + "'. Allowed are: " + possibleValues);
          }

        }
      }
    }
  }

  private class XsltModeOption extends OptionHandler {
    public XsltModeOption() {
      super();
      setShortName(" ");
      setLongName("xsltMode");
      setDescription("Enables or disables XSLT transformations. Set this value to true to enable XSLT transformations or to false to disable XSLT transformations. The default value is false.");
      setArgCount(0);
    }
    @Override
    public void handle(String[] args) {
      getConfiguration().setXsltMode(true);
    }
  }
}
