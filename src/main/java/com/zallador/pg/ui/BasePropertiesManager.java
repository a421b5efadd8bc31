/*
 * Abstract base for property managers that pass saved settings on to observers keyed by form tag.
 * init registers the injected observers with Observable and creates the message list, so it must
 * run before addMessage or getMessages. notifyObservers(Properties) finds the single observer
 * mapped to the properties' form tag, adds the current locale and calls that observer's update
 * directly. No other observer receives those properties, and setChanged is not needed. Subclasses
 * supply saveProperties and getProperties.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public abstract class BasePropertiesManager extends Observable implements IPropertiesManagerWithMessages,
																FilePropertiesConstants
{
	final static PGLoggingResources LOG_RES = new PGLoggingResources(BasePropertiesManager.class,
																			PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();

	protected boolean refresh;

	/**
	 * Maps form tag to the observer for that form, for example "snmp-config-edit" to the SNMP
	 * settings handler.
	 */
	protected Map<String, Observer> observers;

	/**
	 * Created in init; messages added before init would fail on a null list.
	 */
	protected List<String> errMsgs;

	public void init()
	{
		//add objects registered as observers via spring config
		if (observers != null)
		{
			Iterator<Observer> it = observers.values().iterator();
			Observer o = null;
			while (it.hasNext())
			{
				o = it.next();
				addObserver(o);
			}
		}
		errMsgs = new ArrayList<String>();
	}

	protected void shutdown()
	{
		// Leaves observers null, so notifyObservers must not run after shutdown. Observers added
		// to Observable in init stay registered there.
		observers.clear();
		observers = null;
	}

	public void setRefresh(boolean refresh)
	{
		this.refresh = refresh;
	}

	public void setObservers(Map<String, Observer> observers)
	{
		this.observers = observers;
	}

	@Override
	public void addMessage(String inMessage)
	{
		if (StringUtils.isNotEmpty(inMessage))
		{
			errMsgs.add(inMessage);
		}
	}

	public String[] getMessages()
	{
		return errMsgs.toArray(new String[errMsgs.size()]);
	}

	public void notifyObservers(Properties props)
	{
		// A missing form tag or an unmapped tag is only logged at debug level, and no observer is
		// called.
		String formTag = (String) props.get(FORM_TAG);
		if (formTag == null)
		{
			logger.debug("0010.0074", new Object[] { FORM_TAG });
		}
		else
		{
			Observer o = observers.get(formTag);
			if (o == null)
			{
				logger.debug("0010.0075", new Object[] { formTag });
			}
			else
			{
				//we'd like to send the locale attached to the process that sends on the message
				//however it will be retrieved by the observer from this thread
				Locale locale = InvokeState.getCurrentLocale();
				// The locale is stored as three separate strings so the observer can rebuild it on
				// its own thread.
				props.put("pg.locale.country", locale.getCountry());
				props.put("pg.locale.language", locale.getLanguage());
				props.put("pg.locale.variant", locale.getVariant());

				o.update(this, props);
			}
		}
	}

	public abstract boolean saveProperties(Properties props);

	public abstract Properties getProperties();
}
