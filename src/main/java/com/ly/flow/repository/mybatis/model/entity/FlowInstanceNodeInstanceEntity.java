/*
 * Row of flow_instance_node_instance, pairing an instance id with a node instance id; it declares
 * no key column.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_instance_node_instance")
public class FlowInstanceNodeInstanceEntity {
    private String instanceId;
    private String nodeInstanceId;
}
