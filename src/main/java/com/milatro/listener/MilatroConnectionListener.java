/*
 * Listener kept on MilatroClient through setConnectionListener; its one method takes a
 * MilatroCall2.
 */
package com.milatro.listener;

import com.milatro.call.MilatroCall2;

public interface MilatroConnectionListener {
    void onIncomingCall2(MilatroCall2 call);
}
