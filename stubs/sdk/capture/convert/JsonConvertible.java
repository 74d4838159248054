package sdk.capture.convert;

import org.json.JSONObject;

/**
 * Stand-in for the barcode capture SDK's JSON object form (also named
 * app.capture.json.JsonConvertible).
 */
public interface JsonConvertible {
  JSONObject toJson();
}
