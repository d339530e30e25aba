/*
 * A single flag kept across runs by writing the whole object, through Java serialization, into
 * preferences with SerializationTools.
 */
package com.norritix.batcalibra;

import android.content.Context;

import com.tech.applications.coretools.SerializationTools;

import java.io.Serializable;

/**
 * What the app keeps between runs, stored under "bc_data".
 */
public class AppData implements Serializable {
    private static final long serialVersionUID = 1L;

    boolean _voted = false;

    public boolean getVoted() {
        return _voted;
    }

    public void setVoted(boolean voted) {
        _voted = voted;
    }

    /**
     * setVoted changes only this object in memory, and nothing is stored until this is called.
     */
    public void serialize(Context context) {
        SerializationTools.serializeToSharedPrefs(context, "bc_data", this);
    }
}
