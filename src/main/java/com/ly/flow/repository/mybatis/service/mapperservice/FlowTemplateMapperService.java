/*
 * Persists and reloads the parts of a flow template kept in side tables: context entries, edges
 * and nodes. The post-insert/update methods take the submitted form and the saved template entity,
 * and write rows keyed by that entity's id. The inject methods fill collections of template DTOs
 * from those rows. Edge injection has to run before node injection, because nodes are looked up
 * from the edge endpoints and then linked back onto each edge object. During node injection, the
 * handler, selector and candidate-selector class names stored on nodes are resolved into bean
 * instances.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.repository.data.form.FlowTemplateForm;
import com.ly.flow.repository.data.vo.FlowEdgeDto;
import com.ly.flow.repository.data.vo.FlowNodeDto;
import com.ly.flow.repository.data.vo.FlowTemplateDto;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateContextEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * The injectOrder lists injectEdges before injectNodes, which is the order injectNodes relies on.
 * HIGHEST_PRECEDENCE gives this class the highest Spring ordering precedence.
 */
@Interceptor(value = FlowTemplateEntity.class, insert = true, update = true, inject = true
        , injectOrder = {"injectEdges", "injectNodes"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowTemplateMapperService {


    public void postInsertOrUpdateContext(FlowTemplateForm form, FlowTemplateEntity entity) {
        // A null context leaves the stored rows untouched, while an empty map clears them. With no
        // keys the notIn filter is skipped, so the delete matches every context row of the
        // template.
        if (form.getContext() != null) {
            LambdaUpdateWrapper<FlowTemplateContextEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowTemplateContextEntity::getTemplateId, entity.getId());
            if (!form.getContext().isEmpty()) {
                // Keys still present in the form are kept and overwritten by the upsert below, so
                // only keys dropped from the form are deleted.
                wrapper.notIn(FlowTemplateContextEntity::getContextKey, form.getContext().keySet());
            }
            if (!MPSUtil.delete(FlowTemplateContextEntity.class, wrapper)) {
                throw new RuntimeException("FlowTemplateContextEntity 删除失败");
            }
            List<FlowTemplateContextEntity> contextEntities = form.getContext()
                    .entrySet().parallelStream().map(entry -> {
                        FlowTemplateContextEntity e = new FlowTemplateContextEntity();
                        e.setTemplateId(entity.getId());
                        e.setContextKey(entry.getKey());
                        // Each value is stored as JSON together with its runtime class name so
                        // that injectContext can rebuild the same type. For example, an Integer 5
                        // is stored with the class java.lang.Integer. A null value stores empty
                        // strings for both fields, and such rows are skipped when loading.
                        e.setContextValue(Optional.of(entry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                        e.setContextValueClass(Optional.of(entry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                        return e;
                    }).collect(Collectors.toList());
            if (!contextEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(contextEntities);
            }
        }

    }

    public void postInsertOrUpdateEdge(FlowTemplateForm form, FlowTemplateEntity entity) {
        if (form.getEdges() != null) {
            // Each edge is stamped with the saved template id before the batch upsert, so every
            // submitted edge points at this template.
            form.getEdges().parallelStream().forEach(edge -> edge.setTemplateId(entity.getId()));
            MPSUtil.insertOrUpdateBatch(form.getEdges());
        }
    }

    public void injectContext(Collection<FlowTemplateDto> vos) {
        // Groups context rows by template id and turns them into a key-to-object map. Rows with an
        // empty class name are dropped. A class name that cannot be loaded, or a value that fails
        // to parse, aborts with a RuntimeException. Two rows with the same key for one template
        // make toMap throw an IllegalStateException.
        InjectJoin.create(FlowTemplateDto.class, FlowTemplateContextEntity.class)
                .map(FlowTemplateDto::getId)
                .on().mapColumn(FlowTemplateContextEntity::getTemplateId)
                .set()
                .filter(contextEntity -> !Objects.equals(null, contextEntity.getContextValueClass()) && !Objects.equals("", contextEntity.getContextValueClass()))
                .collect(Collectors.toMap(FlowTemplateContextEntity::getContextKey, contextEntity -> {
                    try {
                        return JsonUtil.string2Obj(contextEntity.getContextValue(), Class.forName(contextEntity.getContextValueClass()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }))
                .set(FlowTemplateDto::setContext)
                .build().process(vos);
        // Templates with no usable context rows get an empty mutable map instead of null.
        for (FlowTemplateDto vo : vos) {
            if (vo.getContext() == null) {
                vo.setContext(new HashMap<>());
            }
        }
    }

    public void injectEdges(Collection<FlowTemplateDto> vos) {
        // Only the id, endpoint ids and type are copied. The start and next node objects stay null
        // until injectNodes links them.
        InjectJoin.create(FlowTemplateDto.class, FlowTemplateEdgeEntity.class)
                .map(FlowTemplateDto::getId).on().mapColumn(FlowTemplateEdgeEntity::getTemplateId).set()
                .map(edgeEntity -> {
                    FlowEdgeDto edgeVo = new FlowEdgeDto();
                    edgeVo.setId(edgeEntity.getId());
                    edgeVo.setStartId(edgeEntity.getStartId());
                    edgeVo.setNextId(edgeEntity.getNextId());
                    edgeVo.setType(edgeEntity.getType());
 
                    return edgeVo;
                })
                .collect(Collectors.toList())
                .set(FlowTemplateDto::setEdges)
                .build().process(vos);
        // A template with no edge rows gets an empty list, so injectNodes can read its edges.
        for (FlowTemplateDto vo : vos) {
            if (vo.getEdges() == null) {
                vo.setEdges(new ArrayList<>());
            }
        }
    }

    // Needs injectEdges to have run first. Only node ids referenced by edges are loaded, so a node
    // with no edge is absent from the nodes map.
    public void injectNodes(Collection<FlowTemplateDto> vos) {
        // 流程模版主表持有edgeId关系，且在注入边时已经注入edge数据，所以注入node时直接使用TemplateVo的Edge数据过滤
        InjectJoin.create(FlowTemplateDto.class, FlowNodeEntity.class)
                .flatMap(templateVo -> templateVo.getEdges().parallelStream()
                        .flatMap(edgeDto -> Stream.of(edgeDto.getStartId(), edgeDto.getNextId()))
                        .distinct().collect(Collectors.toList()))
                .on().mapColumn(FlowNodeEntity::getId)
                .set()  // 以下流程完成后edges中的数据都有了对应的node,其id都可以寻址到
                .map(node -> {
                    // Maps each node row to a DTO. Hutool's Convert.toList splits the stored
                    // handler string into class names. A null string gives an empty list, so the
                    // handler step below always has a list to stream.
                    FlowNodeDto nodeDto = new FlowNodeDto();
                    nodeDto.setId(node.getId());
                    nodeDto.setName(node.getName());
                    nodeDto.setAlias(node.getAlias());
                    nodeDto.setCandidate(node.getCandidate());
                    nodeDto.setFlowHandlers(Optional.ofNullable(node.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
                    nodeDto.setFlowSelector(node.getFlowSelector());
                    nodeDto.setFlowCandidateSelector(node.getFlowCandidateSelector());
                    nodeDto.setType(node.getType());
                    return nodeDto;
                })
                .map(nodeDto -> {
                    nodeDto.setSimpleFlowHandlers(nodeDto.getFlowHandlers().parallelStream().flatMap(flowHandler -> {
                        try {
                            // Every bean assignable to the named class is added, so one name can
                            // yield several handlers. An unknown class is printed and contributes
                            // nothing, rather than failing the load.
                            return MPSUtil.getBeansOfType(Class.forName(flowHandler)).values().parallelStream().map(SimpleFlowHandler.class::cast);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Stream.empty();
                        }
                    }).collect(Collectors.toList()));
                    return nodeDto;
                })
                .map(nodeDto -> {
                    // Blank selector names are skipped. If the class or bean cannot be resolved,
                    // the error is printed and simpleFlowSelector stays unset.
                    if (!Objects.equals(null, nodeDto.getFlowSelector()) && !Objects.equals("", nodeDto.getFlowSelector())) {
                        try {
                            nodeDto.setSimpleFlowSelector((SimpleFlowSelector) MPSUtil.getBean(Class.forName(nodeDto.getFlowSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return nodeDto;
                })
                .map(nodeDto -> {
                    // Follows the same rule as the selector step: blank names are skipped, and
                    // resolution failures are printed and leave the candidate selector unset.
                    if (!Objects.equals(null, nodeDto.getFlowCandidateSelector()) && !Objects.equals("", nodeDto.getFlowCandidateSelector())) {
                        try {
                            nodeDto.setSimpleFlowCandidateSelector((SimpleFlowCandidateSelector) MPSUtil.getBean(Class.forName(nodeDto.getFlowCandidateSelector())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return nodeDto;
                })
                .collect(Collectors.toMap(FlowNodeDto::getId, Function.identity()))
                .set(FlowTemplateDto::setNodes)
                .set((flowTemplateDto, nodeDtoMap) -> {
                    // Links each edge to its node DTOs through the id map. An endpoint id with no
                    // node row yields null from Map.get. Within one template, edges sharing a node
                    // id point at the same DTO instance.
                    for (FlowEdgeDto edge : flowTemplateDto.getEdges()) {
                        edge.setStart(nodeDtoMap.get(edge.getStartId()));
                        edge.setNext(nodeDtoMap.get(edge.getNextId()));
                    }
                })
                .build().process(vos);
    }


}
