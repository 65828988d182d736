/*
 * Integration tests of saving and loading single node instances and histories through
 * SimpleFlowRepository, checked with row counts over JdbcTemplate. nodeInstanceOfStoredNode first
 * saves an instance holding one node, so the node instance it returns refers to a stored node, and
 * it fills every list and map with keys chosen to show what a re-save keeps, changes and drops.
 * The tests also cover node instances and histories with nothing set, re-saving with null compared
 * with empty collections, and lookups of ids never stored.
 */
package com.ly.flow.example;

import static com.ly.flow.example.Flows.count;
import static com.ly.flow.example.Flows.history;
import static com.ly.flow.example.Flows.map;
import static com.ly.flow.example.Flows.node;
import static com.ly.flow.example.Flows.nodeInstance;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.example.FlowExampleApplication.AuditHandler;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class FlowNodeInstanceHistoryTest {

    @Autowired
    private SimpleFlowRepository repository;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private AuditHandler handler;

    /** A node instance of a stored instance node, holding something in every set. */
    private SimpleFlowNodeInstance nodeInstanceOfStoredNode(String id) {
        SimpleFlowNode node = node(id + "-node", "Approve", handler);
        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId(id + "-instance");
        instance.setNodes(Map.of(node.getId(), node));
        // The instance has only an id and one node set, and the test still expects the save to
        // succeed.
        assertThat(repository.syncFlowInstance(instance)).isTrue();
        SimpleFlowNodeInstance nodeInstance = nodeInstance(id, node);
        nodeInstance.setPrevNodeInstanceIds(List.of("p1", "p2"));
        // The keys kept, changed and dropped let the re-save test check each outcome against a
        // second value set.
        nodeInstance.setFormData(map("kept", 1, "changed", "old", "dropped", true));
        nodeInstance.setLocalFormData(Map.of("alice", map("kept", 1, "dropped", 2), "bob", map("note", "ok")));
        nodeInstance.setApprovers(List.of("alice", "bob"));
        nodeInstance.setOriginApprovers(List.of("alice", "carol"));
        return nodeInstance;
    }

    @Test
    void savesNodeInstanceAndLoadsItWhole() {
        SimpleFlowNodeInstance nodeInstance = nodeInstanceOfStoredNode("n1");
        assertThat(repository.syncFlowNodeInstance(nodeInstance)).isTrue();
        // A node instance saved with every field null is expected to load like one built by
        // nodeInstance with no node: empty lists and maps rather than nulls.
        SimpleFlowNodeInstance bare = nodeInstance("n1-bare", null);
        SimpleFlowNodeInstance unset = new SimpleFlowNodeInstance();
        unset.setId(bare.getId());
        assertThat(repository.syncFlowNodeInstance(unset)).isTrue();

        assertThat(repository.queryFlowNodeInstance("n1")).isEqualTo(nodeInstance);
        assertThat(repository.queryFlowNodeInstance("n1-bare")).isEqualTo(bare);
    }

    @Test
    void savesHistoryAndLoadsItWithItsNodeInstanceAndPreviousHistory() {
        SimpleFlowNodeInstance nodeInstance = nodeInstanceOfStoredNode("h1-ni");
        assertThat(repository.syncFlowNodeInstance(nodeInstance)).isTrue();
        SimpleFlowHistory first = history("h1-first", "h1-instance", nodeInstance, null);
        first.setFormData(map("action", "submit"));
        SimpleFlowHistory second = history("h1-second", "h1-instance", nodeInstance, first);
        second.setFormData(map("action", "approve", "days", 3));

        assertThat(repository.syncFlowHistory(first)).isTrue();
        // First is saved before second, and loading second is expected to bring back its node
        // instance and the whole first history as its previous history.
        assertThat(repository.syncFlowHistory(second)).isTrue();

        assertThat(repository.queryFlowHistory("h1-second")).isEqualTo(second);
    }

    @Test
    void savingNodeInstanceAgainReplacesEachSet() {
        SimpleFlowNodeInstance nodeInstance = nodeInstanceOfStoredNode("n2");
        assertThat(repository.syncFlowNodeInstance(nodeInstance)).isTrue();
        nodeInstance.setPrevNodeInstanceIds(List.of("p1"));
        nodeInstance.setFormData(map("kept", 1, "changed", "new"));
        nodeInstance.setLocalFormData(Map.of("alice", map("kept", 1)));
        nodeInstance.setApprovers(List.of("alice"));
        nodeInstance.setOriginApprovers(List.of("carol"));

        assertThat(repository.syncFlowNodeInstance(nodeInstance)).isTrue();

        assertThat(repository.queryFlowNodeInstance("n2")).isEqualTo(nodeInstance);
        // Global form data went from three keys to two, kept and changed; local form data went
        // from three entries, two for alice and one for bob, to alice's one.
        assertThat(count(jdbc, "flow_node_instance_global_form", "node_instance_id", "n2")).isEqualTo(2);
        assertThat(count(jdbc, "flow_node_instance_form", "node_instance_id", "n2")).isEqualTo(1);

        // With only the id and node id set, every null set is expected to leave the stored values
        // as they were.
        SimpleFlowNodeInstance unset = new SimpleFlowNodeInstance();
        unset.setId("n2");
        unset.setNodeId(nodeInstance.getNodeId());
        assertThat(repository.syncFlowNodeInstance(unset)).isTrue();
        assertThat(repository.queryFlowNodeInstance("n2")).isEqualTo(nodeInstance);

        // Empty lists and maps, unlike nulls, are expected to clear each set, leaving no local
        // form rows.
        SimpleFlowNodeInstance emptied = nodeInstance("n2", nodeInstance.getNode());
        assertThat(repository.syncFlowNodeInstance(emptied)).isTrue();
        assertThat(repository.queryFlowNodeInstance("n2")).isEqualTo(emptied);
        assertThat(count(jdbc, "flow_node_instance_form", "node_instance_id", "n2")).isZero();
    }

    @Test
    void savingHistoryAgainReplacesItsFormData() {
        // The history's node instance is never saved on its own, and the test still expects the
        // history save to succeed.
        SimpleFlowHistory history = history("h2", "h2-instance", nodeInstance("h2-ni", null), null);
        history.setFormData(map("kept", 1, "changed", "old", "dropped", true));
        assertThat(repository.syncFlowHistory(history)).isTrue();
        history.setFormData(map("kept", 1, "changed", "new"));

        assertThat(repository.syncFlowHistory(history)).isTrue();

        assertThat(repository.queryFlowHistory("h2").getFormData()).isEqualTo(map("kept", 1, "changed", "new"));
        // Three form keys became two, kept and changed, so two rows are expected.
        assertThat(count(jdbc, "flow_history_form", "history_id", "h2")).isEqualTo(2);
        // A null form map is expected to keep the stored form, while an empty one clears it.
        history.setFormData(null);
        assertThat(repository.syncFlowHistory(history)).isTrue();
        assertThat(repository.queryFlowHistory("h2").getFormData()).isEqualTo(map("kept", 1, "changed", "new"));
        history.setFormData(map());
        assertThat(repository.syncFlowHistory(history)).isTrue();
        assertThat(repository.queryFlowHistory("h2").getFormData()).isEmpty();
    }

    @Test
    void lookupsOfIdsNotStoredThrow() {
        assertThatThrownBy(() -> repository.queryFlowNodeInstance("missing")).hasMessage("查询流程节点实例失败");
        assertThatThrownBy(() -> repository.queryFlowHistory("missing")).hasMessage("查询流程历史失败");
    }
}
