/*
 * Supplies a request header as the value for the base mapper. The header is looked up by the
 * parameter's name in the TRANSPORT_HEADERS map of the message context.
 */
package com.zallador.pg.rest2soap.mapper;

import com.zallador.apigateway.api.model.rest.maping.MappedHeaderParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.jaxen.JaxenException;

@SuppressWarnings("unused")
public class HeadersMapper extends AbstractMapper {

    public HeadersMapper(MappedHeaderParameter path) throws JaxenException {
        super(path.getXpath());
        name = path.getParameter().getName();
        parameter = path.getParameter();
    }

    /**
     * Returns null when the header map or the header is absent; the lookup is an exact key match.
     */
    public String getValue(MessageContext context) {
        String stringValue = null;
        @SuppressWarnings({ "unchecked" })
        Map<String, String> headers = (Map<String, String>) context.getProperty("TRANSPORT_HEADERS");
        if (headers != null) {
            stringValue = headers.get(name);
        }
        return stringValue;
    }

	/**
	 * A missing header gives an empty list, so the base map either falls back to enum values or
	 * returns null.
	 */
	@Override
	public List<String> getValues(MessageContext context) {
		List<String> returnList = new ArrayList<>();
		String value = getValue(context);
		if(value!=null){
            returnList.add(value);
        }
		return returnList;
	}

}
