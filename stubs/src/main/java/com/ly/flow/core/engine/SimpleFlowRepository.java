// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.engine;

import com.ly.flow.core.model.base.SimpleFlowEdge;
import com.ly.flow.core.model.base.SimpleFlowHistory;
import com.ly.flow.core.model.base.SimpleFlowInstance;
import com.ly.flow.core.model.base.SimpleFlowNode;
import com.ly.flow.core.model.base.SimpleFlowNodeInstance;
import com.ly.flow.core.model.base.SimpleFlowTemplate;

/**
 * Where the engine saves and loads its flows.
 */
public interface SimpleFlowRepository {

    SimpleFlowInstance queryFlowInstance(String id);

    SimpleFlowTemplate queryFlowTemplate(String id);

    SimpleFlowHistory queryFlowHistory(String id);

    SimpleFlowNodeInstance queryFlowNodeInstance(String id);

    SimpleFlowNode queryFlowInstanceNode(String id);

    SimpleFlowNode queryFlowTemplateNode(String id);

    SimpleFlowEdge queryFlowInstanceEdge(String id);

    SimpleFlowEdge queryFlowTemplateEdge(String id);

    boolean syncFlowInstance(SimpleFlowInstance instance);

    boolean syncFlowTemplate(SimpleFlowTemplate template);

    boolean syncFlowHistory(SimpleFlowHistory history);

    boolean syncFlowNodeInstance(SimpleFlowNodeInstance nodeInstance);

    boolean syncFlowTemplateNode(SimpleFlowNode node);
}
