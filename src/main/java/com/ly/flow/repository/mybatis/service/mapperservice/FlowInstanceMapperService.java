/*
 * Writes the child collections of a flow instance and reads them back into FlowInstanceDto.
 * Context entries, current node instance ids and node-instance links are synced: rows missing from
 * the form are deleted, then the rest are upserted. Histories, edges and nodes only get the
 * instance id stamped on them and are upserted, with nothing deleted. The inject methods join
 * child rows on the instance id. Context values are rebuilt from stored JSON and class names.
 * Nodes get handler and selector beans resolved from class names. Edges are linked to the nodes
 * injected before them.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;
import com.ly.flow.repository.data.form.FlowInstanceForm;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.data.vo.FlowEdgeDto;
import com.ly.flow.repository.data.vo.FlowHistoryDto;
import com.ly.flow.repository.data.vo.FlowInstanceDto;
import com.ly.flow.repository.data.vo.FlowNodeDto;
import com.ly.flow.repository.data.vo.FlowNodeInstanceDto;
import com.ly.flow.repository.data.vo.FlowTemplateDto;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceContextEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceCurrentNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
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
 * injectEdges reads the nodes map that injectNodes sets, so injectNodes must stay ahead of it
 * here. injectContext, injectHistories and injectTemplate are not named in this list.
 */
