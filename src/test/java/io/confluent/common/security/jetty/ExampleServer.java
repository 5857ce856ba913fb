/*
 * Starts a Jetty server for the README example. main turns its arguments into an
 * OAuthOrBasicAuthenticator and calls create, which chains a login service, a security handler and
 * a greeting handler. main then adds a connector and starts the server. create returns the server
 * without a connector and unstarted, so the tests can reuse it, add mappings and attach their own
 * connector.
 */
package io.confluent.common.security.jetty;

import io.confluent.common.security.auth.RestUserPrincipal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;

/**
 * The host's part of the README's example: a Jetty server that requires an authenticated user on
 * every path, with the authenticator it is handed. Its login service, realm "example", knows one
 * user and password, and takes the credentials as an HS256 JWT signed with the given key when no
 * user name is given; the token's sub is the user's name.
 */
public class ExampleServer {

  public static Server create(Authenticator authenticator, String user, String password,
      String key) {
    JwtConsumer jwtConsumer = new JwtConsumerBuilder()
        .setVerificationKey(new HmacKey(key.getBytes(StandardCharsets.UTF_8)))
        .build();
    HashLoginService loginService = new HashLoginService("example") {
      @Override
      public UserIdentity login(String username, Object credentials, ServletRequest request) {
        // A non-null user name means Basic credentials, which the user store checks as a password;
        // a null name means credentials holds the token string.
        if (username != null) {
          return super.login(username, credentials, request);
        }
        try {
          // getSubject returns null when the token has no sub claim, so the principal can be built
          // with a null name.
          String subject = jwtConsumer.processToClaims((String) credentials).getSubject();
          // The identity carries an empty Subject and no roles, which is enough because the
          // constraint accepts any authenticated user.
          return getIdentityService().newUserIdentity(
              new Subject(), new RestUserPrincipal(subject), new String[0]);
        } catch (InvalidJwtException | MalformedClaimException e) {
          // Returning null reports a failed login, for example a signature made with another key.
          return null;
        }
      }
    };
    UserStore userStore = new UserStore();
    // The store holds exactly one user, with no roles.
    userStore.addUser(user, new Password(password), new String[0]);
    loginService.setUserStore(userStore);

    Constraint constraint = new Constraint();
    constraint.setAuthenticate(true);
    // ANY_AUTH admits any authenticated user, whatever roles it has.
    constraint.setRoles(new String[] {Constraint.ANY_AUTH});
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec("/*");
    mapping.setConstraint(constraint);
    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.setLoginService(loginService);
    security.setAuthenticator(authenticator);
    security.addConstraintMapping(mapping);
    // Only requests the security handler lets through reach this handler; getRemoteUser is null
    // when no one logged in, so the body reads "hello, null".
    security.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print("hello, " + request.getRemoteUser());
        // Marking the request handled stops Jetty from passing it to any later handler.
        baseRequest.setHandled(true);
      }
    });
    Server server = new Server();
    server.setHandler(security);
    return server;
  }

  public static void main(String[] args) throws Exception {
    // Exit code 2 signals a usage error when fewer than four arguments are given.
    if (args.length < 4) {
      System.err.println("usage: ExampleServer PORT USER PASSWORD KEY [NO_AUTH_ENDPOINT...]");
      System.exit(2);
    }
    // Arguments after the fourth become the endpoints that need no authentication; with exactly
    // four arguments the sublist is empty.
    Server server = create(new OAuthOrBasicAuthenticator(new BasicAuthenticator(),
        Arrays.asList(args).subList(4, args.length)), args[1], args[2], args[3]);
    ServerConnector connector = new ServerConnector(server);
    // A non-numeric port makes parseInt throw before the server starts.
    connector.setPort(Integer.parseInt(args[0]));
    server.addConnector(connector);
    server.start();
    // join blocks main until the server stops.
    server.join();
  }
}
