package com.ly.flow.repository.data.form;

import lombok.Data;

/**
 * A node to save; flowHandlers holds the handlers' class names, comma-joined.
 */
@Data
public class FlowNodeForm {
    private String id;
    private String name;
    private String alias;
    private String candidate;
    /**
     * Null when the node had no handler list; "" for an empty one.
     */
    private String flowHandlers;
    private String flowSelector;
    private String flowCandidateSelector;
    private String type;
}
