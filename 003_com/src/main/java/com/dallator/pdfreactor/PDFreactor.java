/*
 * Public entry point for conversions: each convert or convertAsBinary call validates the
 * configuration through ConversionWrapper.create and runs one conversion. It then either returns a
 * Result or writes bytes to the caller's stream. The wrapper turns the configured document into an
 * InputSource and picks one of four output routes in ConversionController. It gathers the produced
 * bytes, log, records and connection data into a Result. Each wrapper owns its own LogHandler, so
 * every conversion collects a separate log. Parse, transform, load and abort failures become
 * PDFreactorException subclasses that carry the partial Result.
 */
package com.dallator.pdfreactor;

import com.dallator.pdfreactor.Exceptions.InvalidConfigurationException;
import com.dallator.pdfreactor.Exceptions.InvalidResourceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.conversion.ConversionController;
import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.pdfreactor.conversion2.BufferedLogHandler;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.events.OutputStreamProvider;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.security.SecurityContext;
import com.dallator.util.LogLevel;
import com.dallator.util.TextUtils;
import com.dallator.util.VersionInfo2;
import com.dallator.util.url.connection.RequestAbortedException;
import com.dallator.xml.core.util.ParallelInit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.LogRecord;

import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PDFreactor {
	/**
	 * Read once, when the class is loaded, from the "build.info" resource located relative to
	 * Placeholder.
	 */
	public static final Version VERSION = new Version(new VersionInfo2(SecurityContext.trusted().getResource(Placeholder
			.class, "build.info")));

	public Result convert(final Configuration config) throws PDFreactorException {
		// With neither a stream nor a provider, the output lands in the wrapper's byte fields and
		// is packed into the returned Result.
		return ConversionWrapper.create(config, null).convert(null).getResult();
	}

	public byte[] convertAsBinary(final Configuration config) throws PDFreactorException {
		final ConversionWrapper converter = ConversionWrapper.create(config, null);
		// The whole output is buffered in memory before the array is returned, and no Result is
		// built on success.
		final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		converter.convert(bOut);
		return bOut.toByteArray();
	}

	public void convertAsBinary(final Configuration config, final OutputStream out) throws PDFreactorException {
		// Writes to the caller's stream, and the Result is not built on success.
		ConversionWrapper.create(config, null).convert(out);
	}

	public Result convert(final Configuration config, final OutputStream out) throws PDFreactorException {
		return ConversionWrapper.create(config, null).convert(out).getResult();
	}

	public Result convert(final Configuration config, final OutputStreamProvider outProv) throws PDFreactorException {
		// The provider route, where multi-image mode follows isMultiImageEnabled rather than
		// isMultiImage2.
		return ConversionWrapper.create(config, outProv).convert(null).getResult();
	}

	@Override
	public String toString() {
		return PDFreactorLegacy.DALLATOR_PDFREACTOR_NAME_WITH_VERSION;
	}

	/**
	 * Initializes core components of the engine in advance, rather than at the time of
	 * the conversion.
	 */
	public static final void preinit() {
		ParallelInit.initAll(false);
	}

	private static class LogHandler extends BufferedLogHandler {
		private Log log = null;

		public LogHandler(final Configuration config) {
			// The handler level is TRACE whenever debug settings exist, and the configured level
			// otherwise. The boolean is true only when security settings exist and mark the API as
			// untrusted. The last argument is the configured max-lines value.
			super(LogLevel.from(Diagnostics.toJulLevel(
							config.getDebugSettings() != null ? Configuration.LogLevel.TRACE : config.getLogLevel())),
					(config.getSecuritySettings() != null) && config.getSecuritySettings().isUntrustedApi(),
					config.getLogMaxLinesInt());
		}

		public Log getLog() {
			// Built once from the records buffered so far, and records the handler receives
			// afterwards are not copied into this Log.
			if (log == null) {
				log = new Log();
				if (getLogRecords() != null) {
					for (final LogRecord logRecord : getLogRecords()) {
						log.add(logRecord);
					}
				}
			}

			return log;
		}

		@Override
		public void flush() {

		}

		@Override
		public void close() throws SecurityException {

		}

		@Override
		public String getTextLog() {
			if (getLog().getRecords() != null) {
				final StringBuffer buffer = new StringBuffer();
				// getLog() above has already set the log field, so it is non-null here. Each
				// record ends with a newline, unlike Log.toString, which drops the last one.
				for (final Record record : log.getRecords()) {
					buffer.append(record.toString()).append('\n');
				}
				return buffer.toString();
			} else {
				return "(empty log)";
			}
		}

	}

	private static class ConversionWrapper {
		private final Configuration config;
		private final LogHandler logHandler;
		private final ConversionController converter;
		/**
		 * Set at the start of convert, and true only when the caller passed a stream.
		 */
		private boolean streamOutput = false;
		/**
		 * multiImageData is filled only on the multi-image route without a stream or provider, and
		 * binaryData only on the plain bytes route. On the other routes both stay null in the
		 * Result.
		 */
		private byte[][] multiImageData = null;
		private byte[] binaryData = null;
		private OutputStreamProvider outputStreamProvider = null;

		private ConversionWrapper(final Configuration config,
				final OutputStreamProvider outputStreamProvider) {
			this.config = config;
			this.logHandler = new LogHandler(config);
			this.converter = new ConversionController(config, logHandler);
			this.outputStreamProvider = outputStreamProvider;
		}

		public static ConversionWrapper create(final Configuration config,
				final OutputStreamProvider outputStreamProvider) throws PDFreactorException {
			if (config == null) {
				throw new InvalidConfigurationException("No configuration was given.");
			}

			if (config.getDocument() == null) {
				throw new InvalidConfigurationException("No input document was specified.");
			}

			// isPdfFormat counts a missing output type as PDF, so multi-image with no type or with
			// PDF is rejected before the handler and controller are created.
			if (config.getOutputFormat() != null && isPdfFormat(config.getOutputFormat())
					&& config.getOutputFormat().isMultiImage()) {
				throw new InvalidConfigurationException("The OutputFormat 'multiImage' can only be used with image OutputTypes.");
			}

			return new ConversionWrapper(config, outputStreamProvider);
		}

		public ConversionWrapper convert(final OutputStream output) throws PDFreactorException {
			final Object document = config.getDocument();
			streamOutput = output != null;

			try {
				try {
					InputSource inputSource = null;
					// The checks run in this order, so a value recognised as a URL never reaches
					// the relative-path check. A document of none of these kinds leaves
					// inputSource null, and convert returns without converting anything.
					if (Diagnostics.isInputSource(document)) {
						// access an existing InputSource object:
						inputSource = (InputSource) document;
					} else if (Diagnostics.isUrl(document)) {
						inputSource = Diagnostics.urlInputSource(document.toString());
					} else if (Diagnostics.isUri(document)) {
						throw createRelativePathException(document);
					} else if (Diagnostics.isString(document)) {
						inputSource = Diagnostics.stringInputSource(document.toString());
					} else if (Diagnostics.isByteArray(document)) {
						inputSource = Diagnostics.byteInputSource((byte[]) document);
					}

					if (inputSource != null) {
						// A given stream takes precedence over a provider and always runs as
						// single-image. The provider route uses isMultiImageEnabled, while the
						// remaining route uses isMultiImage2 to choose between the image array and
						// single bytes.
						if (streamOutput) {
							converter.convert(inputSource, output, false, null);
						} else if (outputStreamProvider != null) {
							converter.convert(inputSource, null, isMultiImageEnabled(), outputStreamProvider);
						} else if (isMultiImage2()) {
							multiImageData = converter.convert(inputSource, null, true, null);
						} else {
							binaryData = converter.convertToBytes(inputSource, false);
						}
					}

					return this;
				} catch (RequestAbortedException exc) {
					throw new TerminationException("Thread interrupted: " + TextUtils.describeExceptionWith(exc, false,
							": "));
				} catch (SAXException exc) {
					throw new InvalidResourceException("XML document could not be parsed: "
							+ TextUtils.describeExceptionWith(exc, false, ": "));
				} catch (TransformerException exc) {
					throw new InvalidResourceException("XML document could not be transformed: "
							+ TextUtils.describeExceptionWith(exc, false, ": "));
				} catch (IOException | RuntimeException exc) {
					// the cause keeps the stack trace of a failure in the layout or the output
					InvalidResourceException e = new InvalidResourceException("Input document could not be loaded: "
							+ TextUtils.describeExceptionWith(exc, false, ": "));
					e.initCause(exc);
					throw e;
				}
			} catch (PDFreactorException exc) {
				// attach the partial result to any failure, including the ones raised above
				exc.setResult(getResult());
				throw exc;
			}
		}

		public Result getResult() {
			// A new Result is built on each call, and createLog sets the JavaScript and CSS
			// records on the handler's cached Log again each time.
			return new Result(binaryData, multiImageData, createLog(), converter.getResult(false),
					converter.getResult(true), converter.getExceedingContent(),
					converter.getConnections(), config.getConversionName(),
					converter.getOutputName(), converter.getMissingResources());
		}

		/**
		 * True only when an output format exists and its isMultiImage() is true.
		 */
		private boolean isMultiImage2() {
			return config.getOutputFormat() != null && config.getOutputFormat().isMultiImage();
		}

		private boolean isMultiImageEnabled() {
			// Unlike isMultiImage2, this is also true when an output format exists but
			// getMultiImage() is null. With no output format, both are false.
			return config.getOutputFormat() != null && (config.getOutputFormat().getMultiImage() == null
					|| config.getOutputFormat().isMultiImage());
		}

		private Log createLog() {
			if (this.logHandler != null) {
				final Log result = logHandler.getLog();
				if (result != null) {
					// Attaches the controller's JavaScript and CSS records to the same Log
					// instance the handler caches.
					result.setRecordsJavaScript(converter.getJavaScriptRecords());
					result.setRecordsCss(converter.getRecords());
				}

				return result;
			} else {
				return new Log();
			}
		}

		private PDFreactorException createRelativePathException(final Object document) {
			// Only the abbreviated form of the path goes into the message.
			return new InvalidResourceException("Relative URLs or file system paths as input documents cannot be converted (document path: \""
					+ Diagnostics.abbreviatePath(document.toString()) + "\"). Use an absolute URL " +
					"(e.g. starting with \"http://\" to load a document from the network or \"file://\" to load it from the file system" +
					").");
		}

		private static boolean isPdfFormat(final Configuration.OutputFormat outputFormat) {
			// A null type counts as PDF here.
			return outputFormat.getType() == null || outputFormat.getType() == Configuration.OutputType.PDF;
		}
	}
}
