/*
 * Wraps construction of OAuthRequestData behind one shared instance, so callers get a fresh
 * per-request parse through a replaceable factory.
 */
package io.confluent.common.security.jetty;

import javax.servlet.http.HttpServletRequest;

public class OAuthRequestDataFactory {

  private static final OAuthRequestDataFactory INSTANCE = new OAuthRequestDataFactory();

  public static OAuthRequestDataFactory getInstance() {
    return INSTANCE;
  }

  public OAuthRequestData getOAuthRequestData(HttpServletRequest request) {
    return new OAuthRequestData(request);
  }
}
