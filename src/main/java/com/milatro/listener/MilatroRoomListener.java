/*
 * Room callbacks: JoinRoomHandler calls onInitialize after a successful join, and
 * TrackAddedHandler calls onAddTrack once a track's media is available.
 */
package com.milatro.listener;

import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

public interface MilatroRoomListener {
    void onInitialize(MilatroRoom room);

    void onAddTrack(MilatroVideoTrack videoTrack);

    void onRemoveTrack(MilatroVideoTrack videoTrack);

    void onDestroy(MilatroRoom room);
}
