package com.zallador.pg.policy;

import java.util.Collection;
import java.util.List;

import org.apache.synapse.Mediator;

/**
 * Ordered sequence of policies that is itself a mediator. Policies can go into the whole list or
 * into a named stage. The stage-keyed overloads take the stage key as their last argument, and the
 * other overloads work on the whole list.
 */
public interface IPolicySequence extends IMediator {

    /**
     * Add the policy to the end of the list.
     *
     * @param policy the policy to be added
     * @return <code>true</code> if succeeded adding the policy to the collection, <code>false</code> otherwise
     */
    boolean addPolicy(final IPolicy policy);

    /**
     * Add the policy to specified position in the list.
     *
     * @param index the position into the sequence as collection
     * @param policy the policy to be added
     */
    void addPolicy(final int index, final IPolicy policy);

    /**
     * Add the policy to the first position of the list.
     *
     * @param policy the policy to be added
     */
    void addPolicyAtFirstPosition(final IPolicy policy);

    /**
     * Adds the policy to specified stage end of the list.
     *
     * @param policy the policy to be added
     * @param key the stage where policy should be added
     * @return <code>true</code> if succeeded adding the policy to the collection, <code>false</code> otherwise
     */
    boolean addPolicy(final IPolicy policy, String key);

    /**
     * Adds the policy at specified position within specified stage.
     *
     * @param index the position into the sequence as collection
     * @param policy the policy to be added
     * @param key the stage where policy should be added
     */
    void addPolicy(final int index, final IPolicy policy, String key);

    /**
     * Adds the policy at first position within specified stage.
     *
     * @param policy the policy to be added
     * @param key the stage where policy should be added
     */
    void addPolicyAtFirstPosition(final IPolicy policy, String key);

    //List positions methods->

    /**
     * Return the position for in the sequence.
     *
     * @param policy the policy that is in the sequence
     * @return the position of the policy in the sequence
     */
    int getPositionForPolicy(final IPolicy policy);
    /**
     * Returns the position for in the sequence.
     *
     * @param policy the policy that is in the sequence
     * @param key the stage where policy was added
     * @return the position of the policy in the sequence
     */
    int getPositionForPolicy(final IPolicy policy, String key);

    /**
     * Removes the policy from the sequence.
     *
     * @param policy the policy that is in the sequence
     * @return <code>true</code> if policy was removed, <code>false</code> otherwise
     */
    boolean removePolicy(final IPolicy policy);

    /**
     * Removes the policy from the sequence.
     *
     * @param policy the policy that is in the sequence
     * @param key the stage where policy was added
     * @return <code>true</code> if policy was removed, <code>false</code> otherwise
     */
    boolean removePolicy(final IPolicy policy, String key);

    //List policies methods->

    /**
     * Return the collection of the policies set on sequence.
     *
     * @return collection of policies
     */
    Collection<IPolicy> getList();


    /**
     * Get the size of the sequence.
     *
     * @return size of the collection
     */
    int getSize();

    /**
     * Return underlying policies as synapse mediators.
     * @return the collection of synapse mediators.
     */
    List<Mediator> getAsSynapseMediators();

    /**
     * Returns the key of the stage the given policy was added under. This is the same key the
     * stage-keyed add, position and remove methods take, so a caller can find a policy's stage
     * before moving or removing it.
     */
    String getStageKey(IPolicy policy);

}
