// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.model.base;

import java.util.Map;

import lombok.Data;

@Data
public class SimpleFlowHistory {
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private String prevId;
    private SimpleFlowNodeInstance nodeInstance;
    private SimpleFlowHistory prevHistory;
    private Map<String, Object> formData;
}
