/*
 * Runs the example end to end: it starts the Spring context, takes the SimpleFlowRepository and
 * the three component beans from it, saves a two-node template and an instance of that template,
 * then reads each back and prints it. The nested components give nodes handler, selector and
 * candidate-selector objects to store. The print overloads walk a loaded template or instance down
 * through nodes, edges, node instances and histories, and name shows each bean by its simple class
 * name. Apply and approve are synced as template nodes before the template is queried, and the
 * template is saved before the instance that names it.
 */
package com.ly.flow.example;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * An application with the library on its classpath, on in-memory H2. The tests start it; its main
 * does the engine's part: it saves and loads through the SimpleFlowRepository bean and prints
 * what comes back.
 */
@SpringBootApplication
public class FlowExampleApplication {

    /**
     * An empty component; nodes hold it in their handler list, and the printer shows it by its
     * simple class name.
     */
    @Component
    public static class AuditHandler implements SimpleFlowHandler {
    }

    /**
     * An empty component, set as a node's flow selector.
     */
    @Component
    public static class FirstSelector implements SimpleFlowSelector {
    }

    /**
     * An empty component, set as a node's candidate selector.
     */
    @Component
    public static class LeaderCandidateSelector implements SimpleFlowCandidateSelector {
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context when main ends, including when a query throws
        // something other than the caught lookup failure.
        try (ConfigurableApplicationContext context = SpringApplication.run(FlowExampleApplication.class, args)) {
            SimpleFlowRepository repository = context.getBean(SimpleFlowRepository.class);
            SimpleFlowHandler handler = context.getBean(AuditHandler.class);

            // Apply carries all three kinds of bean, so its printed line names each one; approve
            // carries none and prints an empty handler list and dashes.
            SimpleFlowNode apply = Flows.node("apply", "Apply", handler);
            apply.setFlowSelector(context.getBean(FirstSelector.class));
            apply.setFlowCandidateSelector(context.getBean(LeaderCandidateSelector.class));
            repository.syncFlowTemplateNode(apply);
            repository.syncFlowTemplateNode(Flows.node("approve", "Approve"));
            SimpleFlowTemplate template = new SimpleFlowTemplate();
            template.setId("leave");
            // Map.of gives an immutable map that rejects null values, so no context entry here can
            // be null.
            template.setContext(Map.of("days", 3, "kind", "annual"));
            // The template is given only edges, no node map; the loaded copy is expected to fill
            // its nodes from the template nodes this edge names, which is why both were synced
            // above.
            template.setEdges(List.of(Flows.edge("apply-approve", "apply", "approve")));
            repository.syncFlowTemplate(template);
            System.out.println("== template leave, saved and loaded");
            print(repository.queryFlowTemplate("leave"));

            // The instance keeps its own nodes under ids separate from the template's, and these
            // are later found through queryFlowInstanceNode rather than as template nodes.
            SimpleFlowInstance instance = new SimpleFlowInstance();
            instance.setId("leave-1");
            instance.setTemplateId("leave");
            instance.setContext(Map.of("applicant", "alice"));
            SimpleFlowNode applied = Flows.node("leave-1-apply", "Apply", handler);
            SimpleFlowNode approved = Flows.node("leave-1-approve", "Approve");
            instance.setNodes(Map.of(applied.getId(), applied, approved.getId(), approved));
            instance.setEdges(List.of(Flows.edge("leave-1-edge", applied.getId(), approved.getId())));
            SimpleFlowNodeInstance first = Flows.nodeInstance("ni-1", applied);
            first.setFormData(Map.of("reason", "trip"));
            // Local form data is keyed by approver name, each name holding that approver's own
            // form map.
            first.setLocalFormData(Map.of("alice", Map.of("note", "three days")));
            first.setApprovers(List.of("alice"));
            SimpleFlowNodeInstance second = Flows.nodeInstance("ni-2", approved);
            second.setPrevNodeInstanceIds(List.of("ni-1"));
            second.setLocalFormData(Map.of("bob", Map.of("opinion", "agreed")));
            second.setApprovers(List.of("bob"));
            second.setOriginApprovers(List.of("bob", "carol"));
            instance.setNodeInstances(Map.of("ni-1", first, "ni-2", second));
            instance.setCurrentNodeInstanceIds(List.of("ni-2"));
            // The first history has no previous history, so it prints prev as a dash; it points at
            // node instance first, which is printed nested under it.
            SimpleFlowHistory history = Flows.history("h-1", "leave-1", first, null);
            history.setFormData(Map.of("action", "submit"));
            instance.setHistories(List.of(history));
            repository.syncFlowInstance(instance);
            System.out.println("== instance leave-1, saved and loaded");
            print(repository.queryFlowInstance("leave-1"));

            System.out.println("== looked up one by one");
            print("", repository.queryFlowNodeInstance("ni-2"));
            print("", repository.queryFlowHistory("h-1"));
            System.out.print("instance ");
            print("", repository.queryFlowInstanceNode("leave-1-apply"));
            System.out.print("instance ");
            print("", repository.queryFlowInstanceEdge("leave-1-edge"));
            // A lookup of an id never stored throws; catching it here prints the message and lets
            // main finish normally.
            try {
                repository.queryFlowTemplate("no-such-template");
            } catch (RuntimeException e) {
                System.out.println("template no-such-template: " + e.getMessage());
            }
        }
    }

