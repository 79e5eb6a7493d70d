package mbtest.models;

import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.State;
import mbtest.annotations.Test;

/**
 * A counter whose add fails at 3, while the guard keeps it small.
 */
@Test
public class Resumed {
	int value = 0;
	public int[] steps = {1, 2};
	@State public int getValue() { return value; }
	public boolean small() { return value < 4; }
	@Test @Guard(names = {"small"}) @DataProvider(name = "steps")
	public void add(int d) { if (value == 3) throw new IllegalStateException("three"); value += d; }
	@Test public void reset() { value = 0; }
}
