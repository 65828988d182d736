/*
 * Row of flow_instance, keyed by id and holding only the template id; the instance's other data is
 * kept in separate tables.
 */
package com.ly.flow.repository.mybatis.model.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("flow_instance")
public class FlowInstanceEntity {
    @TableId
    private String id;
    private String templateId;
}
