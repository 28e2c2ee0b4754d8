/*
 * Closes the track info progress dialog and shows a long toast telling the user the track info
 * could not be fetched.
 */
package com.mivorio.dev905565.app1037057;

import android.widget.Toast;

final class Audio597093_TrackErrorTask
  implements Runnable
{
  final Audio597093 owner;

  Audio597093_TrackErrorTask(Audio597093 activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio597093.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
