package mbtest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the engine as its command line does and returns what it printed.
 */
public class Engine {
	public static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			MBTester.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}
}
