/*
 * Row of flow_node_instance, keyed by id and holding only the id of the node it was made from.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_node_instance")
public class FlowNodeInstanceEntity {
    @TableId
    private String id;
    private String nodeId;
}
