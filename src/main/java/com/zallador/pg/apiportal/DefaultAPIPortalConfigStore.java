package com.zallador.pg.apiportal;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Default API portal configuration store implementation. <br/>
 * Stores the configurations as XMLs and provides facilities for loading, storing and deleting them.
 */
public class DefaultAPIPortalConfigStore implements IAPIPortalConfigStore
{
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE);
	
	/**
	 * The suffix of the XML files storing the configurations
	 */
	public static final String CFG_FILE_SUFFIX = "xml";
	
	/**
	 * The location of the configurations, it may or may not exist
	 */
	private String configLoc;
	/**
	 * The location of the configurations in resolved form, this is either the non-resolved location or a location within PG data
	 */
	private File configDir;
	/**
	 * A JAXB marshaller used for storing the configurations as XMLs
	 */
	private Marshaller marshaller;
	/**
	 * An JAXB unmarshaller used for loading the configurations
	 */
	private Unmarshaller unmarshaller;
	
	/**
	 * A JAXB failure is only logged, leaving marshaller and unmarshaller null.
	 */
	public DefaultAPIPortalConfigStore()
	{
		try
		{	
			JAXBContext ctx = JAXBContext.newInstance(DefaultAPIPortalConfig.class);
			marshaller = ctx.createMarshaller();
			unmarshaller = ctx.createUnmarshaller();
		}
		catch (JAXBException e)
		{
			LOG_RES.logger().error("0010.0415", e);
		}
	}
		
	/** 
	 * <br/>See {@link IAPIPortalConfigStore#store(IAPIPortalConfig)}
	 */
	@Override
	public void store(IAPIPortalConfig config)
	{
		// The file name is the ID plus ".xml"; ID "p1" gives p1.xml. delete and load rely on the
		// same naming.
		String cfgFileName = config.getID() + "." + CFG_FILE_SUFFIX;
		File cfgFile = new File(getConfigDir(), cfgFileName);
		try
		{
			marshaller.marshal(config, cfgFile);
		}
		catch (JAXBException e)
		{
			LOG_RES.logger().error("0010.0416", e);
		}
	}
	
	/** 
	 * <br/>See {@link IAPIPortalConfigStore#delete(String)} 
	 */
	@Override
	public void delete(String ID)
	{
		if (StringUtils.isNotEmpty(ID))
		{
			File cfgFile = new File(getConfigDir(), ID + "." + CFG_FILE_SUFFIX);
			if (cfgFile.exists())
			{
				boolean isDeleted = cfgFile.delete();
				if (!isDeleted)
				{
					LOG_RES.logger().error("0010.0417", cfgFile.getAbsolutePath());
				}
			}
			else
			{
				// Deleting a config with no file only logs an error.
				LOG_RES.logger().error("0010.0418", cfgFile.getAbsolutePath());
			}
		}
	}
	/**
	 * <br/>See {@link IAPIPortalConfigStore#load()} 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<IAPIPortalConfig> load()
	{
		// Returns an immutable empty set when no files are found; otherwise it returns a new
		// HashSet.
		Collection<IAPIPortalConfig> configs = Collections.<IAPIPortalConfig>emptySet();
		// Only files ending in xml directly inside the directory are read; subdirectories are
		// skipped.
		Collection<File> cfgFiles = FileUtils.listFiles(getConfigDir(), new String[] { CFG_FILE_SUFFIX }, false);
		if (cfgFiles != null && cfgFiles.size() > 0)
		{
			configs = new HashSet<IAPIPortalConfig>();
			for (File f : cfgFiles)
			{
				try
				{	
					Object o = unmarshaller.unmarshal(f);
					// Objects of other types are skipped silently; a JAXB failure on one file is
					// logged and the remaining files still load.
					if (o != null && o instanceof IAPIPortalConfig)
					{
						IAPIPortalConfig config = (IAPIPortalConfig)o;
						configs.add(config);
						LOG_RES.logger().info("0010.0419", config.getID());
					}
				}
				catch (JAXBException e)
				{
					LOG_RES.logger().error("0010.0420", new Object[] { f.getPath() }, e);
				}
			}
		}
		return configs;
	}
	
	/**
	 * A setter for the config store directory property
	 * @param configLoc the location of the configuration store
	 */
	public void setConfigLoc(String configLoc)
	{
		this.configLoc = configLoc;
	}
	
	public Marshaller getMarshaller() 
	{
		return marshaller;
	}

	public Unmarshaller getUnmarshaller() 
	{
		return unmarshaller;
	}
	
	/**
	 * Resolved on first use and cached, so a later setConfigLoc does not change the directory.
	 */
	private File getConfigDir()
	{
		if (configDir == null)
		{
			configDir = initConfigLocation();
		}
		return configDir;
	}
	
	private File initConfigLocation()
	{
		// An existing configLoc is used as given; otherwise it is resolved through ConfigUtil and
		// created if absent.
		File configDir = new File(configLoc);
		if (!configDir.exists())
		{
			try
			{
				String path = ConfigUtil.getInstance().getResourceByPath(configLoc);
				configDir = new File(path);
				if (!configDir.exists())
				{
					boolean isCreated = configDir.mkdirs();
					if (!isCreated)
					{
						LOG_RES.logger().error("0010.0421", configDir.getAbsolutePath());
					}
					else
					{
						LOG_RES.logger().info("0010.0422", configDir.getAbsolutePath());
					}
				}
			}
			catch (Exception e)
			{
				// If resolution throws, the unresolved configLoc directory is returned.
				LOG_RES.logger().error("0010.0423", configLoc, e);
			}
		}
		return configDir;
	}
}
