/*
 * Form-tag values that name configuration pages; FORM_TAG is the property key that carries one of
 * them.
 */
package com.zallador.pg.ui;

public interface FilePropertiesConstants
{
	public static final String FORM_TAG = "form-tag";

	public static final String GENERAL_PAGE_FORM_TAG = "general-config-edit";

	public static final String SNMP_PAGE_FORM_TAG = "snmp-config-edit";

	public static final String EMAIL_PAGE_FORM_TAG = "email-config-edit";

	public static final String CENTRASITE_PAGE_FORM_TAG = "centrasite-config-edit";

	public static final String NERV_PAGE_FORM_TAG = "nerv-config-edit";

	/**
	 * Lists all five page tags, for code that walks through every form.
	 */
	public static final String[] FORMS = {	GENERAL_PAGE_FORM_TAG,
											SNMP_PAGE_FORM_TAG,
											EMAIL_PAGE_FORM_TAG,
											CENTRASITE_PAGE_FORM_TAG,
											NERV_PAGE_FORM_TAG };

}
