/*
 * Integration tests of saving and loading flow templates with their nodes and edges through
 * SimpleFlowRepository. Template nodes are synced on their own first. A template is saved with
 * only an id, a context and edges, and syncAndLoad saves one and reads it straight back, so each
 * test checks the template as it looks after a round trip. The tests cover context value types,
 * single lookups, re-saving, stored class names that no longer load, templates without edges, and
 * unknown ids.
 */
package com.ly.flow.example;

import static com.ly.flow.example.Flows.count;
import static com.ly.flow.example.Flows.edge;
import static com.ly.flow.example.Flows.map;
import static com.ly.flow.example.Flows.node;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.example.FlowExampleApplication.AuditHandler;
import com.ly.flow.example.FlowExampleApplication.FirstSelector;
import com.ly.flow.example.FlowExampleApplication.LeaderCandidateSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowTemplateTest {

    @Autowired
    private SimpleFlowRepository repository;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private AuditHandler handler;
    @Autowired
    private FirstSelector selector;
    @Autowired
    private LeaderCandidateSelector candidateSelector;

    /**
     * Builds a node holding a handler, a selector and a candidate selector, syncs it as a template
     * node and returns it for equality checks.
     */
    private SimpleFlowNode nodeWithBeans(String id) {
        SimpleFlowNode node = node(id, "Start", handler);
        node.setFlowSelector(selector);
        node.setFlowCandidateSelector(candidateSelector);
        assertThat(repository.syncFlowTemplateNode(node)).isTrue();
        return node;
    }

    private SimpleFlowTemplate syncAndLoad(String id, Map<String, Object> context, SimpleFlowEdge... edges) {
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId(id);
        template.setContext(context);
        template.setEdges(List.of(edges));
        assertThat(repository.syncFlowTemplate(template)).isTrue();
        return repository.queryFlowTemplate(id);
    }

    @Test
    void savesTemplateWithNodesEdgesAndContextAndLoadsItWhole() {
        SimpleFlowNode start = nodeWithBeans("t1-start");
        SimpleFlowNode end = node("t1-end", "End");
        assertThat(repository.syncFlowTemplateNode(end)).isTrue();
        // The context mixes value types and includes a null value, which map accepts.
        Map<String, Object> context = map("text", "a", "number", 7, "list", new ArrayList<>(List.of("x", "y")),
                "map", map("k", "v"), "nothing", null);

        SimpleFlowTemplate loaded = syncAndLoad("t1", context, edge("t1-edge", "t1-start", "t1-end"));

        assertThat(loaded.getId()).isEqualTo("t1");
        // The null-valued entry is expected to be absent after loading, so it is removed from the
        // expected map.
        context.remove("nothing");
        assertThat(loaded.getContext()).isEqualTo(context);
        // The loaded values are expected to come back with these runtime types, not just equal
        // contents.
        assertThat(loaded.getContext().values()).extracting(Object::getClass)
                .containsExactlyInAnyOrder(String.class, Integer.class, ArrayList.class, HashMap.class);
        SimpleFlowEdge edge = edge("t1-edge", "t1-start", "t1-end");
        edge.setStart(start);
        edge.setNext(end);
        // The loaded edge is expected to carry both node objects, and the template's node map to
        // hold exactly the two nodes the edge names.
        assertThat(loaded.getEdges()).containsExactly(edge);
        assertThat(loaded.getNodes()).isEqualTo(Map.of("t1-start", start, "t1-end", end));
    }

    @Test
    void looksUpOneTemplateNodeAndOneTemplateEdge() {
        SimpleFlowNode node = nodeWithBeans("t2-node");
        // The edge's next node, t2-other, is never stored, yet the template is expected to save
        // and the edge to be found by id.
        syncAndLoad("t2", null, edge("t2-edge", "t2-node", "t2-other"));

        assertThat(repository.queryFlowTemplateNode("t2-node")).isEqualTo(node);
        assertThat(repository.queryFlowTemplateEdge("t2-edge")).isEqualTo(edge("t2-edge", "t2-node", "t2-other"));
    }

    @Test
    void savingAgainReplacesContextKeysAndKeepsOneRowPerEdge() {
        syncAndLoad("t3", map("kept", 1, "changed", "old", "dropped", true), edge("t3-edge", "a", "b"));

        SimpleFlowTemplate loaded = syncAndLoad("t3", map("kept", 1, "changed", "new"), edge("t3-edge", "a", "c"));

        assertThat(loaded.getContext()).isEqualTo(map("kept", 1, "changed", "new"));
        // Of the three first-save keys, dropped is expected to be gone and the other two kept, so
        // two rows.
        assertThat(count(jdbc, "flow_template_context", "template_id", "t3")).isEqualTo(2);
        assertThat(loaded.getEdges()).extracting(SimpleFlowEdge::getNextId).containsExactly("c");
        // The edge keeps its id while its next node changes from b to c, so one row is expected,
        // not two.
        assertThat(count(jdbc, "flow_template_edge", "template_id", "t3")).isEqualTo(1);
        // A null context is expected to keep the stored keys, while an empty map clears them.
        assertThat(syncAndLoad("t3", null).getContext()).isEqualTo(map("kept", 1, "changed", "new"));
        assertThat(syncAndLoad("t3", map()).getContext()).isEmpty();
    }

    @Test
    void classNamesThatDoNotLoadAreSkippedAndTheTemplateStillLoads() {
        SimpleFlowNode node = node("t4-node", "Start", handler);
        assertThat(repository.syncFlowTemplateNode(node)).isTrue();
        // flow_handlers holds comma-separated class names. Writing an unknown name before
        // AuditHandler, plus unknown selector names, should load as just the AuditHandler and no
        // selectors, which is exactly how node was built.
        jdbc.update("UPDATE flow_node SET flow_handlers = ?, flow_selector = ?, flow_candidate_selector = ? WHERE id = ?",
                "no.such.Handler," + AuditHandler.class.getName(), "no.such.Selector", "no.such.CandidateSelector", "t4-node");

        SimpleFlowTemplate loaded = syncAndLoad("t4", null, edge("t4-edge", "t4-node", "t4-node"));

        assertThat(loaded.getNodes()).isEqualTo(Map.of("t4-node", node));
        assertThat(repository.queryFlowTemplateNode("t4-node")).isEqualTo(node);
    }

    @Test
    void templateWithoutEdgesLoadsWithAnEmptyEdgeListAndNoNodes() {
        SimpleFlowTemplate loaded = syncAndLoad("t5", map("k", "v"));

        assertThat(loaded.getEdges()).isEmpty();
        // With no edges, the template is expected to load no nodes, either as null or as an empty
        // map.
        assertThat(loaded.getNodes()).isNullOrEmpty();
    }

    @Test
    void lookupsOfIdsNotStoredThrow() {
        assertThatThrownBy(() -> repository.queryFlowTemplate("missing")).hasMessage("查询模板失败");
        assertThatThrownBy(() -> repository.queryFlowTemplateNode("missing")).hasMessage("查询模板节点失败");
        assertThatThrownBy(() -> repository.queryFlowTemplateEdge("missing")).hasMessage("查询模板边失败");
    }
}
