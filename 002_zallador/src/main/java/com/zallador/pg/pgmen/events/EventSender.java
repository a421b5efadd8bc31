/*
 * Base for senders that deliver already marshaled events to one destination type. init registers
 * the sender with the IEventPublisher bean and then runs onInit; destroy unregisters it and then
 * runs onDestroy. In both, exceptions are logged rather than thrown. send does nothing while the
 * sender is inactive; otherwise it runs onLazyInit once before the first onSend. Any failure
 * clears the initialized flag, so the next send repeats the lazy initialization.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.exceptions.IPgMenException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.function.Function;

public abstract class EventSender implements IEventSender {

	/**
	 * Resolved when the class loads, so the ConfigProvider logging provider must already be usable
	 * then; the same resources supply the bundle name and class loader used to build exceptions.
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider()
			.getLoggingResources(EventSender.class,
					ILoggerProvider.LoggingFacility.MEN_EVENTS);
	protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();

	protected DestinationConfigType destinationType = null;
	/**
	 * Volatile so the unsynchronized first check in send sees a value written inside the lock by
	 * another thread.
	 */
	protected volatile boolean senderInitialized = false;
	protected boolean active = false;

	@Override
	public DestinationConfigType getDestinationConfigType() {
		return destinationType;
	}

	protected final void setDestinationConfigType(DestinationConfigType inType) {
		destinationType = inType;
	}

	public boolean isSenderInitialized() {
		return senderInitialized;
	}

	public void setSenderInitialized(boolean flag) {
		senderInitialized = flag;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean flag) {
		active = flag;
	}

	/**
	 * Instantiates the sender and lazily initializes the connection to the
	 * message destination.
	 * 
	 * @throws Exception
	 */
	public final void lazyInit() throws Exception {
		synchronized (EventSender.this) {
			// Cleared before the hook so that, if onLazyInit throws, the flag stays false and the
			// sender counts as uninitialized.
			setSenderInitialized(false);
			onLazyInit();
			setSenderInitialized(true);
		}
	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/**
	 * Sends an <b>Event</b> to the destination.
	 * 
	 * @param eventContent
	 *            the event, which was marshaled into a message
	 * @throws RuntimeException
	 */
	@Override
	public final void send(Serializable eventContent) {

		// Logs the throwable with its class name and message, then builds the exception that send
		// throws in its place from the same message arguments.
		Function<Throwable, RuntimeException> log = throwable -> {
			LOG_RES.logger().error(
					"0205.0032",
					new Object[] { throwable.getClass().getName()
							+ " " + throwable.getMessage() },
					throwable);
			return IExceptionProvider.inst().getException(
					null,
					getBundleName(),
					"0205.0032",
					new Object[] { throwable.getClass().getName()
							+ " " + throwable.getMessage() },
					throwable, CLASS_LOADER);
		};

		try {

			if (isActive()) {

				// LazyInitialization
				if (!isSenderInitialized()) {
					// The second check inside the lock keeps two threads that both saw false from
					// running lazyInit twice; lazyInit locking the same object again is allowed
					// for the thread already holding it.
					synchronized (this) {
						if (!isSenderInitialized()) {
							this.lazyInit();
						}
					}
				}

				onSend(eventContent);

			} // active
		} catch (RuntimeException pgE) {
			setSenderInitialized(false);
			// Runtime exceptions that implement IPgMenException pass through unchanged and
			// unlogged; other runtime exceptions are logged and wrapped.
			if (isPgMenException(pgE)) {
				throw pgE;
			}
			throw log.apply(pgE);
		} catch (Exception t) {
			setSenderInitialized(false);
			throw log.apply(t);
		}
	}

	public final void init() {

		LOG_RES.logger().trace("0205.0055",
				new Object[] { getClass().getName(), getDestinationConfigType() });
		// Registration happens before onInit and a registration failure is only logged, so a
		// sender can remain registered even if onInit fails.
		registerSender();
		try {
			onInit();
		} catch (RuntimeException pgE) {
			// IPgMenException runtime exceptions are swallowed without a log entry; everything
			// else is logged and init still completes.
			if (!isPgMenException(pgE)) {
				LOG_RES.logger().error("0205.0001",
						new Object[] { getClass().getName(), pgE.getMessage() }, pgE);
			}
		} catch (Exception t) {
			LOG_RES.logger().error("0205.0001",
					new Object[] { getClass().getName(), t.getMessage() }, t);
		}
		LOG_RES.logger().trace("0205.0056",
				new Object[] { getClass().getName(), getDestinationConfigType() });
	}

	public final void destroy() {

		LOG_RES.logger().trace("0205.0057",
				new Object[] { getClass().getName(), getDestinationConfigType() });
		unregisterSender();
		try {
			onDestroy();
		} catch (RuntimeException pgE) {
			if (!isPgMenException(pgE)) {
				handleSpringBeanError(pgE);
			}
		} catch (Exception e) {
			handleSpringBeanError(e);
		}
		LOG_RES.logger().trace("0205.0058",
				new Object[] { getClass().getName(), getDestinationConfigType() });
	}

	protected void registerSender() {

		try {
			IEventPublisher.inst().addSender(this);
		} catch (Exception e) {
			handleSpringBeanError(e);
		}
	}

	public boolean isRegistered() {
		return IEventPublisher.inst().isSenderRegisteredFor(getDestinationConfigType());
	}

	protected void unregisterSender() {
		try {
			IEventPublisher.inst().removeSender(this);
		} catch (Exception e) {
			handleSpringBeanError(e);
		}
	}

	public static String resolveServerAddress(String hostname) {

		String resolvedIP = null;

		try {
			if (hostname != null) {
				InetAddress[] ipAddrs;
				if ("127.0.0.1".equals(hostname) || "localhost".equals(hostname)) {
					ipAddrs = new InetAddress[1];
					ipAddrs[0] = InetAddress.getLocalHost();
				} else {
					ipAddrs = InetAddress.getAllByName(hostname);
				}
				// a host with several addresses is kept unresolved
				int sz = ipAddrs.length;
				if (sz == 1) {
					LOG_RES.logger().debug(
							"0205.0031",
							new Object[] { hostname, ipAddrs[0].getHostAddress() });
					resolvedIP = ipAddrs[0].getHostAddress();
				} else {
					LOG_RES.logger().warn("0205.0030", new Object[] { hostname });
					resolvedIP = hostname;
				}
			}
		} catch (Exception e) {
			LOG_RES.logger().warn("0205.0030", new Object[] { hostname }, e);
			resolvedIP = hostname;
		}

		return resolvedIP;
	}

	private void handleSpringBeanError(Exception e) {

		LOG_RES.logger().error("0205.0002",
				new Object[] { getClass().getName(), e.getMessage() }, e);
	}

	protected abstract void onInit() throws Exception;

	protected abstract void onDestroy() throws Exception;

	protected void onLazyInit() throws Exception {
	}

	/**
	 * Sends a marshaled event to a destination.
	 * 
	 * @param eventContent
	 * @throws Exception
	 */
	protected abstract void onSend(Serializable eventContent) throws Exception;

	public static void traceLogInvoke(String txt) {
		LOG_RES.logger().debugString(
				() -> "LogInvocation: " + txt);
	}

	public static void traceLogInvoke(Event event, String txt) {
		traceLogInvoke(txt);
	}

	public static boolean isPgMenException(RuntimeException e) {
		return e instanceof IPgMenException;
	}
}
