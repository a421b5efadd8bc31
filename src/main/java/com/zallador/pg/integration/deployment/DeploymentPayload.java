/*
 * Holds the batches of deployment and undeployment requests of each kind (services, consumers,
 * registered consumer names, API keys, OAuth2 clients and aliases) that a subclass fills through
 * the protected lists. Each getter hands back a new ArrayList with the same elements, so adding to
 * or clearing the returned collection leaves the stored list untouched. When its list is
 * non-empty, a getter also writes a trace message carrying a label and the count, using either the
 * deploy or the undeploy message id. Static helpers parse date strings through one lazily created
 * DatatypeFactory, decode Base64 text and forward null-or-empty checks to CollectionUtils.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

public abstract class DeploymentPayload {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            DeploymentPayload.class,
            PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    /**
     * getKeyPrefix returns its own copy of this literal rather than reading this field, so the two
     * stay equal only if they are edited together.
     */
    protected static final String KEY_PREFIX = "med:";

    public static String getKeyPrefix() {
        return "med:";
    }

    /**
     * Built during class initialisation from getKeyPrefix, giving "med:statusCode" here and
     * "med:statusMessage" on the next line.
     */
    public static final String STATUS_CODE_KEY = getKeyPrefix() + "statusCode";
    public static final String STATUS_MSG_KEY = getKeyPrefix() + "statusMessage";

    /**
     * Stays null until the first getDatatypeFactory call creates it, and that instance is then
     * shared by every later caller.
     */
    private static DatatypeFactory DT_FACTORY = null;

    /**
     * Each request list starts empty here, subclasses add entries to it, and the getters below
     * copy them out.
     */
    protected List<VirtualServiceDeployInput> serviceDeployRequests =
            new ArrayList<>();
    protected List<VirtualServiceUndeployInput> serviceUndeployRequests =
            new ArrayList<>();
    protected List<ConsumerApplicationUpdateInput> consumerUpdateRequests =
            new ArrayList<>();
    protected List<ConsumerApplicationRemoveInput> consumerRemoveRequests =
            new ArrayList<>();
    protected List<RegisteredConsumerNamesUpdateInput> registeredConsumerUpdateRequests =
            new ArrayList<>();
    protected List<RegisteredConsumerNamesRemoveInput> registeredConsumerRemoveRequests =
            new ArrayList<>();
    protected List<ApiKeysDeployInput> apiKeysDeployRequest = new ArrayList<>();
    protected List<ApiKeysUndeployInput> apiKeysUndeployRequest = new ArrayList<>();
    /**
     * The three alias lists have no initializer and are filled in by the constructor instead, so
     * they are also non-null once construction finishes.
     */
    protected List<AliasUpdateRequest> aliasUpdateRequest;
    protected List<AliasServiceAssociationUpdateInput> aliasServiceAssocUpdateRequest;
    protected List<AliasRemoveRequest> aliasRemoveRequest;
    protected List<OAuth2ClientDeploymentInput> oAuth2ClientDeploymentInput = new ArrayList<>();
    protected List<OAuth2ClientUndeploymentInput> oAuth2ClientUndeploymentInput = new ArrayList<>();
    protected List<OAuth2ClientRegistrationInput> oauth2ClientRegistrationInput = new ArrayList<>();


    /**
     * Package-private, so every concrete payload must be a subclass declared in this package.
     */
    DeploymentPayload() {
        this.aliasUpdateRequest =
                new ArrayList<>();
        this.aliasServiceAssocUpdateRequest =
                new ArrayList<>();
        this.aliasRemoveRequest = new ArrayList<>();
    }

    /**
     * Copies the stored list and logs only when it has entries. With three entries the caller gets
     * a new list of three and one trace message with "Service(s)" and 3. With none it gets an
     * empty list and nothing is logged.
     */
    public Collection<VirtualServiceDeployInput> getServiceDeployRequests() {
        List<VirtualServiceDeployInput> returnList =
                new ArrayList<>();

        if (this.serviceDeployRequests.size() > 0) {
            returnList.addAll( this.serviceDeployRequests );

            logDeployTraceMessage( "Service(s)",
                    this.serviceDeployRequests.size() );
        }

        return returnList;
    }

    /**
     * Same copy-and-log pattern, but the count is reported through the undeploy message id, not
     * the deploy one.
     */
    public Collection<VirtualServiceUndeployInput> getServiceUndeployRequests() {
        List<VirtualServiceUndeployInput> returnList =
                new ArrayList<>();

        if (this.serviceUndeployRequests.size() > 0) {
            returnList.addAll( this.serviceUndeployRequests );

            logUndeployTraceMessage( "Service(s)",
                    this.serviceUndeployRequests.size() );
        }

        return returnList;
    }

    public Collection<ConsumerApplicationUpdateInput> getConsumerUpdateRequests() {
        List<ConsumerApplicationUpdateInput> returnList =
                new ArrayList<>();

        if (this.consumerUpdateRequests.size() > 0) {
            returnList.addAll( this.consumerUpdateRequests );

            logDeployTraceMessage( "Consumer(s)",
                    this.consumerUpdateRequests.size() );
        }

        return returnList;
    }

    public Collection<ConsumerApplicationRemoveInput> getConsumerRemoveRequests() {
        List<ConsumerApplicationRemoveInput> returnList =
                new ArrayList<>();

        if (this.consumerRemoveRequests.size() > 0) {
            returnList.addAll( this.consumerRemoveRequests );

            logUndeployTraceMessage( "Consumer(s)",
                    this.consumerRemoveRequests.size() );
        }

        return returnList;
    }

    /**
     * The label "RegisteredConsumer(s)" keeps these entries apart in the log from the plain
     * consumer requests above, which share the same deploy message id.
     */
    public Collection<RegisteredConsumerNamesUpdateInput> getRegisteredConsumerNamesUpdateRequests() {
        List<RegisteredConsumerNamesUpdateInput> returnList =
                new ArrayList<>();

        if (this.registeredConsumerUpdateRequests.size() > 0) {
            returnList.addAll( this.registeredConsumerUpdateRequests );

            logDeployTraceMessage( "RegisteredConsumer(s)",
                    this.registeredConsumerUpdateRequests.size() );
        }

        return returnList;
    }

    public Collection<RegisteredConsumerNamesRemoveInput> getRegisteredConsumerNamesRemoveRequests() {
        List<RegisteredConsumerNamesRemoveInput> returnList =
                new ArrayList<>();

        if (this.registeredConsumerRemoveRequests.size() > 0) {
            returnList.addAll( this.registeredConsumerRemoveRequests );

            logUndeployTraceMessage( "RegisteredConsumer(s)",
                    this.registeredConsumerRemoveRequests.size() );
        }

        return returnList;
    }

    /**
     * The copy is taken at call time, so requests added to the stored list afterwards are not in
     * the collection returned here.
     */
    public Collection<ApiKeysDeployInput> getKeysDeployRequest() {
        List<ApiKeysDeployInput> returnList =
                new ArrayList<>();

        if (this.apiKeysDeployRequest.size() > 0) {
            returnList.addAll( this.apiKeysDeployRequest );

            logDeployTraceMessage( "APIKey(s)",
                    this.apiKeysDeployRequest.size() );
        }

        return returnList;
    }

    public Collection<ApiKeysUndeployInput> getKeysUndeployRequest() {
        List<ApiKeysUndeployInput> returnList =
                new ArrayList<>();

        if (this.apiKeysUndeployRequest.size() > 0) {
            returnList.addAll( this.apiKeysUndeployRequest );

            logUndeployTraceMessage( "APIKey(s)",
                    this.apiKeysUndeployRequest.size() );
        }

        return returnList;
    }

    /**
     * Logged under the label "OAuth2Token(s)", while registrations further down use
     * "OAuth2Client(s)".
     */
    public Collection<OAuth2ClientDeploymentInput> getOAuth2ClientsDeploymentRequest() {
        List<OAuth2ClientDeploymentInput> returnList = new ArrayList<>();

        if( this.oAuth2ClientDeploymentInput.size() > 0 ){
            returnList.addAll( this.oAuth2ClientDeploymentInput );

            logDeployTraceMessage( "OAuth2Token(s)",
                    this.oAuth2ClientDeploymentInput.size() );
        }

        return returnList;
    }

    public Collection<OAuth2ClientUndeploymentInput> getOAuth2ClientsUndeploymentRequest() {
        List<OAuth2ClientUndeploymentInput> returnList = new ArrayList<>();

        if( this.oAuth2ClientUndeploymentInput.size() > 0 ){
            returnList.addAll( this.oAuth2ClientUndeploymentInput );

            logUndeployTraceMessage( "OAuth2Token(s)",
                    this.oAuth2ClientUndeploymentInput.size() );
        }

        return returnList;
    }

    /**
     * Registrations are counted through the deploy message id, like the other add or update
     * requests.
     */
    public Collection<OAuth2ClientRegistrationInput> getOAuth2ClientRegistrationRequest() {
        List<OAuth2ClientRegistrationInput> returnList = new ArrayList<>();

        if( this.oauth2ClientRegistrationInput.size() > 0 ){
            returnList.addAll( this.oauth2ClientRegistrationInput );

            logDeployTraceMessage( "OAuth2Client(s)",
                    this.oauth2ClientRegistrationInput.size() );
        }

        return returnList;
    }


    public Collection<AliasUpdateRequest> getAliasUpdateRequest() {
        List<AliasUpdateRequest> returnList = new ArrayList<>();

        if( this.aliasUpdateRequest.size() > 0 ){
            returnList.addAll( this.aliasUpdateRequest );

            logDeployTraceMessage( "Alias(s)",
                    this.aliasUpdateRequest.size() );
        }

        return returnList;
    }

    /**
     * Association updates are counted through the deploy message id under their own label.
     */
    public Collection<AliasServiceAssociationUpdateInput> getAliasServiceAssociatiinUpdateRequest() {
        List<AliasServiceAssociationUpdateInput> returnList = new ArrayList<>();

        if( this.aliasServiceAssocUpdateRequest.size() > 0 ){
            returnList.addAll( this.aliasServiceAssocUpdateRequest );

            logDeployTraceMessage( "AliasServiceAssociation(s)",
                    this.aliasServiceAssocUpdateRequest.size() );
        }

        return returnList;
    }

    /**
     * Uses the same "Alias(s)" label as getAliasUpdateRequest, so only the undeploy message id
     * tells removals from updates in the trace output.
     */
    public Collection<AliasRemoveRequest> getAliasRemoveRequest() {
        List<AliasRemoveRequest> returnList = new ArrayList<>();

        if( this.aliasRemoveRequest.size() > 0 ){
            returnList.addAll( this.aliasRemoveRequest );

            logUndeployTraceMessage( "Alias(s)",
                    this.aliasRemoveRequest.size() );
        }
        return returnList;
    }

    /**
     * Passes the string unchanged to newXMLGregorianCalendar, which expects an XML Schema lexical
     * date or time form. A malformed string is rejected there with an IllegalArgumentException. A
     * missing factory surfaces as the DatatypeConfigurationException thrown from
     * getDatatypeFactory.
     */
    public static XMLGregorianCalendar stringToCalendar(String inDateString)
            throws DatatypeConfigurationException {
        XMLGregorianCalendar returnCal = null;
        DatatypeFactory df = getDatatypeFactory();

        if (df != null) {
            returnCal = df.newXMLGregorianCalendar( inDateString );
        }
        return returnCal;
    }

    protected static boolean neitherNullNorEmpty(String inString) {
        return CollectionUtils.neitherNullNorEmpty( inString );
    }

    /**
     * Returns true for a null or empty string, the inverse of the String overload of
     * neitherNullNorEmpty.
     */
    protected static boolean eitherNulllrEmpty(String inString) {
        return CollectionUtils.eitherNullOrEmpty( inString );
    }

    /**
     * Overload for byte arrays, such as the result of decodeToBytes.
     */
    protected static boolean neitherNullNorEmpty(byte[] inBytes) {
        return CollectionUtils.neitherNullNorEmpty( inBytes );
    }

    /**
     * Overload for any collection, for example the request lists held by this class.
     */
    protected static boolean neitherNulllNorEmpty (Collection <?> inCollection) {
        return CollectionUtils.neitherNullNorEmpty( inCollection );
    }

    /**
     * Turns the text into bytes with the platform default charset, which leaves Base64's ASCII
     * alphabet unchanged, and then decodes it. For example "AQID" yields the three bytes 1, 2 and
     * 3. A null argument fails on getBytes with a NullPointerException.
     */
    protected static byte[] decodeToBytes(String inString) {
        return Base64.decodeBase64( inString.getBytes() );
    }

    /**
     * The first call creates the factory through DatatypeFactory.newInstance, which throws
     * DatatypeConfigurationException when no implementation can be loaded. Later calls return the
     * cached instance.
     */
    protected static DatatypeFactory getDatatypeFactory()
            throws DatatypeConfigurationException {
        if( DT_FACTORY == null ) {
            DT_FACTORY = DatatypeFactory.newInstance();
        }

        return DT_FACTORY;
    }

    /**
     * The isTraceEnabled check keeps the parameter array from being built when tracing is off. The
     * label and count go to the logger along with the deploy message id.
     */
    private void logDeployTraceMessage(String inMethod, int TotalRequests) {
        if (LOG_RES.logger().isTraceEnabled()) {
            Object params[] = { inMethod, TotalRequests };
            LOG_RES.logger().trace( "0050.0640", params );
        }
    }

    /**
     * Same as logDeployTraceMessage except for the message id, which lets the log tell removals
     * from additions that carry the same label.
     */
    private void logUndeployTraceMessage(String inMethod, int TotalRequests) {
        if (LOG_RES.logger().isTraceEnabled()) {
            Object params[] = { inMethod, TotalRequests };
            LOG_RES.logger().trace( "0050.0641", params );
        }
    }
}
