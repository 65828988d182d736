// Stand-in for outside code: the workflow engine core (com.ly.flow.core), which cannot be had here. See README.md.
package com.ly.flow.core.engine;

public interface SimpleFlowConfiguration {

    void config(SimpleFlowEngine engine);
}
