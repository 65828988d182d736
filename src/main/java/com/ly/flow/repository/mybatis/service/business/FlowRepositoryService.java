/*
 * Implements the flow engine's repository over MyBatis through MPSUtil's generic detail and
 * insertOrUpdate calls, which are keyed by entity or form class. Reads fetch a record by id and
 * turn it into a core model via SimpleFlowAdaptor. Instance, template, history and node-instance
 * reads get a DTO straight back, while node and edge reads copy entity fields into a DTO by hand
 * first. Writes go the other way: the adaptor turns a core model into a form that is inserted or
 * updated. The class holds no state, so each call stands alone.
 */
package com.ly.flow.repository.mybatis.service.business;

import cn.hutool.core.convert.Convert;

import com.ly.flow.core.engine.SimpleFlowRepository;
import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;
import com.ly.flow.repository.data.adaptor.SimpleFlowAdaptor;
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
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEntity;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * mybatis服务service
 */
public class FlowRepositoryService implements SimpleFlowRepository {


    /**
     * 查询当前流程实例
     *
     * @param id 流程实例id
     * @return 流程实例
     */
    @Override
    public SimpleFlowInstance queryFlowInstance(String id) {
        // The entity class selects which table is read, while the Result is typed as the DTO that
        // the adaptor expects.
        Result<FlowInstanceDto> result = MPSUtil.detail(FlowInstanceEntity.class, id);
        // The supplier builds the exception only when the Result yields no value, so a failed
        // lookup throws rather than returning null; every query method below follows this pattern.
        FlowInstanceDto instanceVo = result.getOrException(() -> new RuntimeException("查询流程实例失败"));
        return SimpleFlowAdaptor.parseInstance(instanceVo);
    }

    /**
     * 查询当前流程模板
     *
     * @param id 流程模板id
     * @return 新的流程模板
     */
    @Override
    public SimpleFlowTemplate queryFlowTemplate(String id) {
        Result<FlowTemplateDto> result = MPSUtil.detail(FlowTemplateEntity.class, id);
        FlowTemplateDto templateVo = result.getOrException(() -> new RuntimeException("查询模板失败"));
        return SimpleFlowAdaptor.parseTemplate(templateVo);
    }

    /**
     * 查询当前流程历史
     *
     * @param id 流程历史id
     * @return 新的流程历史
     */
    @Override
    public SimpleFlowHistory queryFlowHistory(String id) {
        Result<FlowHistoryDto> result = MPSUtil.detail(FlowHistoryEntity.class, id);
        FlowHistoryDto historyVo = result.getOrException(() -> new RuntimeException("查询流程历史失败"));
        return SimpleFlowAdaptor.parseHistory(historyVo);
    }

    /**
     * 查询当前节点实例
     *
     * @param id 节点实例id
     * @return 节点实例
     */
    @Override
    public SimpleFlowNodeInstance queryFlowNodeInstance(String id) {
        Result<FlowNodeInstanceDto> result = MPSUtil.detail(FlowNodeInstanceEntity.class, id);
        FlowNodeInstanceDto nodeInstanceVo = result.getOrException(() -> new RuntimeException("查询流程节点实例失败"));
        return SimpleFlowAdaptor.parseNodeInstance(nodeInstanceVo);
    }

    /**
     * 查询当前流程实例节点
     *
     * @param id 实例节点id
     * @return 新的节点
     */
    @Override
    public SimpleFlowNode queryFlowInstanceNode(String id) {
        // Unlike the reads above, this one gets the raw entity back and builds the DTO itself
        // before handing it to the adaptor.
        Result<FlowInstanceNodeEntity> result = MPSUtil.detail(FlowInstanceNodeEntity.class, id);
        FlowInstanceNodeEntity nodeEntity = result.getOrException(() -> new RuntimeException("查询流程实例节点失败"));
        FlowNodeDto flowNodeVo = new FlowNodeDto();
        flowNodeVo.setId(nodeEntity.getId());
        flowNodeVo.setName(nodeEntity.getName());
        flowNodeVo.setAlias(nodeEntity.getAlias());
        flowNodeVo.setCandidate(nodeEntity.getCandidate());
        // A null handler column becomes a fresh empty list, so parseNode never receives null
        // handlers; a non-null value is converted into a List of String by Hutool's Convert.
        flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
        flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
        flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
        flowNodeVo.setType(nodeEntity.getType());
        // Only the eight fields copied above reach the node; any other column on the entity is
        // dropped.
        return SimpleFlowAdaptor.parseNode(flowNodeVo);
    }


