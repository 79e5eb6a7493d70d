package mbtest.models;

import java.util.ArrayList;
import java.util.List;

import mbtest.annotations.AfterClass;
import mbtest.annotations.AfterGroups;
import mbtest.annotations.AfterMethod;
import mbtest.annotations.AfterSuite;
import mbtest.annotations.AfterTest;
import mbtest.annotations.BeforeClass;
import mbtest.annotations.BeforeGroups;
import mbtest.annotations.BeforeMethod;
import mbtest.annotations.BeforeSuite;
import mbtest.annotations.BeforeTest;
import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.InState;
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

	/** Its first provider is empty, so m has no combination. */
	@Test
	public static class NoFirst extends Combos {
		public NoFirst() { xs = new String[0]; }
	}

	@Test
	public static class Order {
		@Test public void a() { calls.add("a"); }
		@Test(groups = {"first"}) public void b() { calls.add("b"); }
		@Test(dependsOnMethods = {"a"}) public void c() { calls.add("c"); }
		@Test(dependsOnMethods = {"c"}, dependsOnGroups = {"first"}) public void d() { calls.add("d"); }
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

	/** Configuration methods around the transitions a (group g) and b (group h). */
	@Test
	public static class Configured {
		@BeforeSuite public void beforeSuite() { calls.add("beforeSuite"); }
		@BeforeTest public void beforeTest() { calls.add("beforeTest"); }
		@BeforeClass public void beforeClass() { calls.add("beforeClass"); }
		@BeforeGroups public void beforeGroups() { calls.add("beforeGroups"); }
		@BeforeMethod public void beforeMethod() { calls.add("beforeMethod"); }
		@BeforeMethod(firstTimeOnly = true) public void beforeFirst() { calls.add("beforeFirst"); }
		@InState public void inState() { calls.add("inState"); }
		@InState(firstTimeOnly = true) public void inStateOnce() { calls.add("inStateOnce"); }
		@Test(groups = {"g"}) public void a() { calls.add("a"); }
		@Test(groups = {"h"}) public void b() { calls.add("b"); }
		@AfterMethod public void afterMethod() { calls.add("afterMethod"); }
		@AfterMethod(lastTimeOnly = true) public void afterLast() { calls.add("afterLast"); }
		@AfterClass public void afterClass() { calls.add("afterClass"); }
		@AfterGroups public void afterGroups() { calls.add("afterGroups"); }
		@AfterTest public void afterTest() { calls.add("afterTest"); }
		@AfterSuite public void afterSuite() { calls.add("afterSuite"); }
	}

	/** Built from command line arguments. */
	@Test
	public static class Args {
		public int a, b;
		public Args(int a, int b) { this.a = a; this.b = b; }
	}

	/** A counter whose add fails at 3, while the guard keeps it small. */
	@Test
	public static class Resumed {
		int value = 0;
		public int[] steps = {1, 2};
		@State public int getValue() { return value; }
		public boolean small() { return value < 4; }
		@Test @Guard(names = {"small"}) @DataProvider(name = "steps")
		public void add(int d) { if (value == 3) throw new IllegalStateException("three"); value += d; }
		@Test public void reset() { value = 0; }
	}
}
