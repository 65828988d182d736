/*
 * Keeps a flow history's key/value form data in step with its own rows, and fills linked data into
 * history DTOs when they are read. postInsertOrUpdateForm takes a form and its saved entity. It
 * deletes form rows whose key is no longer in the map, then upserts one row per entry, storing the
 * value as JSON together with the value's class name. injectForm reverses this: it rebuilds each
 * value from the stored JSON and class name. The other two inject methods attach the node instance
 * and the previous history by id.
 */
package com.ly.flow.repository.mybatis.service.mapperservice;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.ly.flow.repository.data.form.FlowHistoryForm;
import com.ly.flow.repository.data.vo.FlowHistoryDto;
import com.ly.flow.repository.data.vo.FlowNodeInstanceDto;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowHistoryFormEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowNodeInstanceEntity;
import com.ly.flow.repository.mybatis.util.JsonUtil;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.service.join.inject.InjectJoin;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * The injectOrder entries are plain method-name strings, so renaming any inject method below means
 * updating this list as well.
 */
@Interceptor(
        value = FlowHistoryEntity.class,
        insert = true,
        update = true,
        inject = true,
        injectOrder = {"injectFlowNodeInstance", "injectForm", "injectPrevHistory"}
)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowHistoryMapperService {
    // A null map leaves the stored rows untouched. An empty map removes every form row of this
    // history, because no key filter is added.
    public void postInsertOrUpdateForm(FlowHistoryForm form, FlowHistoryEntity entity) {
        if (form.getFormData() != null) {
            LambdaUpdateWrapper<FlowHistoryFormEntity> wrapper = new LambdaUpdateWrapper<>();
            wrapper.eq(FlowHistoryFormEntity::getHistoryId, entity.getId());
            // Example: stored keys a, b, c and a map {a, d}. Rows b and c are deleted, then rows
            // for a and d are written by the batch below.
            if (!form.getFormData().isEmpty()) {
                wrapper.notIn(
                        FlowHistoryFormEntity::getFormKey,
                        form.getFormData().keySet()
                );
            }
            // A false result from the delete throws here, before any row is written.
            if (!MPSUtil.delete(FlowHistoryFormEntity.class, wrapper)) {
                throw new RuntimeException("FlowHistoryFormEntity 删除失败");
            }

            List<FlowHistoryFormEntity> formEntities = form.getFormData().entrySet().parallelStream().map(e -> {
                FlowHistoryFormEntity formEntity = new FlowHistoryFormEntity();
                formEntity.setHistoryId(entity.getId());
                formEntity.setFormKey(e.getKey());
                // A null value is stored with an empty value and an empty class name. injectForm
                // filters out rows with an empty class name, so such a key is absent after reading
                // back.
                formEntity.setFormValue(Optional.ofNullable(e.getValue()).map(JsonUtil::obj2String).orElse(""));
                formEntity.setFormValueClass(e.getValue() == null ? "" : e.getValue().getClass().getName());
                return formEntity;
            }).collect(Collectors.toList());

            if (!formEntities.isEmpty()) {
                MPSUtil.insertOrUpdateBatch(formEntities);
            }
        }
    }

    @SuppressWarnings("unused")
    public void injectForm(Collection<FlowHistoryDto> vos) {
        // Form rows are matched on historyId equal to the DTO id. Each value is deserialized into
        // the class named in its row, and any load or parse error is rethrown unchecked.
        // Collectors.toMap throws if one history has two rows with the same key.
        IProcessInject<FlowHistoryDto> inject = InjectJoin.create(FlowHistoryDto.class, FlowHistoryFormEntity.class)
                .map(FlowHistoryDto::getId).on().mapColumn(FlowHistoryFormEntity::getHistoryId).set()
                .filter(e -> !Objects.equals(null, e.getFormValueClass()) && !Objects.equals("", e.getFormValueClass()))
                .collect(Collectors.toMap(FlowHistoryFormEntity::getFormKey, e -> {
                    try {
                        return JsonUtil.string2Obj(e.getFormValue(), Class.forName(e.getFormValueClass()));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                })).set(FlowHistoryDto::setFormData)
                .build();
        inject.process(vos);
        // DTOs without form rows get an empty map rather than null.
        for (FlowHistoryDto vo : vos) {
            if (vo.getFormData() == null) vo.setFormData(new HashMap<>());
        }
    }

    @SuppressWarnings("unused")
    public void injectFlowNodeInstance(Collection<FlowHistoryDto> vos) {
        // The node instance whose id equals the DTO's nodeInstanceId is queried by
        // FlowNodeInstanceEntity id and set onto the DTO.
        IProcessInject<FlowHistoryDto> inject = InjectJoin.create(FlowHistoryDto.class, FlowNodeInstanceDto.class)
                .map(FlowHistoryDto::getNodeInstanceId).on().map(FlowNodeInstanceDto::getId).column(FlowNodeInstanceEntity::getId).set()
                .set(FlowHistoryDto::setNodeInstance)
                .build();
        inject.process(vos);
    }

    @SuppressWarnings("unused")
    public void injectPrevHistory(Collection<FlowHistoryDto> vos) {
        // The history whose id equals this DTO's prevId is looked up as another FlowHistoryDto and
        // set as its previous history.
        IProcessInject<FlowHistoryDto> inject = InjectJoin.create(FlowHistoryDto.class, FlowHistoryDto.class)
                .map(FlowHistoryDto::getPrevId).on().map(FlowHistoryDto::getId).column(FlowHistoryEntity::getId).set()
                .set(FlowHistoryDto::setPrevHistory)
                .build();
        inject.process(vos);
    }
}
