package mbtest.models;

import java.util.ArrayList;
import java.util.List;

import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.State;
import mbtest.annotations.Test;

/**
 * Small models that the tests run through the engine; their transitions record their calls.
 */
public class Models {
	public static List<String> calls = new ArrayList<String>();

	/** Its state outlives a resume, so the machine does not return to its initial state. */
	@Test
	public static class Stuck {
		public static int value = 0;
		@State public int getValue() { return value; }
		@Test public void add() { if (++value == 2) throw new IllegalStateException("two"); }
	}

	/** The first value of f fails. */
	@Test
	public static class FirstFails {
		public int[] vals = {1, 2};
		@Test @DataProvider(name = "vals")
		public void f(int v) { calls.add("f" + v); if (v == 1) throw new IllegalStateException("one"); }
	}

	/** Methods b, c, a, d in that order; the guard of a lets a(1) pass only. */
	@Test
	public static class Guarded {
		public int[] vals = {1, 2};
		public boolean one(int v) { return v == 1; }
		@Test public void b() { calls.add("b"); }
		@Test(dependsOnMethods = {"b"}) public void c() { calls.add("c"); }
		@Test(dependsOnMethods = {"c"}) @Guard(names = {"one"}) @DataProvider(name = "vals")
		public void a(int v) { calls.add("a" + v); }
		@Test(dependsOnMethods = {"a"}) public void d() { calls.add("d"); }
	}

	@Test
	public static class Misspelt {
		public int[] vals = {1};
		@Test @DataProvider(name = "valz") public void f(int v) { }
	}

	@Test
	public static class Combos {
		public String[] xs = {"a", "b"};
		public int[] ns = {1, 2};
		public String[] ys = {"x", "y"};
		@Test public void m(@DataProvider(name = "xs") String x, @DataProvider(name = "ns") int n,
				@DataProvider(name = "ys") String y) { calls.add(x + n + y); }
	}

	@Test
	public static class Order {
		@Test public void a() { calls.add("a"); }
		@Test public void b() { calls.add("b"); }
		@Test(dependsOnMethods = {"a"}) public void c() { calls.add("c"); }
		@Test(dependsOnMethods = {"c", "b"}) public void d() { calls.add("d"); }
	}

	@Test
	public static class DupA {
		@Test public void a() { calls.add("DupA.a"); }
		@Test(dependsOnMethods = {"a()"}) public void b() { calls.add("DupA.b"); }
	}

	@Test
	public static class DupB {
		@Test public void a() { calls.add("DupB.a"); }
	}

	/** Built from command line arguments. */
	@Test
	public static class Args {
		public int a, b;
		public Args(int a, int b) { this.a = a; this.b = b; }
	}
}
