package com.ly.flow.repository.data.vo;

import com.ly.flow.core.handler.interfaces.SimpleFlowCandidateSelector;
import com.ly.flow.core.handler.interfaces.SimpleFlowHandler;
import com.ly.flow.core.handler.interfaces.SimpleFlowSelector;

import java.util.List;

import lombok.Data;

/**
 * A stored node; flowHandlers and the selectors are class names, the simpleFlow* fields the beans they name.
 */
@Data
public class FlowNodeDto {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    private List<String> flowHandlers;
    private String flowSelector;
    private String flowCandidateSelector;
    private String type;
    /**
     * Null means not resolved yet. parseNode then looks up beans by the class names above and
     * stores them here.
     */
    private List<SimpleFlowHandler> simpleFlowHandlers;
    private SimpleFlowSelector simpleFlowSelector;
    private SimpleFlowCandidateSelector simpleFlowCandidateSelector;
}
