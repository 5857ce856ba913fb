package io.confluent.common.security.auth;

import java.security.Principal;

/**
 * A user of the REST server, known by its name alone.
 */
public class RestUserPrincipal implements Principal {

  private final String name;

  public RestUserPrincipal(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
