/*
 * Holds one shared Jackson ObjectMapper, configured in a static initializer before any caller can
 * obtain it.
 */
package com.evmero.websocket.core.netty;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class StreamingObjectMapperHelper {

  private static final ObjectMapper objectMapper = new ObjectMapper();

  static {
    // Setting this avoid Exception Cases:
    // UnrecognizedPropertyException
    // JsonMappingException
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  private StreamingObjectMapperHelper() {}

  /**
   * Returns the same instance on every call, so reconfiguring it affects all callers.
   */
  public static ObjectMapper getObjectMapper() {
    return objectMapper;
  }
}
