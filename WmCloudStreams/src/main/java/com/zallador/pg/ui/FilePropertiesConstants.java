package com.zallador.pg.ui;

/**
 * Names shared by the managers of the gateway's settings files.
 */
public interface FilePropertiesConstants {
}
