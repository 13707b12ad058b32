/*
 * Declares what a parsed DML statement reports: its input and generated SQL, statement kind,
 * tables and parameter bookkeeping. ParamsInfo counts '?' parameters and reserves blocks of four
 * for system criteria, recording where each block starts so the user-supplied count can be
 * derived.
 */
package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object corresponding to a SQL query (DML statement).
 */
public interface SqlObject {
	public enum TYPE {
		SELECT, INSERT, DELETE, UPDATE
	}

	public class ParamsInfo {
		int paramsCount;
		/**
		 * -1 means not yet computed; the int constructor sets it at once, so system blocks added
		 * later do not change it.
		 */
		int userParamsCount = -1;
		List<Integer> systemIndices = null;

		public ParamsInfo() {
		}

		public ParamsInfo(int paramsCount) {
			this.paramsCount = paramsCount;
			this.userParamsCount = paramsCount;
		}

		public void incrParamsCount() {
			paramsCount++;
		}

		/**
		 * Starting from 2 params, the first call records index 3 and raises the count to 6, and a
		 * second records 7 and gives 10.
		 */
		public void updateSystemIndicesList() {
			if (systemIndices == null) {
				systemIndices = new ArrayList<>();
			}
			// each system index reserves four params
			systemIndices.add(paramsCount + 1);
			paramsCount += 4;
		}

		public int paramsCount() {
			return paramsCount;
		}

		public int userParamsCount() {
			// Cached on first call, so call it only after all counting is done; with the numbers
			// above it gives 10 - 2*4 = 2.
			if (userParamsCount == -1) { // calculated lazily
				userParamsCount = paramsCount - systemIndices().size() * 4;
			}
			return userParamsCount;
		}

		public List<Integer> systemIndices() {
			return systemIndices != null ? systemIndices : Collections.EMPTY_LIST;
		}

		public String toString() {
			return toString(0);
		}

		public String toString(int noOfTabs) {
			String tabs = Utils.tabs(noOfTabs);
			StringBuilder buff = new StringBuilder();
			buff.append("\n").append(tabs).append("params-count: " + paramsCount());
			if (systemIndices != null) {
				buff.append("\n").append(tabs).append("user-params-count: " + userParamsCount());
				buff.append("\n").append(tabs).append("system-indices: " + systemIndices());
			}
			return buff.toString();
		}
	}

	String inputSql();

	TYPE type();

	ParamsInfo paramsInfo();

	public List<String> tableNames();

	public String firstTableName();

	public String sqlString();

	public String toString(int noOfTabs);

}
