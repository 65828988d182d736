/*
 * Loaded node instance, with its node DTO, the previous node-instance ids, form data, nested local
 * form maps and both approver lists.
 */
package com.ly.flow.repository.data.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowNodeInstanceDto {
    private String id;
    private String nodeId;
    private FlowNodeDto node;
    private List<String> prevNodeInstanceIds;
    private Map<String, Object> formData;
    private Map<String, Map<String, Object>> localFormData;
    private List<String> approvers;
    private List<String> originApprovers;
}
