/*
 * Loaded flow instance, nesting its template, its own node and node-instance maps, its edges and
 * histories, and the ids of the current node instances.
 */
package com.ly.flow.repository.data.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowInstanceDto {
    private String id;
    private String templateId;
    private FlowTemplateDto template;
    private Map<String, Object> context;
    private Map<String, FlowNodeDto> nodes;
    private List<FlowEdgeDto> edges;
    private Map<String, FlowNodeInstanceDto> nodeInstances;
    private List<String> currentNodeInstanceIds;
    private List<FlowHistoryDto> histories;
}
