/*
 * Two process-wide registries of ClipboardChannel objects, one keyed by a key string and one by a
 * name. Each is a synchronized WeakHashMap, so calls from several threads are serialized, and an
 * entry can vanish once its key string is no longer strongly referenced elsewhere.
 */
package com.privitra;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ClipboardUtil
{
  private static Map<String, ClipboardChannel> handlersByKey = Collections.synchronizedMap(new WeakHashMap());
  private static Map<String, ClipboardChannel> handlersByName = Collections.synchronizedMap(new WeakHashMap());

  public static void register(String key, ClipboardChannel channel)
  {
    // Replaces any channel already stored under an equal key.
    handlersByKey.put(key, channel);
  }

  public static ClipboardChannel lookup(String key)
  {
    return handlersByKey.get(key);
  }

  public static void unregister(String key)
  {
    handlersByKey.remove(key);
  }

  public static void registerByName(String name, ClipboardChannel channel)
  {
    handlersByName.put(name, channel);
  }

  public static ClipboardChannel lookupByName(String name)
  {
    return handlersByName.get(name);
  }

  public static void unregisterByName(String name)
  {
    handlersByName.remove(name);
  }
}
