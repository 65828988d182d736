/*
 * Converts the repository's loaded DTOs into the core engine's flow objects, and converts engine
 * objects back into forms and MyBatis-Plus entity rows for saving. parseInstance drives the
 * loading side: it passes the nested template, node map, edge list, node-instance map and history
 * list through the matching parse method, and the map keys keep their order. parseNode is the one
 * step that reaches the Spring context. A DTO that arrives without handler or selector beans has
 * them looked up by class name through MPSUtil, and the beans are stored back on that DTO. On the
 * saving side, getInstance drops object links in favour of ids, turns maps into lists, and copies
 * edges and nodes into entity rows with Spring BeanUtils.
 */
package com.ly.flow.repository.data.adaptor;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.repository.data.form.FlowHistoryForm;
import com.ly.flow.repository.data.form.FlowInstanceForm;
import com.ly.flow.repository.data.form.FlowNodeForm;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.data.form.FlowTemplateForm;
import com.ly.flow.repository.data.vo.FlowEdgeDto;
import com.ly.flow.repository.data.vo.FlowHistoryDto;
import com.ly.flow.repository.data.vo.FlowInstanceDto;
import com.ly.flow.repository.data.vo.FlowNodeDto;
import com.ly.flow.repository.data.vo.FlowNodeInstanceDto;
import com.ly.flow.repository.data.vo.FlowTemplateDto;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

/**
 * Turns what was loaded into the engine's model (parse*), and the model into the forms that are
 * saved (get*), field by field. A null nested object stays null.
 */
public class SimpleFlowAdaptor {

    public static SimpleFlowTemplate parseTemplate(FlowTemplateDto dto) {
        if (dto == null) {
            return null;
        }
        SimpleFlowTemplate template = new SimpleFlowTemplate();
        template.setId(dto.getId());
        template.setContext(dto.getContext());
        // Uses the Map overload of each, so the node map keeps its keys and order: {a: A, b: B}
        // becomes {a: parsed A, b: parsed B}.
        template.setNodes(each(dto.getNodes(), SimpleFlowAdaptor::parseNode));
        template.setEdges(each(dto.getEdges(), SimpleFlowAdaptor::parseEdge));
        return template;
    }

    /**
     * Unlike the other parse methods it has no null check, so dto must be non-null; the start and
     * next nodes may still be null, and then they stay null.
     */
    public static SimpleFlowEdge parseEdge(FlowEdgeDto dto) {
        SimpleFlowEdge edge = new SimpleFlowEdge();
        edge.setId(dto.getId());
        edge.setType(dto.getType());
        edge.setStartId(dto.getStartId());
        edge.setNextId(dto.getNextId());
        // Each call builds a new SimpleFlowNode, so an edge's start node is a separate object from
        // the node with the same id in the template's node map. The bean lookup still runs only
        // once per DTO, because the first parseNode stores the beans on it.
        edge.setStart(parseNode(dto.getStart()));
        edge.setNext(parseNode(dto.getNext()));
        return edge;
    }

    /**
     * Takes the handler and selector beans resolved while loading; a node loaded without them
     * (simpleFlowHandlers null) has them resolved here from its class names.
     */
    public static SimpleFlowNode parseNode(FlowNodeDto dto) {
        if (dto == null) {
            return null;
        }
        // Only null triggers the lookup; an empty handler list counts as already resolved and is
        // passed on as it is.
        if (dto.getSimpleFlowHandlers() == null) {
            resolveBeans(dto);
        }
        SimpleFlowNode node = new SimpleFlowNode();
        node.setId(dto.getId());
        node.setName(dto.getName());
        node.setAlias(dto.getAlias());
        node.setCandidate(dto.getCandidate());
        node.setType(dto.getType());
        node.setFlowHandlers(dto.getSimpleFlowHandlers());
        node.setFlowSelector(dto.getSimpleFlowSelector());
        node.setFlowCandidateSelector(dto.getSimpleFlowCandidateSelector());
        return node;
    }

    public static SimpleFlowNodeInstance parseNodeInstance(FlowNodeInstanceDto dto) {
        if (dto == null) {
            return null;
        }
        SimpleFlowNodeInstance nodeInstance = new SimpleFlowNodeInstance();
        nodeInstance.setId(dto.getId());
        nodeInstance.setNodeId(dto.getNodeId());
        // The node is parsed from the node instance's own DTO, so it is a new object, apart from
        // any in the instance's node map.
        nodeInstance.setNode(parseNode(dto.getNode()));
        nodeInstance.setPrevNodeInstanceIds(dto.getPrevNodeInstanceIds());
        nodeInstance.setFormData(dto.getFormData());
        nodeInstance.setLocalFormData(dto.getLocalFormData());
        nodeInstance.setApprovers(dto.getApprovers());
        nodeInstance.setOriginApprovers(dto.getOriginApprovers());
        return nodeInstance;
    }

