/*
 * Keeps a directory File for an EntityDefnStore subclass that adds no other behaviour.
 */
package com.adventnet.mickey3.np.dataobject.meta.internal;

import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;

import java.io.File;

public class FileBasedEntityDefnStore extends EntityDefnStore {

	private File dir;
	
	public FileBasedEntityDefnStore(File dir) {
		this.dir = dir;
	}

}
