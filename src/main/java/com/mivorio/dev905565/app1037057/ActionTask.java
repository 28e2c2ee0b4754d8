package com.mivorio.dev905565.app1037057;

import android.os.AsyncTask;

/**
 * A track-info lookup; the screens keep the running one so that they can cancel it.
 */
abstract class ActionTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
