package com.zallador.pg.mediators.xslt;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolUtils;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Pools Transformer instances for one compiled stylesheet, so each stylesheet has its own pool.
 */
public class XSLTManager {

	/**
	 * Pool object factory used to create new versions of requested objects
	 */
	private PoolableObjectFactory objFactory;

	private ObjectPool pool;

	private Templates templates;

	public static final int INITIAL_SIZE = 5;

	private final PGLogger logger =
	    new PGLoggingResources(ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT).logger();

	/**
	 * Creates a pool of Transformer instances for the given compiled templates
	 *
	 * @param templates the compiled XSLT templates
	 */
	public XSLTManager(Templates templates) {
		this.templates=templates;
		this.objFactory = new TransformerPoolableObjectFactory(templates);

		try {
			// checkedPool accepts only Transformer objects. The soft-reference pool lets idle
			// instances be reclaimed under memory pressure. If creation fails, pool stays null,
			// and borrow and return then fail inside their catch blocks.
			this.pool =
					PoolUtils.checkedPool(new SoftReferenceObjectPool(objFactory, getInitialPoolSize()),
							Transformer.class);
		} catch (Exception e) {
			this.logger.error("0002.0022", e);
		}
	}
	
	
	private int getInitialPoolSize() {
		int size = INITIAL_SIZE;
		IConfigurationManager configuration =
		    (IConfigurationManager) BeanConfigUtil
		        .getInstance()
		        .getBean("configManager");
		// fetch all PG specific configurations
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		
		if (extendedConfigurations != null) {
			// fetch all PG specific configurations
			Map<String, Object> properties = extendedConfigurations.getProperties();
			try {
				// A missing or non-numeric value throws NumberFormatException and keeps the
				// default. For example, "10" gives 10, while "abc" or no entry gives 5.
				size = Integer.parseInt((String)properties.get("transformerPoolSize"));
			}catch(NumberFormatException ne) {
				//do nothing, in case of any exception or invalid data, send default values
			}
		}
		return size;
	}

	/**
	 * Obtain a Transformer for use with configuration for this mediator
	 * instance
	 *
	 * @return a Transformer for the managed templates
	 */
	public Transformer getTransformer() {
		// Transformer is not thread safe
		// during transformation this instance is "housing/hosting" the transformation
		// - the instance for a given xslt content is stored in a Pool and recycled
		// through the pool based on requests
		// each pool is specific to an XSLT stylesheet (different xslt == different pool of instances)
		Transformer transformer = null;
		try {
			// Any borrow failure, including a null pool, is logged and falls back to creating a
			// transformer below.
			transformer = (Transformer) getPool().borrowObject();
		} catch (Exception e) {
			// something unexpected happened - the pool had an exception occurred when
			// borrowing an object
			this.logger.error("0002.0023", e);
		}

		// no instance could be borrowed - get a new one directly
		if (transformer == null) {
			try {
				// get a new instance - for safety/sanity
				transformer = this.templates.newTransformer();
			} catch (TransformerConfigurationException e) {
				// now we have a serious concern - this would be a config problem
				this.logger.error("0002.0024", e);
			}
		}

		return transformer;
	}

	/**
	 * Return a transformer to the pool - this is to be called after a <code>xsl:transform</code> has
	 * been executed
	 * 
	 * @param transformer the Transformer to return to the pool
	 */
	public void returnTransformer(Transformer transformer) {
		if (transformer != null) {
			try {
				// A failed return is only logged, and the transformer is then dropped.
				getPool().returnObject(transformer);
			} catch (Exception e) {
				this.logger.error("0002.0025", e);
			}
		}
	}

	public void setObjFactory(PoolableObjectFactory objFactory) {
		this.objFactory = objFactory;
	}

	public PoolableObjectFactory getObjFactory() {
		return this.objFactory;
	}

	public void setPool(ObjectPool pool) {
		this.pool = pool;
	}

	public ObjectPool getPool() {
		return this.pool;
	}

}
