/*
 * Row of flow_template, holding only the key; the template's context and edges are kept in their
 * own tables, keyed by templateId.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_template")
public class FlowTemplateEntity {
    @TableId
    private String id;
}
