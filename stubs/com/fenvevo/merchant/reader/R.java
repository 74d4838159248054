package com.fenvevo.merchant.reader;

/**
 * Stand-in for the card-reader SDK's R class: its resources live in this app's resources, so
 * each id is the app's id of the same name.
 */
public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int vector_permission_camera_explanation =
        net.tapgroom.R.drawable.vector_permission_camera_explanation;
    public static final int vector_permission_location_explanation =
        net.tapgroom.R.drawable.vector_permission_location_explanation;
    public static final int vector_permission_storage_explanation =
        net.tapgroom.R.drawable.vector_permission_storage_explanation;
  }

  public static final class string {
    public static final int sumup_camera_permission_request_text =
        net.tapgroom.R.string.sumup_camera_permission_request_text;
    public static final int sumup_external_storage_permission_request_text =
        net.tapgroom.R.string.sumup_external_storage_permission_request_text;
    public static final int sumup_label_external_storage =
        net.tapgroom.R.string.sumup_label_external_storage;
    public static final int sumup_location_permission_request_text =
        net.tapgroom.R.string.sumup_location_permission_request_text;
    public static final int sumup_location_permission_request_title =
        net.tapgroom.R.string.sumup_location_permission_request_title;
    public static final int sumup_verification_camera_permission_request_title =
        net.tapgroom.R.string.sumup_verification_camera_permission_request_title;
  }

  public static final class style {
    public static final int SumUpTheme = net.tapgroom.R.style.SumUpTheme;
  }
}
