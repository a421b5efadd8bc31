package com.zallador.pg.pgmen.policy.config;

/**
 * Class to hold reading secion of the rules.
 */

public enum ReadingType {

  /**
   * Rule reading is set to availability of the node in the cluster.
   */

  AVAILABILITY,


  /**
   * Rule reading is set to average response time of the node.
   */

  AVGRESPONSETIME,


  /**
   * Rule reading is set to minimum response time of the node.
   */

  MINRESPONSETIME,


  /**
   * Rule reading is set to maximum response time of the node.
   */

  MAXRESPONSETIME,


  /**
   * Rule reading is set to total number of successful requests served by node.
   */

  SUCCESSCOUNT,


  /**
   * Rule reading is set to total number of faults from node.
   */

  FAULTCOUNT,


  /**
   * Rule reading is set to total number of requests to node.
   */

  REQUESTCOUNT
}
