/*
 * Stand-in for the device's name resolution on a Network: Robolectric's android.net.Network calls
 * InetAddress.getAllByNameOnNet, which only Android's libcore has. Resolves with the JVM instead,
 * which honours -Djdk.net.hosts.file.
 */
package com.solrivia.spino.standin;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowLoopbackNetwork extends ShadowNetwork {
  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  @Implementation
  protected InetAddress getByName(String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }
}