    /**
     * 查询当前流程模板节点
     *
     * @param id 模板节点id
     * @return 新的节点
     */
    @Override
    public SimpleFlowNode queryFlowTemplateNode(String id) {
        Result<FlowNodeEntity> result = MPSUtil.detail(FlowNodeEntity.class, id);
        FlowNodeEntity nodeEntity = result.getOrException(() -> new RuntimeException("查询模板节点失败"));
        // This is the same field copy as in queryFlowInstanceNode; a field added to one mapping
        // has to be added to the other to keep instance and template nodes alike.
        FlowNodeDto flowNodeVo = new FlowNodeDto();
        flowNodeVo.setId(nodeEntity.getId());
        flowNodeVo.setName(nodeEntity.getName());
        flowNodeVo.setAlias(nodeEntity.getAlias());
        flowNodeVo.setCandidate(nodeEntity.getCandidate());
        flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s -> Convert.toList(String.class, s)).orElseGet(ArrayList::new));
        flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
        flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
        flowNodeVo.setType(nodeEntity.getType());
        return SimpleFlowAdaptor.parseNode(flowNodeVo);
    }

    /**
     * 查询当前流程实例边
     *
     * @param id 实例边id
     * @return 新的边
     */
    @Override
    public SimpleFlowEdge queryFlowInstanceEdge(String id) {
        Result<FlowInstanceEdgeEntity> result = MPSUtil.detail(FlowInstanceEdgeEntity.class, id);
        FlowInstanceEdgeEntity edgeEntity = result.getOrException(() -> new RuntimeException("查询流程实例边失败"));
        // Edges copy just four fields: id, startId, nextId and type. The identical mapping is
        // repeated for template edges below.
        FlowEdgeDto edgeVo = new FlowEdgeDto();
        edgeVo.setId(edgeEntity.getId());
        edgeVo.setStartId(edgeEntity.getStartId());
        edgeVo.setNextId(edgeEntity.getNextId());
        edgeVo.setType(edgeEntity.getType());
        return SimpleFlowAdaptor.parseEdge(edgeVo);
    }

    /**
     * 查询当前流程模板边
     *
     * @param id 模板边id
     * @return 新的边
     */
    @Override
    public SimpleFlowEdge queryFlowTemplateEdge(String id) {
        Result<FlowTemplateEdgeEntity> result = MPSUtil.detail(FlowTemplateEdgeEntity.class, id);
        FlowTemplateEdgeEntity edgeEntity = result.getOrException(() -> new RuntimeException("查询模板边失败"));
        FlowEdgeDto edgeVo = new FlowEdgeDto();
        edgeVo.setId(edgeEntity.getId());
        edgeVo.setStartId(edgeEntity.getStartId());
        edgeVo.setNextId(edgeEntity.getNextId());
        edgeVo.setType(edgeEntity.getType());
        return SimpleFlowAdaptor.parseEdge(edgeVo);
    }


    /**
     * 同步流程实例
     *
     * @param instance 实例
     * @return 是否同步成功
     */
    @Override
    public boolean syncFlowInstance(SimpleFlowInstance instance) {

        // The adaptor converts the core instance into a form, the write-side counterpart of the
        // DTO used by the reads.
        FlowInstanceForm instanceForm = SimpleFlowAdaptor.getInstance(instance);
        // insertOrUpdate receives only the form; the choice between inserting and updating is left
        // to MPSUtil.
        Result<FlowInstanceEntity> result = MPSUtil.insertOrUpdate(instanceForm);
        // Failure is reported as false rather than as an exception, unlike the query methods, so
        // callers must check the return value; every sync method here behaves this way.
        return result.isSuccess();
    }

    /**
     * 同步流程模板
     *
     * @param template 模板
     * @return 是否同步成功
     */
    @Override
    public boolean syncFlowTemplate(SimpleFlowTemplate template) {
        // Templates follow the same convert-then-upsert path as syncFlowInstance.
        FlowTemplateForm templateForm = SimpleFlowAdaptor.getTemplate(template);
        Result<FlowTemplateEntity> result = MPSUtil.insertOrUpdate(templateForm);
        return result.isSuccess();
    }

    /**
     * 同步流程历史
     *
     * @param history 历史
     * @return 是否同步成功
     */
    @Override
    public boolean syncFlowHistory(SimpleFlowHistory history) {
        FlowHistoryForm historyForm = SimpleFlowAdaptor.getHistory(history);
        Result<FlowHistoryEntity> result = MPSUtil.insertOrUpdate(historyForm);
        return result.isSuccess();
    }

    /**
     * 同步流程节点实例
     *
     * @param nodeInstance 节点实例
     * @return 是否同步成功
     */
    @Override
    public boolean syncFlowNodeInstance(SimpleFlowNodeInstance nodeInstance) {
        // Node instances are written from their own form, typed to FlowNodeInstanceEntity, which
        // is distinct from the FlowInstanceNodeEntity read by queryFlowInstanceNode.
        FlowNodeInstanceForm nodeInstanceForm = SimpleFlowAdaptor.getNodeInstance(nodeInstance);
        Result<FlowNodeInstanceEntity> result = MPSUtil.insertOrUpdate(nodeInstanceForm);
        return result.isSuccess();
    }

    /**
     * 同步流程模板节点
     *
     * @param node 节点
     * @return 是否同步成功
     */
    @Override
    public boolean syncFlowTemplateNode(SimpleFlowNode node) {
        // Template nodes are written through FlowNodeForm, whose result type is the same
        // FlowNodeEntity that queryFlowTemplateNode reads back.
        FlowNodeForm nodeForm = SimpleFlowAdaptor.getNode(node);
        Result<FlowNodeEntity> result = MPSUtil.insertOrUpdate(nodeForm);
        return result.isSuccess();
    }
}
