/*
 * Row of flow_instance_node, keyed by id, with the same columns as flow_node plus instanceId;
 * handlers and selectors are stored as class names, with the handlers comma-joined.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_instance_node")
public class FlowInstanceNodeEntity {
    @TableId
    private String id;
    private String instanceId;
    private String name;
    private String alias;
    private String candidate;
    private String flowHandlers;
    private String flowSelector;
    private String flowCandidateSelector;
    private String type;
}