    public static SimpleFlowHistory parseHistory(FlowHistoryDto dto) {
        if (dto == null) {
            return null;
        }
        SimpleFlowHistory history = new SimpleFlowHistory();
        history.setId(dto.getId());
        history.setInstanceId(dto.getInstanceId());
        history.setNodeInstanceId(dto.getNodeInstanceId());
        history.setPrevId(dto.getPrevId());
        history.setNodeInstance(parseNodeInstance(dto.getNodeInstance()));
        // Recurses down the prevHistory chain until a DTO has none, so a chain of n steps is
        // parsed n levels deep and every link becomes a new object.
        history.setPrevHistory(parseHistory(dto.getPrevHistory()));
        history.setFormData(dto.getFormData());
        return history;
    }

    /**
     * dto must be non-null, unlike in parseTemplate; a null template inside it gives a null
     * template.
     */
    public static SimpleFlowInstance parseInstance(FlowInstanceDto dto) {
        SimpleFlowInstance instance = new SimpleFlowInstance();
        instance.setId(dto.getId());
        instance.setTemplateId(dto.getTemplateId());
        // The template and the instance each get their own parsed nodes and edges; no objects are
        // shared between them.
        instance.setTemplate(parseTemplate(dto.getTemplate()));
        instance.setContext(dto.getContext());
        instance.setNodes(each(dto.getNodes(), SimpleFlowAdaptor::parseNode));
        instance.setEdges(each(dto.getEdges(), SimpleFlowAdaptor::parseEdge));
        instance.setNodeInstances(each(dto.getNodeInstances(), SimpleFlowAdaptor::parseNodeInstance));
        instance.setCurrentNodeInstanceIds(dto.getCurrentNodeInstanceIds());
        // Each history is parsed with its whole prev chain. With histories [h1, h2] where h2's
        // prevHistory is h1, h1 is parsed twice into two separate objects.
        instance.setHistories(each(dto.getHistories(), SimpleFlowAdaptor::parseHistory));
        return instance;
    }

    /**
     * The template with its context and edges; its nodes are saved on their own, by
     * syncFlowTemplateNode.
     */
    public static FlowTemplateForm getTemplate(SimpleFlowTemplate template) {
        FlowTemplateForm form = new FlowTemplateForm();
        form.setId(template.getId());
        form.setContext(template.getContext());
        // BeanUtils copies only the properties that both sides have under the same name with an
        // assignable type; the entity has no start or next fields, so the nested nodes are not
        // carried.
        form.setEdges(each(template.getEdges(), edge -> copy(edge, new FlowTemplateEdgeEntity())));
        return form;
    }

    /**
     * flowHandlers becomes the handlers' class names, comma-joined; each selector its class name.
     */
    public static FlowNodeForm getNode(SimpleFlowNode node) {
        FlowNodeForm form = new FlowNodeForm();
        form.setId(node.getId());
        form.setName(node.getName());
        form.setAlias(node.getAlias());
        form.setCandidate(node.getCandidate());
        form.setType(node.getType());
        if (node.getFlowHandlers() != null) {
            // Each handler's class name is joined in list order: handlers of classes a.A and b.B
            // give "a.A,b.B". An empty list gives an empty string, and a null list leaves the
            // field null.
            form.setFlowHandlers(node.getFlowHandlers().stream().map(SimpleFlowAdaptor::className).collect(Collectors.joining(",")));
        }
        form.setFlowSelector(className(node.getFlowSelector()));
        form.setFlowCandidateSelector(className(node.getFlowCandidateSelector()));
        return form;
    }

    /**
     * Only nodeId is saved; the parsed node object is not carried.
     */
    public static FlowNodeInstanceForm getNodeInstance(SimpleFlowNodeInstance nodeInstance) {
        FlowNodeInstanceForm form = new FlowNodeInstanceForm();
        form.setId(nodeInstance.getId());
        form.setNodeId(nodeInstance.getNodeId());
        form.setPrevNodeInstanceIds(nodeInstance.getPrevNodeInstanceIds());
        form.setFormData(nodeInstance.getFormData());
        form.setLocalFormData(nodeInstance.getLocalFormData());
        form.setApprovers(nodeInstance.getApprovers());
        form.setOriginApprovers(nodeInstance.getOriginApprovers());
        return form;
    }

