-- Tables of the flow engine: the configs that define flows, and the runs, tracks and tasks that
-- record them. oms.so_error_notify receives the failures of async flows named SO_*.

CREATE TABLE flow_default_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow VARCHAR(255) NOT NULL,
    start_node VARCHAR(255),
    start_node_data VARCHAR(4000),
    depends_flow VARCHAR(4000),
    depends_flow_code VARCHAR(4000),
    check_node VARCHAR(255),
    track_data VARCHAR(4000),
    error_node VARCHAR(255),
    is_deleted INT DEFAULT 0 NOT NULL
);

CREATE TABLE flow_next_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow VARCHAR(255) NOT NULL,
    node VARCHAR(255) NOT NULL,
    next_flow VARCHAR(255),
    next_node VARCHAR(255),
    cond VARCHAR(4000),
    on_before_node VARCHAR(4000),
    on_after_node VARCHAR(4000),
    node_data VARCHAR(4000),
    is_atomic INT DEFAULT 0,
    is_deleted INT DEFAULT 0 NOT NULL
);

CREATE TABLE flow_error_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow VARCHAR(255) NOT NULL,
    node VARCHAR(255) NOT NULL,
    error_flow VARCHAR(255),
    error_node VARCHAR(255),
    is_deleted INT DEFAULT 0 NOT NULL
);

CREATE TABLE flow_node_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    node VARCHAR(255) NOT NULL,
    is_virtual INT DEFAULT 0,
    is_deleted INT DEFAULT 0 NOT NULL
);

CREATE TABLE flow_run (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow_code VARCHAR(255) NOT NULL,
    flow VARCHAR(255) NOT NULL,
    node VARCHAR(255),
    node_data VARCHAR(4000),
    run_data VARCHAR(100000),
    is_deleted INT DEFAULT 0 NOT NULL,
    server_ip VARCHAR(255)
);

CREATE TABLE flow_run_track (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow_code VARCHAR(255) NOT NULL,
    flow VARCHAR(255) NOT NULL,
    node VARCHAR(255) NOT NULL,
    track_data VARCHAR(100000),
    first_exec_time TIMESTAMP,
    last_exec_time TIMESTAMP,
    exec_times INT,
    is_deleted INT DEFAULT 0 NOT NULL,
    server_ip VARCHAR(255)
);

CREATE TABLE flow_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow_code VARCHAR(255) NOT NULL,
    flow VARCHAR(255) NOT NULL,
    flow_data VARCHAR(100000),
    status INT,
    is_deleted INT DEFAULT 0 NOT NULL,
    server_ip VARCHAR(255)
);

CREATE SCHEMA IF NOT EXISTS oms;

CREATE TABLE oms.so_error_notify (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    flow VARCHAR(255),
    flow_type VARCHAR(255),
    order_code VARCHAR(255),
    error_type INT,
    error_msg VARCHAR(4000),
    keyword VARCHAR(255),
    company_id BIGINT,
    server_ip VARCHAR(255),
    is_deleted INT DEFAULT 0 NOT NULL,
    create_time TIMESTAMP
);
