/*
 * Keeps the child rows of one flow node instance in step with a FlowNodeInstanceForm, and loads
 * them back onto FlowNodeInstanceDto objects. Each postInsertOrUpdate method handles one child
 * table, keyed by form.getId(). A null field leaves that table untouched. A non-null field first
 * deletes the rows whose key it lacks, then batch inserts or updates one row per element. Each
 * inject method joins DTOs to one child table through InjectJoin, and most then turn a missing
 * result into an empty list or map. Form values travel as JSON text plus a class name, so the
 * writer and the reader must agree on both columns.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.repository.data.form.FlowNodeInstanceForm;
import com.ly.flow.repository.data.vo.FlowNodeDto;
import com.ly.flow.repository.data.vo.FlowNodeInstanceDto;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceApproverEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceGlobalFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceOriginApproverEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstancePrevEntity;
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
import java.util.stream.Collectors;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/***
 *  流程实例节点 服务
 */
@Interceptor(value = FlowNodeInstanceEntity.class,insert = true, update = true, inject = true)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowNodeInstanceMapperService {
    /**
     * 新增/更新前驱节点实例 , 删除没有用到的数据
     */
    public void postInsertOrUpdatePrev(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity) {
        // Null means no predecessor ids were sent, so existing links stay as they are. An empty
        // list is different: it removes every link.
        if (form.getPrevNodeInstanceIds() != null) {
            //删除不用的前驱
            var deleteWrapper=new LambdaUpdateWrapper<FlowNodeInstancePrevEntity>();
            deleteWrapper.eq(FlowNodeInstancePrevEntity::getNodeInstanceId,form.getId());
            // Without this condition the delete matches every predecessor row of the node
            // instance. With ids [7, 9], only rows pointing to other predecessors are removed, and
            // no notIn is built over an empty list.
            if(!form.getPrevNodeInstanceIds().isEmpty()) {
                //非0个
                deleteWrapper.notIn(FlowNodeInstancePrevEntity::getPrevNodeInstanceId, form.getPrevNodeInstanceIds());
            }
            // A false result from MPSUtil.delete aborts with RuntimeException before any row is
            // written.
            if (!MPSUtil.delete(FlowNodeInstancePrevEntity.class, deleteWrapper)) {
                throw new RuntimeException("FlowNodeInstancePrevEntity 删除失败");
            }
            //插入或更新前驱
            List<FlowNodeInstancePrevEntity> prevEntities = form.getPrevNodeInstanceIds()
                    .parallelStream()
                    .map(prevNodeInstanceId -> {
                        // Each element becomes a fresh link entity, so the parallel stream shares
                        // no mutable state. Duplicate ids in the list give duplicate entities in
                        // the batch.
                        var e = new FlowNodeInstancePrevEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setPrevNodeInstanceId(prevNodeInstanceId);
                        return e;
                    })
                    .collect(Collectors.toList());
            // An empty list has already cleared every row, so there is nothing left to write and
            // the batch call is skipped.
            if (!prevEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(prevEntities);
            }

        }
    }

    /**
     * 新增/更新流程实例节点表单，删除没有用的数据
     */
    public void postInsertOrUpdateForm(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity) {
        // Same contract as the predecessor sync, keyed by form key: null leaves the global form
        // rows alone, and an empty map clears them.
        if (form.getFormData() != null) {
            //删除不用的数据
            var deleteWrapper=new LambdaUpdateWrapper<FlowNodeInstanceGlobalFormEntity>();
            deleteWrapper.eq(FlowNodeInstanceGlobalFormEntity::getNodeInstanceId,form.getId());
            if(!form.getFormData().isEmpty()) {
                // A row survives only if its form key is still in the map. For example, stored
                // keys {amount, reason} with new data {amount} delete the reason row, and then
                // amount is upserted.
                deleteWrapper.notIn(FlowNodeInstanceGlobalFormEntity::getFormKey, form.getFormData().keySet());
            }
            if (!MPSUtil.delete(FlowNodeInstanceGlobalFormEntity.class, deleteWrapper)) {
                throw new RuntimeException("FlowNodeInstanceGlobalFormEntity 删除失败");
            }
            //插入或更新表单数据
            List<FlowNodeInstanceGlobalFormEntity> formEntities = form.getFormData()
                    .entrySet()
                    .parallelStream()
                    .map(entry -> {
                        var e = new FlowNodeInstanceGlobalFormEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setFormKey(entry.getKey());
                        // Optional.of(entry) cannot fail because the entry exists. A null value
                        // empties the Optional at getValue, so a null form value is stored as "".
                        e.setFormValue(Optional.of(entry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                        // The runtime class name is saved next to the JSON so that injectFormData
                        // can rebuild the same type with Class.forName. A null value stores ""
                        // here, and the reader then drops that key.
                        e.setFormValueClass(Optional.of(entry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                        return e;
                    })
                    .collect(Collectors.toList());
            if (!formEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(formEntities);
            }

        }
    }


    /**
     * 新增/更新流程实例节点本地表单数据，删除没有用的数据
     */
    public void postInsertOrUpdateLocalForm(FlowNodeInstanceForm form, FlowNodeInstanceEntity entity){
        // Local form data is nested by approver and then by form key, so cleanup runs at both
        // levels before the upsert.
        if (form.getLocalFormData() != null) {
            //删除没有用到的用户数据
            var deleteWrapper=new LambdaUpdateWrapper<FlowNodeInstanceFormEntity>();
            deleteWrapper.eq(FlowNodeInstanceFormEntity::getNodeInstanceId,form.getId());
            if(!form.getLocalFormData().isEmpty()) {
                // This pass removes every row of an approver who is no longer in the map. The form
                // keys of the remaining approvers are pruned in the loop below.
                deleteWrapper.notIn(FlowNodeInstanceFormEntity::getApprover,form.getLocalFormData().keySet());
            }
            if (!MPSUtil.delete(FlowNodeInstanceFormEntity.class, deleteWrapper)) {
                throw new RuntimeException("FlowNodeInstanceFormEntity 删除失败");
            }

            //删除不用的数据
            for (Map.Entry<String, Map<String, Object>> entry : form.getLocalFormData().entrySet()) {
                // Take stored {alice: {a, b}, bob: {c}} and new data {alice: {a}}. The outer
                // delete drops bob's c, this loop drops alice's b, and the upsert writes alice/a.
                // An approver mapped to an empty map loses all of its rows.
                var approver=entry.getKey();
                var formData=entry.getValue();
                var w=new LambdaUpdateWrapper<FlowNodeInstanceFormEntity>();
                w.eq(FlowNodeInstanceFormEntity::getNodeInstanceId,form.getId())
                        .eq(FlowNodeInstanceFormEntity::getApprover,approver);
                if(!formData.isEmpty()) {
                    w.notIn(FlowNodeInstanceFormEntity::getFormKey, formData.keySet());
                }
                if (!MPSUtil.delete(FlowNodeInstanceFormEntity.class,w)) {
                    throw new RuntimeException("FlowNodeInstanceFormEntity 删除失败");
                }
            }

            //插入或更新本地表单数据
            List<FlowNodeInstanceFormEntity> formEntities = form.getLocalFormData()
                    .entrySet()
                    .parallelStream()
                    .flatMap(localFormEntry -> {
                        // Flattens approver, form key and value into one row per pair, so a single
                        // batch upsert covers every approver.
                        return localFormEntry.getValue()
                                .entrySet()
                                .parallelStream()
                                .map(formEntry -> {
                                    var e = new FlowNodeInstanceFormEntity();
                                    e.setNodeInstanceId(form.getId());
                                    e.setApprover(localFormEntry.getKey());
                                    e.setFormKey(formEntry.getKey());
                                    // As in the global form, a null value stores "" in both the
                                    // value and class columns, and it is filtered out when read
                                    // back.
                                    e.setFormValue(Optional.of(formEntry).map(Map.Entry::getValue).map(JsonUtil::obj2String).orElse(""));
                                    e.setFormValueClass(Optional.of(formEntry).map(Map.Entry::getValue).map(Object::getClass).map(Class::getName).orElse(""));
                                    return e;
                                });
                    })
                    .collect(Collectors.toList());
            if (!formEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(formEntities);
            }
        }
    }

    /**
     * 在插入/更新 当前流程节点审批人，删除没有用的数据
     */
    public void postInsertOrUpdateApprovers(FlowNodeInstanceForm form,FlowNodeInstanceEntity entity){
        // Approver ids follow the same delete-then-upsert contract: null skips the table, and
        // empty removes every approver of this node instance.
        if (form.getApprovers() != null) {
            //删除不用的数据
            var deleteWrapper=new LambdaUpdateWrapper<FlowNodeInstanceApproverEntity>();
            deleteWrapper.eq(FlowNodeInstanceApproverEntity::getNodeInstanceId,form.getId());
            if (!form.getApprovers().isEmpty()) {
                // Rows whose approver is still listed are kept. For example, stored [u1, u2] with
                // new [u2, u3] delete u1, and then u2 and u3 are upserted.
                deleteWrapper.notIn(FlowNodeInstanceApproverEntity::getApprover, form.getApprovers());
            }
            if(!MPSUtil.delete(FlowNodeInstanceApproverEntity.class,deleteWrapper)){
                throw new RuntimeException("FlowNodeInstanceApproverEntity 删除失败");
            }

            //插入或更新审批人
            var approverEntities=form.getApprovers()
                    .parallelStream()
                    .map(approver->{
                        var e=new FlowNodeInstanceApproverEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setApprover(approver);
                        return e;
                    }).collect(Collectors.toList());
            if(!approverEntities.isEmpty()){
                MPSUtil.insertOrUpdateBatch(approverEntities);
            }

        }
    }

    /**
     * 在插入/更新 当前流程节点原始审批人，删除没有用的数据
     */
    public void postInsertOrUpdateOriginApprovers(FlowNodeInstanceForm form,FlowNodeInstanceEntity entity){
        // Mirrors the approver sync against the origin approver table, so the two approver lists
        // are maintained independently.
        if (form.getOriginApprovers() != null) {
            //删除不用的数据
            var deleteWrapper=new LambdaUpdateWrapper<FlowNodeInstanceOriginApproverEntity>();
            deleteWrapper.eq(FlowNodeInstanceOriginApproverEntity::getNodeInstanceId,form.getId());
            if (!form.getOriginApprovers().isEmpty()) {
                deleteWrapper.notIn(FlowNodeInstanceOriginApproverEntity::getApprover, form.getOriginApprovers());
            }
            if(!MPSUtil.delete(FlowNodeInstanceOriginApproverEntity.class,deleteWrapper)){
                throw new RuntimeException("FlowNodeInstanceOriginApproverEntity 删除失败");
            }

            //插入或更新审批人
            var approverEntities=form.getOriginApprovers()
                    .parallelStream()
                    .map(approver->{
                        var e=new FlowNodeInstanceOriginApproverEntity();
                        e.setNodeInstanceId(form.getId());
                        e.setApprover(approver);
                        return e;
                    }).collect(Collectors.toList());
            if(!approverEntities.isEmpty()){
                MPSUtil.insertOrUpdateBatch(approverEntities);
            }

        }
    }

    /**
     * 注入前驱流程实例id
     */
    public void injectPrev(Collection<FlowNodeInstanceDto> vos){
        // Matches each DTO id against the node instance id column of the predecessor table and
        // gathers the predecessor ids of the matching rows into a list.
        IProcessInject<FlowNodeInstanceDto> inject= InjectJoin.create(FlowNodeInstanceDto.class,FlowNodeInstancePrevEntity.class)
                .map(FlowNodeInstanceDto::getId)
                .on()
                .mapColumn(FlowNodeInstancePrevEntity::getNodeInstanceId)
                .set()
                .map(FlowNodeInstancePrevEntity::getPrevNodeInstanceId)
                .collect(Collectors.toList())
                .set(FlowNodeInstanceDto::setPrevNodeInstanceIds)
                .build();
        inject.process(vos);
        for(FlowNodeInstanceDto vo:vos){
            // A DTO with no predecessor rows can still have a null list after the join, so it gets
            // an empty one and callers can iterate without a null check.
            if(vo.getPrevNodeInstanceIds()==null){
                vo.setPrevNodeInstanceIds(new ArrayList<>());
            }
        }

    }

    /**
     * 注入表单数据
     */
    public void injectFormData(Collection<FlowNodeInstanceDto> vos) {
        // Builds a map from form key to value for each DTO. Rows whose class column is null or ""
        // are skipped, which is how null values written by postInsertOrUpdateForm vanish on read.
        InjectJoin.create(FlowNodeInstanceDto.class, FlowNodeInstanceGlobalFormEntity.class)
                .map(FlowNodeInstanceDto::getId)
                .on()
                .mapColumn(FlowNodeInstanceGlobalFormEntity::getNodeInstanceId)
                .set()
                .filter(formEntity->!Objects.equals(null,formEntity.getFormValueClass())&&!Objects.equals("",formEntity.getFormValueClass()))
                .collect(Collectors.toMap(FlowNodeInstanceGlobalFormEntity::getFormKey, formEntity -> {
                    // The stored class name drives deserialization. A class that cannot be loaded,
                    // or JSON that does not parse, is rethrown unchecked and fails the whole
                    // injection. Collectors.toMap also throws IllegalStateException when two rows
                    // of one node instance share a form key.
                    try {
                        return JsonUtil.string2Obj(formEntity.getFormValue(), Class.forName(formEntity.getFormValueClass()));
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }

                }))
                .set(FlowNodeInstanceDto::setFormData)
                .build()
                .process(vos);
        // Node instances with no usable form rows end with an empty map rather than null.
        for (FlowNodeInstanceDto vo : vos) {
            if(vo.getFormData()==null){
                vo.setFormData(new HashMap<>());
            }
        }
    }

    /**
     * 注入本地表单数据
     */
    public void injectLocalFormData(Collection<FlowNodeInstanceDto> vos) {
        // Groups rows by approver and then maps form key to value, reversing the flattening done
        // in postInsertOrUpdateLocalForm. Blank class names are filtered out first.
        InjectJoin.create(FlowNodeInstanceDto.class, FlowNodeInstanceFormEntity.class)
                .map(FlowNodeInstanceDto::getId)
                .on()
                .mapColumn(FlowNodeInstanceFormEntity::getNodeInstanceId)
                .set()
                .filter(formEntity->!Objects.equals(null,formEntity.getFormValueClass())&&!Objects.equals("",formEntity.getFormValueClass()))
                .collect(Collectors.groupingBy(FlowNodeInstanceFormEntity::getApprover,
                        Collectors.toMap(FlowNodeInstanceFormEntity::getFormKey, formEntity -> {
                            // Same failure rule as the global form: an unloadable class or
                            // unparsable JSON aborts with RuntimeException, and a duplicate form
                            // key within one approver makes toMap throw.
                            try {
                                return JsonUtil.string2Obj(formEntity.getFormValue(), Class.forName(formEntity.getFormValueClass()));
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }
                        }))
                )
                .set(FlowNodeInstanceDto::setLocalFormData)
                .build()
                .process(vos);
        // An approver whose rows were all filtered out is absent from the map. A node instance
        // with no rows at all gets an empty map.
        for (FlowNodeInstanceDto vo : vos) {
            if(vo.getLocalFormData()==null){
                vo.setLocalFormData(new HashMap<>());
            }
        }
    }

    /**
     * 注入流程节点信息
     */
    public void injectNodes(Collection<FlowNodeInstanceDto> vos){
        // Joins on the DTO's nodeId, not its id, against the node table's id, and converts the
        // matched entity into a FlowNodeDto. No default is applied afterwards, so a DTO without a
        // matching node keeps whatever the join left.
        InjectJoin.create(FlowNodeInstanceDto.class, FlowInstanceNodeEntity.class)
                .map(FlowNodeInstanceDto::getNodeId)
                .on()
                .mapColumn(FlowInstanceNodeEntity::getId)
                .set()
                .map(nodeEntity->{
                    var flowNodeVo =new FlowNodeDto();
                    flowNodeVo.setId(nodeEntity.getId());
                    flowNodeVo.setName(nodeEntity.getName());
                    flowNodeVo.setAlias(nodeEntity.getAlias());
                    flowNodeVo.setCandidate(nodeEntity.getCandidate());
                    // A null handlers column becomes an empty list. Otherwise hutool's
                    // Convert.toList turns the stored value into a list of strings.
                    flowNodeVo.setFlowHandlers(Optional.ofNullable(nodeEntity.getFlowHandlers()).map(s->Convert.toList(String.class,s)).orElseGet(ArrayList::new));
                    flowNodeVo.setFlowSelector(nodeEntity.getFlowSelector());
                    flowNodeVo.setFlowCandidateSelector(nodeEntity.getFlowCandidateSelector());
                    flowNodeVo.setType(nodeEntity.getType());
                    return flowNodeVo;
                })
                .set(FlowNodeInstanceDto::setNode)
                .build()
                .process(vos);

    }

    /**
     * 注入当前流程节点实例审批人
     */
    public void injectApprovers(Collection<FlowNodeInstanceDto> vos){
        // Collects the approver ids of the rows whose node instance id equals the DTO id.
        InjectJoin.create(FlowNodeInstanceDto.class, FlowNodeInstanceApproverEntity.class)
                .map(FlowNodeInstanceDto::getId)
                .on()
                .mapColumn(FlowNodeInstanceApproverEntity::getNodeInstanceId)
                .set()
                .map(FlowNodeInstanceApproverEntity::getApprover)
                .collect(Collectors.toList())
                .set(FlowNodeInstanceDto::setApprovers)
                .build()
                .process(vos);
        // A missing result becomes an empty list, matching the empty list that
        // postInsertOrUpdateApprovers treats as no approvers.
        for(FlowNodeInstanceDto vo:vos){
            if(vo.getApprovers()==null){
                vo.setApprovers(new ArrayList<>());
            }
        }
    }

    /**
     * 注入原始流程节点实例审批人
     */
    public void injectOriginApprovers(Collection<FlowNodeInstanceDto> vos){
        // Same join as injectApprovers, but against the origin approver table, filling the
        // separate originApprovers list.
        InjectJoin.create(FlowNodeInstanceDto.class, FlowNodeInstanceOriginApproverEntity.class)
                .map(FlowNodeInstanceDto::getId)
                .on()
                .mapColumn(FlowNodeInstanceOriginApproverEntity::getNodeInstanceId)
                .set()
                .map(FlowNodeInstanceOriginApproverEntity::getApprover)
                .collect(Collectors.toList())
                .set(FlowNodeInstanceDto::setOriginApprovers)
                .build()
                .process(vos);
        // A node instance with no origin approver rows ends with an empty list rather than null.
        for(FlowNodeInstanceDto vo:vos){
            if(vo.getOriginApprovers()==null){
                vo.setOriginApprovers(new ArrayList<>());
            }
        }
    }



}
