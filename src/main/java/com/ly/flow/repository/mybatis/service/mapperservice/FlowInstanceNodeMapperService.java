package com.ly.flow.repository.mybatis.service.mapperservice;

import com.ly.flow.repository.mybatis.model.entity.FlowInstanceNodeEntity;
import com.ly.mybatis.mapperservice.annotation.Interceptor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 流程实例节点 服务. Nodes have no child rows, so there is nothing to write after them or inject into them.
 */
@Interceptor(value = FlowInstanceNodeEntity.class, insert = true, update = true)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class FlowInstanceNodeMapperService {
}
