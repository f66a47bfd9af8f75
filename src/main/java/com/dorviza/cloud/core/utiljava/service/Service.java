package com.dorviza.cloud.core.utiljava.service;

public final class Service {
  private final String hostname;

  public Service(final String hostname) {
    if (hostname == null) {
      throw new IllegalArgumentException("hostname cannot be null");
    }
    this.hostname = hostname;
  }

  public String hostname() {
    return hostname;
  }

  public String httpHost() {
    return "http://" + hostname();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Service) {
      final Service that = (Service) o;
      // Equality depends only on the host name, matching hashCode, so services built from the same
      // name are interchangeable as map keys.
      return this.hostname().equals(that.hostname);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return hostname.hashCode();
  }
}