    /**
     * The nodeInstance and prevHistory objects are not carried; the links survive only as
     * nodeInstanceId and prevId.
     */
    public static FlowHistoryForm getHistory(SimpleFlowHistory history) {
        FlowHistoryForm form = new FlowHistoryForm();
        form.setId(history.getId());
        form.setInstanceId(history.getInstanceId());
        form.setNodeInstanceId(history.getNodeInstanceId());
        form.setPrevId(history.getPrevId());
        form.setFormData(history.getFormData());
        return form;
    }

    /**
     * Only templateId is saved for the template; the template object itself is not converted here.
     */
    public static FlowInstanceForm getInstance(SimpleFlowInstance instance) {
        FlowInstanceForm form = new FlowInstanceForm();
        form.setId(instance.getId());
        form.setTemplateId(instance.getTemplateId());
        form.setContext(instance.getContext());
        form.setHistories(each(instance.getHistories(), SimpleFlowAdaptor::getHistory));
        form.setEdges(each(instance.getEdges(), edge -> copy(edge, new FlowInstanceEdgeEntity())));
        // Each node first goes through getNode so its beans become class names, and then its
        // properties are copied into the entity. The map keys are dropped, and instanceId stays
        // null because FlowNodeForm has no such property.
        form.setNodes(each(values(instance.getNodes()), node -> copy(getNode(node), new FlowInstanceNodeEntity())));
        // Values are taken in the map's iteration order; the map keys are not kept, so each form
        // relies on its own id.
        form.setNodeInstances(each(values(instance.getNodeInstances()), SimpleFlowAdaptor::getNodeInstance));
        form.setCurrentNodeInstanceIds(instance.getCurrentNodeInstanceIds());
        return form;
    }

    /** Every bean of each named class; a name that does not load is printed and skipped. */
    private static void resolveBeans(FlowNodeDto dto) {
        // dto.getFlowHandlers() must be non-null here. Each name can yield several beans, and all
        // are kept, in name order; a bean that is not a SimpleFlowHandler fails the cast with
        // ClassCastException.
        dto.setSimpleFlowHandlers(dto.getFlowHandlers().stream().flatMap(name -> beans(name).stream())
                .map(SimpleFlowHandler.class::cast).collect(Collectors.toList()));
        // When a name yields several beans, the first in the returned collection's order is used;
        // none gives null.
        dto.setSimpleFlowSelector(beans(dto.getFlowSelector()).stream()
                .map(SimpleFlowSelector.class::cast).findFirst().orElse(null));
        dto.setSimpleFlowCandidateSelector(beans(dto.getFlowCandidateSelector()).stream()
                .map(SimpleFlowCandidateSelector.class::cast).findFirst().orElse(null));
    }

    private static Collection<?> beans(String className) {
        // A null or empty name is treated as naming no bean, with no class lookup.
        if (className == null || className.isEmpty()) {
            return List.of();
        }
        try {
            // Any exception, from an unknown class name to the bean lookup itself, is caught here.
            // A bad name therefore leaves the node without that bean instead of failing the load.
            return MPSUtil.getBeansOfType(Class.forName(className)).values();
        } catch (Exception e) {
            e.printStackTrace();
            return List.of();
        }
    }

    /** The bean's own class name, not that of a proxy around it. */
    private static String className(Object bean) {
        return bean == null ? null : ClassUtils.getUserClass(bean).getName();
    }

    /** Copies the edge's or node's fields of the same name into the row to save. */
    private static <E> E copy(Object source, E entity) {
        // Returns the entity passed in, so the call can serve directly as the mapping function's
        // result.
        BeanUtils.copyProperties(source, entity);
        return entity;
    }

    private static <A> List<A> values(Map<String, A> map) {
        // Copies the values into a new list in the map's iteration order; null stays null.
        return map == null ? null : new ArrayList<>(map.values());
    }

    private static <A, B> List<B> each(List<A> list, Function<A, B> convert) {
        // null gives null and an empty list gives an empty list; elements keep their order.
        return list == null ? null : list.stream().map(convert).collect(Collectors.toList());
    }

    private static <A, B> Map<String, B> each(Map<String, A> map, Function<A, B> convert) {
        if (map == null) {
            return null;
        }
        // LinkedHashMap keeps the source map's iteration order in the result; a key whose
        // converted value is null is kept with null.
        Map<String, B> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, convert.apply(value)));
        return result;
    }
}
