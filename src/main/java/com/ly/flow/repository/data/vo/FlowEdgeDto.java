/*
 * Loaded edge: the node ids, plus the start and next node DTOs, which may be null.
 */
package com.ly.flow.repository.data.vo;

import lombok.Data;

@Data
public class FlowEdgeDto {
    private String id;
    private String type;
    private String startId;
    private String nextId;
    private FlowNodeDto start;
    private FlowNodeDto next;
}
