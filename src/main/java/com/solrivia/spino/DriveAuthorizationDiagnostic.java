package com.solrivia.spino;

import com.google.android.gms.common.api.ApiException;

final class DriveAuthorizationDiagnostic {
  /**
   * Builds a diagnostic message with the stage, Google status code, activity
   * result, exception type and package name.
   */
  static String message(
      String stage, Integer activityResult, Exception exception, String packageName) {
    // Only ApiException carries a Google status code. Other exceptions and null report "unknown".
    String google = exception instanceof ApiException
        ? Integer.toString(((ApiException) exception).getStatusCode())
        : "unknown";
    // The bracketed tag is "[SPINO_DRIVE_AUTH_<stage> google=... activity=... exception=...
    // package=...]". A missing result or exception prints "none".
    return "Google Drive authorization did not complete. " +
        "[SPINO_DRIVE_AUTH_" + stage + " google=" + google +
        " activity=" + (activityResult == null ? "none" : activityResult) +
        " exception=" + (exception == null
          ? "none"
          : exception.getClass().getSimpleName()) +
        " package=" + packageName + "]";
  }
}
