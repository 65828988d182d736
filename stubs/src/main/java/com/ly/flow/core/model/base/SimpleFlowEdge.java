// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.model.base;

import lombok.Data;

@Data
public class SimpleFlowEdge {
    private String id;
    private String type;
    private String startId;
    private String nextId;
    private SimpleFlowNode start;
    private SimpleFlowNode next;
}
