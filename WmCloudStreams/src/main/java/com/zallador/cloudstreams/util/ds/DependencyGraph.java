package com.zallador.cloudstreams.util.ds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 
 * Data structure that accepts dependencies as inputs for a node, and provides
 * sorting capabilities.
 * 
 *
 * @param <T> Unique data structure that has a unique identifier.
 */
public class DependencyGraph<T>{
	
	/**
	 * Each name maps to exactly one node, so T needs consistent equals and hashCode. An edge goes
	 * from a node to a node it depends on.
	 */
	private Map<T, GraphNode<T>> nodes = new HashMap<T, GraphNode<T>>();
	public DependencyGraph(){
		
	}
	
	/**
	 * Adds a node to the dependency graph.
	 * 
	 * @param name unique identifier of the node.
	 */
	public void addNode(T name){
		// With no dependency this only registers the node. A node that already exists is left
		// unchanged.
		addDependency(name, null);
	}
	
	/**
	 * Adds a node to the dependency graph, and records its dependency on another 
	 * node.
	 * 
	 * @param name name unique identifier of the node.
	 * @param dependsOn name unique identifier of the node on which the new node depends.
	 */
	public void addDependency(T name, T dependsOn){
		
		// A null name is ignored, so no node ever has a null name, which the name comparisons in
		// GraphNode rely on.
		if(name == null){
			return;
		}
		
		GraphNode<T> n = getNode(name);
		if(n == null){
			n = new GraphNode<T>();
			n.setName(name);
			nodes.put(name, n);
		}
		
		// The dependency is registered as a node too, so every entry of a dependsOn list is also a
		// key of the map.
		if(dependsOn != null){
			GraphNode<T> d = getNode(dependsOn);
			if(d == null){
				d = new GraphNode<T>();
				d.setName(dependsOn);
				nodes.put(dependsOn, d);
			}
			n.addDependency(d);
		}
	}
	
	/**
	 * Returns graph node identified by the name.
	 * 
	 * @param name Name (unique identifier) of the node for which the graph node needs 
	 * to be retrieved.
	 * @return graph node identified by the name, and null if no such node with the specified name exists 
	 * in the graph
	 */
	private GraphNode<T> getNode(T name){
		GraphNode<T> n = nodes.get(name);
		if(n != null){
			return n;
		}
		return null;
	}
	
