-- Tables of the flow repository. Plain SQL that H2 and MySQL/MariaDB both take.
CREATE TABLE IF NOT EXISTS flow_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS flow_template_context (
    template_id VARCHAR(64) NOT NULL,
    context_key VARCHAR(128) NOT NULL,
    context_value TEXT,
    context_value_class VARCHAR(255),
    PRIMARY KEY (template_id, context_key)
);
CREATE TABLE IF NOT EXISTS flow_template_edge (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(64),
    start_id VARCHAR(64),
    next_id VARCHAR(64),
    type VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_node (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    alias VARCHAR(255),
    candidate VARCHAR(255),
    flow_handlers TEXT,
    flow_selector VARCHAR(255),
    flow_candidate_selector VARCHAR(255),
    type VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_instance_context (
    instance_id VARCHAR(64) NOT NULL,
    context_key VARCHAR(128) NOT NULL,
    context_value TEXT,
    context_value_class VARCHAR(255),
    PRIMARY KEY (instance_id, context_key)
);
CREATE TABLE IF NOT EXISTS flow_instance_edge (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(64),
    start_id VARCHAR(64),
    next_id VARCHAR(64),
    type VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_instance_node (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(64),
    name VARCHAR(255),
    alias VARCHAR(255),
    candidate VARCHAR(255),
    flow_handlers TEXT,
    flow_selector VARCHAR(255),
    flow_candidate_selector VARCHAR(255),
    type VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_instance_node_instance (
    instance_id VARCHAR(64) NOT NULL,
    node_instance_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (instance_id, node_instance_id)
);
CREATE TABLE IF NOT EXISTS flow_instance_current_node_instance (
    instance_id VARCHAR(64) NOT NULL,
    node_instance_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (instance_id, node_instance_id)
);
CREATE TABLE IF NOT EXISTS flow_node_instance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    node_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_node_instance_prev (
    node_instance_id VARCHAR(64) NOT NULL,
    prev_node_instance_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (node_instance_id, prev_node_instance_id)
);
CREATE TABLE IF NOT EXISTS flow_node_instance_global_form (
    node_instance_id VARCHAR(64) NOT NULL,
    form_key VARCHAR(128) NOT NULL,
    form_value TEXT,
    form_value_class VARCHAR(255),
    PRIMARY KEY (node_instance_id, form_key)
);
CREATE TABLE IF NOT EXISTS flow_node_instance_form (
    node_instance_id VARCHAR(64) NOT NULL,
    approver VARCHAR(64) NOT NULL,
    form_key VARCHAR(128) NOT NULL,
    form_value TEXT,
    form_value_class VARCHAR(255),
    PRIMARY KEY (node_instance_id, approver, form_key)
);
CREATE TABLE IF NOT EXISTS flow_node_instance_approver (
    node_instance_id VARCHAR(64) NOT NULL,
    approver VARCHAR(64) NOT NULL,
    PRIMARY KEY (node_instance_id, approver)
);
CREATE TABLE IF NOT EXISTS flow_node_instance_origin_approver (
    node_instance_id VARCHAR(64) NOT NULL,
    approver VARCHAR(64) NOT NULL,
    PRIMARY KEY (node_instance_id, approver)
);
CREATE TABLE IF NOT EXISTS flow_history (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(64),
    node_instance_id VARCHAR(64),
    prev_id VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS flow_history_form (
    history_id VARCHAR(64) NOT NULL,
    form_key VARCHAR(128) NOT NULL,
    form_value TEXT,
    form_value_class VARCHAR(255),
    PRIMARY KEY (history_id, form_key)
);
