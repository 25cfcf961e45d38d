package com.evnedor.stack;

import com.google.inject.Injector;
import com.evnedor.stack.features.CoreFeature;
import com.evnedor.stack.features.Feature;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Starts stacks as a caller does, on a free port, and talks HTTP to them. */
public final class Stacks {
  /** HTTP/1.1 only: an upgrade offer to HTTP/2 would make Atmosphere take a request for a WebSocket. */
  static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  /** The given properties, with those of the database that scripts/setup-db.sh creates. */
  public static Properties properties(String... keysAndValues) {
    Properties properties = new Properties();
    // Set first, so any sql key passed in keysAndValues overrides these.
    properties.setProperty("sql.host", "localhost");
    properties.setProperty("sql.schema", "stack");
    properties.setProperty("sql.username", "stack");
    properties.setProperty("sql.password", "stack");
    // Reads pairs; an odd count throws ArrayIndexOutOfBoundsException on the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  /** A new folder holding the given files; its path ends with a separator. */
  static String folderWith(String... namesAndContents) throws IOException {
    var folder = Files.createTempDirectory("stack");
    for (int i = 0; i < namesAndContents.length; i += 2) {
      Files.writeString(folder.resolve(namesAndContents[i]), namesAndContents[i + 1]);
    }
    return folder + "/";
  }

  /** The injector of a stack with these features, built as its context listener builds it. */
  public static Injector injector(Properties properties, Feature... features) {
    // CoreFeature always comes first, then the given features in their order.
    List<Feature> all = new ArrayList<>(List.of(new CoreFeature()));
    all.addAll(List.of(features));
    return new StackServletContextListener(properties, all, List.of(), List.of()).getInjector();
  }

  static Server start(QtsStack stack) throws Exception {
    Server server = stack.createServer();
    // Returns once the connector is open, so the bound port is readable afterwards.
    server.start();
    return server;
  }

  static HttpResponse<String> get(Server server, String path) throws Exception {
    return send(server, HttpRequest.newBuilder().GET(), path);
  }

  static HttpResponse<String> send(Server server, HttpRequest.Builder request, String path) throws Exception {
    return sendAsync(server, request, path).get();
  }

  static CompletableFuture<HttpResponse<String>> sendAsync(Server server, HttpRequest.Builder request, String path) {
    // With port 0 configured, getLocalPort gives the port actually bound; only the first connector
    // is used.
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return HTTP.sendAsync(request.uri(URI.create("http://localhost:" + port + path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Path("test")
  public static class TestResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Dated json() {
      return new Dated();
    }
  }

  public static class Dated {
    /**
     * A fixed date keeps the expected JSON stable; 29 February also checks leap-day handling.
     */
    public LocalDate day = LocalDate.of(2024, 2, 29);
    public Optional<String> maybe = Optional.of("here");
  }
}
