/*
 * Gives Jackson's MapperBuilder a static entry point, starting from a fresh default ObjectMapper.
 */
package com.dorviza.cloud.core.utiljava.hackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperBuilder;

/**
 * Builder for plain {@link ObjectMapper} instances.
 */
public class ObjectMapperBuilder extends MapperBuilder<ObjectMapper, ObjectMapperBuilder> {

  public static ObjectMapperBuilder builder() {
    return new ObjectMapperBuilder();
  }

  /**
   * Private, so builder() is the only way to get one.
   */
  private ObjectMapperBuilder() {
    super(new ObjectMapper());
  }

}
