/*
 * Marshaller listener that adds content JAXB does not map to the DOM Document being filled. After
 * a SecureAlias is marshalled, it appends a secure-string element with its secure string to the
 * document's first child; after an XSLTAlias, it appends an xsltFileContent element. The Document
 * passed in must be the marshal target, and nothing is added when it is null.
 */
package com.zallador.pg.aliases.securealias;

import com.zallador.pg.aliases.xsltalias.XSLTAlias;
import com.zallador.pg.logging.PGLoggingResources;

import javax.xml.bind.Marshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AliasMarshallListener extends Marshaller.Listener {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			AliasMarshallListener.class, PGLoggingResources.LoggingFacility.CORE);

	Document target;
	/**
	 * Set by the first SecureAlias, so later SecureAlias objects handled by this listener add no
	 * element; XSLT content has no such guard.
	 */
	boolean isNodeAddedToTarget;

	public AliasMarshallListener(Document doc) {
		target = doc;
	}

	@Override
	public void afterMarshal(Object source) {

		if (source instanceof SecureAlias) {
			if(!this.isNodeAddedToTarget) {
				SecureAlias alias = (SecureAlias) source;

				if (target != null) {
					Element secureString = target
							.createElement("secure-string");

					secureString.appendChild(target.createTextNode(alias
							.getSecureString()));
					
					isNodeAddedToTarget  = true;

					// getFirstChild must already exist here, so marshalling has to have written
					// the root into the target before this runs.
					target.getFirstChild().appendChild(secureString);
					LOG_RES.logger().debug("0010.0823", alias.getName());
				}
			}
		}else  if(source instanceof XSLTAlias){
			XSLTAlias xsltAlias = (XSLTAlias)source;
			if (target != null) {
				Element xsltContent = target
						.createElement("xsltFileContent");

				xsltContent.appendChild(target.createTextNode(xsltAlias
						.getXsltFileContent()));

				target.getFirstChild().appendChild(xsltContent);
			}
		}
	}

}
