// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.model.base;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;

import java.util.List;

import lombok.Data;

@Data
public class SimpleFlowNode {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private String type;
    private List<SimpleFlowHandler> flowHandlers;
    private SimpleFlowSelector flowSelector;
    private SimpleFlowCandidateSelector flowCandidateSelector;
}