@Interceptor(
        value = FlowInstanceEntity.class,
        insert = true,
        update = true,
        inject = true,
        injectOrder = {"injectNodeInstances", "injectCurrentNodeInstanceIds", "injectNodes", "injectEdges"}
)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowInstanceMapperService {
    // Same sync rule as history form data. A null context skips everything, and an empty context
    // deletes all context rows of this instance.
    public void postInsertOrUpdateContext(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getContext() != null) {
            LambdaUpdateWrapper<FlowInstanceContextEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceContextEntity::getInstanceId, entity.getId());
            if (!form.getContext().isEmpty()) {
                wrapper.notIn(
                        FlowInstanceContextEntity::getContextKey,
                        form.getContext().keySet()
                );
            }
            if (!MPSUtil.delete(FlowInstanceContextEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceContextEntity 删除失败");
            }

            // Optional.of(e) wraps the entry itself. A null value makes the later map steps empty,
            // so both the stored value and the class name become "".
            List<FlowInstanceContextEntity> contextEntities = form.getContext().entrySet().parallelStream().map(e -> {
                FlowInstanceContextEntity contextEntity = new FlowInstanceContextEntity();
                contextEntity.setInstanceId(entity.getId());
                contextEntity.setContextKey(e.getKey());
                contextEntity.setContextValue(
                        Optional.of(e).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse("")
                );
                contextEntity.setContextValueClass(
                        Optional.of(e).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse("")
                );
                return contextEntity;
            }).collect(Collectors.toList());
            if (!contextEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(contextEntities);
            }
        }
    }

    // Each history form gets this instance's id in place before the batch upsert. Stored histories
    // missing from the list are kept. The list is passed on even when empty.
    public void postInsertOrUpdateHistories(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getHistories() != null) {
            form.getHistories().parallelStream().forEach(h -> h.setInstanceId(entity.getId()));
            MPSUtil.insertOrUpdateBatch(form.getHistories());
        }
    }

    // Edges get the instance id the same way. No stored edges are removed.
    public void postInsertOrUpdateEdges(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getEdges() != null) {
            form.getEdges().parallelStream().forEach(e -> e.setInstanceId(entity.getId()));
            MPSUtil.insertOrUpdateBatch(form.getEdges());
        }
    }

    // Nodes get the instance id the same way and are upserted. Absent nodes stay stored.
    public void postInsertOrUpdateNodes(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getNodes() != null) {
            form.getNodes().parallelStream().forEach(n -> n.setInstanceId(entity.getId()));
            MPSUtil.insertOrUpdateBatch(form.getNodes());
        }
    }

    // Only the link rows between instance and node instance are pruned here. Node instance rows
    // that are unlinked this way are not deleted.
    public void postInsertOrUpdateNodeInstances(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getNodeInstances() != null) {
            LambdaUpdateWrapper<FlowInstanceNodeInstanceEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceNodeInstanceEntity::getInstanceId, entity.getId());
            if (!form.getNodeInstances().isEmpty()) {
                wrapper.notIn(
                        FlowInstanceNodeInstanceEntity::getNodeInstanceId,
                        form.getNodeInstances().parallelStream().map(FlowNodeInstanceForm::getId).collect(Collectors.toList())
                );
            }
            if (!MPSUtil.delete(FlowInstanceNodeInstanceEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceNodeInstanceEntity 删除失败");
            }

            // Link rows read each form's id before the node instances themselves are saved at the
            // next step. The forms must therefore carry their ids already, or the links hold null
            // node instance ids.
            List<FlowInstanceNodeInstanceEntity> nodeInstanceEntities = form.getNodeInstances().parallelStream().map(i -> {
                FlowInstanceNodeInstanceEntity nodeInstanceEntity = new FlowInstanceNodeInstanceEntity();
                nodeInstanceEntity.setInstanceId(entity.getId());
                nodeInstanceEntity.setNodeInstanceId(i.getId());
                return nodeInstanceEntity;
            }).collect(Collectors.toList());
            MPSUtil.insertOrUpdateBatch(nodeInstanceEntities);
            // After the links, the node instance forms themselves are upserted.
            MPSUtil.insertOrUpdateBatch(form.getNodeInstances());
        }
    }

    // Same delete-then-upsert sync, keyed by node instance id. A null list skips it, and an empty
    // list clears all current entries.
    public void postInsertOrUpdateCurrentNodeInstanceIds(FlowInstanceForm form, FlowInstanceEntity entity) {
        if (form.getCurrentNodeInstanceIds() != null) {
            LambdaUpdateWrapper<FlowInstanceCurrentNodeInstanceEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowInstanceCurrentNodeInstanceEntity::getInstanceId, entity.getId());
            if (!form.getCurrentNodeInstanceIds().isEmpty()) {
                wrapper.notIn(
                        FlowInstanceCurrentNodeInstanceEntity::getNodeInstanceId,
                        form.getCurrentNodeInstanceIds()
                );
            }
            if (!MPSUtil.delete(FlowInstanceCurrentNodeInstanceEntity.class, wrapper)) {
                throw new RuntimeException("FlowInstanceCurrentNodeInstanceEntity 删除失败");
            }

            // One link row is built per id in the list, so a repeated id gives repeated rows.
            List<FlowInstanceCurrentNodeInstanceEntity> currentNodeInstanceEntities = form.getCurrentNodeInstanceIds().parallelStream().map(c -> {
                FlowInstanceCurrentNodeInstanceEntity currentNodeInstanceEntity = new FlowInstanceCurrentNodeInstanceEntity();
                currentNodeInstanceEntity.setInstanceId(entity.getId());
                currentNodeInstanceEntity.setNodeInstanceId(c);
                return currentNodeInstanceEntity;
            }).collect(Collectors.toList());

            if (!currentNodeInstanceEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(currentNodeInstanceEntities);
            }
        }
    }

    @SuppressWarnings("unused")
    public void injectContext(Collection<FlowInstanceDto> vos) {
        // Same rebuild as history form data. Rows with a null or empty class name are skipped,
        // load or parse errors are rethrown unchecked, and duplicate keys make toMap throw.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowInstanceContextEntity.class)
                .map(FlowInstanceDto::getId).on().mapColumn(FlowInstanceContextEntity::getInstanceId).set()
                .filter(e -> !Objects.equals(null, e.getContextValueClass()) && !Objects.equals("", e.getContextValueClass()))
                .collect(Collectors.toMap(FlowInstanceContextEntity::getContextKey, e -> {
                    try {
                        return JsonUtil.string2Obj(e.getContextValue(), Class.forName(e.getContextValueClass()));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })).set(FlowInstanceDto::setContext)
                .build();
        inject.process(vos);
        // Instances without context rows get an empty map instead of null.
        for (FlowInstanceDto vo : vos) {
            if (vo.getContext() == null) vo.setContext(new HashMap<>());
        }
    }

    @SuppressWarnings("unused")
    public void injectHistories(Collection<FlowInstanceDto> vos) {
        // Histories whose instanceId equals the DTO id are queried by FlowHistoryEntity instanceId
        // and gathered into a list.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowHistoryDto.class)
                .map(FlowInstanceDto::getId).on().map(FlowHistoryDto::getInstanceId).column(FlowHistoryEntity::getInstanceId)
                .set().collect(Collectors.toList())
                .set(FlowInstanceDto::setHistories)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectEdges(Collection<FlowInstanceDto> vos) {
        // Each edge row becomes a FlowEdgeDto carrying only ids and type. Its start and next nodes
        // are then filled from the DTO's nodes map.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowInstanceEdgeEntity.class)
                .map(FlowInstanceDto::getId).on().mapColumn(FlowInstanceEdgeEntity::getInstanceId).set()
                .map(e -> {
                    FlowEdgeDto edgeVo = new FlowEdgeDto();
                    edgeVo.setId(e.getId());
                    edgeVo.setStartId(e.getStartId());
                    edgeVo.setNextId(e.getNextId());
                    edgeVo.setType(e.getType());
                    return edgeVo;
                }).set((instanceVo, edgeVo) -> {
                    // resolve edge endpoints from the nodes injected earlier
                    edgeVo.setStart(instanceVo.getNodes().get(edgeVo.getStartId()));
                    // Map.get returns null when no node has that id, so an edge pointing at an
                    // unknown node keeps a null endpoint.
                    edgeVo.setNext(instanceVo.getNodes().get(edgeVo.getNextId()));
                }).collect(Collectors.toList())
                .set(FlowInstanceDto::setEdges)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectNodes(Collection<FlowInstanceDto> vos) {
        // Each node row is copied into a FlowNodeDto. Handler and selector class names are then
        // turned into Spring beans. The result is keyed by node id, and a repeated id makes toMap
        // throw.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowInstanceNodeEntity.class)
                .map(FlowInstanceDto::getId).on().mapColumn(FlowInstanceNodeEntity::getInstanceId).set()
                .map(e -> {
                    FlowNodeDto nodeDto = new FlowNodeDto();
                    nodeDto.setId(e.getId());
                    nodeDto.setName(e.getName());
                    nodeDto.setAlias(e.getAlias());
                    nodeDto.setCandidate(e.getCandidate());
                    // A null handler string becomes an empty list, so the handler stream below
                    // always has a list to read. Hutool Convert splits a non-null string into
                    // class names.
                    nodeDto.setFlowHandlers(Optional.ofNullable(e.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
                    nodeDto.setFlowSelector(e.getFlowSelector());
                    nodeDto.setFlowCandidateSelector(e.getFlowCandidateSelector());
                    nodeDto.setType(e.getType());
                    return nodeDto;
                }).map(e -> {
                    e.setSimpleFlowHandlers(e.getFlowHandlers().parallelStream()
                            .flatMap(fh -> {
                                try {
                                    // Every bean of the named type is added, so one name may add
                                    // several handlers. If a lookup throws, its stack trace is
                                    // printed and that name adds nothing.
                                    return MPSUtil.getBeansOfType(Class.forName(fh)).values().parallelStream().map(SimpleFlowHandler.class::cast);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return Stream.empty();
                            }).collect(Collectors.toList()));
                    return e;
                }).map(e -> {
                    // A null or empty selector name leaves simpleFlowSelector unset. A failed
                    // class load or bean lookup is printed and also leaves it unset.
                    if (!Objects.equals(null, e.getFlowSelector()) && !Objects.equals("", e.getFlowSelector())) {
                        try {
                            e.setSimpleFlowSelector((SimpleFlowSelector) MPSUtil.getBean(Class.forName(e.getFlowSelector())));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return e;
                }).map(e -> {
                    // The candidate selector follows the same rule: it is skipped when blank, and
                    // on failure the error is printed and the field stays unset.
                    if (!Objects.equals(null, e.getFlowCandidateSelector()) && !Objects.equals("", e.getFlowCandidateSelector())) {
                        try {
                            e.setSimpleFlowCandidateSelector((SimpleFlowCandidateSelector) MPSUtil.getBean(Class.forName(e.getFlowCandidateSelector())));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return e;
                }).collect(Collectors.toMap(FlowNodeDto::getId, Function.identity()))
                .set(FlowInstanceDto::setNodes)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectNodeInstances(Collection<FlowInstanceDto> vos) {
        // Two-step join. Link rows are matched on instanceId, then each link's nodeInstanceId
        // finds the FlowNodeInstanceDto with that id. The results are keyed by node instance id,
        // and a repeated id makes toMap throw.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowInstanceNodeInstanceEntity.class)
                .map(FlowInstanceDto::getId).on().mapColumn(FlowInstanceNodeInstanceEntity::getInstanceId).subJoin(FlowNodeInstanceDto.class)
                .map(FlowInstanceNodeInstanceEntity::getNodeInstanceId).on().map(FlowNodeInstanceDto::getId).column(FlowNodeInstanceEntity::getId).set()
                .collect(Collectors.toMap(FlowNodeInstanceDto::getId, Function.identity())).set(FlowInstanceDto::setNodeInstances)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectTemplate(Collection<FlowInstanceDto> vos) {
        // The template whose id equals the DTO's templateId is queried by FlowTemplateEntity id
        // and set.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowTemplateDto.class)
                .map(FlowInstanceDto::getTemplateId).on().map(FlowTemplateDto::getId).column(FlowTemplateEntity::getId).set()
                .set(FlowInstanceDto::setTemplate)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectCurrentNodeInstanceIds(Collection<FlowInstanceDto> vos) {
        // Current rows for the instance are reduced to their node instance ids, in the order the
        // join returns them.
        IProcessInject<FlowInstanceDto> inject = InjectJoin.create(FlowInstanceDto.class, FlowInstanceCurrentNodeInstanceEntity.class)
                .map(FlowInstanceDto::getId).on().mapColumn(FlowInstanceCurrentNodeInstanceEntity::getInstanceId).set()
                .map(FlowInstanceCurrentNodeInstanceEntity::getNodeInstanceId).collect(Collectors.toList())
                .set(FlowInstanceDto::setCurrentNodeInstanceIds)
                .build();
        inject.process(vos);
    }
}
