package mbtest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the engine as its command line does and returns what it printed, stack traces included.
 */
public class Engine {
	public static String run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(System.out);
		try {
			MBTester.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}
}
