package com.clj.fastble.data;

/**
 * STAND-IN for the FastBle library (no registry serves it): the scanner's state.
 */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
