/*
 * Carries a lookup result from RestServiceFinder: the tree node where matching stopped and the
 * path index where the service part ends.
 */
package com.zallador.pg.dispatch;

public class MatchingNode {
    
    int servicePartEnd;
    
    Node matchingNode;

    public int getServicePartEnd() {
        return servicePartEnd;
    }

    public void setServicePartEnd(int servicePartEnd) {
        this.servicePartEnd = servicePartEnd;
    }

    public Node getMatchingNode() {
        return matchingNode;
    }

    public void setMatchingNode(Node matchingNode) {
        this.matchingNode = matchingNode;
    }

    
}
