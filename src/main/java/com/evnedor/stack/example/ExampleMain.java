/*
 * Starts the stack from a properties file whose path is the first argument, and serves one JAX-RS
 * resource. The resource answers JSON, queues templated mail, and lets clients subscribe and
 * publish to named topics. The builder chain sets the object mapper, the MyBatis, mail and
 * Atmosphere features, and a Guice binding for the resource before start is called. The resource
 * gets its MailService and BroadcasterFactory by constructor injection.
 */
package com.evnedor.stack.example;

import com.google.common.collect.ImmutableMap;
import com.evnedor.stack.QtsStack;
import com.evnedor.stack.features.AtmosphereFeature;
import com.evnedor.stack.features.MailFeature;
import com.evnedor.stack.features.MyBatisFeature;
import com.evnedor.stack.mail.MailService;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.cpr.FrameworkConfig;

/**
 * Example of a caller: starts the stack with every feature and one resource. Run with the path of
 * a properties file such as example/example.properties.
 */
public class ExampleMain {

  public static void main(String[] args) {
    // With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything starts. The
    // resource is bound in an extra module so the injector can build it with its constructor
    // dependencies.
    QtsStack.usingPropertiesFile(args[0])
        .withDefaultObjectMapper()
        .withFeatures(MyBatisFeature.withMapperPackages(), MailFeature.withGmailSender(), AtmosphereFeature.defaultFeature())
        .withAdditionalModules(binder -> binder.bind(ExampleResource.class))
        .start();
  }

  @Path("/")
  public static class ExampleResource {
    private final MailService mailService;
    private final BroadcasterFactory broadcasterFactory;

    @Inject
    public ExampleResource(MailService mailService, BroadcasterFactory broadcasterFactory) {
      this.mailService = mailService;
      this.broadcasterFactory = broadcasterFactory;
    }

    @GET
    @Path("hello")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> hello(@QueryParam("name") String name) {
      // ImmutableMap.of rejects null values, so Optional.ofNullable keeps a missing name query
      // parameter from making it fail. The configured object mapper decides how the empty Optional
      // and the date are written.
      return ImmutableMap.of("hello", Optional.ofNullable(name), "today", LocalDate.now());
    }

    /** Renders the stored template "welcome" and queues it for sending. */
    @POST
    @Path("mail")
    public String mail(@QueryParam("to") String to, @QueryParam("locale") String locale, @QueryParam("name") String name) {
      // If the name query parameter is absent, ImmutableMap.of throws NullPointerException here,
      // before the mail service is reached.
      mailService.buildAndSendMail("welcome", locale, to, ImmutableMap.of("name", name));
      return "queued\n";
    }

    /** Suspends the request until a message is broadcast to the topic. */
    @GET
    @Path("ws/{topic}")
    public void subscribe(@PathParam("topic") String topic, @Context HttpServletRequest request) {
      // Atmosphere stores the resource for this request under this attribute. If the request did
      // not come through Atmosphere, the attribute is null and the next line fails.
      AtmosphereResource resource = (AtmosphereResource) request.getAttribute(FrameworkConfig.ATMOSPHERE_RESOURCE);
      // Passing true to lookup creates the topic's broadcaster on first use, so subscribe and
      // broadcast may come in either order. Suspending keeps the response open until a broadcast
      // arrives.
      resource.setBroadcaster(broadcasterFactory.lookup(topic, true)).suspend();
    }

    @POST
    @Path("broadcast/{topic}")
    public void broadcast(@PathParam("topic") String topic, String message) {
      // The request body is passed as is to every resource suspended on the topic. If none is
      // suspended yet, the message reaches no one.
      broadcasterFactory.lookup(topic, true).broadcast(message);
    }
  }
}
