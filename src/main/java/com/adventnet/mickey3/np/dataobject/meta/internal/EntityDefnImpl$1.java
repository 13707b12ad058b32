package com.adventnet.mickey3.np.dataobject.meta.internal;
