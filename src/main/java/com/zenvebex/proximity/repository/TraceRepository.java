/*
 * Declares storage for Trace records: adding one, fetching up to a limit in a given state,
 * changing the state of a batch, deleting a batch, counting and cleanup.
 */
package com.zenvebex.proximity.repository;

import com.zenvebex.proximity.model.sql.Trace;

import java.util.List;

public interface TraceRepository {

	void add(Trace trace);

	List<Trace> fetch(Trace.State state, int limit);

	void updateState(List<Trace> traces, Trace.State state);

	void delete(List<Trace>traces);

	int count();

	void cleanup();

}
