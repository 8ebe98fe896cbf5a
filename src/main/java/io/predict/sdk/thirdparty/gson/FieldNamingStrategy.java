package io.predict.sdk.thirdparty.gson;

import java.lang.reflect.Field;

/**
 * Lets a caller map a Java field to the name used in serialized output.
 */
public interface FieldNamingStrategy {
  /**
   * Returns a translated name for the field
   *
   * @return the translated name of the field.
   */
  public String translateName(Field f);
}
