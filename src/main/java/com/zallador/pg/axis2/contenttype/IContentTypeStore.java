/*
 * Contract for loading and saving the set of content type definitions.
 */
package com.zallador.pg.axis2.contenttype;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypes;

public interface IContentTypeStore {

    JaxbContentTypes readFromStore();
    
    void writeToStore();

}
