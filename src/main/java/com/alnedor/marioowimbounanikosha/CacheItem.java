package com.alnedor.marioowimbounanikosha;

import java.io.Serializable;

/** One audio file of a cache: its download status, whether it is downloaded, and where. */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public boolean downloaded;
	public String path = "";
	/** The item's place, such as its position in a playlist; -1 when none was set. */
	public int index = -1;

	/** A new item that is not downloaded and has no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
