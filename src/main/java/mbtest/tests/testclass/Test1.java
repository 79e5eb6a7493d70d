package mbtest.tests.testclass;

import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.State;
import mbtest.annotations.Test;

/**
 * Example model: a counter that grows by the steps of a data provider while
 * it is small, and can be reset.
 */
@Test
public class Test1 {
	int value = 0;

	public int[] steps = {1, 2};

	@State
	public int getValue() {
		return value;
	}

	public boolean small() {
		return value < 4;
	}

	@Test
	@Guard(names = {"small"})
	@DataProvider(name = "steps")
	public void add(int d) {
		value += d;
	}

	@Test
	public void reset() {
		value = 0;
	}
}