	/**
	 * Checks if the graph contains circular dependencies.
	 * 
	 * @return true if it contains circular dependencies, and false otherwise. 
	 */
	public boolean isCyclic(){
		// Only nodes with at least one edge take part, since a node with no edges cannot lie on a
		// cycle.
		List<GraphNode<T>> connectedNodes = getConnectedNodes();
		if(connectedNodes == null || connectedNodes.isEmpty()){
			return false;
		}
		
		// Initialisation
		Queue<GraphNode<T>> queue = new ArrayDeque<GraphNode<T>>();
		
		for(GraphNode<T> node: connectedNodes){
			// In-degree is stored on the nodes and kept between calls, so it is reset before
			// counting again.
			node.initializeInDegree();
		}
		
		// Identifies the edges and updates the in-degree for each node
		for(GraphNode<T> node: connectedNodes){
			List<GraphNode<T>> dependencies = node.getDependsOn();
			if(dependencies != null && !dependencies.isEmpty()){
				for(GraphNode<T> dependentNode: dependencies){
					// Here in-degree counts the nodes that depend on this node, so a degree of 0
					// means nothing depends on it.
					dependentNode.incrementInDegree();
				}
			}
		}
		
		// All the vertices with in-degree of 0 are candidates to be pushed into the queue
		
		for(GraphNode<T> node: connectedNodes){
			if(node.getInDegree() == 0){
				queue.offer(node);
			}
		}

		// Checks if the vertices with no dependencies are available. 
		if(queue.size() == 0){
			// Every connected node is depended on by another, which in a finite graph forces a
			// cycle, e.g. a node that depends on itself.
			return true;
		}
		
		// Processes the vertices in the queue and in turn updates the in-degree of their dependent nodes
		// If the dependent nodes with in-degree of 0, it will be added to the queue
		// The dependent, pushed into the queue will be processed in similar fashion
		int count = 0;
		while(!queue.isEmpty()){
			GraphNode<T> node = queue.poll();
			List<GraphNode<T>> dependencies = node.getDependsOn();
			
			if(dependencies != null && !dependencies.isEmpty()){
				for(GraphNode<T> dependentNode: dependencies){
					dependentNode.decrementInDegree();
					if(dependentNode.getInDegree() == 0){
						queue.offer(dependentNode);
					}
				}
			}
			count++;
		}
		
		// if the count is not same as the number of nodes then the graph is cyclic
		if(count != connectedNodes.size()){
			// Nodes on a cycle, or depending on one, never reach in-degree 0, so fewer nodes are
			// processed than exist.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns a list containing all isolated graph nodes.
	 * 
	 * @return a list containing all isolated graph nodes, and an empty list if the graph is empty 
	 */
	private List<GraphNode<T>> getIsolatedNodes(){
		// The result holds nodes with neither dependencies nor dependents. contains and remove
		// compare nodes by identity.
		List<GraphNode<T>> isolatedNodes = new ArrayList<GraphNode<T>>();
		if(!nodes.isEmpty()){
			for(T key: nodes.keySet()){
				GraphNode<T> node = nodes.get(key);
				List<GraphNode<T>> dependencies = node.getDependsOn();
				if(dependencies == null || dependencies.isEmpty()){
					isolatedNodes.add(node);
				}
			}
			
			// Find dependencies that are also isolated and remove those from the list of the isolated nodes
			// Every dependency is also a node in the graph
			
			for(T key: nodes.keySet()){
				GraphNode<T> node = nodes.get(key);
				if(isolatedNodes.contains(node)){
					continue;
				}
				
				// A node that something depends on is not isolated, even when it has no
				// dependencies itself.
				for(GraphNode<T> dependency: node.getDependsOn()){
					if(isolatedNodes.contains(dependency)){
						isolatedNodes.remove(dependency);
					}
				}
			}	
		}
		
		return isolatedNodes;
	}
	
	/**
	 * Returns a list containing all connected nodes in the graph.
	 * 
	 * @return list of nodes that are connected with other nodes as their dependencies, and 
	 * an empty list if no such nodes are found.
	 */
	private List<GraphNode<T>> getConnectedNodes(){
		List<GraphNode<T>> connectedNodes = new ArrayList<GraphNode<T>>();
		List<GraphNode<T>> isolatedNodes = getIsolatedNodes();
		
		for(T key: nodes.keySet()){
			GraphNode<T> node = nodes.get(key);
			if (!isolatedNodes.contains(node)){
				connectedNodes.add(node);
			}
		}
		
		return connectedNodes;
	}
	
	/**
	 * Returns a list of all the nodes that depends on the given node.
	 * 
	 * @param node node for which the list of nodes dependent on it is required.
	 * @return list of nodes related to the given node as direct dependents, and 
	 * an empty list if no such nodes are found.
	 */
	private List<GraphNode<T>> getDependentNodes(GraphNode<T> node){
		List<GraphNode<T>> dependentNodes = new ArrayList<GraphNode<T>>();
		if(!nodes.isEmpty()){
			for(T key: nodes.keySet()){
				GraphNode<T> n = nodes.get(key);
				// A node that lists itself is not reported as its own dependent.
				if(n.getName().equals(node.getName())){
					continue;
				}
				for(GraphNode<T> d: n.getDependsOn()){
					if(d.getName().equals(node.getName())){
						dependentNodes.add(n);
						break;
					}
				}
			}
		}
		
		return dependentNodes;
	}
	/**
	 * Sorts all the graph nodes by dependencies. The dependencies of a node occur before 
	 * the node in the sorted list.
	 * 
	 * @return sorted list of graph nodes, null if the graph contains cycles
	 */
	public List<GraphNode<T>> topologicalSort(){
		List<GraphNode<T>> sortedList = new ArrayList<GraphNode<T>>();
		
		// A cycle yields null rather than a partial order.
		if(isCyclic()){
			return null;
		}
		
		if(!nodes.isEmpty()){
			// Both lists are taken before the loop below removes edges, since afterwards every
			// node would look isolated.
			List<GraphNode<T>> isolatedNodes = getIsolatedNodes();
			List<GraphNode<T>> connectedNodes = getConnectedNodes();
			
			Queue<GraphNode<T>> independentNodeQueue = new ArrayDeque<GraphNode<T>>();
			Map<GraphNode<T>, List<GraphNode<T>>> savedDependencies = new HashMap<GraphNode<T>, List<GraphNode<T>>>();
			for(GraphNode<T> node: connectedNodes){
				List<GraphNode<T>> dependencies = node.getDependsOn();
				if(dependencies == null || dependencies.isEmpty()){
					// Connected nodes with no dependencies start the order, e.g. if B depends on
					// A, A is queued first.
					independentNodeQueue.add(node);
				} else {
					savedDependencies.put(node, new ArrayList<GraphNode<T>>(dependencies));
				}
			}
			
			while(!independentNodeQueue.isEmpty()){
				GraphNode<T> n = independentNodeQueue.poll();
				sortedList.add(n);
				
				List<GraphNode<T>> dependentNodes = getDependentNodes(n);
				for(GraphNode<T> dependentNode: dependentNodes){
					// This removes edges from the graph itself. They are restored once the
					// order is complete.
					dependentNode.removeDependency(n.getName());
					if(dependentNode.getDependsOn() == null || dependentNode.getDependsOn().isEmpty()){
						independentNodeQueue.add(dependentNode);
					}
				}
			}
			
			for(Map.Entry<GraphNode<T>, List<GraphNode<T>>> entry: savedDependencies.entrySet()){
				for(GraphNode<T> dependency: entry.getValue()){
					entry.getKey().addDependency(dependency);
				}
			}
			
			// All the isolated nodes don't have any dependencies between them
			// Adding them in the end.
			sortedList.addAll(isolatedNodes);
		}
		
		return sortedList;
	}
}
