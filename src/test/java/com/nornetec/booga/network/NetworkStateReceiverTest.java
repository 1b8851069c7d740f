/*
 * Checks that NetworkStateReceiver keeps notifying a remaining listener after another is removed,
 * and that removing the last listener unregisters the receiver. A disconnect is simulated by
 * clearing the active network and sending the connectivity broadcast. The main looper is then
 * drained so that the receiver has run before the calls are counted.
 */
package com.nornetec.booga.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.nornetec.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(AppTestRunner.class)
public class NetworkStateReceiverTest {

  /** Of two listeners, the one left after the other is removed still gets changes, and can be removed too. */
  @Test
  public void theListenerLeftKeepsGettingChanges() {
    Context context = RuntimeEnvironment.getApplication();
    final List<String> calls = new ArrayList<>();
    NetworkStateListener first = new AbstractNetworkStateListener();
    NetworkStateListener second = new AbstractNetworkStateListener() {
      @Override
      public void onNetworkDisconnected() {
        calls.add("disconnected");
      }
    };
    NetworkStateReceiver receiver = new NetworkStateReceiver(context, first);
    receiver.registerListener(second);

    receiver.removeListener(first);
    // With no active network the broadcast reads as a disconnect, which reaches
    // onNetworkDisconnected.
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    // One call: the removed first listener records nothing anyway, and the second records once.
    assertEquals(1, calls.size());

    receiver.removeListener(second);
    // Once no listener is left, no registered receiver may be this one.
    for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      assertTrue(wrapper.getBroadcastReceiver() != receiver);
    }
  }
}
