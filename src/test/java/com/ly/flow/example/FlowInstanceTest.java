/*
 * Integration tests of how SimpleFlowRepository saves and loads a whole flow instance, run in the
 * example application's Spring context, with a JdbcTemplate used to count rows directly. Each test
 * builds its data through instance, which first syncs a template and its node and then returns an
 * unsaved instance filled in every part. Ids carry the caller's prefix, keeping each test's rows
 * apart from the others'. The tests cover a whole round trip, single node and edge lookups,
 * re-saving with changes, a save that fails partway, and ids never stored.
 */
package com.ly.flow.example;

import static com.ly.flow.example.Flows.count;
import static com.ly.flow.example.Flows.edge;
import static com.ly.flow.example.Flows.history;
import static com.ly.flow.example.Flows.map;
import static com.ly.flow.example.Flows.node;
import static com.ly.flow.example.Flows.nodeInstance;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.example.FlowExampleApplication.AuditHandler;
import com.ly.flow.example.FlowExampleApplication.FirstSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowInstanceTest {

    @Autowired
    private SimpleFlowRepository repository;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private AuditHandler handler;
    @Autowired
    private FirstSelector selector;

    /**
     * An instance of a saved template, holding all it can: two nodes with an edge between them,
     * two node instances, the second current, and two histories, the second after the first.
     */
    private SimpleFlowInstance instance(String id) {
        // The template's only edge runs from its one node back to itself, which is enough for the
        // loaded template to hold exactly that node.
        assertThat(repository.syncFlowTemplateNode(node(id + "-tn", "Template node", handler))).isTrue();
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId(id + "-template");
        template.setContext(map("kind", "leave"));
        template.setEdges(List.of(edge(id + "-te", id + "-tn", id + "-tn")));
        assertThat(repository.syncFlowTemplate(template)).isTrue();

        SimpleFlowNode apply = node(id + "-apply", "Apply", handler);
        apply.setFlowSelector(selector);
        SimpleFlowNode approve = node(id + "-approve", "Approve");
        SimpleFlowEdge edge = edge(id + "-edge", apply.getId(), approve.getId());
        // The edge gets its node objects as well as their ids, matching what the first test
        // expects back for edges loaded with the instance; the single-edge lookup in the second
        // test is compared with a bare edge instead.
        edge.setStart(apply);
        edge.setNext(approve);
        SimpleFlowNodeInstance first = nodeInstance(id + "-first", apply);
        first.setFormData(map("reason", "trip"));
        // Mutable collections are used throughout because
        // savingAgainReplacesTheInstancesSetsAndUpdatesItsRowsInPlace edits this instance in
        // place, removing a node instance and changing list elements, before its second save.
        first.setLocalFormData(new HashMap<>(Map.of("alice", map("note", "three days"))));
        first.setApprovers(new ArrayList<>(List.of("alice")));
        first.setOriginApprovers(new ArrayList<>(List.of("alice")));
        SimpleFlowNodeInstance second = nodeInstance(id + "-second", approve);
        second.setPrevNodeInstanceIds(new ArrayList<>(List.of(first.getId())));
        second.setApprovers(new ArrayList<>(List.of("bob")));
        // Both histories use the instance id as their instance id; submitted has no previous
        // history and approved points back to submitted.
        SimpleFlowHistory submitted = history(id + "-submitted", id, first, null);
        submitted.setFormData(map("action", "submit"));
        SimpleFlowHistory approved = history(id + "-approved", id, second, submitted);

        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId(id);
        instance.setTemplateId(template.getId());
        instance.setContext(map("applicant", "alice", "days", 3));
        instance.setNodes(new HashMap<>(Map.of(apply.getId(), apply, approve.getId(), approve)));
        instance.setEdges(new ArrayList<>(List.of(edge)));
        instance.setNodeInstances(new HashMap<>(Map.of(first.getId(), first, second.getId(), second)));
        instance.setCurrentNodeInstanceIds(new ArrayList<>(List.of(second.getId())));
        instance.setHistories(new ArrayList<>(List.of(submitted, approved)));
        return instance;
    }

    @Test
    void savesInstanceWithAllItHoldsAndLoadsItWhole() {
        SimpleFlowInstance instance = instance("i1");
        assertThat(repository.syncFlowInstance(instance)).isTrue();

        SimpleFlowInstance loaded = repository.queryFlowInstance("i1");

        assertThat(loaded.getTemplateId()).isEqualTo("i1-template");
        // The template loaded with the instance is expected to equal the same template queried on
        // its own.
        assertThat(loaded.getTemplate()).isEqualTo(repository.queryFlowTemplate("i1-template"));
        assertThat(loaded.getTemplate().getNodes()).containsOnlyKeys("i1-tn");
        assertThat(loaded.getContext()).isEqualTo(instance.getContext());
        assertThat(loaded.getNodes()).isEqualTo(instance.getNodes());
        assertThat(loaded.getEdges()).isEqualTo(instance.getEdges());
        assertThat(loaded.getNodeInstances()).isEqualTo(instance.getNodeInstances());
        assertThat(loaded.getCurrentNodeInstanceIds()).containsExactly("i1-second");
        // Compared in any order, so the test does not depend on the order in which histories load.
        assertThat(loaded.getHistories()).containsExactlyInAnyOrderElementsOf(instance.getHistories());
    }

    @Test
    void looksUpOneInstanceNodeAndOneInstanceEdge() {
        SimpleFlowInstance instance = instance("i2");
        assertThat(repository.syncFlowInstance(instance)).isTrue();

        assertThat(repository.queryFlowInstanceNode("i2-apply")).isEqualTo(instance.getNodes().get("i2-apply"));
        // A single edge lookup is expected to come back without its start and next node objects,
        // hence a fresh bare edge to compare with.
        assertThat(repository.queryFlowInstanceEdge("i2-edge")).isEqualTo(edge("i2-edge", "i2-apply", "i2-approve"));
    }

    @Test
    void savingAgainReplacesTheInstancesSetsAndUpdatesItsRowsInPlace() {
        SimpleFlowInstance instance = instance("i3");
        assertThat(repository.syncFlowInstance(instance)).isTrue();
        // Changes to one field in each part: the context is replaced, a node renamed, an edge
        // retyped, a node instance removed, the current ids pointed at that removed node instance,
        // and a history's form data changed.
        instance.setContext(map("applicant", "carol"));
        instance.getNodes().get("i3-approve").setName("Approve again");
        instance.getEdges().get(0).setType("dashed");
        instance.getNodeInstances().remove("i3-first");
        instance.setCurrentNodeInstanceIds(List.of("i3-first"));
        instance.getHistories().get(0).setFormData(map("action", "resubmit"));

        assertThat(repository.syncFlowInstance(instance)).isTrue();
        SimpleFlowInstance loaded = repository.queryFlowInstance("i3");

        assertThat(loaded.getContext()).isEqualTo(map("applicant", "carol"));
        // The first save wrote two context rows, applicant and days; after the replacement only
        // applicant is expected to remain, so one row.
        assertThat(count(jdbc, "flow_instance_context", "instance_id", "i3")).isEqualTo(1);
        assertThat(loaded.getCurrentNodeInstanceIds()).containsExactly("i3-first");
        // Removing i3-first from the map drops it from the stored set, even though the current ids
        // still name it.
        assertThat(loaded.getNodeInstances()).containsOnlyKeys("i3-second");
        assertThat(loaded.getNodes().get("i3-approve").getName()).isEqualTo("Approve again");
        assertThat(loaded.getEdges()).extracting(SimpleFlowEdge::getType).containsExactly("dashed");
        assertThat(loaded.getHistories()).extracting(SimpleFlowHistory::getFormData).contains(map("action", "resubmit"));
        // The row counts stay at two nodes, one edge and two histories, so the changed rows are
        // expected to be updated rather than added again.
        assertThat(count(jdbc, "flow_instance_node", "instance_id", "i3")).isEqualTo(2);
        assertThat(count(jdbc, "flow_instance_edge", "instance_id", "i3")).isEqualTo(1);
        assertThat(count(jdbc, "flow_history", "instance_id", "i3")).isEqualTo(2);

        // A null context is expected to leave the stored context as it was, while an empty list of
        // current ids clears them.
        instance.setContext(null);
        instance.setCurrentNodeInstanceIds(List.of());
        assertThat(repository.syncFlowInstance(instance)).isTrue();
        loaded = repository.queryFlowInstance("i3");
        assertThat(loaded.getContext()).isEqualTo(map("applicant", "carol"));
        assertThat(loaded.getCurrentNodeInstanceIds()).isNullOrEmpty();

        // Unlike null, an empty context map is expected to clear every stored context entry.
        instance.setContext(map());
        assertThat(repository.syncFlowInstance(instance)).isTrue();
        assertThat(repository.queryFlowInstance("i3").getContext()).isEmpty();
    }

    @Test
    void failedNestedSaveReturnsFalseAndLeavesNothingOfThatSave() {
        SimpleFlowInstance instance = instance("i4");
        // A HashMap is used because it accepts a null value, which Map.of would reject; the test
        // expects this null form for alice to make the save fail.
        Map<String, Map<String, Object>> localFormData = new HashMap<>();
        localFormData.put("alice", null);
        instance.getNodeInstances().get("i4-second").setLocalFormData(localFormData);

        assertThat(repository.syncFlowInstance(instance)).isFalse();

        // Nothing of the failed save may remain: not the instance, its context, nodes or
        // histories, nor the global form of i4-first, whose own data holds nothing out of the
        // ordinary.
        assertThatThrownBy(() -> repository.queryFlowInstance("i4")).hasMessage("查询流程实例失败");
        assertThat(count(jdbc, "flow_instance_context", "instance_id", "i4")).isZero();
        assertThat(count(jdbc, "flow_instance_node", "instance_id", "i4")).isZero();
        assertThat(count(jdbc, "flow_history", "instance_id", "i4")).isZero();
        assertThat(count(jdbc, "flow_node_instance_global_form", "node_instance_id", "i4-first")).isZero();
    }

    @Test
    void lookupsOfIdsNotStoredThrow() {
        // Each lookup of an unknown id is expected to throw with its own fixed message.
        assertThatThrownBy(() -> repository.queryFlowInstance("missing")).hasMessage("查询流程实例失败");
        assertThatThrownBy(() -> repository.queryFlowInstanceNode("missing")).hasMessage("查询流程实例节点失败");
        assertThatThrownBy(() -> repository.queryFlowInstanceEdge("missing")).hasMessage("查询流程实例边失败");
    }
}
