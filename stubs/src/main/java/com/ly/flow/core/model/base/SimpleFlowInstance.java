// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.model.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SimpleFlowInstance {
    private String id;
    private String templateId;
    private SimpleFlowTemplate template;
    private Map<String, Object> context;
    private Map<String, SimpleFlowNode> nodes;
    private List<SimpleFlowEdge> edges;
    private Map<String, SimpleFlowNodeInstance> nodeInstances;
    private List<String> currentNodeInstanceIds;
    private List<SimpleFlowHistory> histories;
}
