package sdk.capture.util;

import java.util.Map;

/** Stand-in for the barcode capture SDK's map helper (Map.getOrDefault before API 24). */
public final class MapLookup {
  private MapLookup() {
  }

  public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
}
