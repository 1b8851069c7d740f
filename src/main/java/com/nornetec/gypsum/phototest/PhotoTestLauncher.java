/*
 * Launches the photo-editing benchmark, identified by a product-database path bound to
 * PhotoWorkload, and reports version 0.1.
 */
package com.nornetec.gypsum.phototest;

import com.nornetec.arielle.model.Version;
import com.nornetec.gypsum.phototest.helpers.BaseBenchmarkRunActivityExt;

public class PhotoTestLauncher extends BaseBenchmarkRunActivityExt {
	private static final Identity whoami = new Identity("/productdb/pcma/1.2/photoediting.fmscore", PhotoWorkload.class);
	
	@Override
	protected Identity getIdentity() {
		return whoami;
	}

	protected @Override Version getVersion() {
		return new Version("0.1");
	}
}
