package com.zallador.apigateway.runtime.umc;

import com.zallador.apigateway.api.model.umc.User;

/**
 * Extends the ACL search interface, so every user manager also answers access profile lookups for
 * a message context.
 */
public interface ISUserManager extends IUserAclsSearch {
	
	/**
	 * Bean name constant; lookups by name depend on this exact string.
	 */
	public static final String BEAN_NAME = "ISUserManager";
	
	/**
	 * Create a new user.
	 */
	User create(User user) throws Exception;

	/**
	 * Update an already existing user.
	 */
	User update(User user) throws Exception;

	/**
	 * Delete the given user
	 */
	void delete(User user) throws Exception;

	/**
	 * Delete the user based on the username
	 */
	void delete(String userName) throws Exception;

	/**
	 * Getter and setter for the invoking user's name. Both may throw checked exceptions.
	 */
	String getCurrentInvokingUser() throws Exception;

	void setCurrentInvokingUser(String currentUser) throws Exception;

	/**
	 * Update the user for the calling from cluster sync event or cluster starup event,
	 */
	public User update(User user,boolean isCalledFromClusterInvocation)throws Exception;

	/**
	 * Creates new user for the calling from cluster sync event or cluster starup event,
	 */
	public User create(User user,boolean isCalledFromClusterInvocation) throws Exception;

	/**
	 * Update the user as part of a first time password change.
	 * The default implementation returns the user unchanged.
	 */
	default User update(User user,boolean isCalledFromClusterInvocation, boolean isFirstTimeChange)throws Exception {
		// Implementations that do not override this ignore both flags, so no first-time change
		// handling happens.
		return user;
	}
}