    /**
     * Prints the template line, then each node and edge indented by two spaces.
     */
    private static void print(SimpleFlowTemplate template) {
        System.out.println("template " + template.getId() + " context=" + template.getContext());
        template.getNodes().values().forEach(node -> print("  ", node));
        template.getEdges().forEach(edge -> print("  ", edge));
    }

    private static void print(SimpleFlowInstance instance) {
        System.out.println("instance " + instance.getId() + " of template " + instance.getTemplateId() + " context=" + instance.getContext());
        System.out.print("  loaded with ");
        // The template printer starts its own line with println, so it completes the "loaded with"
        // line opened just above.
        print(instance.getTemplate());
        instance.getNodes().values().forEach(node -> print("  ", node));
        instance.getEdges().forEach(edge -> print("  ", edge));
        instance.getNodeInstances().values().forEach(nodeInstance -> print("  ", nodeInstance));
        System.out.println("  current node instances " + instance.getCurrentNodeInstanceIds());
        instance.getHistories().forEach(history -> print("  ", history));
    }

    private static void print(String indent, SimpleFlowNode node) {
        // Each handler is shown by simple class name through name, which also turns a missing
        // selector into a dash.
        System.out.println(indent + "node " + node.getId() + " name=" + node.getName() + " type=" + node.getType()
                + " handlers=" + node.getFlowHandlers().stream().map(FlowExampleApplication::name).collect(Collectors.toList())
                + " selector=" + name(node.getFlowSelector()) + " candidateSelector=" + name(node.getFlowCandidateSelector()));
    }

    private static void print(String indent, SimpleFlowEdge edge) {
        System.out.println(indent + "edge " + edge.getId() + " type=" + edge.getType() + ": "
                + edge.getStartId() + " -> " + edge.getNextId());
    }

    private static void print(String indent, SimpleFlowNodeInstance nodeInstance) {
        System.out.println(indent + "node instance " + nodeInstance.getId() + " of node " + nodeInstance.getNode().getId()
                + " prev=" + nodeInstance.getPrevNodeInstanceIds() + " form=" + nodeInstance.getFormData()
                + " localForm=" + nodeInstance.getLocalFormData() + " approvers=" + nodeInstance.getApprovers()
                + " originApprovers=" + nodeInstance.getOriginApprovers());
    }

    private static void print(String indent, SimpleFlowHistory history) {
        // A history with no previous history shows a dash; otherwise only the previous history's
        // id is printed, not the whole chain.
        System.out.println(indent + "history " + history.getId() + " of instance " + history.getInstanceId()
                + " form=" + history.getFormData() + " prev=" + (history.getPrevHistory() == null ? "-" : history.getPrevHistory().getId()));
        // The history's node instance is printed two spaces deeper than the history line.
        print(indent + "  ", history.getNodeInstance());
    }

    /**
     * Maps null to "-" so unset selectors print as a dash instead of failing.
     */
    private static String name(Object bean) {
        return bean == null ? "-" : bean.getClass().getSimpleName();
    }
}
