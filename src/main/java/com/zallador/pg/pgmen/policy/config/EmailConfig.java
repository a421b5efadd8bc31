package com.zallador.pg.pgmen.policy.config;

import java.util.List;

/**
 * This class represents the DestinationInfo for Email Events -
 * 
 * It contains information about the Email endpoint.
 */
public class EmailConfig extends DestinationConfig
{
	/** Unique number */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setToEmailAddresses is called. The list is stored as given, not copied.
	 */
	List<String> _toEmailAddresses = null;

	/**
	 * Constructor.
	 */
	public EmailConfig()
	{
		super(DestinationConfigType.SMTP);
	}

	/**
	 * Sets the 'to' email addresses.
	 * @param emailAddresses List of email addresses.
	 */
	public void setToEmailAddresses(List<String> emailAddresses)
	{
		// Passing null clears the addresses.
		_toEmailAddresses = emailAddresses;
	}

	/**
	 * Gets the 'to' email addresses.
	 */
	public List<String> getToEmailAddresses()
	{
		return _toEmailAddresses;
	}
}
