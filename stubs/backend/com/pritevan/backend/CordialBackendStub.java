/*
 * Runs an in-memory HTTP server on a free loopback port. It records each request and answers JSON
 * routes for inbox paging and read state, contacts, events, carts and orders, and keeps all data
 * in the public lists and maps so callers can read it afterward. Routing runs under the object's
 * lock, one request at a time. An unknown route or inbox message gives 404, and malformed JSON or
 * another runtime failure gives 400, each with an error body. start must run before stop.
 */
package com.pritevan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's backend, which cannot be had here: a small in-memory HTTP server (the
 * JDK's com.sun.net.httpserver) that serves the calls the SDK makes and does the real work on what
 * it is sent. Tests and starts run it on a free local port and point the SDK's base URL at it.
 */
public final class CordialBackendStub {

  /** The contact's inbox, in order; each message holds mcID, isRead, previewData and content. */
  public final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
  /** Contacts by device id, with all that was sent for them: primaryKey, attributes, token... */
  public final Map<String, JSONObject> contacts = new ConcurrentHashMap<>();
  /** Events as sent, in order. */
  public final List<JSONObject> events = new CopyOnWriteArrayList<>();
  /** Each device's cart: the items last sent. */
  public final Map<String, JSONArray> carts = new ConcurrentHashMap<>();
  /** Orders as sent, each with its deviceId and primaryKey. */
  public final List<JSONObject> orders = new CopyOnWriteArrayList<>();
  /** Method, path and query of every request, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  private HttpServer server;

  /** Starts on a free port of this machine and returns the base URL. */
  public String start() throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    server.createContext("/", this::handle);
    server.start();
    return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    String route = exchange.getRequestMethod() + " " + uri.getPath();
    requests.add(exchange.getRequestMethod() + " " + uri);
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    Object response;
    try {
      synchronized (this) {
        response = route(route, query(uri), body);
      }
    } catch (NoSuchElementException e) {
      status = 404;
      response = error(e);
    } catch (JSONException | RuntimeException e) {
      status = 400;
      response = error(e);
    }
    byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object route(String route, Map<String, String> query, String body) throws JSONException {
    switch (route) {
      case "GET /inbox":
        return inboxPage(query);
      case "GET /inbox/unread-count":
        int unread = 0;
        for (JSONObject message : inbox) {
          if (!message.optBoolean("isRead")) unread++;
        }
        return new JSONObject().put("count", unread);
      case "POST /inbox/read":
      case "POST /inbox/unread":
        JSONArray mcIDs = new JSONObject(body).getJSONArray("mcIDs");
        for (int i = 0; i < mcIDs.length(); i++) {
          message(mcIDs.getString(i)).put("isRead", route.endsWith("/read"));
        }
        return new JSONObject();
      case "POST /contacts":
        JSONObject sent = new JSONObject(body);
        JSONObject contact = contacts.computeIfAbsent(sent.getString("deviceId"), id -> new JSONObject());
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
          String key = keys.next();
          JSONObject known = contact.optJSONObject(key);
          if (known != null && sent.get(key) instanceof JSONObject) {
            JSONObject values = sent.getJSONObject(key);
            for (Iterator<String> names = values.keys(); names.hasNext(); ) {
              String name = names.next();
              known.put(name, values.get(name));
            }
          } else {
            contact.put(key, sent.get(key));
          }
        }
        return new JSONObject();
      case "POST /contacts/unset":
        JSONObject unset = contacts.get(new JSONObject(body).getString("deviceId"));
        if (unset != null) unset.remove("primaryKey");
        return new JSONObject();
      case "POST /events":
        JSONArray sentEvents = new JSONArray(body);
        for (int i = 0; i < sentEvents.length(); i++) {
          events.add(sentEvents.getJSONObject(i));
        }
        return new JSONObject();
      case "POST /cart":
        JSONObject cart = new JSONObject(body);
        carts.put(cart.getString("deviceId"), cart.getJSONArray("items"));
        return new JSONObject();
      case "POST /orders":
        orders.add(new JSONObject(body));
        return new JSONObject();
      default:
        break;
    }
    if (route.startsWith("GET /inbox/")) {
      return new JSONObject().put("content", message(route.substring(11)).optString("content"));
    }
    if (route.startsWith("DELETE /inbox/")) {
      inbox.remove(message(route.substring(14)));
      return new JSONObject();
    }
    throw new NoSuchElementException("No route " + route);
  }

  /** One page of the inbox, filtered by isRead when asked; messages come without their content. */
  private JSONObject inboxPage(Map<String, String> query) throws JSONException {
    int page = Integer.parseInt(query.getOrDefault("page", "1"));
    int size = Integer.parseInt(query.getOrDefault("size", "10"));
    String isRead = query.get("isRead");
    List<JSONObject> matching = new ArrayList<>();
    for (JSONObject message : inbox) {
      if (isRead == null || message.optBoolean("isRead") == Boolean.parseBoolean(isRead)) {
        matching.add(message);
      }
    }
    JSONArray content = new JSONArray();
    for (int i = (page - 1) * size; i >= 0 && i < Math.min(page * size, matching.size()); i++) {
      content.put(new JSONObject(matching.get(i), new String[] {"mcID", "isRead", "previewData"}));
    }
    int last = Math.max(1, (matching.size() + size - 1) / size);
    return new JSONObject().put("current", page).put("last", last).put("content", content);
  }

  private JSONObject message(String mcID) {
    for (JSONObject message : inbox) {
      if (mcID.equals(message.optString("mcID"))) return message;
    }
    throw new NoSuchElementException("No inbox message " + mcID);
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> query = new HashMap<>();
    if (uri.getRawQuery() != null) {
      for (String pair : uri.getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  private static JSONObject error(Exception e) {
    try {
      return new JSONObject().put("error", String.valueOf(e.getMessage()));
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
