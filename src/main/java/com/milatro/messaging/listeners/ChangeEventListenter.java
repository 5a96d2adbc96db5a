/*
 * A single-method callback that is handed each MilatroChange event.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListenter {
    void onChangeEvent(MilatroChange change);
}
