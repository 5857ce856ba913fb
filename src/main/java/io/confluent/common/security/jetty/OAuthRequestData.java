package io.confluent.common.security.jetty;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeader;

/**
 * What one request carries for authentication: its Authorization header, and the bearer tokens
 * found in that header, in the auth_token cookie and in the access_token query parameter. Each
 * token is null when absent.
 */
public class OAuthRequestData {

  private final String authHeader;
  private final String tokenFromAuthHeader;
  private final String tokenFromCookie;
  private final String tokenFromQueryParam;

  OAuthRequestData(HttpServletRequest request) {
    authHeader = request.getHeader(HttpHeader.AUTHORIZATION.asString());
    // The scheme check is case-insensitive, as for Basic in OAuthOrBasicAuthenticator.
    String bearerPrefix = OAuthBearerAuthenticator.BEARER_KEYWORD.toLowerCase() + " ";
    tokenFromAuthHeader = authHeader != null && authHeader.toLowerCase().startsWith(bearerPrefix)
        ? authHeader.substring(bearerPrefix.length()) : null;
    String cookieToken = null;
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (OAuthBearerAuthenticator.AUTH_TOKEN.equals(cookie.getName())) {
          cookieToken = cookie.getValue();
        }
      }
    }
    tokenFromCookie = cookieToken;
    tokenFromQueryParam = request.getParameter(OAuthBearerAuthenticator.ACCESS_TOKEN);
  }

  public String tokenFromAuthHeader() {
    return tokenFromAuthHeader;
  }

  public String tokenFromCookie() {
    return tokenFromCookie;
  }

  public String tokenFromQueryParam() {
    return tokenFromQueryParam;
  }

  public boolean authHeaderSpecifiesSomeOtherAuthType() {
    return authHeader != null && tokenFromAuthHeader == null;
  }

  public boolean isOathRequest() {
    return tokenFromAuthHeader != null || tokenFromCookie != null || tokenFromQueryParam != null;
  }

  public boolean authInfoExists() {
    return authHeader != null || isOathRequest();
  }
}
