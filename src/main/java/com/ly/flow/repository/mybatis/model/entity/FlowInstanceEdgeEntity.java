/*
 * Row of flow_instance_edge, keyed by id; the start and next nodes are stored as ids, and
 * instanceId ties the edge to its instance.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_instance_edge")
public class FlowInstanceEdgeEntity {
    @TableId
    private String id;
    private String instanceId;
    private String startId;
    private String nextId;
    private String type;
}
