package io.predict.sdk.thirdparty.gson;

import com.google.gson.FieldAttributes;

/**
 * A strategy definition to exclude fields and top-level classes from
 * serialization and deserialization.
 *
 */
public interface ExclusionStrategy {

  /**
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
