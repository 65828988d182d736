/*
 * Row of flow_node_instance_prev, pairing a node instance with one previous node instance by id.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_node_instance_prev")
public class FlowNodeInstancePrevEntity {
    private String nodeInstanceId;
    private String prevNodeInstanceId;
}
