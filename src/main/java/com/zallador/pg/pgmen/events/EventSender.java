package com.zallador.pg.pgmen.events;

import com.zallador.pg.exceptions.IPgMenException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Template base for senders. The public final methods fix the order of steps, and subclasses
 * supply only the on* hooks.
 */
public abstract class EventSender implements IEventSender {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EventSender.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected DestinationConfigType _destinationType = null;
	
	protected volatile boolean _senderInitialized = false;
	protected boolean _active = false;

	@Override
	public DestinationConfigType getDestinationConfigType() {
		return _destinationType;	
	}
	
	protected void setDestinationConfigType(DestinationConfigType inType) {
		_destinationType = inType;
	}
	
	public boolean isSenderInitialized() {
		return _senderInitialized;
	}

	public void setSenderInitialized(boolean flag) {
		_senderInitialized = flag;
	}

	public boolean isActive() {
		return _active;
	}

	public void setActive(boolean flag) {
		_active = flag;
	}
	
	// template method
	public final void lazyInit() throws Exception {
		// The flag is cleared before the hook runs and set again only after it returns, so a hook
		// that throws leaves the sender uninitialized.
		synchronized (this) {
			setSenderInitialized(false);
			onLazyInit();
			setSenderInitialized(true);
		}
	}

	// template method
	public final void send(Serializable eventContent) throws PgMenException {
		try {
			// An inactive sender drops the content without initializing or throwing.
			if (isActive()) {
				// Double-checked init: the outer test skips the lock once initialized, and the
				// inner test stops two threads that both saw false from running onLazyInit twice.
				// lazyInit locks the same monitor again, which is reentrant.
				if (!isSenderInitialized()) {
					synchronized (this) {
						if (!isSenderInitialized()) {
							lazyInit();
						}
					}
				}
				onSend(eventContent);
			}
		} catch (PgMenException pgE) {
			// Force re-initialization on the next send
			setSenderInitialized(false);

			// PgMenException passes through unchanged. Any other Throwable is logged and wrapped
			// under 0205.0032.
			throw pgE;
		} catch (Throwable t) {
			// Force re-initialization on the next send
			setSenderInitialized(false);

			LOG_RES.logger().error("0205.0032", new Object[]{t.getClass().getName() + " " + t.getMessage()}, t);
			throw new PgMenException(BUNDLE_NAME, "0205.0032", new Object[]{t.getClass().getName() + " " + t.getMessage()}, t, CLASS_LOADER);
		}
	}

	public final void init() {
		LOG_RES.logger().trace("0205.0055", new Object[]{getClass().getName(), getDestinationConfigType()});

		// The sender registers with EventPublisher before onInit runs. It stays registered even if
		// onInit throws.
		registerSender();
	
		try {
			onInit();
		} catch (PgMenException pgE) {
			// ignored
		} catch (Throwable t) {
			// It is not considered as an error to throw PgMenException from the onInit,
			// but if any other exception is thrown from the implementation's init,
			// it is logged at error level.
			LOG_RES.logger().error("0205.0001", new Object[]{getClass().getName(), t.getMessage()}, t);
		}

		LOG_RES.logger().trace("0205.0056", new Object[]{getClass().getName(), getDestinationConfigType()});
	}

	public final void destroy() {
		LOG_RES.logger().trace("0205.0057", new Object[]{getClass().getName(), getDestinationConfigType()});

		// The sender unregisters before onDestroy, so the publisher stops routing to it before
		// teardown.
		unregisterSender();

		try {
			onDestroy();
		} catch (PgMenException pgE) {
			// ignored
		} catch (Throwable t) {
			// It is not considered as an error to throw PgMenException from the onDestroy,
			// but if any other exception is thrown from the implementation's destroy,
			// it is logged at error level.
			LOG_RES.logger().error("0205.0002", new Object[]{getClass().getName(), t.getMessage()}, t);
		}

		LOG_RES.logger().trace("0205.0058", new Object[]{getClass().getName(), getDestinationConfigType()});
	}
	
	protected void registerSender() {
		try {
			// Registration failures are logged, not thrown, so init and destroy always finish.
			EventPublisher.inst().addSender(this);
		} catch (Throwable t) {
			LOG_RES.logger().error("0205.0002", new Object[]{getClass().getName(), t.getMessage()}, t);
		}
	}
	
	public boolean isRegistered() {
		return EventPublisher.inst().isSenderRegisteredFor(getDestinationConfigType());
	}
	
	protected void unregisterSender() {
		try {
			EventPublisher.inst().removeSender(this);
		} catch (Throwable t) {
			LOG_RES.logger().error("0205.0002", new Object[]{getClass().getName(), t.getMessage()}, t);
		}
	}
	
	/**
	 * If it is 'localhost' (or '127.0.0.1') uses the InetAddress.getLocalHost().getHostAddress()
	 * returns the hostname's IP address if there is only one IP address for the host name
	 * returns the hostname if there are more then one IP addresses for the host name, or we cannot resolve possible hostname to an IP
	 * return null for null input
	 */
	public static String resolveServerAddress(String hostname) {
		String resolvedIP = null;
		try {
		    if (hostname != null) {
			    InetAddress[] ipAddrs;
			    // Loopback names map to the local host's address. For example, "localhost" returns
			    // that machine's IP, not 127.0.0.1.
			    if ("127.0.0.1".equals(hostname) || "localhost".equals(hostname)) {
			    	ipAddrs = new InetAddress[1];
			    	ipAddrs[0] = InetAddress.getLocalHost();
			    } else {
			    	ipAddrs = InetAddress.getAllByName(hostname);
			    }
			    
				// Zero addresses, or more than one, fall back to the hostname as given. Any
				// resolution failure does the same.
				int sz = (ipAddrs == null ? 0 : ipAddrs.length);
			    if (sz == 1) {
			    	LOG_RES.logger().debug("0205.0031", new Object[]{hostname, ipAddrs[0].getHostAddress()});
			    	resolvedIP = ipAddrs[0].getHostAddress(); 
			    } else {
			    	LOG_RES.logger().warn("0205.0030", new Object[]{hostname});
			    	resolvedIP = hostname;
			    }
		    }
		} catch (Exception e) {
	    	LOG_RES.logger().warn("0205.0030", new Object[]{hostname}, e);
	    	resolvedIP = hostname;
		}
		
		return resolvedIP;
	}

	protected abstract void onInit() throws Exception;

	protected abstract void onDestroy() throws Exception;

	//	template hook method
	protected void onLazyInit() throws Exception {
	}

	//	template hook method
	protected abstract void onSend(Serializable eventContent) throws Exception;

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	public static void traceLogInvoke(String txt) {
		if (LOG_RES.logger().isDebugEnabled()) {
			LOG_RES.logger().getLog4jLogger().debug("LogInvocation: " + txt);
		}
	}

	public static void traceLogInvoke(Event event, String txt) {
		traceLogInvoke(txt);
	}

	/**
	 * Exceptions already of the platform type pass through send, init and destroy without being
	 * logged again.
	 */
	public static boolean isPgMenException(RuntimeException e) {
		return e instanceof IPgMenException || e instanceof PgMenException;
	}
}
