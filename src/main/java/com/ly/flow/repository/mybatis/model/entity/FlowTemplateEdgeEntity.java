/*
 * Row of flow_template_edge, keyed by id; the start and next nodes are stored as ids, and
 * templateId ties the edge to its template.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_template_edge")
public class FlowTemplateEdgeEntity {
    @TableId
    private String id;
    private String templateId;
    private String startId;
    private String nextId;
    private String type;
}
