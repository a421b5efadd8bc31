/*
 * Maps one REST request value into a SOAP payload. The constructor compiles an XPath with its
 * namespace bindings, and map writes the values from the subclass's getValues into the first node
 * that XPath selects. Subclasses set name and parameter in their constructors. map reads
 * parameter's required flag, its enum list and its schema type, so parameter must be set before
 * map runs.
 */
package com.zallador.pg.rest2soap.mapper;

import com.zallador.apigateway.api.model.rest.AbstractSerializableParameter;
import com.zallador.apigateway.api.model.rest.maping.Namespaces;
import com.zallador.apigateway.api.model.rest.maping.Xpath;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;

import java.util.List;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

@SuppressWarnings("unused")
public abstract class AbstractMapper {
    private static String ARRAY_TYPE_KEY = "array";
    protected String name;
    protected SynapseXPath xpath;
    protected AbstractSerializableParameter parameter;

    public AbstractMapper(Xpath path) throws JaxenException {
        String xpathValue = path.getXpath();
        xpath = new SynapseXPath(xpathValue);
        List<Namespaces> namespacesInput = path.getNamespaces();
        if (namespacesInput != null) {
            for (Namespaces namespace : namespacesInput) {
                String prefix = namespace.getPrefix();
                String uri = namespace.getUri();
                xpath.addNamespace(prefix, uri);
            }
        }
    }

    /**
     * Returns null when the XPath matches nothing or no value can be used. Missing values fall
     * back to the enum list only for optional parameters, so a required parameter without a value
     * leaves the node unchanged.
     */
    public OMElement map(OMElement input, MessageContext context) throws JaxenException {
        OMElement matchingNode = getMatchingNode(input);
        if (matchingNode == null) {
            return null;
        }
        List<String> values = getValues(context);
        if(values == null || values.isEmpty()){
            if(parameter.getRequired()){
                return null;
            }
            List<String> defaultValues = parameter.getEnum();
            if(defaultValues == null || defaultValues.isEmpty()){
                return null;
            }
            values = defaultValues;
        }
        String type = null;
        Schema schema = ((Parameter) (Object) parameter).getSchema();
        if (schema != null) {
            Schema resolvedSchema = schema.resolveSchema(null);
            if (resolvedSchema != null) {
                type = (resolvedSchema).getType();
            }
        }
        // For an array type with values ["a","b"], the matched node is detached and one clone per
        // value is appended to its former parent. This adds elements "a" and "b" after the
        // parent's other children, and the detached original is returned. In every other case only
        // the first value is written.
        if (ARRAY_TYPE_KEY.equalsIgnoreCase(type) && values.size()>1) {
            OMContainer parent = matchingNode.getParent();
            matchingNode.detach();
            values.forEach(x -> {
                OMElement clonedElement = matchingNode.cloneOMElement();
                clonedElement.setText(x);
                parent.addChild(clonedElement);
            });
        }else{
            String valueToSet = values.get(0);
            matchingNode.setText(valueToSet);
        }
        return matchingNode;
    }

    /**
     * Only the first selected node is used, and it is cast to OMElement.
     */
    protected OMElement getMatchingNode(Object input) throws JaxenException {
        List<?> selectNodes = xpath.selectNodes(input);
        if (selectNodes != null && !selectNodes.isEmpty()) {
            return (OMElement) selectNodes.get(0);
        }
        return null;
    }

    public abstract List<String> getValues(MessageContext context);
}
