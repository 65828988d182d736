/*
 * Saved form of a template: its id, its context and its edges as entity rows, without its nodes.
 */
package com.ly.flow.repository.data.form;

import com.ly.flow.repository.mybatis.model.entity.FlowTemplateEdgeEntity;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FlowTemplateForm {
    private String id;
    private Map<String, Object> context;
    private List<FlowTemplateEdgeEntity> edges;
}
