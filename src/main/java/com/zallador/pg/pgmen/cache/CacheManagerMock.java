package com.zallador.pg.pgmen.cache;

public class CacheManagerMock extends CacheManager
{
	
	private boolean isSenior = false;
	/**
	 * Returns the singleton instance of this class, replacing any instance
	 * that is not a mock.
	 * 
	 * @return The singleton cache manager. May not be <code>null</code>.
	 */
	public static CacheManager inst()
	{
		// Replaces a plain CacheManager already created by CacheManager.inst(), so tests always
		// get the mock.
		if ( (_me == null) || !(_me instanceof CacheManagerMock) )
			_me = new CacheManagerMock();
		
		return _me;
	}
	
	
	@Override
	public boolean isControllingNodeInCluster()
	{
		// Answers from the flag alone, never from a factory; defaults to false.
		return isSenior;
	}

	public void setControllingNodeInCluster(boolean inFlag)
	{
		isSenior = inFlag;
	}
	
}
