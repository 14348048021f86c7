package jeus.management.enterprise.agent;

/**
 * Tells whether a node is in the working cluster.
 */
public interface ClusterChecker {
	boolean isInWorkingCluster(String nodeName);
}
