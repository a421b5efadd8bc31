package com.zallador.pg.policy;

import com.zallador.pg.service.type.ServiceType;

import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Interface to be implemented by Custom Policy to define its property.
 *
 */
public interface IPolicy {

    /**
     * Returns unique identifier for a policy.
     *
     * @return policy ID
     */
    String getId();

    /**
     * Sets policy id
     *
     * @param id policy id.
     */
    void setId(String id);


    /**
     * Returns Name of the policy, keep it short.
     *
     * @return name of the policy/
     */
    String getName();


    /**
     * Sets name of the policy.
     *
     * @param name policy name.
     */
    void setName(String name);

    /**
     * Returns description of policy
     *
     * @return short description of policy.
     */
    String getDescription();

    /**
     * Sets description of policy
     *
     * @param description description.
     */
    void setDescription(String description);


    /**
     * Returns version of policy
     *
     * @return version of policy.
     */
    String getVersion();

    /**
     * Sets version of policy.
     *
     * @param version version.
     */
    void setVersion(String version);


    /**
     * Returns definition of parsed by factory. Generally could be string/XML or json or top level config file.
     *
     * @return definition.
     */
    Object getDefiniton();

    /**
     * sets definition.
     *
     * @param definition definition.
     */
    void setDefiniton(Object definition);

    /**
     * Verifies whether custom policy is compatible to apply for particular ServiceType.
     * Return true if compatible else false.
     * @param serviceType - serviceType to verify for.
     * @return true if compatible else false.
     */
    boolean verifyType(ServiceType serviceType);

    /**
     * Mediates a message.
     *
     * @param messageContext context of message.
     * @return return true on successful.
     */
    boolean run(MessageContext messageContext);

    /**
     * Associates with one or more {@link IPolicyHolder}s.
     *
     * @param identifier Identifier representing IPolicy object.
     * @param associatedPolicyHolders List of {@link IPolicyHolder} to be associated.
     * @return List of {@link IAssociationCallback} returned after performing association
     */
    List<IAssociationCallback> associate(String identifier, List<IPolicyHolder> associatedPolicyHolders);

    /**
     * Removes association with associated {@link IPolicyHolder}s
     *
     * @param identifier Identifier representing IPolicy object.
     * @param associatedPolicyHolders List of {@link IPolicyHolder} from which association to be removed.
     */
    void removeAssociation(String identifier, List<IPolicyHolder> associatedPolicyHolders);

    /**
     * Returns true if policy is being used any where in Synapse setup else false.
     *
     * @return true if policy is being used, false otherwise.
     */
    boolean isInUse();
}
