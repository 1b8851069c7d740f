/*
 * Launch activity for the photo-editing benchmark; it returns a fixed identity bound to
 * PhotoWorkload and a fixed version.
 */
package com.nornetec.haka.phototest;

import com.nornetec.arielle.model.Version;
import com.nornetec.haka.phototest.helpers.BaseBenchmarkRunActivityExt;

public class PhotoTestLauncher extends BaseBenchmarkRunActivityExt {

    /**
     * Built once when the class loads and returned by every getIdentity call.
     */
    private final static Identity whoami = new Identity("/productdb/pcma/1.2/photoediting.fmscore", PhotoWorkload.class);


    @Override
    protected Identity getIdentity() {
        return whoami;
    }

    @Override
    protected Version getVersion() {
        return new Version("0.1");
    }
}
