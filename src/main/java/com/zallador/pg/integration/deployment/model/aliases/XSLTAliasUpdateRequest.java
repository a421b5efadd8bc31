package com.zallador.pg.integration.deployment.model.aliases;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias described as an XSLT script. */
public class XSLTAliasUpdateRequest extends AliasUpdateRequest {

    /**
     * Stored as given; the content is not parsed or checked here. Package-private, so package
     * classes can read it directly.
     */
    String xsltContent;

    /**
     * Gets the XSLT content for the request.
     *
     * @return  the XSLT content
     */
    public String getXSLTContent() {
      return xsltContent;
    }


    /**
     * Sets the XSLT content for the request
     *
     * @param xsltContent
     *      the XSLTContent
     */
    public void setXSLTContent(String xsltContent) {
      this.xsltContent = xsltContent;
    }
}
