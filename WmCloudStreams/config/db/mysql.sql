-- The tables that the package's SQL reads and writes (MySQL / MariaDB).
CREATE TABLE IF NOT EXISTS CLS_LISTENER_EVENT_REPLAYID (
  listener_alias VARCHAR(255) NOT NULL PRIMARY KEY,
  replay_id INT
);
CREATE TABLE IF NOT EXISTS CLS_LISTENER_EVENT_STATE_DETAILS (
  listener_alias VARCHAR(255) NOT NULL,
  event_id VARCHAR(255) NOT NULL,
  state INT,
  message TEXT,
  PRIMARY KEY (listener_alias, event_id)
);
