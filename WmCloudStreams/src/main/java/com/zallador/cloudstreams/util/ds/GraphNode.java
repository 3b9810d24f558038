package com.zallador.cloudstreams.util.ds;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure to capture the dependency relationship between different 
 * node identified by a unique name.
 * 
 *
 * @param <T> Unique data structure that has a unique identifier.
 * 
 * @see GraphNode#name
 */
public class GraphNode<T> {
	
	/**
	 * Unique identifier for the node in the graph
	 */
	private T name = null;
	
	/**
	 * Captures the number of incomming edges.
	 */
	private int inDegree = 0;
	
	/**
	 * Captures the list of nodes on which the specified node by {@link #name} depends.
	 */
	private List<GraphNode<T>> dependsOn = new ArrayList<GraphNode<T>>();
	
	/**
	 * Returns unique identifier for the node in the graph.
	 * 
	 * @return name unique identifier of the node
	 */
	public T getName(){
		return name;
	}
	
	/**
	 * Returns the number of incomming edges for the node
	 */
	public int getInDegree(){
		// Set by DependencyGraph.isCyclic to the number of nodes listing this one as a dependency.
		return inDegree;
	}
	
	/**
	 * Returns the list of nodes on which the node depends on
	 * 
	 * @return list of nodes on which the node depends
	 */
	public List<GraphNode<T>> getDependsOn(){
		// The live list is returned, so a caller that changes it changes this node's edges.
		return dependsOn;
	}
	
	/**
	 * Sets the unique identifier for the node in the graph.
	 * 
	 * @param name Unique identifier to be set for the node 
	 */
	public void setName(T name){
		this.name = name;
	}
	
	/**
	 * Sets the number of incomming depending nodes to 0 initially.
	 * 
	 */
	public void initializeInDegree(){
		// Must run before counting, since the value is kept between traversals.
		this.inDegree = 0;
	}
	
	/**
	 * Increments the indegree of a node in the dependency graph.
	 * 
	 */
	public void incrementInDegree(){
		this.inDegree++;
	}
	
	/**
	 * Decrement the indegree of a node in the dependency graph.
	 * 
	 */
	public void decrementInDegree(){
		this.inDegree--;
	}
	
	
	/**
	 * Adds a node to the list dependencies of the current node.
	 * 
	 */
	public void addDependency(GraphNode<T> node){
		// Duplicates are rejected by name, so each dependency is listed once and adds one to the
		// in-degree count.
		if(!isAlreadyIncluded(node)){
			dependsOn.add(node);
		}
	}
	
	/**
	 * Removes a node with specified name from list of dependencies of the node.
	 * 
	 * @param name Unique identifier of the node to be removed from the list of dependencies.
	 */
	public void removeDependency(T name){
		if(name == null){
			return;
		}
		
		GraphNode<T> node = findDependency(name);
		if(node != null){
			// List.remove uses equals, which GraphNode does not override, so the exact instance
			// found above is removed.
			dependsOn.remove(node);
		}
	}
	
	/**
	 * Checks if the given node is already added as dependency.
	 * 
	 * @param node Node to be checked for existence as dependency
	 * @return true if the node is already added as dependency, and false otherwise
	 */
	private boolean isAlreadyIncluded(GraphNode<T> node){
		for(GraphNode<T> n: dependsOn){
			// Names are compared with equals and must be non-null, or this throws
			// NullPointerException.
			if(n.getName().equals(node.getName())){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Finds and returns graph node with given identifier.
	 * 
	 * @param name Unique identifier of the graph node.
	 * 
	 * @return node graph node identified by the name, and null if the node by name does not exist
	 * as direct dependency of the current node.
	 */
	private GraphNode<T> findDependency(T name){
		for(GraphNode<T> node: dependsOn){
			if(node.getName().equals(name)){
				return node;
			}
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		if(name instanceof String)
			return "GraphNode: " + (String)name;

		return "GraphNode: " + (name == null ? null : name.toString());
	}
}
