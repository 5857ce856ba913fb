/*
 * Routes each request to bearer-token or HTTP Basic authentication in Jetty, after first admitting
 * a fixed list of URIs with an anonymous identity. Requests that the request data marks as OAuth
 * are flagged with the USE_JWT_LOGIN_SERVICE attribute and handed to an inner
 * OAuthBearerAuthenticator. All other requests go to the wrapped BasicAuthenticator after a Base64
 * check on Basic credentials. setConfiguration passes the same configuration to both inner
 * authenticators.
 */
package io.confluent.common.security.jetty;

import io.confluent.common.security.auth.RestUserPrincipal;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthOrBasicAuthenticator extends LoginAuthenticator {

  private static final Logger log = LoggerFactory.getLogger(OAuthOrBasicAuthenticator.class);
  public static final String USE_JWT_LOGIN_SERVICE = "io.confluent.useJWTLoginService";
  public static final String METADATA_RESOURCE_URI = "/v1/metadata/id";
  private final OAuthBearerAuthenticator oauth = new OAuthBearerAuthenticator();
  private final BasicAuthenticator basic;
  /**
   * Exact URIs that skip authentication, always starting with METADATA_RESOURCE_URI.
   */
  private final List<String> allowedNoAuthEndpoints = new ArrayList<>();

  public OAuthOrBasicAuthenticator() {
    this(new BasicAuthenticator());
  }

  public OAuthOrBasicAuthenticator(BasicAuthenticator basicAuthenticator) {
    this(basicAuthenticator, Collections.emptyList());
  }

  public OAuthOrBasicAuthenticator(BasicAuthenticator basicAuthenticator,
      List<String> additionalNoAuthEndpoints) {
    this.basic = basicAuthenticator;
    allowedNoAuthEndpoints.add(METADATA_RESOURCE_URI);
    allowedNoAuthEndpoints.addAll(additionalNoAuthEndpoints);
  }

  @Override
  public String getAuthMethod() {
    return "BEARER+BASIC";
  }

  @Override
  public Authentication validateRequest(
      ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
    HttpServletRequest request = (HttpServletRequest) req;
    // Matches the whole request URI ignoring case, so "/v1/METADATA/id" matches but
    // "/v1/metadata/id/" does not.
    boolean requestIsForNoAuthEndpoint = allowedNoAuthEndpoints.stream()
        .anyMatch(noAuthEndpoint -> request.getRequestURI().equalsIgnoreCase(noAuthEndpoint));
    if (requestIsForNoAuthEndpoint) {
      // Yields an identity with an empty principal name and no roles, and because it runs before
      // the mandatory check these URIs are never deferred.
      UserIdentity userIdentity = _identityService.newUserIdentity(
          new Subject(), new RestUserPrincipal(""), new String[0]);
      return new UserAuthentication(getAuthMethod(), userIdentity);
    }
    if (!mandatory) {
      return new DeferredAuthentication(this);
    }

    // The request data is built here only for the debug message, and requestIsOath builds it again
    // for routing.
    if (log.isDebugEnabled()) {
      OAuthRequestData authRequestData =
          OAuthRequestDataFactory.getInstance().getOAuthRequestData(request);
      if (!authRequestData.authInfoExists()) {
        log.debug("Authentication Header/token information missing in the request");
      }
    }

    if (oauth.requestIsOath(request)) {
      // The attribute is set before delegation so it is already on the request when the bearer
      // path calls its login service, and mandatory is forced true.
      req.setAttribute(USE_JWT_LOGIN_SERVICE, true);
      return oauth.validateRequest(req, res, true);
    } else {
      return validateBasicAuth(req, res);
    }
  }

  @Override
  public void setConfiguration(Authenticator.AuthConfiguration configuration) {
    // Without this the inner authenticators would have no login service, since each calls
    // getLoginService on itself.
    super.setConfiguration(configuration);
    basic.setConfiguration(configuration);
    oauth.setConfiguration(configuration);
  }

  @Override
  public boolean secureResponse(ServletRequest request, ServletResponse response, boolean mandatory,
      Authentication.User validatedUser) {
    return true;
  }

  private Authentication validateBasicAuth(ServletRequest req, ServletResponse res)
      throws ServerAuthException {
    String authHeader = ((HttpServletRequest) req).getHeader(HttpHeader.AUTHORIZATION.asString());
    // The prefix check ignores case, and the six characters of "Basic " are stripped, so "basic
    // abc$" fails decoding and returns UNAUTHENTICATED without writing a challenge.
    if (authHeader != null && authHeader.toLowerCase().startsWith("basic ")) {
      String credentials = authHeader.substring("Basic ".length());
      try {
        Base64.getDecoder().decode(credentials);
      } catch (IllegalArgumentException e) {
        log.warn("Invalid Base64 encoding in Authorization header");
        return Authentication.UNAUTHENTICATED;
      }
    }
    // mandatory is always true here because non-mandatory requests returned earlier, and a header
    // with another scheme or none reaches this call unchecked.
    return basic.validateRequest(req, res, true);
  }
}
