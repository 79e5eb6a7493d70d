package mbtest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the engine as its command line does and returns what it printed, stack traces included.
 */
public class Engine {
	public interface Run {
		void run() throws Exception;
	}

	public static String capture(Run r) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(System.out);
		try {
			r.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	public static String run(String... args) {
		return capture(() -> MBTester.main(args));
	}

	/** Runs the test classes at the summary level with more options. */
	public static String runClasses(String classes, String... options) {
		String[] args = new String[options.length + 4];
		args[0] = "-loglevel"; args[1] = "summary"; args[2] = "-testclass"; args[3] = classes;
		System.arraycopy(options, 0, args, 4, options.length);
		return run(args);
	}
}
