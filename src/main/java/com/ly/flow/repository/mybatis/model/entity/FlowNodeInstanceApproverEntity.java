/*
 * Row of flow_node_instance_approver holding one approver for one node instance, with no key
 * column.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_node_instance_approver")
public class FlowNodeInstanceApproverEntity {
    private String nodeInstanceId;
    private String approver;
}
