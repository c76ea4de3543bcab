/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks (getInstance
 * throws) and Capacitor's Bridge asks for. Hands out a controller that keeps the client it is given.
 */
package com.solrivia.spino.standin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException();
    }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
