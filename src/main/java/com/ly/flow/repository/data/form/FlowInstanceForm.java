/*
 * Saved form of a flow instance as getInstance builds it. Engine maps arrive as lists, edges and
 * nodes arrive already as entity rows, and the template is present only as templateId.
 */
package com.ly.flow.repository.data.form;

import com.ly.flow.repository.mybatis.model.entity.FlowInstanceEdgeEntity;
import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowInstanceForm {
    private String id;
    private String templateId;
    private Map<String, Object> context;
    private List<FlowHistoryForm> histories;
    private List<FlowInstanceEdgeEntity> edges;
    private List<FlowInstanceNodeEntity> nodes;
    private List<FlowNodeInstanceForm> nodeInstances;
    private List<String> currentNodeInstanceIds;
}
