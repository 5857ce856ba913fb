/*
 * Runs two example servers in-process through LocalConnector: one with OAuthBearerAuthenticator
 * and one with OAuthOrBasicAuthenticator. The tests send them raw HTTP requests, checking status,
 * body and the headers a wrapper handler adds. Both servers start once for the whole class and
 * stop after it. Tokens are signed here with the same key the servers verify with, or with another
 * key to force a refusal.
 */
package io.confluent.common.security.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.keys.HmacKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OAuthAuthenticatorsTest {

  /**
   * The key is 32 bytes in UTF-8, the 256 bits used by HS256.
   */
  private static final String KEY = "0123456789abcdef0123456789abcdef";
  /**
   * The token expires one hour after the class loads, so it stays valid for the whole run.
   */
  private static final String ALICE = token("alice", 3600, KEY);
  /**
   * These Basic credentials are the ones the tests expect to log in as admin.
   */
  private static final String BASIC_ADMIN = "Basic YWRtaW46c2VjcmV0";
  private static Server bearerServer;
  private static Server bearerOrBasicServer;

  @BeforeClass
  public static void startServers() throws Exception {
    bearerServer = start(new OAuthBearerAuthenticator());
    // Besides "/extra/path", the tests expect "/v1/metadata/id" to pass without credentials on
    // this server.
    bearerOrBasicServer = start(new OAuthOrBasicAuthenticator(
        new BasicAuthenticator(), Arrays.asList("/extra/path")));
  }

  /**
   * The example's server, with a path /open/* that needs no authentication, and a handler in
   * front of the example's that shows the USE_JWT_LOGIN_SERVICE attribute and requestIsOath.
   */
  private static Server start(Authenticator authenticator) throws Exception {
    Server server = ExampleServer.create(authenticator, "admin", "secret", KEY);
    server.addConnector(new LocalConnector(server));
    // The cast holds because create installs the ConstraintSecurityHandler as the server's
    // handler.
    ConstraintSecurityHandler security = (ConstraintSecurityHandler) server.getHandler();
    ConstraintMapping open = new ConstraintMapping();
    open.setPathSpec("/open/*");
    open.setConstraint(new Constraint());
    security.addConstraintMapping(open);
    // The example's handler is saved before being replaced, so the wrapper can still delegate to
    // it.
    Handler example = security.getHandler();
    security.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {
        // String.valueOf turns an unset attribute into the text "null", which is how the tests
        // spot requests that bypassed the JWT login path.
        response.setHeader("X-Jwt", String.valueOf(
            request.getAttribute(OAuthOrBasicAuthenticator.USE_JWT_LOGIN_SERVICE)));
        response.setHeader("X-Oath", String.valueOf(
            new OAuthBearerAuthenticator().requestIsOath(request)));
        example.handle(target, baseRequest, request, response);
      }
    });
    // Starting comes last, after every mapping and handler is in place.
    server.start();
    return server;
  }

  @AfterClass
  public static void stopServers() throws Exception {
    bearerServer.stop();
    bearerOrBasicServer.stop();
  }

  private static String token(String subject, long secondsToLive, String key) {
    try {
      JwtClaims claims = new JwtClaims();
      claims.setSubject(subject);
      // The expiry is now plus secondsToLive in epoch seconds, so -60 gives a token that expired a
      // minute ago.
      claims.setExpirationTime(NumericDate.fromSeconds(
          System.currentTimeMillis() / 1000 + secondsToLive));
      JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
      jws.setKey(new HmacKey(key.getBytes(StandardCharsets.UTF_8)));
      return jws.getCompactSerialization();
    } catch (Exception e) {
      // Wrapping the checked exception lets the static ALICE field call this method.
      throw new IllegalStateException(e);
    }
  }

  private static HttpTester.Response get(Server server, String target, String... headers)
      throws Exception {
    // HTTP/1.1 requires a Host header.
    StringBuilder raw = new StringBuilder("GET " + target + " HTTP/1.1\r\nHost: localhost\r\n");
    for (String header : headers) {
      raw.append(header).append("\r\n");
    }
    // Connection: close makes the connector finish after one response, so getResponse returns the
    // whole answer.
    raw.append("Connection: close\r\n\r\n");
    return HttpTester.parseResponse(
        server.getBean(LocalConnector.class).getResponse(raw.toString()));
  }

  private static HttpTester.Response assertAnswer(int status, String body,
      HttpTester.Response response) {
    assertEquals(status, response.getStatus());
    // A null body skips the content check; the response is returned so callers can inspect its
    // headers.
    if (body != null) {
      assertEquals(body, response.getContent());
    }
    return response;
  }

  private static void assertRefused(String error, Server server, String target,
      String... headers) throws Exception {
    String challenge = "Bearer realm=\"example\",error=\"" + error + '"';
    // A refusal must carry the same challenge text both as the body and in WWW-Authenticate.
    assertEquals(challenge, assertAnswer(401, challenge, get(server, target, headers))
        .get("WWW-Authenticate"));
  }

  @Test
  public void bearerTokenFromHeaderCookieOrQueryLogsTheUserIn() throws Exception {
    assertAnswer(200, "hello, alice", get(bearerServer, "/", "Authorization: Bearer " + ALICE));
    assertAnswer(200, "hello, bob",
        get(bearerServer, "/", "Cookie: auth_token=" + token("bob", 3600, KEY)));
    HttpTester.Response fromQuery = get(bearerServer, "/?access_token=" + ALICE);
    assertAnswer(200, "hello, alice", fromQuery);
    // Responses to a token in the query string are expected to carry Cache-Control: private.
    assertEquals("private", fromQuery.get("Cache-Control"));
  }

  @Test
  public void bearerRefusalsNameTheirError() throws Exception {
    assertRefused("Invalid_Request : Token is not present", bearerServer, "/");
    // The query token conflicts with the cookie token.
    assertRefused("Invalid_Request : Query param token does not match with token present in "
        + "header or cookie.", bearerServer, "/?access_token=other", "Cookie: auth_token=" + ALICE);
    // The Basic header conflicts with the query token.
    assertRefused("Invalid_Request : Authorization Header specifies Auth type other than Bearer",
        bearerServer, "/?access_token=" + ALICE, "Authorization: " + BASIC_ADMIN);
    assertRefused("Invalid Token : Token has expired", bearerServer, "/",
        "Authorization: Bearer " + token("alice", -60, KEY));
    // The signature check fails, the login service returns null, and no identity is found.
    assertRefused("Invalid Token : User Identity not found", bearerServer, "/",
        "Authorization: Bearer " + token("alice", 3600, "another key of at least 32 bytes!"));
    assertRefused("Invalid Token : Unable to extract SubClaim or Principal Name", bearerServer,
        "/", "Authorization: Bearer " + token(null, 3600, KEY));
  }

  @Test
  public void bearerOrBasicRoutesByTokenPresence() throws Exception {
    // The lower-case header name and scheme show that both are matched without regard to case.
    for (String[] request : new String[][] {{"/", "authorization: bearer " + ALICE},
        {"/", "Cookie: auth_token=" + ALICE}, {"/?access_token=" + ALICE}}) {
      HttpTester.Response response = get(bearerOrBasicServer, request[0],
          Arrays.copyOfRange(request, 1, request.length));
      assertEquals("true", assertAnswer(200, "hello, alice", response).get("X-Jwt"));
    }
    assertEquals("null", assertAnswer(200, "hello, admin",
        get(bearerOrBasicServer, "/", "Authorization: " + BASIC_ADMIN)).get("X-Jwt"));
    assertNotNull(assertAnswer(401, null,
        get(bearerOrBasicServer, "/", "Authorization: Basic YWRtaW46d3Jvbmc="))
        .get("WWW-Authenticate"));
    assertNotNull(assertAnswer(401, null, get(bearerOrBasicServer, "/")).get("WWW-Authenticate"));
    // Malformed Basic credentials are refused without checking for a challenge header.
    assertAnswer(401, null, get(bearerOrBasicServer, "/", "Authorization: Basic !!!"));
  }

  @Test
  public void noAuthEndpointsPassWithoutCredentialsOnExactMatchOnly() throws Exception {
    // A no-auth endpoint gets an empty user name rather than null.
    assertAnswer(200, "hello, ", get(bearerOrBasicServer, "/v1/metadata/id"));
    assertAnswer(200, "hello, ", get(bearerOrBasicServer, "/EXTRA/Path"));
    // Matching is exact apart from case, so "/EXTRA/Path" passes but a sub-path of the endpoint
    // does not.
    assertAnswer(401, null, get(bearerOrBasicServer, "/extra/path/sub"));
  }

  @Test
  public void requestsWithoutMandatoryAuthAreDeferred() throws Exception {
    for (Server server : new Server[] {bearerServer, bearerOrBasicServer}) {
      assertAnswer(200, "hello, null", get(server, "/open/x"));
      // On an open path a valid token is still used to log the user in.
      assertAnswer(200, "hello, alice", get(server, "/open/x", "Authorization: Bearer " + ALICE));
    }
  }

  @Test
  public void requestIsOathSaysWhetherARequestCarriesABearerToken() throws Exception {
    assertEquals("true", get(bearerServer, "/open/x", "Authorization: Bearer x").get("X-Oath"));
    assertEquals("true", get(bearerServer, "/open/x", "Cookie: auth_token=x").get("X-Oath"));
    assertEquals("true", get(bearerServer, "/open/x?access_token=x").get("X-Oath"));
    assertEquals("false", get(bearerServer, "/open/x", "Authorization: " + BASIC_ADMIN)
        .get("X-Oath"));
  }
}
