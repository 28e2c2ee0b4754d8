/*
 * A Runnable for Audio597108 that removes dialog 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev905565.app1037057;

import android.widget.Toast;

final class TrackErrorTask implements Runnable {
    final Audio597108 owner;

    TrackErrorTask(Audio597108 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
