/*
 * Declares the persistent queue of ADV requests (add, delete, fetch the oldest, count, cleanup)
 * and leaves the storage to the implementation.
 */
package com.zenvebex.proximity.repository;

import com.zenvebex.proximity.model.sql.Request;

/**
 * Queue of the ADV requests; Repositories creates RequestDbHelper as the default implementation.
 */
public interface RequestRepository {

	void add(Request request);

	void delete(Request request);

	/**
	 * Oldest request by ts, or null.
	 */
	Request findFirst();

	int count();

	void cleanup();

}
