/*
 * Authenticates Jetty requests carrying a bearer token, which may arrive in the Authorization
 * header, a cookie or a query parameter as gathered by OAuthRequestDataFactory. validateRequest
 * picks one token and checks that the sources agree. authenticateUser then rejects a token whose
 * exp claim is already past, before handing the raw token to the configured login service and
 * checking the identity it returns. Each failure path goes through sendError, which writes a 401
 * challenge and returns SEND_FAILURE. The login service comes from the inherited configuration and
 * supplies both the login and the realm name.
 */
package io.confluent.common.security.jetty;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthBearerAuthenticator extends LoginAuthenticator {

  public static final String ACCESS_TOKEN = "access_token";
  public static final String BEARER_KEYWORD = "Bearer";
  public static final String AUTH_TOKEN = "auth_token";
  private static final Logger log = LoggerFactory.getLogger(OAuthBearerAuthenticator.class);
  /**
   * Used only by parseJwtToken to read claims for the expiry check in authenticateUser; the user
   * identity itself comes from the login service.
   */
  private final JwtConsumer jwtConsumer =
      new JwtConsumerBuilder()
          .setSkipSignatureVerification()
          .setDisableRequireSignature()
          .setSkipAllValidators()
          .build();

  /**
   * Each constant pairs an error category with a message, and asHeaderAttribute joins them, e.g.
   * INVALID_TOKEN_EXPIRED gives error="Invalid Token : Token has expired".
   */
  public enum ErrorCode {
    INVALID_REQUEST_TOKEN_NOT_FOUND("Invalid_Request",
        "Token is not present"),
    INVALID_REQUEST_BEARER_NOT_FOUND("Invalid_Request",
        "Authorization Header specifies Auth type other than Bearer"),
    INVALID_REQUEST_INCORRECT_QUERY_PARAM_TOKEN("Invalid_Request",
        "Query param token does not match with token present in header or cookie."),
    INVALID_TOKEN_UNDEFINED_USER("Invalid Token", "User Identity not found"),
    INVALID_TOKEN_UNDEFINED_PRINCIPAL("Invalid Token",
        "Unable to extract Principal"),
    INVALID_TOKEN_UNDEFINED_SUBCLAIM_OR_PRINCIPAL("Invalid Token",
        "Unable to extract SubClaim or Principal Name"),
    INVALID_TOKEN_EXPIRED("Invalid Token", "Token has expired");

    final String error;
    final String message;

    ErrorCode(String error, String message) {
      this.error = error;
      this.message = message;
    }

    public String asHeaderAttribute() {
      return "error=\"" + error + " : " + message + '"';
    }
  }

  @Override
  public String getAuthMethod() {
    return "BEARER";
  }

  @Override
  public Authentication validateRequest(
      ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
    // Non-mandatory requests get a deferred result without any token being inspected, so no 401 is
    // written for them here.
    if (!mandatory) {
      return new DeferredAuthentication(this);
    }
    HttpServletResponse response = (HttpServletResponse) res;

    OAuthRequestData authRequestData = extractAuthRequestData(req);
    String tokenFromHeader = authRequestData.tokenFromAuthHeader();
    String tokenFromCookie = authRequestData.tokenFromCookie();
    String tokenFromQueryParam = authRequestData.tokenFromQueryParam();
    // The header token wins over the cookie token, e.g. header "a", cookie "b" and query "a"
    // succeeds with "a", while query "c" fails with INVALID_REQUEST_INCORRECT_QUERY_PARAM_TOKEN.
    String tokenToUse = (tokenFromHeader != null) ? tokenFromHeader : tokenFromCookie;
    if (tokenToUse == null) {
      if (tokenFromQueryParam == null) {
        log.debug("Authentication failed: Request does not have a token.");
        return sendError(response, ErrorCode.INVALID_REQUEST_TOKEN_NOT_FOUND);
      } else {
        tokenToUse = tokenFromQueryParam;
        // A token found only in the query parameter is refused when the request data reports an
        // Authorization header naming a scheme other than Bearer.
        if (authRequestData.authHeaderSpecifiesSomeOtherAuthType()) {
          log.debug("Authentication failed: "
              + "Request has an Authorization header, but it does not specify Bearer.");
          return sendError(response, ErrorCode.INVALID_REQUEST_BEARER_NOT_FOUND);
        }
      }
    } else if (tokenFromQueryParam != null && !tokenToUse.equals(tokenFromQueryParam)) {
      log.debug("Authentication failed: "
          + "Request has a token in the Authorization header, "
          + "but it does not match the token in the query parameter.");
      return sendError(response, ErrorCode.INVALID_REQUEST_INCORRECT_QUERY_PARAM_TOKEN);
    }

    if (tokenFromQueryParam != null) {
      // Keeps shared caches from storing the response when the token is in a query param.
      response.setHeader(HttpHeader.CACHE_CONTROL.toString(), "private");
    }
    return authenticateUser(req, response, tokenToUse);
  }

  private OAuthRequestData extractAuthRequestData(ServletRequest request) {
    return OAuthRequestDataFactory.getInstance().getOAuthRequestData((HttpServletRequest) request);
  }

  private Authentication authenticateUser(
      ServletRequest req, HttpServletResponse response, String tokenToUse)
      throws ServerAuthException {
    // parseJwtToken returns null for an unparseable token, which skips the expiry check and leaves
    // the decision to the login service.
    JwtClaims jwtClaims = parseJwtToken(tokenToUse);
    try {
      if (jwtClaims != null && jwtClaims.getExpirationTime() != null &&
          jwtClaims.getExpirationTime().getValue() * 1000 < System.currentTimeMillis()) {
        log.debug("Invalid Token: Token has expired.");
        return sendError(response, ErrorCode.INVALID_TOKEN_EXPIRED);
      }
    } catch (MalformedClaimException e) {
      log.error("exp claim not present in JwtClaims");
    }
    // The raw token is passed as the credential with a null username, so whatever identity the
    // login service returns is accepted only after getUserValidityResult checks it.
    UserIdentity user = getLoginService().login(null, tokenToUse, req);
    ErrorCode validityResult = getUserValidityResult(user);
    if (validityResult == null) {
      return new UserAuthentication(getAuthMethod(), user);
    } else if (DeferredAuthentication.isDeferred(response)) {
      return Authentication.UNAUTHENTICATED;
    } else {
      log.debug("Authentication failed: {}", validityResult.message);
      return sendError(response, validityResult);
    }
  }

  private JwtClaims parseJwtToken(String credentials) {
    JwtClaims jwtClaims = null;
    try {
      jwtClaims = jwtConsumer.processToClaims(credentials);
    } catch (Exception e) {
      log.error("Found an invalid JWT token, "
          + "letting the underlying login service handle it.");
    }
    return jwtClaims;
  }

  /**
   * The decision rests entirely on isOathRequest of the request data built by the factory.
   */
  public boolean requestIsOath(HttpServletRequest request) {
    return OAuthRequestDataFactory.getInstance().getOAuthRequestData(request).isOathRequest();
  }

  private Authentication sendError(HttpServletResponse response,
                                   OAuthBearerAuthenticator.ErrorCode error)
      throws ServerAuthException {
    // Example value for realm "r": Bearer realm="r",error="Invalid Token : Token has expired". It
    // is sent as the WWW-Authenticate header and as plain text in the response body.
    StringBuilder value = new StringBuilder()
        .append(BEARER_KEYWORD).append(" realm=\"")
        .append(getLoginService().getName())
        .append('"');
    if (error != null) {
      value.append(',').append(error.asHeaderAttribute());
    }
    try {
      // Clearing the buffer first makes the challenge the only body content.
      response.resetBuffer();
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.setHeader(HttpHeader.WWW_AUTHENTICATE.asString(), value.toString());
      response.setHeader("Content-Type", "text/plain");
      response.getOutputStream().print(value.toString());
      response.flushBuffer();
    } catch (IOException e) {
      throw new ServerAuthException(e);
    }
    // SEND_FAILURE signals that the 401 response has already been written.
    return Authentication.SEND_FAILURE;
  }

  /**
   * Checks run in order, namely null user, then null principal, then null or empty principal name,
   * and a null result means the identity is usable.
   */
  private OAuthBearerAuthenticator.ErrorCode getUserValidityResult(UserIdentity user) {
    if (user == null) {
      return ErrorCode.INVALID_TOKEN_UNDEFINED_USER;
    } else if (user.getUserPrincipal() == null) {
      return ErrorCode.INVALID_TOKEN_UNDEFINED_PRINCIPAL;
    }
    String name = user.getUserPrincipal().getName();
    if (name == null || name.isEmpty()) {
      return ErrorCode.INVALID_TOKEN_UNDEFINED_SUBCLAIM_OR_PRINCIPAL;
    }
    return null;
  }

  /**
   * Always true, so responses get no further handling after authentication.
   */
  public boolean secureResponse(ServletRequest request, ServletResponse response,
                                boolean mandatory, Authentication.User validatedUser) {
    return true;
  }
}
