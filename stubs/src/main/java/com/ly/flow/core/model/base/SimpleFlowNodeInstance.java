// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.model.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SimpleFlowNodeInstance {
    private String id;
    private String nodeId;
    private SimpleFlowNode node;
    private List<String> prevNodeInstanceIds;
    private Map<String, Object> formData;
    private Map<String, Map<String, Object>> localFormData;
    private List<String> approvers;
    private List<String> originApprovers;
}
