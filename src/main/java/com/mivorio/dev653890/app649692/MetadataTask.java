package com.mivorio.dev653890.app649692;

import android.os.AsyncTask;

/**
 * Root of the track-info tasks. The screens keep the running task in a field of this type and only
 * cancel it; a cancelled task never calls back.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
