package com.mivorio.dev653890.app649692;

/**
 * The ad networks a helper reports from getType.
 */
public final class AdTypes {
    static final int NONE = 0;
    static final int ADMOB = 1;
}
