/*
 * Keeps a directed graph in a map from each node to the list of nodes it has edges to, and orders
 * the nodes by a depth-first post-order walk. Nodes must be registered with addNode before addEdge
 * can link them. topologicalSort fills and returns the shared sortedResult list and uses visited
 * as the set of nodes on the current walk path. Edge lists come from a small pool and go back to
 * it in clear.
 */
package app.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.core.util.Pools;


import androidx.collection.SimpleArrayMap;

/**
 * A directed graph of nodes of type T that can be sorted topologically.
 */

public final class DirectedGraph<T> {
    /**
     * Holds at most ten spare lists; lists released beyond that are not kept.
     */
    public final Pools.Pool<ArrayList<T>> listPool = new Pools.SimplePool<>(10);
    /**
     * A null value means the node is known but has no outgoing edges yet.
     */
    public final SimpleArrayMap<T, ArrayList<T>> adjacencyMap = new SimpleArrayMap<>();
    /**
     * Reused by every topologicalSort call, so a list returned earlier is cleared and refilled by
     * the next sort.
     */
    public final ArrayList<T> sortedResult = new ArrayList<>();
    public final HashSet<T> visited = new HashSet<>();

    public void addEdge(T start, T end) {
        if (!adjacencyMap.containsKey(start) || !adjacencyMap.containsKey(end)) {
            throw new IllegalArgumentException("All nodes must be present in the graph before"
                    + " being added as an edge");
        }
        // Repeating an edge appends the target again; the sort and the lookups still treat it as
        // one edge.
        ArrayList<T> adjacent = adjacencyMap.get(start);
        if (adjacent == null) {
            adjacent = obtainList();
            adjacencyMap.put(start, adjacent);
        }
        adjacent.add(end);
    }

    public void addNode(T node) {
        if (!adjacencyMap.containsKey(node)) {
            adjacencyMap.put(node, null);
        }
    }

    public void clear() {
        for (int i = 0, size = adjacencyMap.size(); i < size; ++i) {
            ArrayList<T> list = adjacencyMap.valueAt(i);
            // Nodes without outgoing edges hold null and have no list to return to the pool.
            if (list != null) {
                recycleList(list);
            }
        }
        adjacencyMap.clear();
    }

    public final void dfsVisit(T node, ArrayList<T> result, HashSet<T> visited) {
        // Nodes already in result are finished, so a node reached by several paths is emitted
        // once.
        if (result.contains(node)) {
            return;
        }
        // Visited holds only the nodes on the current path, since each is removed once its targets
        // are done. Meeting one again means a cycle: with A->B and B->A, visiting A reaches B,
        // then A again, and throws.
        if (visited.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visited.add(node);
        ArrayList<T> adjacent = adjacencyMap.get(node);
        if (adjacent != null) {
            for (int i = 0, size = adjacent.size(); i < size; ++i) {
                dfsVisit(adjacent.get(i), result, visited);
            }
        }
        visited.remove(node);
        // Post-order: with A->B and B->C, visiting A adds C, then B, then A, giving [C, B, A].
        result.add(node);
    }

    public final ArrayList<T> obtainList() {
        ArrayList<T> list = listPool.acquire();
        // The pool returns null when it holds no spare list.
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    public boolean containsNode(T node) {
        return adjacencyMap.containsKey(node);
    }

    /**
     * Returns the nodes that have an edge to the given node, or null if there are none.
     */
    public List<T> findPredecessors(T of) {
        List<T> result = null;
        for (int i = 0, size = adjacencyMap.size(); i < size; ++i) {
            ArrayList<T> list = adjacencyMap.valueAt(i);
            if (list != null) {
                if (list.contains(of)) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    // Each node is added at most once, because contains is checked once per edge
                    // list.
                    result.add(adjacencyMap.keyAt(i));
                }
            }
        }
        return result;
    }

    /**
     * Returns the nodes ordered so that each node comes after all nodes it has an edge to.
     */
    public ArrayList<T> topologicalSort() {
        sortedResult.clear();
        visited.clear();
        int size = adjacencyMap.size();
        // Starting from every key reaches nodes that no other node points to; nodes with no mutual
        // order come out in the map's key order.
        for (int i = 0; i < size; ++i) {
            T key = adjacencyMap.keyAt(i);
            dfsVisit(key, sortedResult, visited);
        }
        return sortedResult;
    }

    public List getAdjacent(T node) {
        // Returns the stored edge list itself, so changes to it change the graph; null for nodes
        // without outgoing edges.
        return adjacencyMap.get(node);
    }

    /**
     * Checks whether we have an incoming edge from any other node
     */
    public boolean hasIncomingEdge(T node) {
        for (int i = 0, size = adjacencyMap.size(); i < size; ++i) {
            ArrayList<T> list = adjacencyMap.valueAt(i);
            // A self-edge counts, so a node with an edge to itself has an incoming edge.
            if (list != null && list.contains(node)) {
                return true;
            }
        }
        return false;
    }

    public final void recycleList(ArrayList<T> list) {
        // Cleared first so obtainList always hands out an empty list.
        list.clear();
        listPool.release(list);
    }
}
