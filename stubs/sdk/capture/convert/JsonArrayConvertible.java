package sdk.capture.convert;

import org.json.JSONArray;

/** Stand-in for the barcode capture SDK's JSON array form (array params of a request). */
public interface JsonArrayConvertible {
  JSONArray toJsonArray();
}
