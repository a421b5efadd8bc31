package com.zallador.pg.consumers;

import java.util.Collection;

/**
 * Interface that defines the methods to read and write consumers from and to
 * a repository.
 */
public interface IConsumerStore {
    /**
     * This method reads the consumers from the repository.
     * 
     * @return The collection of consumers.
     */
    public Collection<Consumer> read();

    /**
     * This method is used to store the consumers into the repository.
     * 
     * @param allConsumers
     * 
     */
    public void write(Collection<Consumer> allConsumers);
}
