package com.zallador.pg.integration.deployment.aliases;

import com.zallador.pg.aliases.AliasTypes;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.aliases.xsltalias.XSLTAlias;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.XSLTAliasUpdateRequest;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * This class handles the deployment of XSLTAliases. It either creates or updates aliases.
 */

public class XSLTAliasDeploymentManager extends AliasDeploymentManager {

    /**
     * Creates a new or updates an existing XSLT alias. The request is converted into an
     * {@link XSLTAlias} and added to the alias store.
     * 
     * @param inRequest A generic update request.
     * @return Response of the create or update operation.
     */
    protected AliasUpdateResponse updateAlias(AliasUpdateRequest inRequest) {
        // The response starts as null so the finally block can tell whether one was built; if not,
        // the trace logs "unknown" for every field.
        AliasUpdateResponse response = null;
        try {
            // A request of another class fails this cast, and the exception is caught below and
            // returned as a failed response instead of being thrown.
            XSLTAliasUpdateRequest request = (XSLTAliasUpdateRequest) inRequest;
            XSLTAlias newAlias = convert(request);
            // Success is reported only after the alias has been added and stored without an
            // exception.
            this.addToStore(newAlias);
            response = createResponse(inRequest, true, null);
        } catch (Exception e) {
            Object[] params = { "updateXSLTAlias", inRequest.getAliasTypes().toString(), e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0396", params);
            response = createFailedResponse(inRequest, e);
        } finally {
            // The trace parameters are built only when trace is enabled.
            if (LOG_RES.logger().isTraceEnabled()) {
                Object[] params = { "unknown", "unknown", "unknown" };
                if (response != null) {
                    params[0] = inRequest.getAliasTypes();
                    params[1] = response.getKey();
                    params[2] = response.getStatusCode();
                }
                LOG_RES.logger().trace("0030.0397", params);
            }
        }
        return response;
    }

    /**
     * Add the provided {@link XSLTAlias} to the XSLT alias store.
     * 
     * @param newAlias The alias to add to store
     */
    public void addToStore(XSLTAlias newAlias) {
        // The alias is added to the XSLT alias manager first, then the controller stores all
        // aliases.
        AliasesBeanHelpher.getXSLTAliasManager().addAlias(newAlias);
        AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
    }

    /**
     * Method converts a XSLTAliasUpdateRequest to XSLTAlias
     */
    protected XSLTAlias convert(XSLTAliasUpdateRequest request) throws Exception {
        // Inside updateAlias this exception is caught and becomes a failed response.
        if (request == null) {
            LOG_RES.logger().error("0010.0345");
            LocalizedMessage msg = LOG_RES.newMessage("0010.0345");
            throw new IllegalArgumentException(msg.getMessage());
        }
        String name = request.getName();
        String key = request.getKey();
        String xsltContent = request.getXSLTContent();
        // Only null content is rejected here; empty content passes convert and is rejected only by
        // validateRequest. The error includes the alias name and type.
        if (xsltContent == null) {
            Object[] params = { name, request.getAliasTypes().toString(), "xsltContent" };
            LOG_RES.logger().error("0030.0419", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0419", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        XSLTAlias aliasToReturn = new XSLTAlias();
        aliasToReturn.setKey(key);
        aliasToReturn.setName(name);
        aliasToReturn.setDescription(request.getDescription());
        aliasToReturn.setXsltFileContent(xsltContent);
        return aliasToReturn;

    }

    /**
     * Validates create or update request for XSLT aliases. Verifies that the alias type is
     * {@link AliasTypes#XSLT_ALIAS} and, after the base validation, that the XSLT content is
     * not empty or null.
     * 
     * @param inRequest Generic update request.
     * @return null if validation is successful, otherwise an instance of response containing error
     *         information is returned.
     */
    protected AliasUpdateResponse validateRequest(AliasUpdateRequest inRequest) {
        LocalizedMessage msg = null;
        // The type is checked before the cast and the base validation, so a wrong type is reported
        // without running either.
        if (!AliasTypes.XSLT_ALIAS.equals(inRequest.getAliasTypes())) {
            Object[] params = { "type" };
            LOG_RES.logger().error("0030.0398", params);
            msg = LOG_RES.newMessage("0030.0398", params);
            return createResponse(inRequest, false, msg.getMessage());
        }
        XSLTAliasUpdateRequest xsltAliasUpdate = (XSLTAliasUpdateRequest) inRequest;
        // A non-null result from the base validation is returned unchanged, and the XSLT content
        // is checked only when the base validation passes.
        AliasUpdateResponse response = super.validateRequest(xsltAliasUpdate);
        if (response == null) {
            if (eitherNullOrEmpty(xsltAliasUpdate.getXSLTContent())) {
                Object[] params = { "xsltContent" };
                LOG_RES.logger().error("0030.0398", params);
                msg = LOG_RES.newMessage("0030.0398", params);
            }
            // Returning null means the request is valid.
            return msg == null ? null : createResponse(inRequest, false, msg.getMessage());
        }
        return response;
    }

    /**
     * Writes the XSLT content to the file resolved from the given path, creating the file and
     * its parent directories if needed.
     * 
     * @param filePath Path of the resource to write to.
     * @param xsltContent Content to write.
     * @throws Exception If writing fails.
     */
    public static void writeToFile(String filePath, String xsltContent) throws Exception {
        // The given path is resolved through ConfigUtil rather than used directly as a file system
        // path.
        File file = new File(ConfigUtil.getInstance().getResourceByPath(filePath));
        if (!file.exists()) {
            // mkdirs returns false when the directories already exist, and a false result from
            // createNewFile is only logged at debug, so writing continues either way.
            boolean isDirCreated = file.getParentFile().mkdirs();
            boolean isFileCreated = file.createNewFile();
            if (!isFileCreated) {
                Object[] params = { filePath, isDirCreated, isFileCreated };
                LOG_RES.logger().debug("0030.0422", params);
            }
        }
        BufferedWriter writer = null;
        try {
            // With append set to false, an existing file is truncated and afterwards holds only
            // the new content. FileWriter writes in the platform default encoding.
            writer = new BufferedWriter(new FileWriter(file, false));
            writer.write(xsltContent);
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing flushes the buffered content, and doing it in finally releases the file when
            // the write fails too.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
