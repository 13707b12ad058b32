/*
 * Runs the main methods of four classes with System.out redirected to a buffer and compares
 * everything they print with the expected lines. The previous stream is restored in finally, so a
 * failing main cannot leave output captured for later tests.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.query.dml.SqlParts;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.util.RegexUtil;
import com.adventnet.mickey3.util.collection.TwoKeyMap;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 10: the scratch mains run and print. */
class ScratchMainsTest {

	@Test
	void scratchMainsRunAndPrint() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RegexUtil.main(new String[] {"D1Sheet7"});
			TwoKeyMap.main(new String[0]);
			SqlParts.main(new String[0]);
			InsertSqlObject.main(new String[] {"insert into Person values (1, 'a', ?)"});
		} finally {
			System.setOut(stdout);
		}
		// Joining with the platform line separator and a trailing empty string matches println
		// output on any system, including the separator after the last line.
		assertEquals(String.join(System.lineSeparator(), "true  D1Sheet7-", "OVER", "OVER", "over", "OVER", ""), printed.toString());
	}
}
