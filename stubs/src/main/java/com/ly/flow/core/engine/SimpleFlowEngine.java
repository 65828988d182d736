// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.engine;

import lombok.Getter;

/**
 * A plain stand-in for the engine: it holds the repository it was made with and runs no flow.
 */
@Getter
public class SimpleFlowEngine {

    private final SimpleFlowRepository simpleFlowRepository;

    public SimpleFlowEngine(SimpleFlowRepository simpleFlowRepository) {
        this.simpleFlowRepository = simpleFlowRepository;
    }
}
