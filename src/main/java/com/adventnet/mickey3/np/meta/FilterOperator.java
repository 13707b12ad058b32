/*
 * Turns filter operator text into a TYPE by deleting spaces and looking the result up in a static
 * map of the four known forms. For example, "is not null" becomes "isnotnull", which maps to
 * IS_NOT_NULL.
 */
package com.adventnet.mickey3.np.meta;

import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.Map;

public class FilterOperator {
	public static enum TYPE {
		EQUAL,
		NOT_EQUAL,
		IS_NULL,
		IS_NOT_NULL
	};

	public static TYPE toOperatorType(String operatorStr) {
		return operatorsMap.get(removeSpace(operatorStr));
	}

	private static Map<String, TYPE> operatorsMap;
	
	static {
		operatorsMap = new CaseInsensitiveMap<String, TYPE>();
		
		operatorsMap.put("=", TYPE.EQUAL);
		operatorsMap.put("!=", TYPE.NOT_EQUAL);
		operatorsMap.put("isnull", TYPE.IS_NULL);
		operatorsMap.put("isnotnull", TYPE.IS_NOT_NULL);
	}
	
	private static String removeSpace(String str) {
		StringBuilder buff = new StringBuilder();
		for (char c : str.toCharArray()) {
			// Only the plain space character is dropped; tabs and other whitespace stay in the
			// key.
			if (c != ' ') {
				buff.append(c);
			}
		}
		return buff.toString();
	}
}
