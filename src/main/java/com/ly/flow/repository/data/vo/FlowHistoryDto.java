/*
 * Loaded history step, with its node instance and the previous step as nested DTOs that form a
 * chain through prevHistory.
 */
package com.ly.flow.repository.data.vo;

import java.util.Map;

import lombok.Data;

@Data
public class FlowHistoryDto {
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private String prevId;
    private FlowNodeInstanceDto nodeInstance;
    private FlowHistoryDto prevHistory;
    private Map<String, Object> formData;
}
