/*
 * Alias that holds the text of an XSLT document as a string, on top of the base alias data. With
 * XmlAccessType.NONE, JAXB binds only annotated members, so the unannotated XSLT content is not
 * marshalled with name and description.
 */
package com.zallador.pg.aliases.xsltalias;

import com.zallador.pg.aliases.AbstractAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "xsltAliasType", propOrder =
{
    "name", "description"
})
@XmlAccessorType(XmlAccessType.NONE)

public class XSLTAlias extends AbstractAlias
{


    // Starts as an empty string, so the getter returns non-null until a caller sets null.
    private String xsltFileContent = "";

    public XSLTAlias()
    {
    }

    public String getXsltFileContent()
    {
        return xsltFileContent;
    }

    public void setXsltFileContent(String xsltFileContent)
    {
        this.xsltFileContent = xsltFileContent;
    }


}
