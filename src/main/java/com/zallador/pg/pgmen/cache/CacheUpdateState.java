package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/**
 * Holds a cache state together with the uid of the cluster member that set it,
 * so it is known who set the state last.
 */
public class CacheUpdateState implements Serializable
{
	
	/**
	 * Fixed so serialized states stay readable between members running this class.
	 */
	private static final long serialVersionUID = 1L;

	private CacheState state;
	
	private String memberUid;
	
	/**
	 * Constructor that assumes no defaults.
	 * @param inState The state to use. This MUST NOT be <code>null</code>.
	 * @param inUid The member unique-id. May be <code>null</code>.
	 */
	public CacheUpdateState(CacheState inState, String inUid)
	{
		state = inState;
		memberUid = inUid;
	}
	
	/**
	 * Produces a string dump of the state.
	 */
	@Override
	public String toString()
	{
		StringBuilder buff = new StringBuilder("CacheUpdateState: ");
		// Dereferences state, so a null state makes toString throw NullPointerException; hence the
		// non-null rule on the constructor.
		buff.append("state(").append(state.toString());
		buff.append("), member(").append(memberUid);
		buff.append(")");
		return buff.toString();
	}
	
	public CacheState getState() 
	{
		return state;
	}
	
	public void setState(CacheState inState) 
	{
		state = inState;
	}
	
	public String getMemberUid() 
	{
		return memberUid;
	}
	
	/**
	 * Records which member set the state last.
	 */
	public void setMemberUid(String inUid) 
	{
		memberUid = inUid;
	}
}
