/*
 * Transportation modes, each holding an int code equal to its declaration position, from
 * UNDETERMINED at 0 to NON_TRAIN at 5.
 */
package io.predict;

/**
 * Transportation modes
 */
public enum TransportationMode {
  @SuppressWarnings("JavaDoc") UNDETERMINED(0),
  @SuppressWarnings("JavaDoc") CAR(1),
  @SuppressWarnings("JavaDoc") NON_CAR(2),
  @SuppressWarnings("JavaDoc") BICYCLE(3),
  @SuppressWarnings("JavaDoc") TRAIN(4),
  @SuppressWarnings("JavaDoc") NON_TRAIN(5);

  private int value;

  TransportationMode(int value) {
    this.value = value;
  }
}
