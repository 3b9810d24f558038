/*
 * Marker for deployers; adds nothing beyond the extended logger interface.
 */
package com.zallador.cloudstreams.deployment.deployer;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

public interface IDeployer extends ICloudStreamsLogger {}
