/*
 * Loaded template: its context, its edge list and a map of node DTOs.
 */
package com.ly.flow.repository.data.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowTemplateDto {
    private String id;
    private Map<String, Object> context;
    private List<FlowEdgeDto> edges;
    private Map<String, FlowNodeDto> nodes;
}
