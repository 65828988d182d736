package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row is keyed by its other columns; the value columns stay out of the row's own where clause.
 */
@Data
@TableName("flow_node_instance_global_form")
public class FlowNodeInstanceGlobalFormEntity {
    /**
     * nodeInstanceId and formKey together identify a row; there is no id column.
     */
    private String nodeInstanceId;
    private String formKey;
    @TableField(whereStrategy = FieldStrategy.NEVER)
    private String formValue;
    /**
     * Names the class the stored value is read back as.
     */
    @TableField(whereStrategy = FieldStrategy.NEVER)
    private String formValueClass;
}
