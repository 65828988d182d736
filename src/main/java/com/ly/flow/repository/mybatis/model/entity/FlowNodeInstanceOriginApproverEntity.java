/*
 * Row of flow_node_instance_origin_approver holding one original approver of one node instance,
 * with no key column.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_node_instance_origin_approver")
public class FlowNodeInstanceOriginApproverEntity {
    private String nodeInstanceId;
    private String approver;
}
