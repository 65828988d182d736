/*
 * Row of flow_history, with id as the @TableId key; the node instance and the previous step are
 * stored by id.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_history")
public class FlowHistoryEntity {
    @TableId
    private String id;
    private String instanceId;
    private String nodeInstanceId;
    private String prevId;
}
