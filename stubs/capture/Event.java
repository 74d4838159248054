package capture;

/**
 * Stand-in for the barcode capture SDK's notification (also named sdk.capture.core.Event): the
 * handle a waitforcaptureevent reply names and its parsed event.
 */
public final class Event {
  public final int handle;
  public final EventParser parser;

  private Event(int handle, EventParser parser) {
    this.handle = handle;
    this.parser = parser;
  }

  public static Event create(int handle, EventParser parser) {
    return new Event(handle, parser);
  }

  @Override public String toString() {
    return "Event{handle=" + handle + ", " + parser + "}";
  }
}
