package io.predict;

/**
 * PIO status
 */
@SuppressWarnings("unused")
public enum PredictIOStatus {
  /**
   * PIO is running
   */
  ACTIVE,
  /**
   * Location disabled
   */
  LOCATION_DISABLED,
  /**
   * Airplane mode is enabled
   */
  AIRPLANE_MODE_ENABLED,
  /**
   * Required permissions are not granted
   */
  INSUFFICIENT_PERMISSION,
  /**
   * PIO is not running
   */
  IN_ACTIVE
}
