/*
 * Checks a stack started on a free port: its JSON API with the default object mapper, its static
 * web folder, and which responses get the no-cache header. It also checks that server creation
 * fails when the port is missing.
 */
package com.evnedor.stack;

import static com.evnedor.stack.Stacks.folderWith;
import static com.evnedor.stack.Stacks.get;
import static com.evnedor.stack.Stacks.properties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class QtsStackTest {

  @Test
  void servesJsonApiAndWebFolder() throws Exception {
    String web = folderWith("index.html", "<h1>home</h1>", "a.css", "h1 {}");
    // Port 0 lets the system pick a free port, which the helpers read back from the connector.
    Server server = Stacks.start(new QtsStack(properties("server.port", "0", "server.baseContext", "/", "server.webFolder", web))
        .withDefaultObjectMapper()
        .withAdditionalModules(binder -> binder.bind(Stacks.TestResource.class)));
    try {
      HttpResponse<String> api = get(server, "/app/api/test");
      assertEquals(200, api.statusCode());
      // The expected body shows the default mapper writing the date as a string and unwrapping the
      // Optional to its value.
      assertEquals("{\"day\":\"2024-02-29\",\"maybe\":\"here\"}", api.body());
      assertEquals("no-cache, no-store, must-revalidate", api.headers().firstValue("Cache-Control").orElse(null));
      // No CORS header is added outside dev mode.
      assertNull(api.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

      HttpResponse<String> index = get(server, "/");
      assertEquals("<h1>home</h1>", index.body());
      assertEquals("no-cache, no-store, must-revalidate", index.headers().firstValue("Cache-Control").orElse(null));
      HttpResponse<String> css = get(server, "/a.css");
      assertEquals("h1 {}", css.body());
      // The no-cache header goes on the API and the index page, but not on other static files such
      // as this stylesheet.
      assertNull(css.headers().firstValue("Cache-Control").orElse(null));
    } finally {
      server.stop();
    }
  }

  @Test
  void missingPortFails() {
    // Properties without server.port make createServer throw NumberFormatException instead of
    // picking a default.
    assertThrows(NumberFormatException.class, () -> new QtsStack(properties()).createServer());
  }
}
