/*
 * Exercises optional parts of the stack end to end: the layout where Guice serves everything,
 * dev-mode CORS headers, an injected context listener, log redirection, and Atmosphere push per
 * topic. Most tests start a real server on a free port and stop it in a finally block. The log
 * test instead starts the stack on its own thread and stops the server through the listener, which
 * records the server it ran in. Listener.initialized is a static field shared between tests, so
 * each test that reads it resets it first.
 */
package com.evnedor.stack;

import static com.evnedor.stack.Stacks.folderWith;
import static com.evnedor.stack.Stacks.get;
import static com.evnedor.stack.Stacks.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnedor.stack.features.AtmosphereFeature;
import com.evnedor.stack.jetty.AllGuiceJettyHandlerBuilder;

import java.io.PrintStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.cpr.FrameworkConfig;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.jupiter.api.Test;

class StackJobsTest {

  @Test
  void allGuiceLayoutServesApiFilesAndWelcomePage() throws Exception {
    // In the AllGuiceJettyHandlerBuilder layout, the folder is given as server.appResourcesFolder,
    // not server.webFolder.
    String files = folderWith("index.html", "<h1>home</h1>", "a.docx", "doc");
    Server server = Stacks.start(new QtsStack(properties("server.port", "0", "server.baseContext", "/",
        "server.appResourcesFolder", files))
        .withJettyHandlerBuilder(new AllGuiceJettyHandlerBuilder())
        .withDefaultObjectMapper()
        .withAdditionalModules(binder -> binder.bind(Stacks.TestResource.class)));
    try {
      // In this layout the API sits under /api, without the /app prefix that the default layout
      // uses.
      assertEquals("{\"day\":\"2024-02-29\",\"maybe\":\"here\"}", get(server, "/api/test").body());
      // The .docx file must come back with its specific MIME type, not a generic one.
      assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
          get(server, "/a.docx").headers().firstValue("Content-Type").orElse(null));
      // The root path serves index.html as the welcome page.
      assertEquals("<h1>home</h1>", get(server, "/").body());
    } finally {
      server.stop();
    }
  }

  @Test
  void devModeAddsCorsHeaders() throws Exception {
    Server server = Stacks.start(new QtsStack(properties("server.port", "0", "server.baseContext", "/",
        "server.devMode", "true"))
        .withAdditionalModules(binder -> binder.bind(Stacks.TestResource.class)));
    try {
      HttpResponse<String> response = get(server, "/app/api/test");
      // Dev mode allows one fixed origin and also allows credentials.
      assertEquals("http://localhost:36123", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
      assertEquals("true", response.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
    } finally {
      server.stop();
    }
  }

  @Test
  void contextListenerIsInjectedAndInitialisedAfterResteasy() throws Exception {
    // Reset so that a value left by another test cannot make the assertions pass.
    Listener.initialized = null;
    Server server = Stacks.start(new QtsStack(properties("server.port", "0", "server.baseContext", "/"))
        .withContextListener(Listener.class));
    try {
      // server.port reaches the listener through @Named injection, so the listener instance is
      // built by the injector and not by the servlet container.
      assertEquals("0", Listener.initialized.port);
      // The RESTEasy deployment attribute is already set when the listener runs, so the listener
      // is initialised after RESTEasy.
      assertNotNull(Listener.initialized.deployment);
    } finally {
      server.stop();
    }
  }

  @Test
  void startWritesServerOutputToTheLogFolder() throws Exception {
    String logs = folderWith();
    // The test restores the original output streams in finally, because the stack's output is sent
    // to the log folder.
    PrintStream out = System.out;
    PrintStream err = System.err;
    Listener.initialized = null;
    // start runs on another thread so this thread can poll the log while the stack comes up. The
    // test reaches the server later through the listener.
    new Thread(() -> new QtsStack(properties("server.port", "0", "server.baseContext", "/", "server.logFolder", logs))
        .withContextListener(Listener.class).start()).start();
    Path log = Path.of(logs, "stderrout.log");
    try {
      // Polls at most 100 times, 100 ms apart, so about ten seconds, until the log holds the
      // server's start message.
      for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("Started @")); i++) {
        Thread.sleep(100);
      }
      // Checked again after the loop, so a timeout ends as a failed assertion.
      assertTrue(Files.readString(log).contains("Started @"));
    } finally {
      System.setOut(out);
      System.setErr(err);
      // This test holds no other handle on the server, so it stops the one the listener recorded.
      // If startup never reached the listener, this line throws NullPointerException.
      Listener.initialized.server.stop();
    }
  }

  @Test
  void atmospherePushesToTheSubscribersOfABroadcaster() throws Exception {
    Server server = Stacks.start(new QtsStack(properties("server.port", "0", "server.baseContext", "/"))
        .withFeatures(AtmosphereFeature.defaultFeature())
        .withAdditionalModules(binder -> binder.bind(PushResource.class)));
    try {
      // Both subscriptions are open at once, and each must receive only its own topic's message.
      CompletableFuture<HttpResponse<String>> news = subscribe(server, "news");
      CompletableFuture<HttpResponse<String>> sport = subscribe(server, "sport");
      broadcastUntilDone(server, "news", "hello", news);
      broadcastUntilDone(server, "sport", "goal", sport);
      assertOnly("hello", news.get().body());
      assertOnly("goal", sport.get().body());
    } finally {
      server.stop();
    }
  }

  /**
   * The body holds the message and nothing else; a broadcast sent again before the response ended
   * may have added it more than once.
   */
  private static void assertOnly(String message, String body) {
    // Removing every copy of the message must leave only whitespace. A body of "hellohello"
    // passes, while any other text fails.
    assertTrue(body.contains(message), body);
    assertTrue(body.replace(message, "").isBlank(), body);
  }

  /** A long-polling request, as an Atmosphere client sends it once it has its tracking id. */
  private static CompletableFuture<HttpResponse<String>> subscribe(Server server, String topic) throws Exception {
    // The tracking id is built from the topic, so the two subscribers get distinct ids. The path
    // reaches PushResource under the /app/api prefix.
    return Stacks.sendAsync(server, HttpRequest.newBuilder().GET().header("X-Atmosphere-Transport", "long-polling")
        .header("X-Atmosphere-tracking-id", topic + "-subscriber"), "/app/api/ws/" + topic);
  }

  /** Messages sent before the subscriber is suspended are lost, so this sends until it has one. */
  private static void broadcastUntilDone(Server server, String topic, String message,
      CompletableFuture<HttpResponse<String>> subscriber) throws Exception {
    while (!subscriber.isDone()) {
      // The POST uses the same path as the subscription, and PushResource routes it to broadcast
      // by method. Each response is awaited, then 100 ms pass before the subscriber is checked
      // again.
      Stacks.send(server, HttpRequest.newBuilder().POST(HttpRequest.BodyPublishers.ofString(message)), "/app/api/ws/" + topic);
      Thread.sleep(100);
    }
  }

  /**
   * Created through withContextListener with its server.port injected. contextInitialized
   * publishes the instance so the tests can read it.
   */
  public static class Listener implements ServletContextListener {
    /**
     * Static so the tests can reach the instance the stack created; tests set it to null before
     * starting a stack.
     */
    static Listener initialized;
    @Inject
    @Named("server.port")
    String port;
    Object deployment;
    Server server;

    @Override
    public void contextInitialized(ServletContextEvent event) {
      // Reads the deployment that RESTEasy stored under its class name.
      deployment = event.getServletContext().getAttribute(ResteasyDeployment.class.getName());
      // Finds the server from the servlet context, which lets the log test stop a server it never
      // held directly.
      server = ContextHandler.getContextHandler(event.getServletContext()).getServer();
      initialized = this;
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
  }

  /**
   * Written fully qualified because java.nio.file.Path is imported in this file.
   */
  @javax.ws.rs.Path("ws/{topic}")
  public static class PushResource {
    @Inject
    BroadcasterFactory broadcasters;

    @GET
    public void subscribe(@PathParam("topic") String topic, @Context HttpServletRequest request) {
      AtmosphereResource resource = (AtmosphereResource) request.getAttribute(FrameworkConfig.ATMOSPHERE_RESOURCE);
      // Passing true to lookup creates the broadcaster if the topic has none yet, so subscribe and
      // broadcast work whichever comes first.
      resource.setBroadcaster(broadcasters.lookup(topic, true)).suspend();
    }

    @POST
    public void broadcast(@PathParam("topic") String topic, String message) {
      broadcasters.lookup(topic, true).broadcast(message);
    }
  }
}
