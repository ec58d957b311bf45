package com.dallator.pdfreactor.webservice.logging;

import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.HandlerFactory;
import com.dallator.util.webservice.utils.RollingLogHandler;
import com.dallator.util.webservice.utils.WrappingPrintStream;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

@Obfuscation(exclude = true)
public class WebserviceHandlerFactory extends HandlerFactory {

	private final PrintStream stream;
	private final Supplier<Handler>[] additionalHandlerSuppliers;

	/**
	 * @param rollingLogHandler
	 *          optional handler that additionally receives the output of the print stream
	 * @param handlers
	 *          {@link Handler} implementations which will be used in addition to the internal {@code DefaultHandler}.
	 */
	@SafeVarargs
	public WebserviceHandlerFactory(RollingLogHandler rollingLogHandler, Supplier<Handler>... handlers) {
		this.additionalHandlerSuppliers = handlers;
		if (rollingLogHandler != null) {
			this.stream = new WrappingPrintStream(LoggingToolkit.DEFAULT_PRINT_STREAM, rollingLogHandler);
		} else {
			this.stream = LoggingToolkit.DEFAULT_PRINT_STREAM;
		}
	}

	@Override
	public Handler createHandler(String handlerId) {
		return new DelegateHandler(stream, handlerId == null ? LoggingToolkit.WEB_SERVICE_ID : handlerId);
	}

	/**
	 * A {@link Handler} that can only {@code publish()} to external handlers or an instance of {@link DefaultHandler}.
	 */
	private class DelegateHandler extends Handler {

		private final String id;
		private final List<Handler> handlers = new ArrayList<>();

		/**
		 * Creates an instance of itself with a {@link DefaultHandler} and a set of {@link Handler}s where the {@link Supplier}s return values are not {@code null}.
		 * 
		 * @param stream
		 *          the stream the {@link DefaultHandler} will print to.
		 * @param id
		 *          the handler identifier.
		 */
		public DelegateHandler(PrintStream stream, String id) {
			this.id = id;
			handlers.add(new DefaultHandler(stream, id));

			for (Supplier<Handler> handlerSupplier : additionalHandlerSuppliers) {
				Handler handler = handlerSupplier.get();
				if (handler != null) {
					handlers.add(handler);
				}
			}
		}

		@Override
		public synchronized void publish(LogRecord record) {
			LoggingToolkit.addRecordIdentifier(record, id);
			for (Handler handler : handlers) {
				handler.publish(record);
			}
		}

		@Override
		public synchronized void flush() {
			for (Handler handler : handlers) {
				handler.flush();
			}
		}

		@Override
		public synchronized void close() throws SecurityException {
			if (handlers.size() > 0) {
				for (Handler handler : handlers) {
					handler.close();
				}
				handlers.clear();
			}
		}
	}
}
