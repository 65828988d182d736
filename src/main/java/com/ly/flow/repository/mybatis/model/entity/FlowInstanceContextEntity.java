package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * A row is keyed by its other columns; the value columns stay out of the row's own where clause.
 */
@Data
@TableName("flow_instance_context")
public class FlowInstanceContextEntity {
    /**
     * instanceId and contextKey together identify a row; there is no id column.
     */
    private String instanceId;
    private String contextKey;
    @TableField(whereStrategy = FieldStrategy.NEVER)
    private String contextValue;
    /**
     * Names the class the stored value is read back as.
     */
    @TableField(whereStrategy = FieldStrategy.NEVER)
    private String contextValueClass;
}
