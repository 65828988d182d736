/*
 * Static builders for the model objects the example and tests save, each filling fields the way a
 * loaded object is expected to look, so results can be compared by equality; map and count are
 * helpers for form data and row checks.
 */
package com.ly.flow.example;

import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The engine's model objects as the engine would hand them to the repository, for the example
 * and the tests.
 */
final class Flows {

    private Flows() {
    }

    /**
     * Alias and candidate are derived from the id and the type is fixed, so every column
     * round-trips with a distinct value; no handlers gives an empty mutable list.
     */
    static SimpleFlowNode node(String id, String name, SimpleFlowHandler... handlers) {
        SimpleFlowNode node = new SimpleFlowNode();
        node.setId(id);
        node.setName(name);
        node.setAlias("alias of " + id);
        node.setCandidate("candidate of " + id);
        node.setType("task");
        node.setFlowHandlers(new ArrayList<>(List.of(handlers)));
        return node;
    }

    static SimpleFlowEdge edge(String id, String startId, String nextId) {
        SimpleFlowEdge edge = new SimpleFlowEdge();
        edge.setId(id);
        edge.setType("line");
        edge.setStartId(startId);
        edge.setNextId(nextId);
        return edge;
    }

    /** A node instance whose lists and maps are empty, as such a node instance loads. */
    static SimpleFlowNodeInstance nodeInstance(String id, SimpleFlowNode node) {
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId(id);
        nodeInstance.setNode(node);
        // A null node gives a null node id instead of failing.
        nodeInstance.setNodeId(node == null ? null : node.getId());
        nodeInstance.setPrevNodeInstanceIds(new ArrayList<>());
        nodeInstance.setFormData(new HashMap<>());
        nodeInstance.setLocalFormData(new HashMap<>());
        nodeInstance.setApprovers(new ArrayList<>());
        nodeInstance.setOriginApprovers(new ArrayList<>());
        return nodeInstance;
    }

    static SimpleFlowHistory history(String id, String instanceId, SimpleFlowNodeInstance nodeInstance, SimpleFlowHistory prev) {
        SimpleFlowHistory history = new SimpleFlowHistory();
        history.setId(id);
        history.setInstanceId(instanceId);
        history.setNodeInstance(nodeInstance);
        // nodeInstance must not be null, since its id is read here.
        history.setNodeInstanceId(nodeInstance.getId());
        history.setPrevHistory(prev);
        history.setPrevId(prev == null ? null : prev.getId());
        history.setFormData(new HashMap<>());
        return history;
    }

    /** A mutable map of the keys and values given in turn; a value may be null. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate, so the arguments must come in pairs with String keys; no
        // arguments give an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static int count(JdbcTemplate jdbc, String table, String column, String value) {
        // Counts the rows whose column equals value, showing whether a re-save updated rows or
        // added new ones.
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", Integer.class, value);
    }
}
