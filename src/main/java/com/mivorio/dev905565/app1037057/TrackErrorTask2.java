/*
 * A Runnable for Audio597118 that removes dialog 3 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev905565.app1037057;

import android.widget.Toast;

final class TrackErrorTask2 implements Runnable {
    final Audio597118 owner;

    TrackErrorTask2(Audio597118 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
